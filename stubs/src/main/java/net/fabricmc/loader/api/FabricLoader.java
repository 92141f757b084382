// Stand-in for Fabric Loader's FabricLoader: the config folder of the game folder it runs in.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * This throws NullPointerException until setGameDir is called, while Fabric Loader finds the
     * game folder itself.
     */
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
