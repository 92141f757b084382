// Stand-in for Fabric API's ServerLifecycleEvents: server started and server stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(listeners -> server -> {
        for (ServerStarted listener : listeners) {
            listener.onServerStarted(server);
        }
    });
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(listeners -> server -> {
        for (ServerStopped listener : listeners) {
            listener.onServerStopped(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
