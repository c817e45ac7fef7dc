/*
 * Tests the /ahsniper chat commands by feeding console lines to one GameSession shared by every
 * test in the class. Each test checks three things: the chat and action-bar text printed since its
 * last run, the JSON written to config/ahsniper.json, and whether AhSniperMod.SCANNER_SERVICE is
 * running. NO_API makes each scanner poll fail, so no auction data reaches the output. State
 * carries over between tests, so @BeforeEach leaves, rejoins and switches the scanner on before
 * every test.
 */
package ing.meowdd.ahsniper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientCommandsTest {
    /**
     * Static so that one game folder serves the whole class; the session's config file lives under
     * it.
     */
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        // The constructor sets the game.dir and ahsniper.hypixelApi system properties before it
        // starts the launcher, so the mod reads and writes its config inside dir.
        game = new GameSession(dir, GameSession.NO_API);
    }

    @BeforeEach
    void joined() throws Exception {
        // Without the final "/ahsniper on", a test that left the scanner disabled (toggle, off,
        // reload) would make the next test start with it stopped.
        game.run("leave", "join", "/ahsniper on");
    }

    @Test
    void joinWelcomesAndStartsTheScannerAndLeaveStopsIt() throws Exception {
        // run returns only what was printed since the previous call, so this holds just the leave
        // and join output.
        String out = game.run("leave", "join");
        assertTrue(out.contains("[chat] [AH-Sniper] Loaded successfully.\n[action bar] AH-Sniper active\n"
                + "[chat] Command: /ahsniper\n[chat] Panel: /ahsniper panel or press P\n"), out);
        assertTrue(AhSniperMod.SCANNER_SERVICE.isRunning());

        game.run("leave");
        assertFalse(AhSniperMod.SCANNER_SERVICE.isRunning());
    }

    @Test
    void scannerSwitchesAreSavedAndJoinKeepsItOffWhenDisabled() throws Exception {
        // @BeforeEach enabled the scanner, so toggle must turn it off here.
        assertTrue(game.run("/ahsniper toggle").contains("[chat] Scanner disabled"));
        assertFalse(AhSniperMod.SCANNER_SERVICE.isRunning());
        // The change is saved to the file at once, before any leave or join.
        assertTrue(game.config().contains("\"scannerEnabled\": false"));
        game.run("leave", "join");
        // Joining honours the saved disabled flag and does not start the scanner.
        assertFalse(AhSniperMod.SCANNER_SERVICE.isRunning());

        assertTrue(game.run("/ahsniper on").contains("[chat] Scanner enabled"));
        assertTrue(AhSniperMod.SCANNER_SERVICE.isRunning());
        game.run("/ahsniper off");
        assertFalse(AhSniperMod.SCANNER_SERVICE.isRunning());
    }

    @Test
    void statusPrintsTheStatusLines() throws Exception {
        String bare = game.run("/ahsniper");
        String status = game.run("/ahsniper status");
        assertTrue(status.startsWith("[chat] [AH-Sniper] Status\n[chat] Scanner: ON | HUD: "), status);
        assertTrue(status.contains("[chat] Filters -> MinProfit: "), status);
        assertTrue(status.contains("[chat] API -> "), status);
        // A bare /ahsniper prints the same status block as "/ahsniper status".
        assertTrue(bare.startsWith("[chat] [AH-Sniper] Status\n"), bare);
    }

    @Test
    void settingsAreSavedAndReported() throws Exception {
        // "hud off" followed by "hud toggle" leaves the HUD enabled, which is why the saved
        // hudEnabled below is true.
        String out = game.run("/ahsniper minprofit 40", "/ahsniper mingap 60", "/ahsniper maxbuy 900",
                "/ahsniper interval 2000", "/ahsniper alerts cooldown 30", "/ahsniper alerts chat off",
                "/ahsniper alerts sound off", "/ahsniper hud off", "/ahsniper hud toggle", "/ahsniper alerts");
        assertTrue(out.contains("[chat] Min profit set to 40M\n[chat] Min gap vs previous cheapest set to 60M\n"
                + "[chat] Max buy price set to 900M\n[chat] Poll interval set to 2000ms\n[chat] Alert cooldown set to 30s\n"
                + "[chat] Chat alerts disabled\n[chat] Sound alerts disabled\n[chat] HUD disabled\n[chat] HUD enabled\n"
                + "[chat] Alerts -> Chat: OFF, Sound: OFF, Cooldown: 30s\n"), out);
        String config = game.config();
        // The trailing comma pins each value exactly; for example "\"minProfitMillions\": 40,"
        // would not match a saved 400.
        for (String saved : new String[] {"\"minProfitMillions\": 40,", "\"minGapToNextBinMillions\": 60,",
                "\"maxBuyPriceMillions\": 900,", "\"pollIntervalMs\": 2000,", "\"alertCooldownSeconds\": 30,",
                "\"chatAlertsEnabled\": false,", "\"soundAlertsEnabled\": false,", "\"hudEnabled\": true,"}) {
            assertTrue(config.contains(saved), saved + " in " + config);
        }
        // Changing settings by command leaves a running scanner running.
        assertTrue(AhSniperMod.SCANNER_SERVICE.isRunning());
    }

    @Test
    void numbersOutsideTheirRangeAreRefusedByTheCommandTree() throws Exception {
        // A known cooldown of 20 is stored first, so the check below can show that the refused 3
        // did not overwrite it.
        game.run("/ahsniper alerts cooldown 20");
        // Four refusals: 3 is under the cooldown's minimum of 5, 2001 is over minprofit's maximum
        // of 2000, "fast" is not a number, and maxbuy has no argument at all, which matches no
        // complete command.
        String out = game.run("/ahsniper alerts cooldown 3", "/ahsniper minprofit 2001", "/ahsniper interval fast",
                "/ahsniper maxbuy");
        assertTrue(out.contains("[chat] Integer must not be less than 5, found 3\n"
                + "[chat] Integer must not be more than 2000, found 2001\n"), out);
        assertTrue(out.contains("[chat] Invalid integer 'fast'\n[chat] Unknown or incomplete command"), out);
        assertTrue(game.config().contains("\"alertCooldownSeconds\": 20,"));
    }

    @Test
    void webhookMustBeHttpsAndIsShownMasked() throws Exception {
        String refused = game.run("/ahsniper webhook set http://example.com/x");
        assertTrue(refused.contains("[chat] Webhook URL must start with https://"), refused);

        String set = game.run("/ahsniper webhook set https://discord.com/api/webhooks/1/secret", "/ahsniper webhook show");
        assertTrue(set.contains("[chat] Discord webhook configured.\n"), set);
        assertTrue(set.contains("[chat] Webhook configured: https://discord.co...\n"), set);
        assertFalse(set.contains("secret"), set);
        assertTrue(game.config().contains("\"discordWebhook\": \"https://discord.com/api/webhooks/1/secret\""));

        // A bare "/ahsniper webhook" reports the webhook state as show does.
        String cleared = game.run("/ahsniper webhook clear", "/ahsniper webhook");
        assertTrue(cleared.contains("[chat] Discord webhook cleared.\n[chat] Webhook not configured.\n"), cleared);
        assertTrue(game.config().contains("\"discordWebhook\": \"\""));
    }

    @Test
    void reloadTakesTheFileAndStopsTheScannerItDisables() throws Exception {
        // The file is edited directly: scannerEnabled is flipped and, through a regex, any stored
        // minProfitMillions is replaced by 77.
        String edited = game.config().replace("\"scannerEnabled\": true", "\"scannerEnabled\": false")
                .replaceFirst("\"minProfitMillions\": \\d+", "\"minProfitMillions\": 77");
        Files.writeString(game.configFile, edited);

        // Reload adopts both edits: status then shows 77M and the running scanner is stopped
        // because the file disables it.
        String out = game.run("/ahsniper reload", "/ahsniper status");
        assertTrue(out.contains("[chat] Config reloaded from disk.\n"), out);
        assertTrue(out.contains("MinProfit: 77M"), out);
        assertFalse(AhSniperMod.SCANNER_SERVICE.isRunning());
    }
}
