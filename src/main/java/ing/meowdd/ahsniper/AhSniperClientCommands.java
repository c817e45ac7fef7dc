/*
 * Registers the client-side "/ahsniper" command tree and implements each command as a private
 * handler. Most handlers read the shared config object from AhSniperMod.CONFIG_MANAGER, change its
 * fields in place, call save() so the change reaches disk, and then send feedback lines to the
 * command source. The handlers for scanner state, poll interval and reload also call start, stop
 * or restart on AhSniperMod.SCANNER_SERVICE. They start or restart the scanner only while the
 * client's field_1687 is non-null. Handlers return 1 on success, and setWebhook returns 0 when it
 * rejects its input without touching the config.
 */
package ing.meowdd.ahsniper;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import ing.meowdd.ahsniper.config.AhSniperConfig;
import ing.meowdd.ahsniper.scanner.AhSniperScannerService;
import ing.meowdd.ahsniper.ui.AhSniperConfigScreen;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public final class AhSniperClientCommands {
    /**
     * Private so that no instance can be created.
     */
    private AhSniperClientCommands() {
    }

    /**
     * Hooks the command tree into Fabric's client command registration event, so the tree is built
     * whenever that event fires rather than at the moment this method runs.
     */
    public static void register() {
        // Brigadier checks the integer argument ranges before any handler runs, so the handlers
        // never see a value outside them: cooldown is 5 to 300, minprofit 1 to 2000, mingap 1 to
        // 5000, maxbuy 1 to 10000 and interval 500 to 15000; for example "interval 200" fails at
        // parsing and the config is not changed. A bare "ahsniper" shows status, a bare "hud"
        // toggles and a bare "webhook" shows. The top-level "toggle" reads scannerEnabled when the
        // command runs, not when the tree is built. The webhook "url" argument is a greedy string,
        // so it takes everything after "set", spaces included.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(
                ClientCommandManager.literal("ahsniper")
                    .executes(context -> sendStatus(context.getSource()))
                    .then(ClientCommandManager.literal("status")
                        .executes(context -> sendStatus(context.getSource())))
                    .then(ClientCommandManager.literal("panel")
                        .executes(context -> openPanel(context.getSource())))
                    .then(ClientCommandManager.literal("toggle")
                        .executes(context -> setScannerEnabled(
                            context.getSource(),
                            !AhSniperMod.CONFIG_MANAGER.getConfig().scannerEnabled
                        )))
                    .then(ClientCommandManager.literal("on")
                        .executes(context -> setScannerEnabled(context.getSource(), true)))
                    .then(ClientCommandManager.literal("off")
                        .executes(context -> setScannerEnabled(context.getSource(), false)))
                    .then(ClientCommandManager.literal("hud")
                        .executes(context -> toggleHud(context.getSource()))
                        .then(ClientCommandManager.literal("toggle")
                            .executes(context -> toggleHud(context.getSource())))
                        .then(ClientCommandManager.literal("on")
                            .executes(context -> setHud(context.getSource(), true)))
                        .then(ClientCommandManager.literal("off")
                            .executes(context -> setHud(context.getSource(), false))))
                    .then(ClientCommandManager.literal("alerts")
                        .executes(context -> sendAlertsStatus(context.getSource()))
                        .then(ClientCommandManager.literal("chat")
                            .then(ClientCommandManager.literal("on")
                                .executes(context -> setChatAlerts(context.getSource(), true)))
                            .then(ClientCommandManager.literal("off")
                                .executes(context -> setChatAlerts(context.getSource(), false))))
                        .then(ClientCommandManager.literal("sound")
                            .then(ClientCommandManager.literal("on")
                                .executes(context -> setSoundAlerts(context.getSource(), true)))
                            .then(ClientCommandManager.literal("off")
                                .executes(context -> setSoundAlerts(context.getSource(), false))))
                        .then(ClientCommandManager.literal("cooldown")
                            .then(ClientCommandManager.argument("seconds", IntegerArgumentType.integer(5, 300))
                                .executes(context -> setAlertCooldown(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "seconds")
                                )))))
                    .then(ClientCommandManager.literal("webhook")
                        .executes(context -> showWebhook(context.getSource()))
                        .then(ClientCommandManager.literal("show")
                            .executes(context -> showWebhook(context.getSource())))
                        .then(ClientCommandManager.literal("clear")
                            .executes(context -> clearWebhook(context.getSource())))
                        .then(ClientCommandManager.literal("set")
                            .then(ClientCommandManager.argument("url", StringArgumentType.greedyString())
                                .executes(context -> setWebhook(
                                    context.getSource(),
                                    StringArgumentType.getString(context, "url")
                                )))))
                    .then(ClientCommandManager.literal("minprofit")
                        .then(ClientCommandManager.argument("millions", IntegerArgumentType.integer(1, 2000))
                            .executes(context -> setMinProfit(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "millions")
                            ))))
                    .then(ClientCommandManager.literal("mingap")
                        .then(ClientCommandManager.argument("millions", IntegerArgumentType.integer(1, 5000))
                            .executes(context -> setMinGapToNextBin(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "millions")
                            ))))
                    .then(ClientCommandManager.literal("maxbuy")
                        .then(ClientCommandManager.argument("millions", IntegerArgumentType.integer(1, 10000))
                            .executes(context -> setMaxBuyPrice(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "millions")
                            ))))
                    .then(ClientCommandManager.literal("interval")
                        .then(ClientCommandManager.argument("ms", IntegerArgumentType.integer(500, 15000))
                            .executes(context -> setPollInterval(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "ms")
                            ))))
                    .then(ClientCommandManager.literal("reload")
                        .executes(context -> reloadConfig(context.getSource())))
            )
        );
    }

    /**
     * Sends one feedback line per section, plus a "Top" line only when there are opportunities.
     * The scanner values are read into locals once at the start, but the "Last signal" part calls
     * getLastOpportunity separately while the message is being built.
     */
    private static int sendStatus(FabricClientCommandSource source) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        long lastPoll = AhSniperMod.SCANNER_SERVICE.getLastPollEpochMs();
        long polls = AhSniperMod.SCANNER_SERVICE.getTotalPolls();
        String scannerStatus = AhSniperMod.SCANNER_SERVICE.getLastScannerStatus();
        List<AhSniperScannerService.Opportunity> opportunities = AhSniperMod.SCANNER_SERVICE.getLatestOpportunities();
        String lastPollLabel = "never";
        // A lastPoll of 0 or less is treated as "no poll yet", so the label stays "never".
        if (lastPoll > 0L) {
            // Clamped at zero so a poll time later than the current clock cannot show a negative
            // age.
            long deltaMs = Math.max(0L, System.currentTimeMillis() - lastPoll);
            // Converts milliseconds to seconds with one decimal in US format; a poll 2500 ms ago
            // shows as "2.5s ago".
            lastPollLabel = String.format(Locale.US, "%.1fs ago", deltaMs / 1000.0);
        }

        source.sendFeedback(class_2561.method_43470("[AH-Sniper] Status").method_27692(class_124.field_1065));
        source.sendFeedback(class_2561.method_43470(
            "Scanner: " + (config.scannerEnabled ? "ON" : "OFF")
                + " | HUD: " + (config.hudEnabled ? "ON" : "OFF")
        ).method_27692(class_124.field_1054));
        source.sendFeedback(class_2561.method_43470(
            "Filters -> MinProfit: " + config.minProfitMillions
                + "M, MinGapPrev: " + config.minGapToNextBinMillions
                + "M, MaxBuy: " + config.maxBuyPriceMillions
                + "M, Interval: " + config.pollIntervalMs + "ms"
        ).method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470(
            "Alerts -> Chat: " + onOff(config.chatAlertsEnabled)
                + ", Sound: " + onOff(config.soundAlertsEnabled)
                + ", Cooldown: " + config.alertCooldownSeconds + "s"
        ).method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470(
            "Webhook: " + (config.discordWebhook.isBlank() ? "not configured" : "configured")
        ).method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470(
            "Runtime -> Polls: " + polls
                + ", Last poll: " + lastPollLabel
                + ", Last signal: " + AhSniperMod.SCANNER_SERVICE.getLastOpportunity()
        ).method_27692(class_124.field_1080));
        source.sendFeedback(class_2561.method_43470(
            "API -> " + scannerStatus + " | Tracked opportunities: " + opportunities.size()
        ).method_27692(class_124.field_1080));
        // Guards the get(0) call, which would throw on an empty list.
        if (!opportunities.isEmpty()) {
            // Takes the first element in whatever order getLatestOpportunities returns; this
            // method does no sorting.
            AhSniperScannerService.Opportunity top = opportunities.get(0);
            // Shortens the name to 32 characters and shows coin amounts in millions; a
            // 40-character name becomes its first 31 characters plus "...", and a profit of
            // 12,345,678 coins shows as "+12.3M".
            source.sendFeedback(class_2561.method_43470(
                "Top -> " + trim(top.itemName, 32)
                    + " +" + formatMillions(top.estimatedProfitCoins)
                    + " @ " + formatMillions(top.buyPriceCoins)
            ).method_27692(class_124.field_1060));
        }
        source.sendFeedback(class_2561.method_43470(
            "Commands: /ahsniper panel | /ahsniper alerts | /ahsniper minprofit <M> | /ahsniper mingap <M> | /ahsniper interval <ms>"
        ).method_27692(class_124.field_1063));
        // Always reports success to Brigadier, because showing status has no failure path.
        return 1;
    }

    /**
     * Builds the config screen from the client's current field_1755 and hands it to method_1507.
     */
    private static int openPanel(FabricClientCommandSource source) {
        source.getClient().method_1507(new AhSniperConfigScreen(source.getClient().field_1755));
        return 1;
    }

    /**
     * Repeats the alert line from the status output on its own, followed by a usage hint for the
     * alert subcommands.
     */
    private static int sendAlertsStatus(FabricClientCommandSource source) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        source.sendFeedback(class_2561.method_43470(
            "Alerts -> Chat: " + onOff(config.chatAlertsEnabled)
                + ", Sound: " + onOff(config.soundAlertsEnabled)
                + ", Cooldown: " + config.alertCooldownSeconds + "s"
        ).method_27692(class_124.field_1075));
        source.sendFeedback(class_2561.method_43470(
            "Use: /ahsniper alerts chat on|off | /ahsniper alerts sound on|off | /ahsniper alerts cooldown <seconds>"
        ).method_27692(class_124.field_1063));
        return 1;
    }

    /**
     * Saves the flag before touching the scanner. Disabling always calls stop. Enabling calls
     * start only when the client's field_1687 is non-null; otherwise only the saved flag changes
     * here.
     */
    private static int setScannerEnabled(FabricClientCommandSource source, boolean enabled) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.scannerEnabled = enabled;
        AhSniperMod.CONFIG_MANAGER.save();

        if (!enabled) {
            AhSniperMod.SCANNER_SERVICE.stop();
        } else if (source.getClient().field_1687 != null) {
            AhSniperMod.SCANNER_SERVICE.start(config);
        }

        source.sendFeedback(class_2561.method_43470("Scanner " + (enabled ? "enabled" : "disabled"))
            .method_27692(enabled ? class_124.field_1060 : class_124.field_1061));
        return 1;
    }

    /**
     * Inverts the current hudEnabled value and hands it to setHud, so saving and feedback stay in
     * one place.
     */
    private static int toggleHud(FabricClientCommandSource source) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        return setHud(source, !config.hudEnabled);
    }

    /**
     * Only flips and saves the flag; the scanner service is not involved.
     */
    private static int setHud(FabricClientCommandSource source, boolean enabled) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.hudEnabled = enabled;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("HUD " + (enabled ? "enabled" : "disabled"))
            .method_27692(enabled ? class_124.field_1060 : class_124.field_1061));
        return 1;
    }

    /**
     * Stores and saves the flag; the running scanner is neither started nor restarted.
     */
    private static int setChatAlerts(FabricClientCommandSource source, boolean enabled) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.chatAlertsEnabled = enabled;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Chat alerts " + (enabled ? "enabled" : "disabled"))
            .method_27692(enabled ? class_124.field_1060 : class_124.field_1061));
        return 1;
    }

    /**
     * Same pattern as setChatAlerts, for the sound flag.
     */
    private static int setSoundAlerts(FabricClientCommandSource source, boolean enabled) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.soundAlertsEnabled = enabled;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Sound alerts " + (enabled ? "enabled" : "disabled"))
            .method_27692(enabled ? class_124.field_1060 : class_124.field_1061));
        return 1;
    }

    /**
     * The seconds value arrives already limited to 5 to 300 by the command argument.
     */
    private static int setAlertCooldown(FabricClientCommandSource source, int seconds) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.alertCooldownSeconds = seconds;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Alert cooldown set to " + seconds + "s")
            .method_27692(class_124.field_1075));
        return 1;
    }

    /**
     * Never prints the full stored URL; it goes through maskWebhook first.
     */
    private static int showWebhook(FabricClientCommandSource source) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        // Blank counts as unset, which matches the "not configured" label in sendStatus and the
        // empty string written by clearWebhook.
        if (config.discordWebhook.isBlank()) {
            source.sendFeedback(class_2561.method_43470("Webhook not configured.")
                .method_27692(class_124.field_1080));
            source.sendFeedback(class_2561.method_43470("Use: /ahsniper webhook set <url>")
                .method_27692(class_124.field_1063));
            return 1;
        }

        source.sendFeedback(class_2561.method_43470("Webhook configured: " + maskWebhook(config.discordWebhook))
            .method_27692(class_124.field_1060));
        return 1;
    }

    /**
     * Validates before touching the config, so a rejected URL leaves the stored webhook unchanged
     * and returns 0.
     */
    private static int setWebhook(FabricClientCommandSource source, String url) {
        // Guards against a null argument and strips surrounding whitespace before validation and
        // storage.
        String cleaned = url == null ? "" : url.trim();
        if (cleaned.isBlank()) {
            source.sendFeedback(class_2561.method_43470("Webhook URL cannot be empty.")
                .method_27692(class_124.field_1061));
            return 0;
        }
        if (!cleaned.startsWith("https://")) {
            source.sendFeedback(class_2561.method_43470("Webhook URL must start with https://")
                .method_27692(class_124.field_1061));
            return 0;
        }

        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.discordWebhook = cleaned;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Discord webhook configured.")
            .method_27692(class_124.field_1060));
        source.sendFeedback(class_2561.method_43470("Use /ahsniper webhook show to verify.")
            .method_27692(class_124.field_1063));
        return 1;
    }

    /**
     * Writes an empty string rather than null, because the blank checks elsewhere call isBlank on
     * this field.
     */
    private static int clearWebhook(FabricClientCommandSource source) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.discordWebhook = "";
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Discord webhook cleared.")
            .method_27692(class_124.field_1054));
        return 1;
    }

    /**
     * Stored as the whole-million number that was typed, for example 5 for five million; it is not
     * converted to coins here.
     */
    private static int setMinProfit(FabricClientCommandSource source, int millions) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.minProfitMillions = millions;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Min profit set to " + millions + "M")
            .method_27692(class_124.field_1075));
        return 1;
    }

    /**
     * Same pattern as setMinProfit, for the gap setting; the value is in millions.
     */
    private static int setMinGapToNextBin(FabricClientCommandSource source, int millions) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.minGapToNextBinMillions = millions;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Min gap vs previous cheapest set to " + millions + "M")
            .method_27692(class_124.field_1075));
        return 1;
    }

    /**
     * Same pattern as setMinProfit, for the buy price cap; the value is in millions.
     */
    private static int setMaxBuyPrice(FabricClientCommandSource source, int millions) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.maxBuyPriceMillions = millions;
        AhSniperMod.CONFIG_MANAGER.save();
        source.sendFeedback(class_2561.method_43470("Max buy price set to " + millions + "M")
            .method_27692(class_124.field_1075));
        return 1;
    }

    /**
     * Saves the new interval and, only when the scanner is enabled and the client's field_1687 is
     * non-null, calls restart so the service receives the updated config; otherwise only the saved
     * value changes here.
     */
    private static int setPollInterval(FabricClientCommandSource source, int milliseconds) {
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        config.pollIntervalMs = milliseconds;
        AhSniperMod.CONFIG_MANAGER.save();

        if (config.scannerEnabled && source.getClient().field_1687 != null) {
            AhSniperMod.SCANNER_SERVICE.restart(config);
        }

        source.sendFeedback(class_2561.method_43470("Poll interval set to " + milliseconds + "ms")
            .method_27692(class_124.field_1075));
        return 1;
    }

    private static int reloadConfig(FabricClientCommandSource source) {
        // Read before load so the choice between restart and start reflects the service's state
        // before the reload.
        boolean scannerWasRunning = AhSniperMod.SCANNER_SERVICE.isRunning();
        AhSniperMod.CONFIG_MANAGER.load();
        // Taken after load so the branches below act on the values just read from disk.
        AhSniperConfig config = AhSniperMod.CONFIG_MANAGER.getConfig();
        // When field_1687 is null, the scanner is left as it was, even if the reloaded config
        // turns it off.
        if (source.getClient().field_1687 != null) {
            // Enabled and already running leads to restart; enabled but not running leads to
            // start; disabled leads to stop.
            if (config.scannerEnabled) {
                if (scannerWasRunning) {
                    AhSniperMod.SCANNER_SERVICE.restart(config);
                } else {
                    AhSniperMod.SCANNER_SERVICE.start(config);
                }
            } else {
                AhSniperMod.SCANNER_SERVICE.stop();
            }
        }
        source.sendFeedback(class_2561.method_43470("Config reloaded from disk.")
            .method_27692(class_124.field_1060));
        return 1;
    }

    /**
     * Formats a flag as the ON/OFF label used in the status and alerts lines.
     */
    private static String onOff(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * Returns a fixed label for null or blank input. A URL of 20 characters or fewer shows only
     * eight asterisks. A longer one keeps its first 18 characters plus "...", so a 60-character
     * URL shows 18 of them.
     */
    private static String maskWebhook(String webhook) {
        if (webhook == null || webhook.isBlank()) {
            return "not configured";
        }
        if (webhook.length() <= 20) {
            return "********";
        }
        return webhook.substring(0, 18) + "...";
    }

    /**
     * Divides coins by one million and formats one decimal in US format, so 12,345,678 coins
     * becomes "12.3M".
     */
    private static String formatMillions(long coins) {
        return String.format(Locale.US, "%.1fM", coins / 1_000_000.0);
    }

    /**
     * Returns "unknown" for null or blank values and leaves values of maxLen characters or fewer
     * unchanged. Longer values keep maxLen - 1 characters plus "...", so the result is maxLen + 2
     * long. maxLen must be at least 1, or the substring call throws.
     */
    private static String trim(String value, int maxLen) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        if (value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen - 1) + "...";
    }
}
