// Stand-in for Forge's MinecraftForge: the game event bus, new at each start of the stand-in server.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /**
     * Not final here, so a fresh bus can replace it; in Forge this field is final.
     */
    public static IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {
    }
}
