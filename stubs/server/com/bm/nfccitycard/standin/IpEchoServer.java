/*
 * Stand-in for the outside service that tells a device its public IP address
 * (DeviceTool.netIpUrl): answers each GET with the caller's address as plain text.
 */
package com.bm.nfccitycard.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class IpEchoServer {
    private final HttpServer server;

    /** Starts on a free port of 127.0.0.1. */
    public IpEchoServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] reply = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
