/*
 * Stand-in for the app's server, which can't be had here: answers the form POSTs of
 * api/newUser/register and api/newUser/login from the users registered with it, kept in memory.
 * Start: java stubs/server/AppServer.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppServer {

    /** Registered users by name: the form each registered with, plus its "id". */
    public final Map<String, Map<String, String>> users = Collections.synchronizedMap(new LinkedHashMap<>());
    public final HttpServer http;

    public AppServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/newUser/register", exchange -> reply(exchange, register(form(exchange))));
        http.createContext("/api/newUser/login", exchange -> reply(exchange, login(form(exchange))));
        http.start();
    }

    synchronized String register(Map<String, String> form) {
        if (users.containsKey(form.get("username"))) {
            return "{\"code\":0,\"info\":\"用户名已被注册\"}";
        }
        form.put("id", String.valueOf(users.size() + 1));
        users.put(form.get("username"), form);
        return "{\"code\":1,\"info\":\"注册成功\"}";
    }

    synchronized String login(Map<String, String> form) {
        Map<String, String> user = users.get(form.get("username"));
        if (user == null || !user.get("password").equals(form.get("password"))) {
            return "{\"code\":0,\"info\":\"账号或密码错误\"}";
        }
        return "{\"code\":1,\"data\":{\"id\":" + user.get("id") + "}}";
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new AppServer(port);
        System.out.println("server stand-in on http://127.0.0.1:" + port + "/");
    }
}
