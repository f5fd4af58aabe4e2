/*
 * Tests HebTicketStreamModule's fetch against a ModuleServer ticket path. The module's static
 * modulus and exponent are set from the server's private key so its signatures verify. The handler
 * takes sign out of the JSON request and checks it against the rest. It then answers result and
 * resultdesc, which the module turns into ok and responsedesc.
 */
package com.bm.nfccitycard.module;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.PluginHost;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.interfaces.RSAPrivateKey;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HebTicketStreamModuleTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private ModuleServer server;
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        server = new ModuleServer();
        RSAPrivateKey key = (RSAPrivateKey) server.keys.getPrivate();
        HebTicketStreamModule.modulus = key.getModulus().toString(16);
        HebTicketStreamModule.exponent = key.getPrivateExponent().toString(16);
        host = new PluginHost(activity, "hebTicketStream");
        // The ticket server: a JSON request whose sign covers the request without sign.
        server.on("/ticket", new ModuleServer.Answer() {
            public String answer(String body, HttpExchange exchange) throws Exception {
                JSONObject request = JSON.parseObject(body);
                // remove takes sign out of the parsed object, so the verification below runs over
                // the request without its sign.
                String sign = (String) request.remove("sign");
                // This check comes before the signature check, so a body with noResult gets the
                // result-less reply even when signed with a wrong key, as in the second call of
                // refusedOrResultlessRepliesAnswerNotOk.
                if (request.getJSONObject("data").containsKey("noResult")) {
                    return "{\"resultdesc\":\"无结果\"}";
                }
                if (!server.verify(JSON.toJSONString(request), sign)) {
                    return "{\"result\":\"9001\",\"resultdesc\":\"验签失败\"}";
                }
                // Result 0000 echoes the mchntid the module put in the request and turns the
                // body's count into tickets.
                return "{\"result\":\"0000\",\"mchntid\":\"" + request.getString("mchntid")
                        + "\",\"tickets\":" + request.getJSONObject("data").getIntValue("count") + "}";
            }
        });
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    @Test
    public void fetchSignsTheRequestAndAnswersTheReply() throws Exception {
        host.call("fetch", "{\"url\":\"" + server.url("/ticket") + "\",\"body\":{\"count\":2}}");
        Map<String, Object> answer = (Map<String, Object>) ModuleServer.await(host, 1);
        assertEquals(true, answer.get("ok"));
        JSONObject data = (JSONObject) answer.get("data");
        // mchntid was not in the body, so the module added it; count 2 comes back as tickets 2.
        assertEquals("100000000000001", data.getString("mchntid"));
        assertEquals(2, data.getIntValue("tickets"));
    }

    @Test
    public void refusedOrResultlessRepliesAnswerNotOk() throws Exception {
        // A different exponent makes the signatures fail verification, and it stays in effect for
        // both calls below.
        HebTicketStreamModule.exponent = "10001";
        host.call("fetch", "{\"url\":\"" + server.url("/ticket") + "\",\"body\":{}}");
        Map<String, Object> refused = (Map<String, Object>) ModuleServer.await(host, 1);
        assertEquals(false, refused.get("ok"));
        // The module answers ok false and carries the server's resultdesc over as responsedesc.
        assertEquals("验签失败", ((Map<String, Object>) refused.get("data")).get("responsedesc"));
        host.call("fetch", "{\"url\":\"" + server.url("/ticket") + "\",\"body\":{\"noResult\":1}}");
        Map<String, Object> resultless = (Map<String, Object>) ModuleServer.await(host, 2);
        // A reply with no result at all also answers ok false.
        assertEquals(false, resultless.get("ok"));
        assertEquals("无结果", ((Map<String, Object>) resultless.get("data")).get("responsedesc"));
    }
}
