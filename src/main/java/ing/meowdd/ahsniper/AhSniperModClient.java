/*
 * Client entry point that wires the mod into the game: it registers the commands, the HUD overlay
 * and a P key binding that opens AhSniperConfigScreen, and it sets handleOpportunities as the
 * scanner's alert listener. On joining, the scanner is started or stopped depending on
 * scannerEnabled and a few chat lines are sent; on disconnecting it is stopped. When the scanner
 * reports opportunities, handleOpportunities queues the sound and chat alerts on the client's
 * executor and posts the first entry to a Discord webhook asynchronously. buildOpportunityMessage
 * composes the clickable chat line, while the format and trim helpers shape the numbers and names.
 */
package ing.meowdd.ahsniper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import ing.meowdd.ahsniper.config.AhSniperConfig;
import ing.meowdd.ahsniper.scanner.AhSniperScannerService;
import ing.meowdd.ahsniper.ui.AhSniperConfigScreen;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_5250;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class AhSniperModClient implements ClientModInitializer {
    /**
     * One shared client with a 5-second connect timeout, reused for every webhook post.
     */
    private static final HttpClient DISCORD_HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    /**
     * Key-binding category made from the mod id and "controls".
     */
    private static final class_304.class_11900 KEY_CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655(AhSniperMod.MOD_ID, "controls"));
    /**
     * Assigned in onInitializeClient before the tick handler that reads it is registered.
     */
    private static class_304 openPanelKey;

    @Override
    public void onInitializeClient() {
        AhSniperMod.LOGGER.info("[AH-Sniper] Client initialized.");
        AhSniperClientCommands.register();
        AhSniperHudOverlay.register();

        openPanelKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.ahsniper.open_panel",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_P,
                KEY_CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Checked at the end of every client tick; the loop repeats as long as method_1436
            // keeps returning true, opening a fresh screen each time with the current field_1755
            // passed in.
            while (openPanelKey.method_1436()) {
                client.method_1507(new AhSniperConfigScreen(client.field_1755));
            }
        });

        // The listener is set before any join handler can start the scanner, so no batch is
        // produced without a listener in place.
        AhSniperMod.SCANNER_SERVICE.setAlertListener(AhSniperModClient::handleOpportunities);

        // The join work is handed to client.execute, and field_1724 is checked again inside it
        // before any message is sent.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            if (client.field_1724 == null) {
                return;
            }

            // scannerEnabled is read at join time; start receives the live config object from the
            // manager.
            if (AhSniperMod.CONFIG_MANAGER.getConfig().scannerEnabled) {
                AhSniperMod.SCANNER_SERVICE.start(AhSniperMod.CONFIG_MANAGER.getConfig());
            } else {
                AhSniperMod.SCANNER_SERVICE.stop();
            }

            client.field_1724.method_7353(
                class_2561.method_43470("[AH-Sniper] Loaded successfully.").method_27692(class_124.field_1065),
                false
            );

            client.field_1724.method_7353(
                    class_2561.method_43470("AH-Sniper active").method_27692(class_124.field_1060),
                    true
            );
            client.field_1724.method_7353(
                class_2561.method_43470("Command: /ahsniper").method_27692(class_124.field_1054),
                false
            );
            client.field_1724.method_7353(
                class_2561.method_43470("Panel: /ahsniper panel or press P").method_27692(class_124.field_1075),
                false
            );
        }));

        // stop is called on every disconnect, pairing with the start done on join.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> AhSniperMod.SCANNER_SERVICE.stop());
    }

    /**
     * Ignores null or empty batches, and stops early when chat, sound and webhook alerts are all
     * off; otherwise it queues the in-game alerts and then sends the webhook from the calling
     * thread without waiting for it.
     */
    private static void handleOpportunities(List<AhSniperScannerService.Opportunity> opportunities) {
        if (opportunities == null || opportunities.isEmpty()) {
            return;
        }

        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        // discordWebhook must be non-null here, as isBlank is called on it directly.
        if (!config.chatAlertsEnabled && !config.soundAlertsEnabled && config.discordWebhook.isBlank()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client != null) {
            // The lambda captures this config and list and reads them later, when the client's
            // executor runs it.
            client.execute(() -> {
                if (client.field_1724 == null) {
                    return;
                }

                if (config.soundAlertsEnabled) {
                    client.field_1724.method_5783(class_3417.field_14627, 0.85f, 1.22f);
                }

                if (config.chatAlertsEnabled) {
                    // At most two chat messages per batch, taken in list order.
                    int shown = Math.min(2, opportunities.size());
                    for (int i = 0; i < shown; i++) {
                        AhSniperScannerService.Opportunity opportunity = opportunities.get(i);
                        client.field_1724.method_7353(buildOpportunityMessage(opportunity), false);
                    }
                }
            });
        }

        // Only the first opportunity is posted, and this happens even when client is null.
        if (!config.discordWebhook.isBlank()) {
            sendDiscordWebhook(config.discordWebhook, opportunities.get(0));
        }
    }

    /**
     * Builds the JSON body {"username", "embeds": [{"title", "description", "color"}]} and posts
     * it. A malformed URL makes URI.create throw, which is caught and logged at debug level.
     * Transport failures of the async send are logged at debug level as well, while an HTTP error
     * status is not checked, because the body is discarded and only exceptions reach
     * exceptionally.
     */
    private static void sendDiscordWebhook(String webhookUrl, AhSniperScannerService.Opportunity opportunity) {
        try {
            JsonObject embed = new JsonObject();
            embed.addProperty("title", "AH-Sniper Opportunity");
            // The item name is cut to 90 characters here, against 34 in chat.
            embed.addProperty("description",
                    trim(opportunity.itemName, 90) + " | Profit +" + formatMillions(opportunity.estimatedProfitCoins)
                            + " | Buy " + formatMillions(opportunity.buyPriceCoins));
            embed.addProperty("color", 0x57F287);

            JsonArray embeds = new JsonArray();
            embeds.add(embed);

            JsonObject payload = new JsonObject();
            payload.addProperty("username", "AH-Sniper");
            payload.add("embeds", embeds);

            // Surrounding whitespace is removed from the stored URL before it is parsed.
            HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl.trim()))
                    .timeout(Duration.ofSeconds(6))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                    .build();

            DISCORD_HTTP.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                    .exceptionally(error -> {
                        AhSniperMod.LOGGER.debug("[AH-Sniper] Discord webhook failed: {}", error.getMessage());
                        return null;
                    });
        } catch (Exception error) {
            AhSniperMod.LOGGER.debug("[AH-Sniper] Invalid webhook URL or payload: {}", error.getMessage());
        }
    }

    /**
     * Appends coloured segments to an empty root: the tag, the name, then Buy, Prev Min and Gap,
     * and finally the click part. For example, buy 12,000,000, reference 15,500,000 and profit
     * 3,500,000 give "… | Buy 12.0M | Prev Min 15.5M | Gap +3.5M [CLICK TO BUY]"; Gap shows
     * estimatedProfitCoins and is not worked out from the two prices.
     */
    private static class_5250 buildOpportunityMessage(AhSniperScannerService.Opportunity opportunity) {
        class_5250 root = class_2561.method_43470("");
        String buy = formatMillions(opportunity.buyPriceCoins);
        String prev = formatMillions(opportunity.referencePriceCoins);
        String gap = formatMillions(opportunity.estimatedProfitCoins);

        root.method_10852(class_2561.method_43470("[AH-Sniper] ")
                .method_27695(class_124.field_1061, class_124.field_1067));
        root.method_10852(class_2561.method_43470(trim(opportunity.itemName, 34)).method_27692(class_124.field_1065));

        root.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1063));
        root.method_10852(class_2561.method_43470("Buy ").method_27692(class_124.field_1080));
        root.method_10852(class_2561.method_43470(buy).method_27692(class_124.field_1065));

        root.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1063));
        root.method_10852(class_2561.method_43470("Prev Min ").method_27692(class_124.field_1080));
        root.method_10852(class_2561.method_43470(prev).method_27692(class_124.field_1075));

        root.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1063));
        root.method_10852(class_2561.method_43470("Gap ").method_27692(class_124.field_1080));
        root.method_10852(class_2561.method_43470("+" + gap + " ").method_27692(class_124.field_1060));

        // Base style for the click label, with the click and hover actions added below.
        class_5250 clickPart = class_2561.method_43470("[CLICK TO BUY]")
            .method_27694(s -> s.method_10977(class_124.field_1060).method_10982(true).method_30938(true));

        // A null auctionUuid counts as blank, and whitespace is trimmed so the command gets a
        // clean id.
        String uuid = opportunity.auctionUuid == null ? "" : opportunity.auctionUuid.trim();
        if (!uuid.isBlank()) {
            // With an id, clicking runs "/viewauction <id>" and hovering shows that command and
            // the three prices, one per line.
            clickPart = clickPart.method_27694(s -> s
                .method_10958(new class_2558.class_10609("/viewauction " + uuid))
                .method_10949(new class_2568.class_10613(
                    class_2561.method_43470("Open /viewauction " + uuid
                        + "\nBuy: " + buy
                        + "\nPrev: " + prev
                        + "\nGap: +" + gap)
                        .method_27692(class_124.field_1054)
                ))
            );
        } else {
            // Without an id, the click action uses "/ah" instead and the hover text says the id is
            // unavailable.
            clickPart = clickPart.method_27694(s -> s
                .method_10958(new class_2558.class_10610("/ah"))
                .method_10949(new class_2568.class_10613(
                    class_2561.method_43470("Auction ID unavailable")
                        .method_27692(class_124.field_1061)
                ))
            );
        }

        root.method_10852(clickPart);
        return root;
    }

    private static String formatMillions(long coins) {
        return String.format(Locale.US, "%.1fM", coins / 1_000_000.0D);
    }

    /**
     * Digits are grouped with commas and negatives are clamped to zero; for example 1234567 gives
     * "1,234,567" and -5 gives "0".
     */
    private static String formatCoins(long coins) {
        return String.format(Locale.US, "%,d", Math.max(0L, coins));
    }

    /**
     * Same cutting rule as the HUD's trim, but null or blank gives "unknown" rather than "-".
     */
    private static String trim(String value, int maxLen) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        if (value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen - 3) + "...";
    }
}
