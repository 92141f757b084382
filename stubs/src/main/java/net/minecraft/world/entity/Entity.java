// Stand-in for Minecraft's Entity: identity, level, position and rotation.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public abstract class Entity {
    private final UUID uuid;
    protected ServerLevel level;
    protected double x;
    protected double y;
    protected double z;
    protected float yRot;
    protected float xRot;
    protected boolean alive = true;
    /** Marks the motion for sending to the client (hurtMarked). */
    public boolean f_19864_;

    protected Entity(UUID uuid, ServerLevel level) {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public ServerLevel level() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * Stores both angles as given, whereas the game's setRot takes each of them modulo 360.
     */
    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** The stand-in has no physics, so a motion moves nothing. */
    public void setDeltaMovement(double dx, double dy, double dz) {
    }

    /**
     * Here a plain flag that starts true, whereas in the game an entity is alive while not
     * removed, and a living entity only while its health is above zero.
     */
    public boolean isAlive() {
        return alive;
    }

    public UUID m_142081_() {
        return getUUID();
    }

    public String m_20149_() {
        return getStringUUID();
    }

    public MinecraftServer m_20194_() {
        return getServer();
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public BlockPos m_142538_() {
        return blockPosition();
    }

    public void m_20334_(double dx, double dy, double dz) {
        setDeltaMovement(dx, dy, dz);
    }

    public boolean m_6084_() {
        return isAlive();
    }
}
