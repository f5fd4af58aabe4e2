/*
 * Stand-in for the analytics server that BeltezoAnalyssConfig reports to (HttpUtils.serverUrl):
 * records each form POST it gets (path and fields) and answers 200, or the status that
 * failWith sets, without recording the refused report.
 */
package com.beltezo.android.pandabusanalyss.standin;

import com.bm.nfccitycard.standin.Backend;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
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
        Map<String, String> report = Backend.parseForm(new String(Backend.readAll(exchange.getRequestBody()), "UTF-8"));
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
