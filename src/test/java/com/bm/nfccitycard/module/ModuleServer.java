package com.bm.nfccitycard.module;

import com.bm.nfccitycard.PluginHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

/**
 * A test's own small HTTP server on 127.0.0.1 for the modules' server calls, with the RSA key
 * pair whose private half the app signs with and whose public half the server checks.
 */
class ModuleServer {
    final KeyPair keys;
    final HttpServer server;

    ModuleServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    interface Answer {
        String answer(String body, HttpExchange exchange) throws Exception;
    }

    void on(String path, final Answer answer) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    byte[] reply = answer.answer(read(exchange.getRequestBody()), exchange).getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, reply.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    boolean verify(String text, String hexSign) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(keys.getPublic());
        signature.update(text.getBytes("UTF-8"));
        byte[] sign = new byte[hexSign.length() / 2];
        for (int i = 0; i < sign.length; i++) {
            sign[i] = (byte) Integer.parseInt(hexSign.substring(2 * i, 2 * i + 2), 16);
        }
        return signature.verify(sign);
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** Lets the main thread run until the module's callback has answered. */
    static Object await(PluginHost host, int count) throws Exception {
        for (int i = 0; i < 500 && host.answers.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return host.answers.get(count - 1);
    }
}
