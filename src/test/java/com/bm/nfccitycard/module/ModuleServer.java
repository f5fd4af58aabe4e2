/*
 * Each test creates one ModuleServer, registers a handler per path with on, points the module at
 * url(path), and stops server itself in tearDown. Handlers get the request body as UTF-8 text and
 * return the reply text. verify checks hex signatures with the public key, and await runs the main
 * looper until a module has answered.
 */
package com.bm.nfccitycard.module;

import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.standin.Backend;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

import lanvavik.tools.util.StringUtil;

/**
 * A test's own small HTTP server on 127.0.0.1 for the modules' server calls, with the RSA key
 * pair whose private half the app signs with and whose public half the server checks.
 */
class ModuleServer {
    final KeyPair keys;
    final HttpServer server;

    ModuleServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit pair per server, so no two tests share a key.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // Port 0 lets the system pick a free port; url reads the port actually bound.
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
                    // Every reply is sent with status 200 and its exact byte length; an Answer
                    // that throws is rethrown unchecked before any response is written.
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
        // The signature arrives as hex and is checked as SHA1withRSA over the UTF-8 bytes of the
        // text.
        return signature.verify(StringUtil.hexStringToBytes(hexSign));
    }

    static Map<String, String> form(String body) {
        return Backend.parseForm(body);
    }

    static String read(InputStream in) throws Exception {
        return new String(Backend.readAll(in), "UTF-8");
    }

    /** Lets the main thread run until the module's callback has answered. */
    static Object await(PluginHost host, int count) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds; each round runs the work queued on the
        // main looper, where the module's callback answers.
        for (int i = 0; i < 500 && host.answers.size() < count; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // count is 1-based and counts every answer since the host was made, so the second call of
        // a test waits for 2.
        return host.answers.get(count - 1);
    }
}
