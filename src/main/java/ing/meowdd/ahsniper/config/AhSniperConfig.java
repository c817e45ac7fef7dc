/*
 * Holds each setting as a public field with its default; the Millions fields count whole millions,
 * and an empty webhook means none is stored.
 */
package ing.meowdd.ahsniper.config;

public class AhSniperConfig {
    public boolean scannerEnabled = true;
    public boolean hudEnabled = true;
    public boolean chatAlertsEnabled = true;
    public boolean soundAlertsEnabled = true;

    public int minProfitMillions = 25;
    public int minGapToNextBinMillions = 30;
    public int maxBuyPriceMillions = 2500;

    public int pollIntervalMs = 1800;
    public int alertCooldownSeconds = 20;

    public String discordWebhook = "";
}
