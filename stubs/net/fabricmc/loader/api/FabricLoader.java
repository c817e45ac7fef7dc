// Stand-in for Fabric Loader's FabricLoader: the game folder (the current directory, or the system property game.dir) and its config/.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("game.dir", ".")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        // Unlike Fabric Loader, not created.
        return getGameDir().resolve("config");
    }
}
