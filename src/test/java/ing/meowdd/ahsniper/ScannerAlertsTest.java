/*
 * Runs the scanner against a local StandInServer. The server serves a seeded market, takes new
 * listings by POST and prints each webhook post it receives into the discord stream as "[discord]"
 * lines. The tests run in @Order and build on one another: a warmup poll, then alerts for new
 * underpriced listings, then alerts with chat and sound off, and finally a stopped server. Each
 * step waits on the scanner's poll counter rather than on a fixed sleep.
 */
package ing.meowdd.ahsniper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ing.meowdd.ahsniper.scanner.AhSniperScannerService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScannerAlertsTest {
    /**
     * Group 1 captures the auction id from the click action's /viewauction command.
     */
    private static final Pattern CHAT_ALERT = Pattern.compile(
            "\\[chat] \\[AH-Sniper] .+ \\| Buy .+ \\| Prev Min .+ \\| Gap \\+.+ \\[CLICK TO BUY]\\(run /viewauction (\\w+)\\)\n");

    @TempDir
    static Path dir;
    static final ByteArrayOutputStream discord = new ByteArrayOutputStream();
    static StandInServer server;
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        JsonArray market = new JsonArray();
        // The 1000 fillers plus 14 named listings give the "auctions 1014" and "pages 2" of the
        // warmup status. The 15 variants split the market into 1 filler and 3 Aspect of the
        // Dragons (tier and category differ). There are 3 Hyperions (stars and master stars
        // differ), 2 Terminators (ultimate enchant in the lore), 2 Midas Staffs (ability in the
        // lore) and 4 single items.
        for (int i = 0; i < 1000; i++) { // so that new listings land on the second page
            market.add(auction("filler" + i, "Filler Rod", "COMMON", "fishing", "", 1, true));
        }
        market.add(auction("a1", "Aspect of the Dragons", "LEGENDARY", "weapon", "", 100, true));
        market.add(auction("a2", "Aspect of the Dragons", "EPIC", "weapon", "", 60, true));
        market.add(auction("a3", "Aspect of the Dragons", "LEGENDARY", "sword", "", 60, true));
        market.add(auction("h1", "Hyperion ✪✪✪✪✪", "LEGENDARY", "weapon", "", 1000, true));
        market.add(auction("h2", "Hyperion", "LEGENDARY", "weapon", "", 800, true));
        market.add(auction("h3", "Hyperion ✪✪✪✪✪➋", "LEGENDARY", "weapon", "", 1300, true));
        market.add(auction("t1", "Terminator", "LEGENDARY", "bow", "§d§lDuplex V", 1200, true));
        market.add(auction("t2", "Terminator", "LEGENDARY", "bow", "§d§lFatal Tempo V", 1000, true));
        market.add(auction("m1", "Midas Staff", "LEGENDARY", "weapon", "§6Ability: Molten Wave  §e§lRIGHT CLICK", 200, true));
        market.add(auction("m2", "Midas Staff", "LEGENDARY", "weapon", "§6Ability: Greed  §e§lRIGHT CLICK", 150, true));
        market.add(auction("l1", "Livid Dagger", "LEGENDARY", "weapon", "", 80, true));
        market.add(auction("s1", "Shadow Fury", "LEGENDARY", "weapon", "", 80, true));
        market.add(auction("d1", "Dark Claymore", "LEGENDARY", "weapon", "", 3000, true));
        market.add(auction("g1", "Giant's Sword", "LEGENDARY", "weapon", "", 300, true));
        server = new StandInServer(0, market, new PrintStream(discord, true, StandardCharsets.UTF_8));
        String api = "http://127.0.0.1:" + server.port();
        // The 3000 ms interval leaves time to post listings between polls. The webhook URL points
        // at the server, so Discord posts land in the discord stream.
        game = GameSession.withConfig(dir, api, "{\"pollIntervalMs\": 3000, \"discordWebhook\": \"" + api + "/api/webhooks/1/t\"}");
    }

    @Test
    @Order(1)
    void firstPollIsAWarmupThenAnUnchangedMarketIsReusedFromCache() throws Exception {
        game.run("join");
        // The first poll records the market as a warmup and raises no alert for listings already
        // present.
        GameSession.await(() -> scanner().getTotalPolls() > 0);
        assertTrue(scanner().getLastScannerStatus().startsWith("warmup | auctions 1014 | variants 15 | pages 2 | refreshed"),
                scanner().getLastScannerStatus());
        awaitNextPoll();
        // An unchanged second poll finds nothing new and reuses the cached market.
        assertEquals("ok 0 opp | new 0 | variants 15 | pages 2 | cached", scanner().getLastScannerStatus());
    }

    @Test
    @Order(2)
    void newListingsFarUnderTheirVariantsCheapestAreAlerted() throws Exception {
        // With the default 25M minimum profit and 30M minimum gap, each listing is checked against
        // its variant's previous cheapest. n1 is 65 against a1's 100, a gap of 35 that passes; the
        // 60M EPIC and sword listings count as other variants. n2, n3 and n4 are each 100 under
        // h1, h3 and t1, and n5 is 40 under m1.
        list(auction("n1", "Aspect of the Dragons", "LEGENDARY", "weapon", "", 65, true)); // tier and category
        list(auction("n2", "Hyperion ✪✪✪✪✪", "LEGENDARY", "weapon", "", 900, true)); // stars
        list(auction("n3", "Hyperion ✪✪✪✪✪➋", "LEGENDARY", "weapon", "", 1200, true)); // master stars
        list(auction("n4", "Terminator", "LEGENDARY", "bow", "§d§lDuplex V", 1100, true)); // ultimate enchant
        list(auction("n5", "Midas Staff", "LEGENDARY", "weapon", "§6Ability: Molten Wave  §e§lRIGHT CLICK", 160, true));
        list(auction("n6", "Livid Dagger", "LEGENDARY", "weapon", "", 50, true)); // exactly the min gap
        list(auction("x1", "Shadow Fury", "LEGENDARY", "weapon", "", 51, true)); // one million short
        JsonObject aboveMaxBuy = auction("x2", "Dark Claymore", "LEGENDARY", "weapon", "", 2520, true);
        aboveMaxBuy.addProperty("start", 1L);
        list(aboveMaxBuy); // above max buy, yet the cheapest that x5 must beat
        JsonObject justUnderX2 = auction("x5", "Dark Claymore", "LEGENDARY", "weapon", "", 2500, true);
        justUnderX2.addProperty("start", 2L);
        list(justUnderX2); // 20M under x2
        // Neither x3 (not BIN) nor x4 (price 0) is counted. That gives "new 9" below: n1 to n6
        // plus x1, x2 and x5.
        list(auction("x3", "Giant's Sword", "LEGENDARY", "weapon", "", 100, false)); // not BIN
        list(auction("x4", "Giant's Sword", "LEGENDARY", "weapon", "", 0, true)); // no price
        awaitNextPoll();

        assertEquals(Set.of("n1", "n2", "n3", "n4", "n5", "n6"),
                scanner().getLatestOpportunities().stream().map(o -> o.auctionUuid).collect(Collectors.toSet()));
        assertEquals("ok 6 opp | new 9 | variants 15 | pages 2 | refreshed", scanner().getLastScannerStatus());
        // Alerts arrive asynchronously, so output is collected until an alert shows and then
        // combined with status and HUD output.
        String out = game.await("[CLICK TO BUY]") + game.run("/ahsniper status", "hud");
        assertTrue(out.contains("[chat] API -> ok 6 opp | new 9 | variants 15 | pages 2 | refreshed | Tracked opportunities: 6"),
                out);
        // The top opportunity is one of the +100M gaps: n2, n3 or n4.
        assertTrue(out.contains("[chat] Top -> ") && out.contains(" +100.0M @ "), out);
        // HUD list rows sit 20 pixels apart, so the third row is at y 100.
        assertTrue(out.contains("[hud] (8, 60) 1) ") && out.contains("[hud] (8, 100) 3) "), out);

        Matcher chat = CHAT_ALERT.matcher(out);
        int shown = 0;
        while (chat.find()) {
            assertTrue(chat.group(1).startsWith("n"), chat.group());
            shown++;
        }
        // Only two of the six opportunities appear as chat alerts, and each one shown is a new n
        // listing.
        assertEquals(2, shown, out);
        assertTrue(out.contains("[sound] minecraft:entity.experience_orb.pickup (volume 0.85, pitch 1.22)\n"), out);
        // The webhook post is sent separately, so the test waits for it instead of reading the
        // stream at once.
        GameSession.await(() -> discord.toString(StandardCharsets.UTF_8).contains("[discord]"));
        assertTrue(discord.toString(StandardCharsets.UTF_8).matches(
                "(?s).*\\[discord] AH-Sniper\n\\[discord] {3}AH-Sniper Opportunity \\| .+ \\| Profit \\+100\\.0M \\| Buy .+"),
                discord.toString(StandardCharsets.UTF_8));
    }

    @Test
    @Order(3)
    void chatAndSoundOffSilenceAlerts() throws Exception {
        game.run("/ahsniper alerts chat off", "/ahsniper alerts sound off");
        discord.reset();
        // n6's 50 is now the Livid Dagger variant's cheapest, so n7 at 20 shows a profit of 50 −
        // 20 = 30M.
        list(auction("n7", "Livid Dagger", "LEGENDARY", "weapon", "", 20, true));
        awaitNextPoll();
        assertEquals("n7", scanner().getLatestOpportunities().get(0).auctionUuid);
        GameSession.await(() -> discord.toString(StandardCharsets.UTF_8).contains("Livid Dagger | Profit +30.0M"));
        // Running "/ahsniper alerts" collects everything printed since the last run; no alert or
        // sound line may appear in it, though Discord still got the post.
        String out = game.run("/ahsniper alerts");
        assertFalse(out.contains("[CLICK TO BUY]") || out.contains("[sound]"), out);
    }

    @Test
    @Order(4)
    void failedRefreshUsesTheCachedMarketAndWithoutOneReportsTheError() throws Exception {
        server.stop();
        awaitNextPoll();
        // With the server stopped, the failed refresh falls back to the cached market and reports
        // no opportunities.
        assertEquals("degraded cache | opp 0 | new 0 | variants 15 | pages 2", scanner().getLastScannerStatus());

        // After a leave and join, the same failure gives a status starting with "error" instead of
        // the degraded cache one.
        game.run("leave", "join");
        GameSession.await(() -> scanner().getLastScannerStatus().startsWith("error"));
        assertTrue(scanner().getLastScannerStatus().startsWith("error: "), scanner().getLastScannerStatus());
    }

    private static AhSniperScannerService scanner() {
        return AhSniperMod.SCANNER_SERVICE;
    }

    /**
     * GameSession.await gives up silently after ten seconds, so a poll that never happens shows up
     * as a failed assertion after this returns.
     */
    private static void awaitNextPoll() throws InterruptedException {
        long polls = scanner().getTotalPolls();
        GameSession.await(() -> scanner().getTotalPolls() > polls);
    }

    /**
     * The price is given in millions and stored as coins, so 65 becomes 65,000,000 in
     * starting_bid. "extra" repeats the name.
     */
    private static JsonObject auction(String uuid, String name, String tier, String category, String lore, long millions, boolean bin) {
        JsonObject auction = new JsonObject();
        auction.addProperty("uuid", uuid);
        auction.addProperty("item_name", name);
        auction.addProperty("item_lore", lore);
        auction.addProperty("extra", name);
        auction.addProperty("tier", tier);
        auction.addProperty("category", category);
        auction.addProperty("starting_bid", millions * 1_000_000L);
        auction.addProperty("bin", bin);
        return auction;
    }

    /**
     * Posts the listing to the server's auctions endpoint so that the next poll sees it; any
     * status but 200 fails the test.
     */
    private static void list(JsonObject auction) throws Exception {
        HttpRequest post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port() + "/v2/skyblock/auctions"))
                .POST(HttpRequest.BodyPublishers.ofString(auction.toString())).build();
        assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.discarding()).statusCode());
    }
}
