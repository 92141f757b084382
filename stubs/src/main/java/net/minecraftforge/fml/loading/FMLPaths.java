// Stand-in for Forge's FMLPaths: the config folder of the game folder the loader runs in.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String folder;
    private Path path;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    /** Points every path into the game folder, as the loader does when it starts. */
    public static void setGameDir(Path gameDir) {
        for (FMLPaths value : values()) {
            value.path = gameDir.resolve(value.folder);
        }
    }

    /**
     * Gives null until setGameDir has run.
     */
    public Path get() {
        return path;
    }
}
