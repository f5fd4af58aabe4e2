package com.bm.nfccitycard.tmp;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.http.listener.ResponseListener;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.bean.ImageUploadBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ImageUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ThrowawayTest {
    String[] last = new String[1];

    void call(ServerRequester r, HashMap<String, String> p) throws Exception {
        last[0] = null;
        r.sendRequest(p, true, new RequestCallback<BaseData>() {
            public void onError(VolleyError e) { last[0] = "ERR " + e; }
            public void onSuccess(BaseData d) { last[0] = d.txninfo; }
        });
        Servers.awaitReplies();
        System.out.println("REPLY " + last[0]);
    }

    @Test
    public void roundTrip() throws Exception {
        Backend b = Servers.start();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ServerRequester r = new ServerRequester(a);
        HashMap<String, String> p = new HashMap<>();
        p.put("txncode", "GetSmsMessage"); p.put("mobileno", "13800138000"); p.put("smstype", "UserInfoReg");
        call(r, p);
        String code = b.smsCode("13800138000", "UserInfoReg");
        p = new HashMap<>();
        p.put("txncode", "UserInfoReg"); p.put("loginmode", "0"); p.put("nickname", "tester"); p.put("messagecheck", code);
        p.put("username", "张三"); p.put("loginpasswd", EncryptionUtil.password("13800138000", "secret1")); p.put("mobileno", "13800138000"); p.put("idno", "X");
        call(r, p);
        assertEquals("000000", GsonParseUtil.getInstance().parseToBean(last[0], ResCommonBean.class).responsecode);
        p = new HashMap<>();
        p.put("txncode", "UserLogin"); p.put("loginname", "tester"); p.put("loginpasswd", EncryptionUtil.password("tester", "secret1"));
        call(r, p);
        assertTrue(last[0].contains("10000001"));
        p.put("loginpasswd", EncryptionUtil.password("tester", "wrong"));
        call(r, p);
        assertEquals("000011", GsonParseUtil.getInstance().parseToBean(last[0], ResCommonBean.class).responsecode);
        // second API type
        last[0] = null;
        p = new HashMap<>(); p.put("txncode", "Appversion");
        b.publishVersion("2.0", "1");
        r.request(p, true, new ResponseListener<BaseData>() {
            public void onErrorResponse(VolleyError e) { last[0] = "ERR"; }
            public void onResponse(BaseData d) { last[0] = d.txninfo; }
        });
        Servers.awaitReplies();
        System.out.println("REPLY " + last[0]);
        ImageUploader up = new ImageUploader(a);
        HashMap<String, File> files = new HashMap<>();
        files.put("photo", up.bitmapTofile(up.compressBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888))));
        up.post(files);
        up.setOnResultListener(new ImageUploader.OnResultListener() {
            public void onResultOk(int c, int s, String res) { last[0] = s + " " + res; }
            public void onResultErr(int c, int s, String res) { last[0] = "ERR " + s + res; }
        });
        Servers.awaitReplies();
        System.out.println("UPLOAD " + last[0]);
        ImageUploadBean bean = GsonParseUtil.getInstance().parseToBean(last[0].substring(4), ImageUploadBean.class);
        java.net.URLConnection c = new java.net.URL(bean.putInData.photo).openConnection();
        System.out.println("FILE bytes " + c.getContentLength());
        net.tsz.afinal.FinalHttp fh = new net.tsz.afinal.FinalHttp();
        fh.a(3000);
        net.tsz.afinal.http.AjaxParams ap = new net.tsz.afinal.http.AjaxParams();
        p = new HashMap<>(); p.put("txncode", "UserLogin"); p.put("loginname", "13800138000"); p.put("loginpasswd", EncryptionUtil.password("13800138000", "secret1"));
        ap.put("data", new com.bm.nfccitycard.http.RequestDataBuilder().build(a, p, true));
        last[0] = null;
        fh.post(com.bm.nfccitycard.config.AppConfig.serverUrl, ap, new net.tsz.afinal.http.AjaxCallBack<Object>() {
            public void onSuccess(Object o) { last[0] = GsonParseUtil.getInstance().parseToBean(o.toString(), BaseData.class).txninfo; }
            public void onFailure(Throwable t, int n, String m) { last[0] = "ERR " + n + m; }
        });
        Servers.awaitReplies();
        System.out.println("AFINAL " + last[0]);
        b.stop();
    }
}
