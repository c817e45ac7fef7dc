/*
 * Checks how the config is loaded at start. A prepared file with out-of-range values is clamped to
 * its limits and written back. A null webhook becomes an empty string, and the config path is
 * logged to stderr. AhSniperConfigManager.load falls back to defaults when the file is missing or
 * unparsable.
 */
package ing.meowdd.ahsniper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ing.meowdd.ahsniper.config.AhSniperConfig;
import ing.meowdd.ahsniper.config.AhSniperConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void gameFolder() {
        System.setProperty("game.dir", dir.toString());
    }

    @Test
    void startLoadsClampsAndSavesTheConfigAndLogsItsPath() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // stderr is redirected only while the session starts, to capture the path log; finally
        // restores it even if start-up throws.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        GameSession game;
        try {
            // Worked clamps, as checked below: minProfit 0 becomes 1, gap 9000 becomes 5000, poll
            // 100 becomes 500 and cooldown 999 becomes 300. Max buy 700 is inside its range and is
            // kept.
            game = GameSession.withConfig(dir, GameSession.NO_API, "{\"minProfitMillions\": 0, \"minGapToNextBinMillions\": 9000,"
                    + " \"maxBuyPriceMillions\": 700, \"pollIntervalMs\": 100, \"alertCooldownSeconds\": 999, \"discordWebhook\": null}");
        } finally {
            System.setErr(stderr);
        }

        String config = game.config();
        assertTrue(config.contains("\"minProfitMillions\": 1,"), config);
        assertTrue(config.contains("\"minGapToNextBinMillions\": 5000,"), config);
        assertTrue(config.contains("\"maxBuyPriceMillions\": 700,"), config);
        assertTrue(config.contains("\"pollIntervalMs\": 500,"), config);
        assertTrue(config.contains("\"alertCooldownSeconds\": 300,"), config);
        assertTrue(config.contains("\"discordWebhook\": \"\""), config);
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("[AH-Sniper] Config path: " + game.configFile), log.toString());
    }

    @Test
    void unreadableOrMissingConfigFallsBackToDefaults() throws Exception {
        Path file = dir.resolve("elsewhere/ahsniper.json");
        AhSniperConfigManager missing = new AhSniperConfigManager(file);
        missing.load();
        // A file that does not exist yields the default minProfit of 25.
        assertEquals(25, missing.getConfig().minProfitMillions);

        Files.createDirectories(file.getParent());
        // The JSON is both unclosed and gives a string where a number is expected; load still
        // produces the defaults of 25, 1800 and an empty webhook.
        Files.writeString(file, "{\"minProfitMillions\": \"lots\"");
        AhSniperConfigManager unreadable = new AhSniperConfigManager(file);
        unreadable.load();
        AhSniperConfig config = unreadable.getConfig();
        assertEquals(25, config.minProfitMillions);
        assertEquals(1800, config.pollIntervalMs);
        assertEquals("", config.discordWebhook);
    }
}
