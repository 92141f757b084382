// Stand-in for Minecraft's ServerLevel: a dimension on the server, its players and its spawn.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class ServerLevel extends Level {
    private final MinecraftServer server;
    final List<ServerPlayer> players = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /**
     * This is always (0, 64, 0), while Minecraft returns the spawn point stored in the world's
     * data.
     */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, 64, 0);
    }

    /** Particles are only drawn by clients, so the stand-in server has nobody to send them to. */
    public int sendParticles(SimpleParticleType type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    public List<ServerPlayer> m_6907_() {
        return players();
    }

    public int m_8767_(SimpleParticleType type, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return sendParticles(type, x, y, z, count, dx, dy, dz, speed);
    }
}
