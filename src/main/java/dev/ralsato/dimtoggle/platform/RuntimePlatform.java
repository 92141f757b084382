/*
 * Pairs the loader name, used in the start-up log, with the config folder; the compact constructor
 * rejects null for either one.
 */
package dev.ralsato.dimtoggle.platform;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Describes the mod loader the mod runs on and the folder its configuration lives in.
 */
public record RuntimePlatform(String loader, Path configDirectory) {
    public RuntimePlatform {
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(configDirectory, "configDirectory");
    }
}
