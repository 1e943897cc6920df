/*
 * Stand-in for the maker's trial-registration web service, which can't be had here. It answers a
 * ping as reachable and refuses every registration, naming the e-mail it was sent.
 */
package com.zeroturnaround.javarebel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

public class TrialRegistrationServer {

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String query = String.valueOf(exchange.getRequestURI().getRawQuery());
      JSONObject reply = new JSONObject();
      if (query.equals("ping")) {
        reply.put("status", 0).put("content", "ready");
      } else {
        String email = null;
        for (String param : query.split("&")) {
          if (param.startsWith("email=")) {
            email = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8);
          }
        }
        reply.put("status", 1).put("content", "No licence server here: trial registration for " + email + " refused");
      }
      byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Trial-registration stand-in listening on " + start(Integer.parseInt(args[0])).getAddress());
  }
}
