/*
 * Stand-in for the app's web service, which can't be had here. JDK only; run it with
 *   java stubs/server/WebServiceStub.java [--port 80] [--recall MAC]... [--stolen MAC]...
 * It serves under /api/ the methods the app's requests call and keeps everything in memory:
 * bikes by MAC, their positions, faults, kilometres, calibrations and wrong PINs. It can send no
 * mail: the e-mail code and a forgotten PIN are printed instead. Each call it serves prints one
 * line "<Method> key=value ...".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebServiceStub {

    private final Map<String, Map<String, Object>> bikes = new HashMap<>();
    private final Map<String, List<Object>> records = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> recalled = new HashSet<>();
    private final Set<String> stolen = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        WebServiceStub stub = new WebServiceStub();
        int port = 80;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--recall": stub.recalled.add(args[++i]); break;
                case "--stolen": stub.stolen.add(args[++i]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/", stub::handle);
        server.start();
        System.out.println("WebServiceStub listening on port " + port);
    }

    @SuppressWarnings("unchecked")
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/api/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, Object> body = new HashMap<>();
        if ("POST".equals(exchange.getRequestMethod())) {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = lowerKeys((Map<String, Object>) new Json(text).value());
        }
        String answer;
        switch (method) {
            case "AddBike":
                bikes.put((String) body.get("mac"), body);
                answer = ok("AddBike mac=" + body.get("mac") + " name=" + body.get("bikename") + " email=" + body.get("email"));
                break;
            case "AddBikeGeolocation":
            case "AddFaults":
            case "AddKilometer":
            case "AddCalibrations":
                records.computeIfAbsent(method + " " + body.get("mac"), k -> new ArrayList<>()).add(body);
                answer = ok(method + " mac=" + body.get("mac") + (body.containsKey("values")
                        ? " values=" + body.get("values") + (body.containsKey("values2") ? " values2=" + body.get("values2") : "")
                        : " latitude=" + body.get("latitude") + " longitude=" + body.get("longitude") + " type=" + body.get("type")));
                break;
            case "WrongPin":
                records.computeIfAbsent("WrongPin " + query.get("mac"), k -> new ArrayList<>()).add(query.get("date"));
                answer = ok("WrongPin mac=" + query.get("mac") + " date=" + query.get("date"));
                break;
            case "BikeStatus": {
                String mac = query.get("mac");
                boolean recall = recalled.contains(mac), isStolen = stolen.contains(mac);
                System.out.println("BikeStatus mac=" + mac + " recall=" + recall + " stolen=" + isStolen);
                answer = "{\"Error\":false,\"ErrorMessage\":\"\",\"BikeStatus\":{\"Recall\":" + recall + ",\"Stolen\":" + isStolen + "}}";
                break;
            }
            case "ForgotPIN": {
                Map<String, Object> bike = bikes.get(query.get("mac"));
                answer = bike == null ? error("ForgotPIN mac=" + query.get("mac") + " unknown", "unknown bike")
                        : ok("ForgotPIN mac=" + query.get("mac") + " email=" + bike.get("email") + " pin=" + bike.get("pin"));
                break;
            }
            case "SendCode": {
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(query.get("email"), code);
                answer = ok("SendCode email=" + query.get("email") + " code=" + code);
                break;
            }
            case "ValidateCode": {
                String code = codes.get(query.get("email"));
                answer = code != null && code.equals(query.get("code"))
                        ? ok("ValidateCode email=" + query.get("email") + " valid")
                        : error("ValidateCode email=" + query.get("email") + " invalid", "wrong code");
                break;
            }
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(String line) {
        System.out.println(line);
        return "{\"Error\":false,\"ErrorMessage\":\"\"}";
    }

    private static String error(String line, String message) {
        System.out.println(line);
        return "{\"Error\":true,\"ErrorMessage\":\"" + message + "\"}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    /** The app's JSON names differ in case only (MAC, mac): look them up in lower case. */
    private static Map<String, Object> lowerKeys(Map<String, Object> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.putIfAbsent(key.toLowerCase(), value));
        return result;
    }

    /** A small JSON reader for the request bodies: objects, arrays, strings, numbers, literals. */
    private static class Json {
        private final String text;
        private int at = 0;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (skip() != '}') {
                    String key = (String) value();
                    skip();
                    at++; // ':'
                    Object value = value();
                    if (value != null) {
                        map.put(key, value);
                    }
                    if (skip() == ',') at++;
                }
                at++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (skip() != ']') {
                    list.add(value());
                    if (skip() == ',') at++;
                }
                at++;
                return list;
            }
            if (c == '"') {
                StringBuilder s = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else if (ch == 'n') {
                            ch = '\n';
                        } else if (ch == 't') {
                            ch = '\t';
                        }
                    }
                    s.append(ch);
                }
                at++;
                return s.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) at++;
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : word;
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(at))) at++;
            return text.charAt(at);
        }
    }
}
