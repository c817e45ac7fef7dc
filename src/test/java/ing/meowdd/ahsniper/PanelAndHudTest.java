/*
 * Drives the control panel screen and the HUD through console lines such as "key P", "type N
 * text", "click Label", "screen", "esc" and "hud". The "screen" line dumps buttons, numbered
 * fields and positioned text lines. Before each test no screen is open, the player has rejoined,
 * and the config file holds only minProfitMillions 40, reloaded so that every other value is a
 * default. Fields 1 to 5 map to min profit, min gap, max buy, poll interval and alert cooldown;
 * field 6 takes the webhook.
 */
package ing.meowdd.ahsniper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;
import net.minecraft.class_339;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelAndHudTest {
    @TempDir
    static Path dir;
    static GameSession game;

    @BeforeAll
    static void start() throws Exception {
        game = new GameSession(dir, GameSession.NO_API);
    }

    @BeforeEach
    void joinedWithoutScreenAndWithTheSameConfig() throws Exception {
        // "esc" closes any panel an earlier test left open, for instance after a refused Apply.
        game.run("esc", "leave", "join");
        Files.writeString(game.configFile, "{\"minProfitMillions\": 40}");
        // Reload makes the mod take the one-key file. Status and the panel then show 40 with
        // defaults elsewhere, and the scanner is on.
        game.run("/ahsniper reload");
    }

    @Test
    void keyPOpensThePanelWithTheConfigValues() throws Exception {
        String screen = game.run("key P", "screen");
        assertTrue(screen.startsWith("[screen] opened AH-Sniper Control Panel\n"), screen);
        assertTrue(screen.contains("[screen] button [Scanner: ON]\n[screen] button [HUD: ON]\n[screen] button [Chat Alerts: ON]\n"
                + "[screen] button [Sound Alerts: ON]\n[screen] button [Apply]\n"), screen);
        // 40 comes from the file; 30, 2500, 1800 and 20 are the defaults. Field 6 shows
        // placeholder text because no webhook is stored.
        assertTrue(screen.contains("[screen] field 1: 40\n[screen] field 2: 30\n[screen] field 3: 2500\n[screen] field 4: 1800\n"
                + "[screen] field 5: 20\n[screen] field 6: (Insert hook link here to receive notifications)\n"), screen);
        // The "Stored:" line reports whether a webhook exists without showing it.
        assertTrue(screen.contains(") Stored: none  |"), screen);
    }

    @Test
    void applyRefusesANonHttpsWebhookThenSavesClampedValuesAndStopsTheScanner() throws Exception {
        // Field 1 gets a non-number and field 2 gets a gap above its 5000 cap. The ftp webhook
        // makes Apply refuse, so the panel stays open.
        String refused = game.run("/ahsniper panel", "type 1 abc", "type 2 99999", "type 6 ftp://x", "click Apply", "screen");
        assertTrue(refused.contains(") Webhook must start with https://\n"), refused);
        // Captures the y coordinate of the Stored hint and of the error status.
        Matcher line = Pattern.compile("\\(\\d+, (\\d+)\\) (Stored|Webhook must)").matcher(refused);
        for (int found = 0; found < 2; found++) { // the Stored hint, then the status (9 px high): under no button or field
            assertTrue(line.find(), refused);
            int top = Integer.parseInt(line.group(1));
            for (class_339 widget : class_310.method_1551().field_1755.children()) {
                // The 9-pixel line spanning top to top + 9 must end at or above each widget's
                // method_46427() value, or start at or below that value plus method_25364().
                assertTrue(top + 9 <= widget.method_46427() || top >= widget.method_46427() + widget.method_25364(), line.group());
            }
        }
        assertFalse(refused.contains("[screen] closed"), refused);

        // Upper-case CLEAR clears the webhook and "click Scanner" turns the scanner off. Apply now
        // saves and closes the panel.
        String applied = game.run("type 6 CLEAR", "click Scanner", "click Apply");
        assertTrue(applied.contains("[chat] [AH-Sniper] Config applied.\n[screen] closed\n"), applied);
        String config = game.config();
        // The unparsable "abc" left the previous 40 in place, while 99999 was clamped to 5000.
        assertTrue(config.contains("\"minProfitMillions\": 40,"), config);
        assertTrue(config.contains("\"minGapToNextBinMillions\": 5000,"), config);
        assertTrue(config.contains("\"scannerEnabled\": false,"), config);
        assertFalse(AhSniperMod.SCANNER_SERVICE.isRunning());

        // Clicking Scanner again flips it back on, and Apply restarts the scanner.
        assertTrue(game.run("/ahsniper panel", "click Scanner", "click Apply").contains("Config applied."));
        assertTrue(AhSniperMod.SCANNER_SERVICE.isRunning());
    }

    @Test
    void emptyWebhookFieldKeepsTheStoredOneAndClearRemovesIt() throws Exception {
        game.run("/ahsniper webhook set https://localhost/api/webhooks/1/t");
        String screen = game.run("/ahsniper panel", "screen");
        assertTrue(screen.contains(") Stored: configured  |"), screen);
        // Applying with field 6 left empty keeps the stored webhook.
        game.run("click Apply");
        assertTrue(game.config().contains("\"discordWebhook\": \"https://localhost/api/webhooks/1/t\""));

        // Lower-case "clear" removes it as well.
        game.run("/ahsniper panel", "type 6 clear", "click Apply");
        assertTrue(game.config().contains("\"discordWebhook\": \"\""));
    }

    @Test
    void togglesFlipCancelKeepsAndResetFillsDefaults() throws Exception {
        String config = game.config();
        // The toggles change only the button labels until Apply is pressed.
        String toggled = game.run("/ahsniper panel", "click HUD", "click Chat", "type 1 99", "screen");
        assertTrue(toggled.contains("[screen] button [HUD: OFF]\n[screen] button [Chat Alerts: OFF]\n"), toggled);
        // Cancel closes without saving: the file is unchanged and status still reports HUD on.
        assertTrue(game.run("click Cancel").contains("[screen] closed"));
        assertEquals(config, game.config());
        assertTrue(game.run("/ahsniper status").contains("HUD: ON\n"));

        // Reset overwrites the typed 7 and 600 with defaults in the fields only; the file stays as
        // it was until Apply is pressed.
        String reset = game.run("/ahsniper panel", "type 1 7", "type 4 600", "click Reset", "screen");
        assertTrue(reset.contains(") Defaults loaded. Press Apply to save.\n"), reset);
        assertTrue(reset.contains("[screen] field 1: 25\n[screen] field 2: 30\n[screen] field 3: 2500\n[screen] field 4: 1800\n"
                + "[screen] field 5: 20\n"), reset);
        assertEquals(game.config(), config);
    }

    @Test
    void hudShowsTheLivePanelUnlessTurnedOff() throws Exception {
        String hud = game.run("hud");
        // Rows sit 12 pixels apart from (8, 20) down to (8, 44), and the opportunity list starts
        // at y 60. The API label shares the first row at x 122.
        assertTrue(hud.contains("[hud] (8, 8) AH-Sniper Live Panel\n[hud] (8, 20) SCANNER: ON\n[hud] (122, 20) API: "), hud);
        assertTrue(hud.contains("[hud] (8, 32) POLL: "), hud);
        assertTrue(hud.contains("|  TOTAL: "), hud);
        assertTrue(hud.contains("[hud] (8, 44) FILTERS: +40M profit  |  -30M vs prev cheapest  |  <= 2500M\n"
                + "[hud] (8, 60) No opportunities yet.\n"), hud);

        // With the HUD off, "hud" draws nothing, so the chat confirmation is all that is printed.
        assertEquals("[chat] HUD disabled\n", game.run("/ahsniper hud off", "hud"));
    }
}
