/*
 * Draws a live status panel on the in-game HUD with scanner on/off state, the last API status,
 * time since the last poll, the active price filters and up to three of the latest opportunities.
 * register hooks renderHud into Fabric's HUD exactly once, through HudElementRegistry or else
 * through HudRenderCallback. On every frame renderHud reads the shared config and the scanner
 * service's latest values, sizes the box to the number of rows and draws text at fixed offsets
 * from the top-left corner. trim, formatMillions and statusColor shorten, format and colour those
 * values.
 */
package ing.meowdd.ahsniper;

import ing.meowdd.ahsniper.config.AhSniperConfig;
import ing.meowdd.ahsniper.scanner.AhSniperScannerService;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@Environment(EnvType.CLIENT)
public final class AhSniperHudOverlay {
    /**
     * Layer identifier made from the mod id and "live_panel"; it names this element when it is
     * added to HudElementRegistry.
     */
    private static final class_2960 HUD_LAYER_ID = class_2960.method_60655(AhSniperMod.MOD_ID, "live_panel");

    /**
     * Static and never reset, so the first-render log line is written at most once per game run,
     * on the first pass that gets past the field_1724 check.
     */
    private static boolean firstRenderLogged;

    private AhSniperHudOverlay() {
    }

    public static void register() {
        // The fallback runs only when addLast threw, so renderHud is never registered twice, which
        // would draw the panel twice per frame.
        boolean registeredWithLayerApi = false;
        try {
            HudElementRegistry.addLast(HUD_LAYER_ID, AhSniperHudOverlay::renderHud);
            registeredWithLayerApi = true;
            AhSniperMod.LOGGER.info("[AH-Sniper] HUD registered with HudElementRegistry.");
        } catch (Throwable error) {
            AhSniperMod.LOGGER.warn("[AH-Sniper] HudElementRegistry unavailable, using HudRenderCallback fallback: {}", error.getMessage());
        }

        if (!registeredWithLayerApi) {
            HudRenderCallback.EVENT.register(AhSniperHudOverlay::renderHud);
        }
    }

