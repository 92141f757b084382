// Stand-in for Minecraft's ServerPlayer: a connected player with name, UUID, operator level, team,
// game mode, experience level, inventory, effects, sounds and messages, who can be moved between
// levels. Mojang and SRG names of one member do the same.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.scores.PlayerTeam;

public final class ServerPlayer extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private int permissionLevel;
    private PlayerTeam team;
    private boolean spectator;
    public int experienceLevel;
    public int f_36078_;

    /** An offline-mode player: the UUID is derived from the name. */
    public ServerPlayer(ServerLevel level, String name) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), level);
        this.profile = new GameProfile(getUUID(), name);
    }

    public Component getName() {
        return Component.literal(profile.getName());
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public PermissionSet permissions() {
        return new PermissionSet(permissionLevel);
    }

    public boolean m_20310_(int level) {
        return permissions().hasPermission(level);
    }

    public void setPermissionLevel(int level) {
        permissionLevel = level;
    }

    public PlayerTeam getTeam() {
        return team;
    }

    public PlayerTeam m_5647_() {
        return team;
    }

    public void setTeam(PlayerTeam team) {
        this.team = team;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public boolean m_5833_() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** Sets both names of the experience level field. */
    public void setExperienceLevels(int level) {
        experienceLevel = level;
        f_36078_ = level;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public List<MobEffectInstance> getActiveEffects() {
        return effects;
    }

    /**
     * This always appends and returns true, while Minecraft merges an effect that is already
     * present and returns false when nothing changes or the entity cannot take it.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.add(effect);
        return true;
    }

    public boolean m_7292_(MobEffectInstance effect) {
        return addEffect(effect);
    }

    /** Sounds are heard by clients only, so the stand-in server plays them to nobody. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
    }

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(sound, volume, pitch);
    }

    public void sendSystemMessage(Component message) {
        getServer().print("[" + profile.getName() + "] " + message.getString());
    }

    public void m_6352_(Component message, UUID sender) {
        sendSystemMessage(message);
    }

    public ServerLevel m_183503_() {
        return level;
    }

    /** Places the player, moving them into the given level's player list when it is another level. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relative, float yRot,
            float xRot, boolean resetCamera) {
        // The relative set and resetCamera are ignored, so coordinates are always absolute,
        // whereas Minecraft adds the current position on each axis named in the set.
        if (target != level) {
            level.players.remove(this);
            target.players.add(this);
            level = target;
        }
        this.x = x;
        this.y = y;
        this.z = z;
        setRot(yRot, xRot);
        return true;
    }

    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        teleportTo(target, x, y, z, Set.of(), yRot, xRot, false);
    }

    /** Travel to another level, as through a portal once it is let through. */
    public ServerPlayer teleport(TeleportTransition transition) {
        // This keeps the player's own rotation, while Minecraft applies the yaw and pitch that the
        // transition carries.
        teleportTo(transition.newLevel(), transition.x(), transition.y(), transition.z(), Set.of(), yRot, xRot, false);
        return this;
    }

    /** Joins or leaves the level's player list, as logging in and out does. */
    public void setOnline(boolean online) {
        if (online) {
            level.players.add(this);
        } else {
            level.players.remove(this);
        }
    }

    public void die() {
        alive = false;
    }

    public void respawn(ServerLevel target, double x, double y, double z) {
        alive = true;
        teleportTo(target, x, y, z, Set.of(), yRot, xRot, false);
    }
}
