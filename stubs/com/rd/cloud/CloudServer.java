package com.rd.cloud;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the SDK's cloud on this machine, serving the lives of stubs/lives.txt (a uid, a tab
 * and the live as JSON a line). Answers are HTTP 200 with a JSON code; the licence route refuses.
 */
public class CloudServer {
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), query = "" + ex.getRequestURI().getQuery(), uids = "", data = null;
            for (String line : Files.readAllLines(Paths.get("stubs/lives.txt"))) {
                String[] live = line.split("\t", 2);
                uids += (uids.isEmpty() ? "\"" : ",\"") + live[0] + "\"";
                if (query.equals("uid=" + live[0])) data = live[1];
            }
            String answer = path.equals("/live/list") ? "200,\"data\":[" + uids + "]"
                    : path.equals("/auth") ? "403,\"message\":\"Licence refused\""
                    : path.equals("/live/uid") && null != data ? "200,\"data\":" + data
                    : "404,\"message\":\"No live for " + query + "\"";
            byte[] body = ("{\"code\":" + answer + "}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(8090);
    }
}
