// Replacement for the app's market-data server, which cannot be had here: serves on loopback the coins
// of coins.csv and their prices in each quote currency. Start: java stubs/market/MarketServer.java [port]
// GET /coins?quote=usd           -> [{"id","symbol","name","price"}, ...]
// GET /price?coin=ID&quote=usd   -> {"id","symbol","name","quote","price"}; an unknown coin is 404
package market;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

public class MarketServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("market service on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the service on the loopback address; port 0 picks a free one. */
    public static HttpServer start(int port) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("market.data", "stubs/market/coins.csv")));
        List<String> quotes = Arrays.asList(lines.get(0).split(",")).subList(3, lines.get(0).split(",").length);
        List<String[]> coins = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) if (!line.isBlank()) coins.add(line.split(","));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = query(exchange);
            int quote = quotes.indexOf(query.getOrDefault("quote", "usd").toLowerCase(Locale.ROOT));
            String path = exchange.getRequestURI().getPath();
            if (quote < 0) {
                answer(exchange, 400, "{\"error\":\"unknown quote\"}");
            } else if (path.equals("/coins")) {
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (String[] coin : coins) list.add(json(coin, quotes.get(quote), quote));
                answer(exchange, 200, list.toString());
            } else if (path.equals("/price")) {
                String[] coin = coins.stream().filter(c -> c[0].equals(query.get("coin"))).findFirst().orElse(null);
                if (coin == null) answer(exchange, 404, "{\"error\":\"unknown coin\"}");
                else answer(exchange, 200, json(coin, quotes.get(quote), quote));
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            }
        });
        server.start();
        return server;
    }

    static String json(String[] coin, String quote, int index) {
        return String.format(Locale.ROOT, "{\"id\":\"%s\",\"symbol\":\"%s\",\"name\":\"%s\",\"quote\":\"%s\",\"price\":%s}",
                coin[0], coin[1], coin[2], quote, coin[3 + index]);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return query;
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
