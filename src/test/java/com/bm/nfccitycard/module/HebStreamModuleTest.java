/*
 * Tests HebStreamModule through a PluginHost against a ModuleServer whose handlers play the server
 * for each path. The module's static signModulus and signExponent are set from the server's
 * private key, so signatures the module makes verify with the server's public key; a test that
 * swaps the exponent gets refused. Every call answers asynchronously into host.answers.
 * ModuleServer.await is given the running count of answers expected: 1 for the first call of a
 * test, 2 for the second, and so on.
 */
package com.bm.nfccitycard.module;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.HRBCSTApplication;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.standin.Backend;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.security.interfaces.RSAPrivateKey;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HebStreamModuleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ModuleServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = new ModuleServer();
        // Both statics are set before the PluginHost is made, so every call in the test signs with
        // this key pair.
        RSAPrivateKey key = (RSAPrivateKey) server.keys.getPrivate();
        HebStreamModule.signModulus = key.getModulus().toString(16);
        HebStreamModule.signExponent = key.getPrivateExponent().toString(16);
        host = new PluginHost(activity, "hebStream");
        // The backend's txncode protocol: a signed txninfo in, txninfo with responsecode out.
        server.on("/txn", new ModuleServer.Answer() {
            // The request is a form whose data field holds JSON with txninfo and signcode. The
            // reply's responsecode is "000000" only when the signature over txninfo verifies,
            // otherwise "100001".
            public String answer(String body, HttpExchange exchange) throws Exception {
                JSONObject data = JSON.parseObject(ModuleServer.form(body).get("data"));
                String txninfo = data.getString("txninfo");
                JSONObject answer = JSON.parseObject(txninfo);
                answer.put("responsecode", server.verify(txninfo, data.getString("signcode")) ? "000000" : "100001");
                JSONObject reply = new JSONObject();
                reply.put("txninfo", answer.toJSONString());
                reply.put("signcode", "");
                return reply.toJSONString();
            }
        });
        server.on("/card", new ModuleServer.Answer() {
            public String answer(String body, HttpExchange exchange) throws Exception {
                Map<String, String> form = ModuleServer.form(body);
                // flag is true only when the form holds cardno, and data echoes that value, so a
                // missing cardno gives flag false.
                return "{\"flag\":" + form.containsKey("cardno") + ",\"data\":\"inside-" + form.get("cardno") + "\"}";
            }
        });
        server.on("/upload", new ModuleServer.Answer() {
            public String answer(String body, HttpExchange exchange) {
                // Accepts only a multipart body with a part named photo, file name id.jpg and the
                // test's file contents; anything else gets a reply with a msg but no putInData.
                boolean photo = body.contains("name=\"photo\"; filename=\"id.jpg\"") && body.contains("picture bytes");
                return photo ? "{\"msg\":\"ok\",\"putInData\":{\"photo\":\"/photos/id.jpg\"}}" : "{\"msg\":\"no photo\"}";
            }
        });
        server.on("/get", new ModuleServer.Answer() {
            public String answer(String body, HttpExchange exchange) {
                // Echoes the query string, so the test sees exactly the parameters the module put
                // on the URL.
                return exchange.getRequestURI().getQuery();
            }
        });
    }

    @After
    public void tearDown() {
        // Zero means the stop does not wait for open exchanges to finish.
        server.server.stop(0);
    }

    @Test
    public void fetchSignsTxninfoAndAnswersTheServersTxninfo() throws Exception {
        // The body holds only txncode; the module wraps it into a signed txninfo and adds the
        // other fields checked below.
        host.call("fetch", "{\"url\":\"" + server.url("/txn") + "\",\"body\":{\"txncode\":\"QueryCard\"}}");
        Map<String, Object> answer = (Map<String, Object>) ModuleServer.await(host, 1);
        assertEquals(true, answer.get("ok"));
        JSONObject data = (JSONObject) answer.get("data");
        // The responsecode shows that the signature verified. The fields echoed back show what the
        // module added: mchntid and a txndate of 8 characters.
        assertEquals("000000", data.getString("responsecode"));
        assertEquals("QueryCard", data.getString("txncode"));
        assertEquals("100000020000001", data.getString("mchntid"));
        assertEquals(8, data.getString("txndate").length());
    }

    @Test
    public void queryCardInsideNoPostsNumbersAsText() throws Exception {
        // cardno is a JSON number here, but the form arrives with the text 15001234, which the
        // server echoes as inside-15001234.
        host.call("queryCardInsideNo", "{\"url\":\"" + server.url("/card") + "\",\"cardno\":15001234}");
        Map<String, Object> answer = (Map<String, Object>) ModuleServer.await(host, 1);
        assertEquals(true, answer.get("ok"));
        assertEquals("inside-15001234", answer.get("data"));
    }

    @Test
    public void uploadFileSendsThePhotoPart() throws Exception {
        File file = new File(activity.getCacheDir(), "id.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("picture bytes".getBytes());
        out.close();
        host.call("uploadFile", "{\"url\":\"" + server.url("/upload") + "\",\"file\":\"" + file.getPath() + "\"}");
        // The answer is the photo path taken from the reply's putInData, not the whole reply.
        assertEquals("/photos/id.jpg", ModuleServer.await(host, 1));
        // The app's backend (stand-in) stores the photo and answers where it is served.
        Backend backend = Servers.start();
        // The same call goes to the app's Backend, whose upload path is backend.url() followed by
        // upload.
        host.call("uploadFile", "{\"url\":\"" + backend.url() + "upload\",\"file\":\"" + file.getPath() + "\"}");
        String photo = (String) ModuleServer.await(host, 2);
        backend.stop();
        // The answer is a URL under files/ on that backend; its last segment is the key of the
        // stored bytes in backend.files.
        assertTrue(photo, photo.startsWith(backend.url() + "files/"));
        assertEquals("picture bytes", new String(backend.files.get(photo.substring(photo.lastIndexOf('/') + 1))));
    }

    @Test
    public void netGetAddsTheWeChatSettingsForWeChat() throws Exception {
        HRBCSTApplication.weChatAppId = "wx-test";
        HebStreamModule.weChatAppSecret = "secret-test";
        // type weChat makes the module add appid from HRBCSTApplication.weChatAppId and secret
        // from weChatAppSecret, and the number 42 reaches the query as code=42.
        host.call("netGet", "{\"url\":\"" + server.url("/get") + "\",\"type\":\"weChat\",\"code\":42}");
        String query = (String) ModuleServer.await(host, 1);
        assertTrue(query, query.contains("appid=wx-test") && query.contains("secret=secret-test") && query.contains("code=42"));
        host.call("netGet", "{\"url\":\"" + server.url("/get") + "\",\"code\":7}");
        // Without type, the query holds only the parameters given.
        assertEquals("code=7", ModuleServer.await(host, 2));
    }

    @Test
    public void failuresAnswerNotOkOrError() throws Exception {
        // A key other than the server's: the server refuses the signature.
        HebStreamModule.signExponent = "10001";
        // Even with an empty body a signed txninfo goes out; the server cannot verify it and
        // answers responsecode 100001.
        host.call("fetch", "{\"url\":\"" + server.url("/txn") + "\",\"body\":{}}");
        Map<String, Object> refused = (Map<String, Object>) ModuleServer.await(host, 1);
        assertEquals("100001", ((JSONObject) refused.get("data")).getString("responsecode"));
        host.call("queryCardInsideNo", "{\"url\":\"" + server.url("/card") + "\"}");
        // With no cardno the server answers flag false, and the module answers ok false.
        assertEquals(false, ((Map<String, Object>) ModuleServer.await(host, 2)).get("ok"));
        // An upload server whose error reply has no msg.
        server.on("/busy", new ModuleServer.Answer() {
            public String answer(String body, HttpExchange exchange) {
                // An error reply with no msg field makes the module answer the plain string error.
                return "{\"code\":503}";
            }
        });
        File photo = new File(activity.getCacheDir(), "id.jpg");
        new FileOutputStream(photo).close();
        // The file exists but is empty; the error comes from the reply, not from the file.
        host.call("uploadFile", "{\"url\":\"" + server.url("/busy") + "\",\"file\":\"" + photo + "\"}");
        assertEquals("error", ModuleServer.await(host, 3));
        // A directory in place of a file also answers error.
        host.call("uploadFile", "{\"url\":\"" + server.url("/upload") + "\",\"file\":\"" + activity.getCacheDir() + "\"}");
        assertEquals("error", ModuleServer.await(host, 4));
        // With the server stopped the connection fails: fetch answers ok false with the
        // network-error text in responsedesc, and netGet answers error.
        server.server.stop(0);
        host.call("fetch", "{\"url\":\"" + server.url("/txn") + "\",\"body\":{}}");
        Map<String, Object> down = (Map<String, Object>) ModuleServer.await(host, 5);
        assertEquals(false, down.get("ok"));
        assertEquals("网络异常", ((Map<String, Object>) down.get("data")).get("responsedesc"));
        host.call("netGet", "{\"url\":\"" + server.url("/get") + "\"}");
        assertEquals("error", ModuleServer.await(host, 6));
    }
}
