/*
 * Weex module that lets a page RSA-encrypt a string with a public key and decrypt Base64
 * ciphertext with a private key, both through EncryptTool.RSA and both off the UI thread.
 * Ciphertext crosses the bridge as Base64 text. An exception is only printed, so in that case the
 * page gets no answer.
 */
package com.bm.nfccitycard.modules;

import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.tools.EncryptTool;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.Base64;

public class EncryptModule extends WXModule {
    @JSMethod(uiThread = false)
    public void encWithRSA(JSONObject params, JSCallback callback){
        String encStr = params.getString("encStr");
        String publicKey = params.getString("publicKey");
        try {
            String outStr="";
            byte[] outdata = EncryptTool.RSA.signWithPublicKey(encStr, publicKey);
            // A null result from EncryptTool leaves outStr as initialized, and that value is still
            // sent to the page.
            if (outdata != null){
                // Both branches produce standard Base64 without line breaks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    outStr = Base64.getEncoder().encodeToString(outdata);
                }else {
                    outStr = new String(android.util.Base64.encode(outdata, android.util.Base64.NO_WRAP), "UTF-8");
                }
                Log.e("1111","encWithRSA:公钥加密： "+outStr);
            }
            callback.invoke(outStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JSMethod(uiThread = false)
    public void decWithRSA(JSONObject params, JSCallback callback){
        String decStr = params.getString("decStr");
        String privateKey = params.getString("privateKey");
        try {
            byte[] base64Bytes ;
            // The basic java.util decoder accepts no line breaks in decStr, while the android.util
            // DEFAULT flag lets the older path skip them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base64Bytes = Base64.getDecoder().decode(decStr);
            }else {
                base64Bytes = android.util.Base64.decode(decStr,android.util.Base64.DEFAULT);
            }
            byte[] outBytes = EncryptTool.RSA.decryptWithPrivateKey(base64Bytes, privateKey);
            Log.e("TAG", "decWithRSA: RSA解密" );
            // The plaintext bytes are turned into a String with the platform default charset,
            // which on Android is UTF-8.
            callback.invoke(new String(outBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
