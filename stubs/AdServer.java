/*
 * A stand-in for the ad server, not the real one: it serves the ads under stubs/inventory (one
 * folder per placement, one JSON file per ad, in name order) and their files under stubs/files,
 * and prints each tracking event and report it receives.
 * Run from the project's folder: java stubs/AdServer.java [port]  (8080 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class AdServer {
    public static final Path INVENTORY = Path.of("stubs", "inventory");
    public static final Path FILES = Path.of("stubs", "files");

    /** Each /track and /analytics request it received, as printed. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Ad server stand-in on http://localhost:" + port);
    }

    /** Starts on the port (0: a free one) and returns the server. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ad", AdServer::ads);
        server.createContext("/files/", AdServer::file);
        server.createContext("/track", AdServer::report);
        server.createContext("/analytics", AdServer::report);
        server.start();
        return server;
    }

    /** {"ads":[...]}: the placement's first count ads, their file URLs made absolute. */
    static void ads(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int count = Integer.parseInt(query.getOrDefault("count", "1"));
        Path folder = INVENTORY.resolve(query.getOrDefault("placementId", "")).normalize();
        List<String> ads = new ArrayList<>();
        if (INVENTORY.equals(folder.getParent()) && Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.sorted().limit(count).toList()) {
                    ads.add(Files.readString(file).trim().replace("\"/files/", "\"" + base + "/files/"));
                }
            }
        }
        respond(exchange, 200, ("{\"ads\":[" + String.join(",", ads) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = FILES.resolve(name).normalize();
        if (file.startsWith(FILES) && Files.isRegularFile(file)) {
            respond(exchange, 200, Files.readAllBytes(file));
        } else {
            respond(exchange, 404, new byte[0]);
        }
    }

    static void report(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
        System.out.println(line);
        received.add(line);
        respond(exchange, 200, new byte[0]);
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(nameAndValue[0], nameAndValue.length > 1
                        ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
