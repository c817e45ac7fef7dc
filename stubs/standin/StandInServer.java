// Stand-in for the two outside servers the mod talks to, on this machine: the Hypixel SkyBlock auctions API and a Discord webhook.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.net.ssl.SSLContext;

/**
 * GET /v2/skyblock/auctions?page=N serves the active auctions, 1,000 a page; a POST of one auction's JSON to the same
 * path lists it, as a player does in game. POST /api/webhooks/{id}/{token} prints a webhook message as the channel
 * shows it. HTTPS when the JDK's javax.net.ssl.keyStore property names a key store, else HTTP; on 127.0.0.1 only.
 */
public final class StandInServer {
    private static final int PAGE_SIZE = 1000;

    private final List<JsonObject> auctions = new ArrayList<>();
    private final PrintStream out;
    private final HttpServer server;
    private long lastUpdated = System.currentTimeMillis();

    public StandInServer(int port, JsonArray startingAuctions, PrintStream out) throws Exception {
        startingAuctions.forEach(auction -> auctions.add(auction.getAsJsonObject()));
        this.out = out;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (System.getProperty("javax.net.ssl.keyStore") != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/v2/skyblock/auctions", this::auctions);
        server.createContext("/api/webhooks/", this::webhook);
        server.start();
    }

    /** Arguments: the port, and a JSON file holding an array of auctions to start with. */
    public static void main(String[] args) throws Exception {
        JsonArray startingAuctions = JsonParser.parseString(Files.readString(Path.of(args[1]))).getAsJsonArray();
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), startingAuctions, System.out);
        System.out.println("[stand-in] serving " + startingAuctions.size() + " auctions on "
                + (server.server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void auctions(HttpExchange exchange) throws IOException {
        // Hypixel's auctions API has no POST; here a POST adds an auction, filling in a missing
        // uuid and start.
        if (exchange.getRequestMethod().equals("POST")) {
            JsonObject auction = readJson(exchange).getAsJsonObject();
            if (!auction.has("uuid")) {
                auction.addProperty("uuid", UUID.randomUUID().toString().replace("-", ""));
            }
            long now = System.currentTimeMillis();
            if (!auction.has("start")) {
                auction.addProperty("start", now);
            }
            auctions.add(auction);
            // lastUpdated moves at once on each listing, by at least one millisecond, while the
            // real API refreshes its pages on a schedule.
            lastUpdated = Math.max(now, lastUpdated + 1);
            out.println("[hypixel] listed " + auction.get("item_name") + " for " + auction.get("starting_bid")
                    + " as " + auction.get("uuid").getAsString());
            respond(exchange, 200, auction);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 0;
        int totalPages = Math.max(1, (auctions.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JsonObject body = new JsonObject();
        if (page < 0 || page >= totalPages) {
            body.addProperty("success", false);
            body.addProperty("cause", "Page not found");
            respond(exchange, 404, body);
            return;
        }
        JsonArray pageAuctions = new JsonArray();
        auctions.subList(page * PAGE_SIZE, Math.min(auctions.size(), (page + 1) * PAGE_SIZE)).forEach(pageAuctions::add);
        body.addProperty("success", true);
        body.addProperty("page", page);
        body.addProperty("totalPages", totalPages);
        body.addProperty("totalAuctions", auctions.size());
        body.addProperty("lastUpdated", lastUpdated);
        body.add("auctions", pageAuctions);
        respond(exchange, 200, body);
    }

    /**
     * The id and token in the path are not checked, unlike Discord, which rejects an unknown
     * webhook; the empty 204 reply matches Discord's when it is not asked to wait.
     */
    private void webhook(HttpExchange exchange) throws IOException {
        JsonObject message = readJson(exchange).getAsJsonObject();
        String username = message.has("username") ? message.get("username").getAsString() : "Webhook";
        StringBuilder shown = new StringBuilder("[discord] " + username);
        if (message.has("embeds")) {
            for (JsonElement embed : message.getAsJsonArray("embeds")) {
                JsonObject fields = embed.getAsJsonObject();
                shown.append("\n[discord]   ").append(fields.has("title") ? fields.get("title").getAsString() : "")
                        .append(" | ").append(fields.has("description") ? fields.get("description").getAsString() : "");
            }
        }
        out.println(shown);
        exchange.sendResponseHeaders(204, -1);
        exchange.close();
    }

    private static JsonElement readJson(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
