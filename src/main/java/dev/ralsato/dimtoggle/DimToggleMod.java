/*
 * Loads the mod configuration from the folder that the running loader reports, after logging the
 * loader name. Any read failure, parse failure or invalid dimension id becomes an
 * IllegalStateException, so start-up halts instead of going on with no settings.
 */
package dev.ralsato.dimtoggle;

import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.platform.RuntimePlatform;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Loader-independent start-up shared by every entry point.
 */
public final class DimToggleMod {
    private static final Logger LOG = Logger.getLogger("dimtoggle");

    private DimToggleMod() {
    }

    public static ModConfig initialize(RuntimePlatform platform) {
        LOG.info("Starting DimToggle on " + platform.loader());
        try {
            // ModConfig.load writes and returns the defaults when the file is missing, so a first
            // start succeeds.
            return ModConfig.load(platform.configDirectory());
        } catch (IOException | RuntimeException exception) {
            // Running without a valid configuration could leave dimensions open, so the mod stops.
            throw new IllegalStateException("Cannot load DimToggle configuration from "
                    + platform.configDirectory() + ": " + exception.getMessage(), exception);
        }
    }
}
