/*
 * Common entry point that holds the shared objects the client classes reach through static fields:
 * the logger, a config manager bound to ahsniper.json in Fabric's config directory, and a single
 * scanner service. The manager and service are built when the class loads, and onInitialize loads
 * the config and saves it again at once.
 */
package ing.meowdd.ahsniper;

import ing.meowdd.ahsniper.config.AhSniperConfigManager;
import ing.meowdd.ahsniper.scanner.AhSniperScannerService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AhSniperMod implements ModInitializer {
    public static final String MOD_ID = "ahsniper";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final AhSniperConfigManager CONFIG_MANAGER = new AhSniperConfigManager(
            FabricLoader.getInstance().getConfigDir().resolve("ahsniper.json")
    );
    public static final AhSniperScannerService SCANNER_SERVICE = new AhSniperScannerService();

    @Override
    public void onInitialize() {
        CONFIG_MANAGER.load();
        // Saving straight after loading writes whatever load produced back to ahsniper.json at
        // startup.
        CONFIG_MANAGER.save();
        LOGGER.info("[AH-Sniper] Core mod initialized.");
        LOGGER.info("[AH-Sniper] Config path: {}", CONFIG_MANAGER.getConfigPath());
    }
}
