// Stand-in for NeoForge's NeoForge class: the game event bus, built with the real bus library and
// new at each start of the stand-in server.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /**
     * Not final here, so a fresh bus can replace it; in NeoForge this field is final.
     */
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
