/*
 * Stand-in for the light-app cloud (test side), in memory on 127.0.0.1. Each request carries
 * joininstid, joininstssn, reqdate, reqtime and "sign": the SHA-1 (hex) of those fields, RSA
 * encrypted under the public half of httpKeys (the app's KEY_HTTP_RSA_MODULE); the cloud opens it
 * with the private half and refuses a request whose sign does not match (result "1001").
 * lightapp/app/getApps answers a page of the light apps in "apps" (of the request's appgroup,
 * when it names one) with a new communication key, RSA encrypted under the private half of the
 * cloud's app key pair, and that pair's public modulus, 3DES encrypted under the root key (the
 * app's KEY_CLOUD_ROOT_KEY). lightapp/req/reqWithJson finds the communication key by its digest,
 * opens reqdata (3DES, GBK JSON), posts it to requrl and answers the reply encrypted the same way.
 */
package com.aldatra.flashmp.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.standin.Backend;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lanvavik.tools.util.StringUtil;

public class FlashMPCloud {
    public final KeyPair httpKeys;
    /** The cloud root key, hex (24 bytes). */
    public final String rootKey;
    /** The light apps: id, name, onlineappurl, icon, ifnfcenable, ..., and appgroup. */
    private final List<Map<String, String>> apps = new ArrayList<>();
    private final KeyPair appKeys;
    private final Map<String, byte[]> commKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public FlashMPCloud() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        httpKeys = generator.generateKeyPair();
        appKeys = generator.generateKeyPair();
        rootKey = StringUtil.bytesToHexString(randomBytes(24));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        on("/lightapp/app/getApps", new Handler() {
            public JSONObject answer(JSONObject data) throws Exception {
                return getApps(data);
            }
        });
        on("/lightapp/req/reqWithJson", new Handler() {
            public JSONObject answer(JSONObject data) throws Exception {
                return reqWithJson(data);
            }
        });
        server.start();
    }

    /** Lists a light app of a group; its page is https://mp.example/<id>/index.html. */
    public void addApp(String id, String name, String group, boolean nfc, boolean camera) {
        Map<String, String> app = new HashMap<>();
        app.put("id", id);
        app.put("name", name);
        app.put("onlineappurl", "https://mp.example/" + id + "/index.html");
        app.put("icon", "https://mp.example/" + id + "/icon.png");
        app.put("ifnfcenable", nfc ? "Y" : "N");
        app.put("iflocationenable", "N");
        app.put("ifcameraenable", camera ? "Y" : "N");
        app.put("appgroup", group);
        apps.add(app);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The public modulus of httpKeys, hex: the app's KEY_HTTP_RSA_MODULE. */
    public String httpModulus() {
        return ((RSAPublicKey) httpKeys.getPublic()).getModulus().toString(16);
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject getApps(JSONObject data) throws Exception {
        String group = data.getString("appgroup");
        List<Map<String, String>> listed = new ArrayList<>();
        for (Map<String, String> app : apps) {
            if (group == null || group.equals(app.get("appgroup"))) {
                listed.add(app);
            }
        }
        int size = Integer.parseInt(data.getString("recnumperpage"));
        int from = Math.min(listed.size(), (Integer.parseInt(data.getString("currpage")) - 1) * size);
        byte[] commKey = randomBytes(24);
        commKeys.put(sha1(StringUtil.bytesToHexString(commKey).toUpperCase()), commKey);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, appKeys.getPrivate());
        byte[] modulus = ((RSAPublicKey) appKeys.getPublic()).getModulus().toByteArray();
        JSONObject answer = new JSONObject();
        answer.put("commkey", Base64.getEncoder().encodeToString(rsa.doFinal(commKey)));
        answer.put("apppublickey", Base64.getEncoder().encodeToString(des3(Cipher.ENCRYPT_MODE, modulus, StringUtil.hexStringToBytes(rootKey))));
        answer.put("applist", listed.subList(from, Math.min(listed.size(), from + size)));
        return answer;
    }

    private JSONObject reqWithJson(JSONObject data) throws Exception {
        byte[] commKey = commKeys.get(data.getString("commkeydigest"));
        if (commKey == null) {
            return null;
        }
        byte[] request = des3(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(data.getString("reqdata")), commKey);
        HttpURLConnection connection = (HttpURLConnection) new URL(data.getString("requrl")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(new String(request, "GBK").getBytes("UTF-8"));
        out.close();
        String reply = read(connection.getInputStream());
        JSONObject answer = new JSONObject();
        answer.put("respdata", Base64.getEncoder().encodeToString(des3(Cipher.ENCRYPT_MODE, reply.getBytes("GBK"), commKey)));
        return answer;
    }

    private interface Handler {
        /** The answer's data, or null when the communication key is unknown. */
        JSONObject answer(JSONObject data) throws Exception;
    }

    private void on(String path, final Handler handler) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) {
                JSONObject reply = new JSONObject();
                try {
                    JSONObject request = JSON.parseObject(read(exchange.getRequestBody()));
                    if (!signed(request)) {
                        reply.put("result", "1001");
                        reply.put("resultdesc", "签名错误");
                    } else {
                        JSONObject data = handler.answer(request.getJSONObject("data"));
                        reply.put("result", data == null ? "1002" : "0000");
                        reply.put("resultdesc", data == null ? "通信密钥无效" : "成功");
                        reply.put("data", data);
                    }
                } catch (Exception e) {
                    reply.put("result", "1003");
                    reply.put("resultdesc", "处理失败:" + e);
                }
                try {
                    byte[] body = reply.toJSONString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (Exception ignored) {
                    // the app has gone
                } finally {
                    exchange.close();
                }
            }
        });
    }

    private boolean signed(JSONObject request) throws Exception {
        String source = "joininstid" + request.getString("joininstid") + "joininstssn" + request.getString("joininstssn")
                + "reqdate" + request.getString("reqdate") + "reqtime" + request.getString("reqtime");
        String sign = request.getString("sign");
        if (sign == null) {
            return false;
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, httpKeys.getPrivate());
        try {
            return new String(rsa.doFinal(StringUtil.hexStringToBytes(sign)), "UTF-8").equalsIgnoreCase(sha1(source));
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] des3(int mode, byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    private static String sha1(String text) throws Exception {
        return StringUtil.bytesToHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String read(InputStream in) throws Exception {
        return new String(Backend.readAll(in), "UTF-8");
    }
}
