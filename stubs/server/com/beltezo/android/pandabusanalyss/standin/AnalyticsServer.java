/*
 * Stand-in for the analytics server that BeltezoAnalyssConfig reports to (HttpUtils.serverUrl):
 * records each form POST it gets (path and fields) and answers 200, or the status that
 * failWith sets, without recording the refused report.
 */
package com.beltezo.android.pandabusanalyss.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AnalyticsServer {
    /** Each recorded report: its fields, and its path under the key "path". */
    public final BlockingQueue<Map<String, String>> reports = new LinkedBlockingQueue<>();
    private final HttpServer server;
    private volatile int status = 200;

    /** Starts on a free port of 127.0.0.1. */
    public AnalyticsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> report = read(exchange);
                int answer = status;
                exchange.sendResponseHeaders(answer, -1);
                exchange.close();
                if (answer / 100 == 2) {
                    reports.add(report);
                }
            }
        });
        server.start();
    }

    private static Map<String, String> read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Map<String, String> report = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] field = pair.split("=", 2);
            report.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        report.put("path", exchange.getRequestURI().getPath());
        return report;
    }

    /** Answers each later report with this HTTP status (200 again to accept). */
    public void failWith(int status) {
        this.status = status;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
