/*
 * Shows a panel for editing the settings object held by AhSniperMod.CONFIG_MANAGER. Setup copies
 * the toggles and the stored webhook into screen fields and seeds one text field per number, so
 * edits stay local until Apply. Apply resolves and checks the webhook, copies toggles and parsed
 * numbers into the shared config, saves, restarts or stops AhSniperMod.SCANNER_SERVICE, and
 * returns to the parent; Cancel returns without writing. Positions computed during setup are kept
 * in fields that drawing reuses.
 */
package ing.meowdd.ahsniper.ui;

import ing.meowdd.ahsniper.AhSniperMod;
import ing.meowdd.ahsniper.config.AhSniperConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AhSniperConfigScreen extends class_437 {
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 330;
    private static final int CONTENT_PADDING = 20;
    private static final int FIELD_HEIGHT = 18;
    private static final int ROW_HEIGHT = 24;

    private final class_437 parent;

    /**
     * Working copies of the four toggles; the buttons flip only these, and they reach the config
     * only in applyAndClose.
     */
    private boolean scannerEnabled;
    private boolean hudEnabled;
    private boolean chatAlertsEnabled;
    private boolean soundAlertsEnabled;

    private class_342 minProfitField;
    private class_342 minGapField;
    private class_342 maxBuyField;
    private class_342 intervalField;
    private class_342 cooldownField;
    private class_342 webhookField;

    /**
     * Trimmed webhook taken from the config at setup; an empty field on Apply keeps it, and
     * drawing reports only whether it is blank.
     */
    private String existingWebhook = "";
    /**
     * Feedback line shown above the action buttons; nothing is drawn while it is empty.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFBFD0FF;

    private int panelLeft;
    private int panelTop;
    private int labelX;
    private int fieldX;
    private int firstRowY;

    public AhSniperConfigScreen(class_437 parent) {
        super(class_2561.method_43470("AH-Sniper Control Panel"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        AhSniperConfig cfg = AhSniperMod.CONFIG_MANAGER.getConfig();

        scannerEnabled = cfg.scannerEnabled;
        hudEnabled = cfg.hudEnabled;
        chatAlertsEnabled = cfg.chatAlertsEnabled;
        soundAlertsEnabled = cfg.soundAlertsEnabled;
        existingWebhook = cfg.discordWebhook == null ? "" : cfg.discordWebhook.trim();

        // Centers the 430 by 330 panel; a width of 854 gives panelLeft (854 - 430) / 2 = 212, and
        // a height below 330 gives a negative top.
        panelLeft = (this.field_22789 - PANEL_WIDTH) / 2;
        panelTop = (this.field_22790 - PANEL_HEIGHT) / 2;

        int contentLeft = panelLeft + CONTENT_PADDING;
        int contentRight = panelLeft + PANEL_WIDTH - CONTENT_PADDING;
        int contentWidth = contentRight - contentLeft;
        int toggleGap = 10;
        // The content area is 430 - 2 * 20 = 390 wide, so each of the two toggle columns is (390 -
        // 10) / 2 = 190 wide.
        int toggleWidth = (contentWidth - toggleGap) / 2;
        int togglesY = panelTop + 40;

        // Form rows start 108 below the panel top and sit 24 apart: rows 0 to 4 hold numbers, row
        // 5 the webhook, and row 6 the hint drawn later.
        firstRowY = panelTop + 108;
        labelX = contentLeft + 6;
        fieldX = contentLeft + 170;
        int numberFieldWidth = 100;
        int webhookFieldWidth = contentRight - fieldX;

        // Each toggle flips only its working boolean and rebuilds its own label to match.
        this.method_37063(class_4185.method_46430(toggleLabel("Scanner", scannerEnabled), button -> {
            scannerEnabled = !scannerEnabled;
            button.method_25355(toggleLabel("Scanner", scannerEnabled));
        }).method_46434(contentLeft, togglesY, toggleWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(toggleLabel("HUD", hudEnabled), button -> {
            hudEnabled = !hudEnabled;
            button.method_25355(toggleLabel("HUD", hudEnabled));
        }).method_46434(contentLeft + toggleWidth + toggleGap, togglesY, toggleWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(toggleLabel("Chat Alerts", chatAlertsEnabled), button -> {
            chatAlertsEnabled = !chatAlertsEnabled;
            button.method_25355(toggleLabel("Chat Alerts", chatAlertsEnabled));
        }).method_46434(contentLeft, togglesY + 26, toggleWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(toggleLabel("Sound Alerts", soundAlertsEnabled), button -> {
            soundAlertsEnabled = !soundAlertsEnabled;
            button.method_25355(toggleLabel("Sound Alerts", soundAlertsEnabled));
        }).method_46434(contentLeft + toggleWidth + toggleGap, togglesY + 26, toggleWidth, 20).method_46431());

        minProfitField = createNumberField(fieldX, firstRowY, numberFieldWidth, cfg.minProfitMillions);
        minGapField = createNumberField(fieldX, firstRowY + ROW_HEIGHT, numberFieldWidth, cfg.minGapToNextBinMillions);
        maxBuyField = createNumberField(fieldX, firstRowY + ROW_HEIGHT * 2, numberFieldWidth, cfg.maxBuyPriceMillions);
        intervalField = createNumberField(fieldX, firstRowY + ROW_HEIGHT * 3, numberFieldWidth, cfg.pollIntervalMs);
        cooldownField = createNumberField(fieldX, firstRowY + ROW_HEIGHT * 4, numberFieldWidth, cfg.alertCooldownSeconds);

        // The stored webhook is never shown; the field starts empty
        webhookField = new class_342(this.field_22793, fieldX, firstRowY + ROW_HEIGHT * 5, webhookFieldWidth, FIELD_HEIGHT, class_2561.method_43470("Discord webhook"));
        webhookField.method_1852("");
        webhookField.method_47404(class_2561.method_43470("Insert hook link here to receive notifications"));
        webhookField.method_1880(240);
        this.method_37063(webhookField);

        // Action buttons sit 44 above the panel bottom; with 390 of content and two gaps of 8,
        // each is (390 - 16) / 3 = 124 wide, dropping the remainder of the integer division.
        int actionY = panelTop + PANEL_HEIGHT - 24 - 20;
        int actionGap = 8;
        int actionWidth = (contentWidth - actionGap * 2) / 3;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Apply"), button -> applyAndClose())
                .method_46434(contentLeft, actionY, actionWidth, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(contentLeft + actionWidth + actionGap, actionY, actionWidth, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Reset Defaults"), button -> resetFieldsToDefaults())
                .method_46434(contentLeft + actionWidth * 2 + actionGap * 2, actionY, actionWidth, 20)
                .method_46431());
    }

    private class_342 createNumberField(int x, int y, int w, int value) {
        class_342 field = new class_342(this.field_22793, x, y, w, FIELD_HEIGHT, class_2561.method_43473());
        field.method_1852(Integer.toString(value));
        field.method_1880(8);
        this.method_37063(field);
        return field;
    }

    private class_2561 toggleLabel(String name, boolean enabled) {
        return class_2561.method_43470(name + ": " + (enabled ? "ON" : "OFF"));
    }

    /**
     * The texts match the initializers in AhSniperConfig, and toggles are left alone. An empty
     * webhook field means keep on Apply, so resetting does not remove a stored webhook; only
     * typing CLEAR does.
     */
    private void resetFieldsToDefaults() {
        minProfitField.method_1852("25");
        minGapField.method_1852("30");
        maxBuyField.method_1852("2500");
        intervalField.method_1852("1800");
        cooldownField.method_1852("20");
        webhookField.method_1852("");
        statusMessage = "Defaults loaded. Press Apply to save.";
        statusColor = 0xFF9FE39F;
    }

    /**
     * Mutates the shared config object in place and then asks the manager to save that same
     * object.
     */
    private void applyAndClose() {
        AhSniperConfig cfg = AhSniperMod.CONFIG_MANAGER.getConfig();

        // Empty input keeps the stored webhook, CLEAR removes it
        String webhookInput = webhookField.method_1882().trim();
        String webhook;
        if (webhookInput.isEmpty()) {
            webhook = existingWebhook;
        } else if ("CLEAR".equalsIgnoreCase(webhookInput)) {
            webhook = "";
        } else {
            webhook = webhookInput;
        }

        if (!webhook.isEmpty() && !webhook.startsWith("https://")) {
            statusMessage = "Webhook must start with https://";
            statusColor = 0xFFFF8A8A;
            return;
        }

        cfg.scannerEnabled = scannerEnabled;
        cfg.hudEnabled = hudEnabled;
        cfg.chatAlertsEnabled = chatAlertsEnabled;
        cfg.soundAlertsEnabled = soundAlertsEnabled;

        // A bad or unparsable entry keeps the current config value through the fallback. These
        // bounds differ from sanitize: profit is capped at 2000 and max buy at 10000 here, while
        // sanitize sets only a lower bound of 1 for both.
        cfg.minProfitMillions = parseInt(minProfitField, 1, 2000, cfg.minProfitMillions);
        cfg.minGapToNextBinMillions = parseInt(minGapField, 1, 5000, cfg.minGapToNextBinMillions);
        cfg.maxBuyPriceMillions = parseInt(maxBuyField, 1, 10000, cfg.maxBuyPriceMillions);
        cfg.pollIntervalMs = parseInt(intervalField, 500, 15000, cfg.pollIntervalMs);
        cfg.alertCooldownSeconds = parseInt(cooldownField, 5, 300, cfg.alertCooldownSeconds);
        cfg.discordWebhook = webhook;
        existingWebhook = webhook;

        // save sanitizes the config again and writes it; a write failure is only logged there, so
        // the screen still reports success and closes.
        AhSniperMod.CONFIG_MANAGER.save();

        class_310 client = class_310.method_1551();
        // The scanner is restarted with the new settings or stopped only when client.field_1687 is
        // non-null; when it is null the change is saved but the scanner service is not called.
        if (client.field_1687 != null) {
            if (cfg.scannerEnabled) {
                AhSniperMod.SCANNER_SERVICE.restart(cfg);
            } else {
                AhSniperMod.SCANNER_SERVICE.stop();
            }
        }

        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470("[AH-Sniper] Config applied.").method_54663(0x7EFFAF), false);
        }

        method_25419();
    }

    /**
     * Any exception, for example from empty or non-numeric text, returns fallback; otherwise the
     * trimmed, parsed number is passed with min and max to class_3532.method_15340, and that
     * result is returned.
     */
    private static int parseInt(class_342 field, int min, int max, int fallback) {
        try {
            return class_3532.method_15340(Integer.parseInt(field.method_1882().trim()), min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Cancel and applyAndClose both end here; the config is not touched, so unapplied toggle and
     * field edits are simply dropped.
     */
    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0080C1A);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xE0121A30);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + 1, 0xFF6CA6E8);
        guiGraphics.method_25294(panelLeft, panelTop + PANEL_HEIGHT - 1, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF6CA6E8);
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 1, panelTop + PANEL_HEIGHT, 0xFF6CA6E8);
        guiGraphics.method_25294(panelLeft + PANEL_WIDTH - 1, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF6CA6E8);

        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, panelTop + 10, 0xFFFFE5B8);
        guiGraphics.method_25300(this.field_22793, "Set ranges, toggles, and webhook without commands", this.field_22789 / 2, panelTop + 22, 0xFF98A9CB);

        int contentLeft = panelLeft + CONTENT_PADDING;
        int contentRight = panelLeft + PANEL_WIDTH - CONTENT_PADDING;
        // The form box spans from 6 above the first row to the bottom of row 6's field slot,
        // firstRowY + 24 * 6 + 18 = firstRowY + 162, enclosing the hint line drawn at row 6.
        int formTop = firstRowY - 6;
        int formBottom = firstRowY + ROW_HEIGHT * 6 + FIELD_HEIGHT;

        guiGraphics.method_51433(this.field_22793, "Toggles", contentLeft, panelTop + 31, 0xFFF3D39B, false);
        guiGraphics.method_51433(this.field_22793, "Filters & Routing", contentLeft, firstRowY - 20, 0xFFF3D39B, false);

        guiGraphics.method_25294(contentLeft, formTop, contentRight, formBottom, 0x301D2A47);
        guiGraphics.method_25294(contentLeft, formTop, contentRight, formTop + 1, 0x50597FB8);
        guiGraphics.method_25294(contentLeft, formBottom - 1, contentRight, formBottom, 0x50597FB8);

        guiGraphics.method_51433(this.field_22793, "Min Profit (M):", labelX, firstRowY + 5, 0xFFD5DEEF, false);
        guiGraphics.method_51433(this.field_22793, "Min Gap Prev (M):", labelX, firstRowY + ROW_HEIGHT + 5, 0xFFD5DEEF, false);
        guiGraphics.method_51433(this.field_22793, "Max Buy (M):", labelX, firstRowY + ROW_HEIGHT * 2 + 5, 0xFFD5DEEF, false);
        guiGraphics.method_51433(this.field_22793, "Poll Interval (ms):", labelX, firstRowY + ROW_HEIGHT * 3 + 5, 0xFFD5DEEF, false);
        guiGraphics.method_51433(this.field_22793, "Alert Cooldown (s):", labelX, firstRowY + ROW_HEIGHT * 4 + 5, 0xFFD5DEEF, false);
        guiGraphics.method_51433(this.field_22793, "Discord Webhook:", labelX, firstRowY + ROW_HEIGHT * 5 + 5, 0xFFD5DEEF, false);
        // Only whether a webhook is stored is shown, never its text, matching the field that
        // always starts empty.
        guiGraphics.method_51433(this.field_22793, "Stored: " + (existingWebhook.isBlank() ? "none" : "configured") + "  |  leave empty = keep  |  type CLEAR = remove", labelX, firstRowY + ROW_HEIGHT * 6 + 2, 0xFF98A9CB, false);

        // Drawn at panelTop + 274, between the form box ending at panelTop + 270 and the action
        // buttons at panelTop + 286.
        if (!statusMessage.isBlank()) {
            guiGraphics.method_25300(this.field_22793, statusMessage, this.field_22789 / 2, panelTop + PANEL_HEIGHT - 56, statusColor);
        }

        // The superclass call comes last, so whatever it draws lands on top of the panel fills
        // above.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);
    }
}