    private static void renderHud(class_332 drawContext, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // Nothing is drawn, and nothing is logged, while field_1724 is null.
        if (client.field_1724 == null) {
            return;
        }
        if (!firstRenderLogged) {
            firstRenderLogged = true;
            AhSniperMod.LOGGER.info("[AH-Sniper] HUD first render pass executed.");
        }

        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        if (!config.hudEnabled) {
            return;
        }

        List<AhSniperScannerService.Opportunity> opportunities = AhSniperMod.SCANNER_SERVICE.getLatestOpportunities();
        // At most three opportunity rows are shown, whatever the size of the list.
        int shown = Math.min(3, opportunities.size());

        int x = 8;
        int y = 8;
        int width = 308;
        // A fixed 88 pixels for the header plus 20 per row, or 4 with no rows; for example two
        // rows give 88 + 40 = 128.
        int height = 88 + (shown == 0 ? 4 : shown * 20);

        // Null or blank status becomes "-", which statusColor treats as neither "ok" nor "error",
        // so it is drawn in amber.
        String scannerStatus = trim(AhSniperMod.SCANNER_SERVICE.getLastScannerStatus(), 40);
        String pollInfo = "waiting";
        long lastPoll = AhSniperMod.SCANNER_SERVICE.getLastPollEpochMs();
        // A value of 0 or less means no poll has finished yet; otherwise the age is clamped at
        // zero against clock jumps, so 1500 ms shows as "1.5s ago".
        if (lastPoll > 0L) {
            long deltaMs = Math.max(0L, System.currentTimeMillis() - lastPoll);
            pollInfo = String.format(Locale.US, "%.1fs ago", deltaMs / 1_000.0D);
        }
        long polls = AhSniperMod.SCANNER_SERVICE.getTotalPolls();

        int scannerColor = config.scannerEnabled ? 0xFF7EFFAF : 0xFFFF9A88;
        int apiColor = statusColor(scannerStatus);

        drawContext.method_51433(client.field_1772, "AH HUD", x, y - 8, 0xFFFFFFFF, true);
        // Dark translucent fill first, then four 1-pixel strips for the top, bottom, left and
        // right edges; colours are ARGB.
        drawContext.method_25294(x - 4, y - 4, x + width, y + height, 0xD0101320);
        drawContext.method_25294(x - 4, y - 4, x + width, y - 3, 0xFF6CA6E8);
        drawContext.method_25294(x - 4, y + height - 1, x + width, y + height, 0xFF6CA6E8);
        drawContext.method_25294(x - 4, y - 4, x - 3, y + height, 0xFF6CA6E8);
        drawContext.method_25294(x + width - 1, y - 4, x + width, y + height, 0xFF6CA6E8);

        drawContext.method_51433(client.field_1772, "AH-Sniper Live Panel", x, y, 0xFFFFE5B8, true);
        drawContext.method_51433(client.field_1772, "SCANNER: " + (config.scannerEnabled ? "ON" : "OFF"), x, y + 12, scannerColor, false);
        drawContext.method_51433(client.field_1772, "API: " + scannerStatus, x + 114, y + 12, apiColor, false);
        drawContext.method_51433(client.field_1772, "POLL: " + pollInfo + "  |  TOTAL: " + polls, x, y + 24, 0xFFC7D3E8, false);
        drawContext.method_51433(client.field_1772, "FILTERS: +" + config.minProfitMillions + "M profit  |  -"
                + config.minGapToNextBinMillions + "M vs prev cheapest  |  <= " + config.maxBuyPriceMillions + "M", x, y + 36, 0xFFF3D39B, false);

        // Divider line between the header text and the rows.
        drawContext.method_25294(x, y + 45, x + width - 8, y + 46, 0xFF3E5F88);

        int lineY = y + 52;
        if (shown == 0) {
            drawContext.method_51433(client.field_1772, "No opportunities yet.", x, lineY, 0xFFB8BEC8, false);
            drawContext.method_51433(client.field_1772, "Learning global market medians per variant...", x, lineY + 12, 0xFF9CA8BC, false);
            // Returning here skips the row loop; the height was already sized with 4 for this
            // case.
            return;
        }

        for (int i = 0; i < shown; i++) {
            AhSniperScannerService.Opportunity opportunity = opportunities.get(i);
            // Numbering starts at 1 for display.
            String lineA = String.format(Locale.US, "%d) %s", i + 1, trim(opportunity.itemName, 34));
            String lineB = String.format(
                    Locale.US,
                    "   Profit +%s  |  Buy %s  |  Prev %s",
                    formatMillions(opportunity.estimatedProfitCoins),
                    formatMillions(opportunity.buyPriceCoins),
                    formatMillions(opportunity.referencePriceCoins)
            );
            int rowY = lineY + (i * 20);
            drawContext.method_51433(client.field_1772, lineA, x, rowY, 0xFFDCE8F8, false);
            drawContext.method_51433(client.field_1772, lineB, x, rowY + 10, 0xFF7EFFAF, false);
        }
    }

    /**
     * One decimal place in millions; for example 12,345,678 coins gives "12.3M".
     */
    private static String formatMillions(long coins) {
        return String.format(Locale.US, "%.1fM", coins / 1_000_000.0D);
    }

    /**
     * Null or blank gives "-"; text longer than maxLen keeps maxLen - 3 characters plus "...", so
     * a 50-character status trimmed to 40 becomes 37 characters and the dots.
     */
    private static String trim(String value, int maxLen) {
        if (value == null || value.isBlank()) {
            return "-";
        }
        if (value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen - 3) + "...";
    }

    /**
     * Case-insensitive prefix match: "ok…" is green, "error…" is red, any other text is amber and
     * blank is grey.
     */
    private static int statusColor(String status) {
        if (status == null || status.isBlank()) {
            return 0xFFD0D7E3;
        }
        String normalized = status.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("ok")) {
            return 0xFF7EFFAF;
        }
        if (normalized.startsWith("error")) {
            return 0xFFFF9A88;
        }
        return 0xFFE8D596;
    }
}
