/*
 * Owns one AhSniperConfig instance and moves it between memory and a pretty-printed JSON file at
 * configPath. getConfig hands out the live object, which callers change in place before calling
 * save, while load replaces it with a new one. Every public method synchronizes on the manager.
 * Values read from the file and values written to it both pass through sanitize first.
 */
package ing.meowdd.ahsniper.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ing.meowdd.ahsniper.AhSniperMod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class AhSniperConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path configPath;
    private AhSniperConfig config = new AhSniperConfig();

    public AhSniperConfigManager(Path configPath) {
        this.configPath = configPath;
    }

    public synchronized Path getConfigPath() {
        return configPath;
    }

    public synchronized AhSniperConfig getConfig() {
        return config;
    }

    /**
     * A missing file, an empty document that Gson reads as null, or any read or parse error all
     * fall back to a fresh default object; keys absent from the JSON keep their field defaults.
     */
    public synchronized void load() {
        if (!Files.exists(configPath)) {
            config = new AhSniperConfig();
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(configPath)) {
            AhSniperConfig loaded = GSON.fromJson(reader, AhSniperConfig.class);
            config = loaded == null ? new AhSniperConfig() : loaded;
            sanitize(config);
        } catch (Exception e) {
            AhSniperMod.LOGGER.error("[AH-Sniper] Failed to read config, using defaults.", e);
            config = new AhSniperConfig();
        }
    }

    /**
     * Sanitizes the in-memory object before writing, so clamped values also change what getConfig
     * returns; if the directory cannot be created, nothing is written.
     */
    public synchronized void save() {
        sanitize(config);

        try {
            Files.createDirectories(configPath.getParent());
        } catch (IOException e) {
            AhSniperMod.LOGGER.error("[AH-Sniper] Failed to create config directory.", e);
            return;
        }

        try (BufferedWriter writer = Files.newBufferedWriter(configPath)) {
            GSON.toJson(config, writer);
        } catch (Exception e) {
            AhSniperMod.LOGGER.error("[AH-Sniper] Failed to write config.", e);
        }
    }

    /**
     * Only some bounds have an upper limit; for example pollIntervalMs 200 becomes 500, and
     * alertCooldownSeconds 900 becomes 300.
     */
    private static void sanitize(AhSniperConfig cfg) {
        if (cfg.minProfitMillions < 1) {
            cfg.minProfitMillions = 1;
        }
        if (cfg.minGapToNextBinMillions < 1) {
            cfg.minGapToNextBinMillions = 1;
        }
        if (cfg.minGapToNextBinMillions > 5000) {
            cfg.minGapToNextBinMillions = 5000;
        }
        if (cfg.maxBuyPriceMillions < 1) {
            cfg.maxBuyPriceMillions = 1;
        }
        if (cfg.pollIntervalMs < 500) {
            cfg.pollIntervalMs = 500;
        }
        if (cfg.pollIntervalMs > 15000) {
            cfg.pollIntervalMs = 15000;
        }
        if (cfg.alertCooldownSeconds < 5) {
            cfg.alertCooldownSeconds = 5;
        }
        if (cfg.alertCooldownSeconds > 300) {
            cfg.alertCooldownSeconds = 300;
        }
        if (cfg.discordWebhook == null) {
            cfg.discordWebhook = "";
        }
    }
}
