/*
 * Enforces per-dimension entry rules on a Fabric server and exposes admin commands that change
 * them, all through static state. initialize supplies the ModConfig and its folder, and
 * onServerStarted loads the persisted lock table. mayTravel, tick and every command handler then
 * read that same config and table until onServerStopped drops the table. A travel attempt goes
 * through mayTravel, which checks lock access, capacity, experience level and required item in
 * that order, messages and bounces the player on the first failure, and consumes the item on
 * success. tick does its work on every 20th call: it expires timed locks, announces countdowns and
 * moves players out of dimensions they may not occupy.
 */
package dev.ralsato.dimtoggle.fabric;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.ralsato.dimtoggle.SafeSpawn;
import dev.ralsato.dimtoggle.config.ModConfig;
import dev.ralsato.dimtoggle.gameplay.AccessPolicy;
import dev.ralsato.dimtoggle.gameplay.DimensionLocks;
import dev.ralsato.dimtoggle.gameplay.LockDuration;
import dev.ralsato.dimtoggle.util.LuckPermsAccess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Fabric adapter that enforces dimension locks, capacity limits, level and item requirements,
 * and registers the {@code /dimtoggle} (alias {@code /dt}) admin commands.
 */
public final class FabricDimensionControl {

    /**
     * Written to only when saving expired locks fails inside tick; other failures are reported to
     * the command source or to a player.
     */
    private static final Logger LOG = Logger.getLogger("dimtoggle");

    /**
     * Folder handed to initialize; reloadConfig reads the configuration again from here.
     */
    private static Path configDir;

    /**
     * Per-player time, in epoch milliseconds, of the last denial message sent; deny uses it to
     * send at most one message every three seconds. Emptied when the server stops.
     */
    private static final Map<UUID, Long> lastDenial = new HashMap<>();

    /**
     * Shared by every check and command. It is null until initialize runs, and in that case
     * mayTravel lets everyone through. reloadConfig swaps in a new instance.
     */
    private static ModConfig config;

    /**
     * Lock table for the running world. It is null before onServerStarted, after onServerStopped,
     * or when loading failed, and mayTravel and tick retry loading while it is null.
     */
    private static DimensionLocks locks;

    /**
     * Counts tick calls so the periodic work runs on every 20th one, about once per second at 20
     * ticks per second; it is not reset when the server stops.
     */
    private static int ticks;

    /**
     * Holds "dimension:expiry:seconds" keys of countdown warnings already broadcast; a
     * dimension's keys are dropped when its timed lock lapses.
     */
    private static final Set<String> announcedWarnings = new HashSet<>();

    /**
     * No instances; all state and entry points are static.
     */
    private FabricDimensionControl() {
    }

    /**
     * Must run before the server starts, since onServerStarted reads config.restrictedDimensions
     * and a null config would fail there.
     */
    public static void initialize(ModConfig settings, Path cfgDir) {
        config = settings;
        configDir = cfgDir;
    }

    /**
     * The lock file sits inside the world save, so each world keeps its own table; the configured
     * restricted dimensions are passed to the loader along with the path.
     */
    public static void onServerStarted(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT)
                .resolve("data/dimtoggle-locks.json");
        try {
            locks = DimensionLocks.loadOrInitialize(path, config.restrictedDimensions);
        } catch (IOException exception) {
            // Wrapping the I/O error in an unchecked exception lets it propagate out of the
            // server-start callback instead of leaving locks null without notice.
            throw new IllegalStateException("Cannot load DimToggle lock state", exception);
        }
    }

    /**
     * Dropping the lock table forces a fresh load for the next world, and clearing lastDenial lets
     * a rejoining player be told again at once.
     */
    public static void onServerStopped() {
        locks = null;
        lastDenial.clear();
    }

    /**
     * Answers only the lock question; mayTravel checks capacity, level and item separately.
     * Normalizing first keeps lookups consistent between the lock table and the config keys.
     */
    public static boolean isPlayerAllowed(ServerPlayer player, String dimension, long now) {
        dimension = DimensionLocks.normalize(dimension);
        // Fast path: an unlocked dimension admits everyone without querying groups or permissions.
        // When locks is null this path is skipped and AccessPolicy.mayEnter receives a null table.
        if (locks != null && !locks.isLocked(dimension, now)) return true;

        // Group names handed to the policy: the scoreboard team name comes first, then the
        // LuckPermsAccess groups when config.enableLuckPerms is on.
        List<String> groups = new ArrayList<>();
        if (player.getTeam() != null) {
            groups.add(player.getTeam().getName());
        }
        if (config.enableLuckPerms) {
            groups.addAll(LuckPermsAccess.getGroups(player.getUUID()));
        }

        // The permission node for this dimension is looked up through LuckPermsAccess, with
        // config.enableLuckPerms passed along with it.
        AccessPolicy.Permission permission = LuckPermsAccess.check(player.getUUID(),
                AccessPolicy.permissionNode(dimension), config.enableLuckPerms);

        // AccessPolicy.mayEnter makes the final decision. It receives the UUID and name, the
        // collected groups, the permission result, whether the player holds game-master command
        // permission, and whether they are in spectator mode.
        return AccessPolicy.mayEnter(config, locks, dimension, now,
                player.getStringUUID(), player.getName().getString(), groups,
                permission, player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER),
                player.isSpectator());
    }

    /**
     * The count is the target level's current player list, so a player already standing in that
     * level is included in it.
     */
    private static boolean checkPlayerCapacity(ServerPlayer player, String dimension) {
        ServerLevel target = player.level().getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        // A level the server does not return, such as one not loaded, counts as 0 players.
        int count = target != null ? target.players().size() : 0;
        return AccessPolicy.checkCapacity(config, dimension, count, 
                player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
    }

    /**
     * Compares the player's experience level with the configured minimum through AccessPolicy,
     * passing the game-master flag for any bypass it applies.
     */
    private static boolean checkPlayerMinLevel(ServerPlayer player, String dimension) {
        return AccessPolicy.checkMinLevel(config, dimension, player.experienceLevel, 
                player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER));
    }

    private static boolean checkPlayerRequiredItem(ServerPlayer player, String dimension) {
        // Operators skip the item rule only when they hold game-master permission and
        // config.allowOps is also on.
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) && config.allowOps) return true;
        String req = config.getRequiredItem(dimension);
        // Null or empty means no item is required for this dimension.
        if (req == null || req.isEmpty()) return true;
        
        // Scans every inventory slot and stops at the first match. A stack matches when its
        // description id contains req as a substring, or when the item's string form equals req
        // ignoring case. With req "diamond", an id such as "item.minecraft.diamond" matches
        // through the substring test, and so does any longer id that contains that word.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                String desc = stack.getItem().getDescriptionId();
                if (desc != null && (desc.contains(req) || stack.getItem().toString().equalsIgnoreCase(req))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Single gate for one travel attempt; it returns true to let the attempt proceed. The checks
     * run in a fixed order: lock access, capacity, minimum level, required item. Only the first
     * failure is reported and bounced, and the item is consumed only after all four pass.
     */
    public static boolean mayTravel(ServerPlayer player, String dimension) {
        // Without a config the mod has not been initialized, so travel is not restricted.
        if (config == null) return true;
        dimension = DimensionLocks.normalize(dimension);
        // now is sampled once, so every check and the denial throttle use the same instant.
        long now = System.currentTimeMillis();

        // Lazy load for travel that happens while the table is not set. A load error is swallowed
        // and leaves locks null.
        if (locks == null) {
            MinecraftServer server = player.level().getServer();
            if (server != null) {
                try {
                    locks = DimensionLocks.loadOrInitialize(server.getWorldPath(LevelResource.ROOT)
                            .resolve("data/dimtoggle-locks.json"), config.restrictedDimensions);
                } catch (IOException ignored) {}
            }
        }
        // With no lock table, every attempt is refused.
        if (locks == null) return false;

        // isLocked is tested here as well as inside isPlayerAllowed, so unlocked dimensions skip
        // the group and permission lookups.
        if (locks.isLocked(dimension, now) && !isPlayerAllowed(player, dimension, now)) {
            deny(player, dimension, now, "§cYou are not allowed to enter " + dimension + "!");
            bounceFromPortal(player);
            return false;
        }
        // Capacity is checked even for unlocked dimensions; the number in the message comes from
        // config.getLimit.
        if (!checkPlayerCapacity(player, dimension)) {
            deny(player, dimension, now, "§cDimension " + dimension + " is full! (" + config.getLimit(dimension) + " players max)");
            bounceFromPortal(player);
            return false;
        }
        if (!checkPlayerMinLevel(player, dimension)) {
            deny(player, dimension, now, "§cYou need at least Level " + config.getMinLevel(dimension) + " to enter " + dimension + "!");
            bounceFromPortal(player);
            return false;
        }
        if (!checkPlayerRequiredItem(player, dimension)) {
            deny(player, dimension, now, "§cYou must possess a " + config.getRequiredItem(dimension) + " to enter " + dimension + "!");
            bounceFromPortal(player);
            return false;
        }
        // Reached only when every check passed, so a denied attempt never costs the item.
        consumeRequiredItem(player, dimension);
        return true;
    }

    /**
     * Takes one item from the first slot that matches the same rule as checkPlayerRequiredItem, so
     * the stack that was checked and the stack that is shrunk agree. It does nothing unless
     * consumption is on for this dimension, an item is set, and the player is not an operator
     * exempted by allowOps.
     */
    private static void consumeRequiredItem(ServerPlayer player, String dimension) {
        if (!config.isConsumeItem(dimension)) return;
        String req = config.getRequiredItem(dimension);
        if (req == null || req.isEmpty()) return;
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER) && config.allowOps) return;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                String desc = stack.getItem().getDescriptionId();
                if (desc != null && (desc.contains(req) || stack.getItem().toString().equalsIgnoreCase(req))) {
                    // shrink(1) reduces the stack in place, so a stack of one becomes empty.
                    stack.shrink(1);
                    player.sendSystemMessage(Component.literal("§e[DimToggle] Consumed 1x " + req + " for entry into " + dimension + "."));
                    return;
                }
            }
        }
    }

    /**
     * Throttles messages to one per player every 3,000 ms. With a last message at 10,000, a retry
     * at 12,000 is silent because only 2,000 ms have passed, and a retry at 13,000 is sent. A now
     * earlier than the stored time, as after a clock change, also sends. Only a message that is
     * sent updates the stored time.
     */
    private static void deny(ServerPlayer player, String dimension, long now, String message) {
        Long last = lastDenial.get(player.getUUID());
        if (last == null || now < last || now - last >= 3_000) {
            lastDenial.put(player.getUUID(), now);
            // When a dimension has a custom notice, it replaces every denial reason (lock,
            // capacity, level or item) and gets the "[DimToggle]" prefix.
            String custom = config.getMessage(dimension);
            String display = custom != null ? "§c[DimToggle] " + custom : message;
            player.sendSystemMessage(Component.literal(display));
        }
    }

    /**
     * Bounces the player back out of the portal block, applies a short Slowness IV effect,
     * spawns portal particles and plays shield/teleport sounds.
     */
    private static void bounceFromPortal(final ServerPlayer player) {
        // The work is queued on the server thread, so it runs after mayTravel has already returned
        // false. The player may have died by then, which is why aliveness is checked first.
        player.level().getServer().execute(() -> {
            if (!player.isAlive()) return;
            
            // Calculate backwards pushback vector from facing direction
            double pushX = 0.0, pushY = 0.35, pushZ = 0.0;
            
            // Re-verify portal structure axis to compute correct bounce offset
            BlockPos pos = player.blockPosition();
            // Either a nether portal or an end portal block qualifies; the block under the player
            // is tried when the player's own block is neither.
            net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(pos);
            // Fall back to the block below if the player's own block is not a portal
            if (!state.is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)
                    && !state.is(net.minecraft.world.level.block.Blocks.END_PORTAL)) {
                state = player.level().getBlockState(pos.below());
            }
            
            // For a nether portal the push is a fixed 2.5 blocks across the portal plane, and its
            // sign comes from the player's backward direction. Any other block, end portal
            // included, uses the plain backward vector in the else branch.
            if (state.is(net.minecraft.world.level.block.Blocks.NETHER_PORTAL)) {
                // A portal state without the horizontal axis property is treated as lying along X.
                Direction.Axis axis = state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_AXIS) 
                        ? state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_AXIS) 
                        : Direction.Axis.X;
                // Push perpendicular to the portal axis, opposite to the player's facing direction
                double yawRad = Math.toRadians(player.getYRot());
                // In the platform's yaw convention, yaw 0 faces +Z, so backward is (sin yaw, -cos
                // yaw). With axis X and yaw 0, -cos gives -1, so pushZ is -2.5; with yaw 180 it is
                // +2.5. With axis Z and yaw 90, sin gives 1, so pushX is +2.5.
                if (axis == Direction.Axis.X) {
                    // Player is facing North/South
                    pushZ = -Math.cos(yawRad) >= 0 ? 2.5 : -2.5;
                } else {
                    // Player is facing East/West
                    pushX = Math.sin(yawRad) >= 0 ? 2.5 : -2.5;
                }
            } else {
                // Standard general fallback: Push backward relative to direction
                double yawRad = Math.toRadians(player.getYRot());
                // Backward vector of length 2.5: yaw 0 gives (0, -2.5) and yaw 90 gives (2.5, 0).
                pushX = Math.sin(yawRad) * 2.5;
                pushZ = -Math.cos(yawRad) * 2.5;
            }

            // The target is the current position moved by the push and 0.35 blocks up.
            double targetX = player.getX() + pushX;
            double targetY = player.getY() + pushY;
            double targetZ = player.getZ() + pushZ;

            // Teleport the player to the pushed-back location in the SAME dimension
            player.teleportTo(player.level(), targetX, targetY, targetZ, java.util.Collections.emptySet(), player.getYRot(), -10.0F, false);

            // Accelerate them in the backwards direction
            player.setDeltaMovement(pushX * 0.32, 0.35, pushZ * 0.32);
            // Slowness with amplifier 3, shown as level IV, for 45 ticks (about 2.25 seconds),
            // with the ambient and particle flags off and the icon shown.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 3, false, false, true));
            
            // Play shield block and teleport sounds
            player.playSound(SoundEvents.SHIELD_BLOCK.value(), 1.0F, 0.6F);
            // Volumes are 1.0 and 0.8, and the pitches 0.6 and 0.5 are below normal.
            player.playSound(SoundEvents.ENDERMAN_TELEPORT, 0.8F, 0.5F);
            
            // Particles at the player's new position
            try {
                // Sends 30 portal particles with 0.5 spread and 20 enchanted-hit particles with
                // 0.3 spread, one block above the feet. Any exception here is ignored, since the
                // teleport, motion, effect and sounds are already done.
                player.level().sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.5, 0.5, 0.5, 0.1);
                player.level().sendParticles(ParticleTypes.ENCHANTED_HIT, player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.3, 0.3, 0.3, 0.2);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Teleports the player to a safe position in the Overworld found by {@link SafeSpawn},
     * unless the player is elsewhere and the Overworld is locked.
     */
    private static void safeTeleportToSpawn(final ServerPlayer player) {
        // Queued on the server thread, so callers send their messages before the teleport happens
        // and cannot tell whether it was skipped.
        player.level().getServer().execute(() -> {
            if (!player.isAlive()) return;
            // If the server returns no Overworld level, nothing happens.
            ServerLevel spawnLevel = player.level().getServer().getLevel(Level.OVERWORLD);
            if (spawnLevel != null) {
                // Prevent teleporting to the overworld if the overworld itself is locked
                if (player.level() != spawnLevel && (locks == null || locks.isLocked("minecraft:overworld", System.currentTimeMillis()))) {
                    // A missing lock table is treated like a locked Overworld, so players outside
                    // it stay where they are. A player already in the Overworld is moved within it
                    // either way.
                    return;
                }
                // SafeSpawn.find chooses the position; a null result means no teleport.
                BlockPos spawnPos = SafeSpawn.find(spawnLevel);
                if (spawnPos == null) return;
                // Adding 0.5 to X and Z centres the player on the block; yaw and pitch are kept.
                player.teleportTo(spawnLevel, 
                        spawnPos.getX() + 0.5, 
                        spawnPos.getY(), 
                        spawnPos.getZ() + 0.5,
                        java.util.Collections.emptySet(), player.getYRot(), player.getXRot(), false);
            }
        });
    }

    /**
     * Checks if an already-online player is currently inside a dimension they lack access to,
     * and teleports them to spawn if so.
     */
    private static void checkPlayerLocation(ServerPlayer player) {
        // Skips when there is no lock table or when the player is missing or dead.
        if (locks == null || player == null || !player.isAlive()) return;
        long now = System.currentTimeMillis();
        // Uses the player's current level id, normalized the same way as the lock keys.
        String currentDim = DimensionLocks.normalize(player.level().dimension().identifier().toString());
        if (locks.isLocked(currentDim, now) && !isPlayerAllowed(player, currentDim, now)) {
            // The teleport is only queued, and tick runs this every second, so it is requested
            // again on each pass while the player remains. deny still limits the message to one
            // every three seconds.
            safeTeleportToSpawn(player);
            deny(player, currentDim, now, "§cYou are not allowed in " + currentDim + "!");
        }
    }

    /**
     * Called right after a lock is set, so players already inside learn of it at once rather than
     * at the next tick pass. Each affected player is told immediately, while the teleport is
     * queued and may be skipped under safeTeleportToSpawn's Overworld rule.
     */
    private static void ejectUnauthorizedPlayers(MinecraftServer server, String dimension) {
        if (server == null || locks == null) return;
        long now = System.currentTimeMillis();
        dimension = DimensionLocks.normalize(dimension);
        // Only players in the locked dimension for whom isPlayerAllowed returns false are moved;
        // everyone else stays.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String currentDim = DimensionLocks.normalize(player.level().dimension().identifier().toString());
            if (currentDim.equals(dimension) && !isPlayerAllowed(player, dimension, now)) {
                safeTeleportToSpawn(player);
                player.sendSystemMessage(Component.literal("§cYou have been returned to spawn: " + dimension + " is locked!"));
            }
        }
    }

    /**
     * Called once per server tick. While the table is null it tries to load it on every call, and
     * the rest runs on every 20th call. Within a pass the order is: expire timed locks and
     * announce them, then countdown warnings, then location checks. A dimension unlocked in this
     * pass therefore no longer ejects anyone in the same pass.
     */
    public static void tick(MinecraftServer server) {
        if (locks == null) {
            try {
                locks = DimensionLocks.loadOrInitialize(server.getWorldPath(LevelResource.ROOT).resolve("data/dimtoggle-locks.json"), config.restrictedDimensions);
            } catch (IOException ignored) {}
        }
        // When ticks was 19, the increment makes it 20 and the pass runs; values 21 through 39
        // return early.
        if (locks == null || ++ticks % 20 != 0) return;
        if (server == null) return;
        long now = System.currentTimeMillis();
        try {
            // expire returns the dimensions whose timed locks lapsed by now; each one's warning
            // keys are dropped and it is announced to all online players. A save failure is only
            // logged, and the countdown and location checks still run.
            for (String dimension : locks.expire(now)) {
                announcedWarnings.removeIf(key -> key.startsWith(dimension + ":"));
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.sendSystemMessage(Component.literal("§aDimension unlocked: §f" + dimension));
                }
            }
        } catch (IOException exception) {
            LOG.severe("Failed to persist expired locks: " + exception.getMessage());
        }

        // Active countdown broadcasts at specific intervals
        for (Map.Entry<String, Long> entry : locks.snapshot().entrySet()) {
            if (entry.getValue() > now) {
                // Whole seconds left, rounded down: 60,900 ms left gives 60, and the next pass
                // about a second later gives 59.
                long remSec = (entry.getValue() - now) / 1000;
                // Warnings are sent only when a pass sees exactly 300, 60 or 10 whole seconds
                // left, since this is an equality test on the rounded value.
                if (remSec == 300 || remSec == 60 || remSec == 10) {
                    String key = entry.getKey() + ":" + entry.getValue() + ":" + remSec;
                    // The key is dimension, expiry and mark, such as "minecraft:the_end:<expiry>:60".
                    // It keeps the once-per-second pass from announcing the same mark twice while
                    // the value stays at 60, and a later lock of the same dimension is announced
                    // again.
                    if (announcedWarnings.add(key)) {
                        // 300 becomes "5 minutes" and 10 becomes "10 seconds".
                        String timeStr = remSec >= 60 ? (remSec / 60) + " minutes" : remSec + " seconds";
                        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                            player.sendSystemMessage(Component.literal("§6[DimToggle] §fDimension §e" + entry.getKey() + " §fwill unlock in §b" + timeStr + "§f!"));
                        }
                    }
                }
            }
        }

        // Move unauthorized players out every second (20 ticks)
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Runs for every online player on each pass; checkPlayerLocation decides who is moved.
            checkPlayerLocation(player);
        }
    }

    /**
     * Builds the /dimtoggle tree once and registers /dt as a redirect to its root node. Every
     * dimension argument suggests the three vanilla dimensions but accepts any identifier.
     * Handlers return 1 on success and 0 on failure, except evict and broadcast, which return the
     * number of players they reached.
     */
    public static void registerCommands(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> dispatcher) {
        // Game-master permission is required for the whole tree. "disable" and "unlock" both run
        // unlock, and "enable" runs the same permanent lock as "lock" without a duration. The
        // parser bounds the numeric arguments: limit must be at least 1 and minlevel at least 0.
        // message and broadcast take the rest of the line, "check" takes the player before the
        // dimension, and "evict" accepts an optional "all".
        com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack> dimtoggleNode = dispatcher.register(Commands.literal("dimtoggle")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.literal("list").executes(context -> list(context.getSource())))
                .then(Commands.literal("unlock").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> unlock(context.getSource(), IdentifierArgument.getId(context, "dimension").toString()))))
                .then(Commands.literal("disable").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> unlock(context.getSource(), IdentifierArgument.getId(context, "dimension").toString()))))
                .then(Commands.literal("enable").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> lock(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), null))))
                .then(Commands.literal("lock").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> lock(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), null)).then(Commands.argument("duration", StringArgumentType.word()).executes(context -> lock(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "duration"))))))
                .then(Commands.literal("allow").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("player", StringArgumentType.word()).executes(context -> allowUser(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "player"))))))
                .then(Commands.literal("disallow").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("player", StringArgumentType.word()).executes(context -> disallowUser(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "player"))))))
                .then(Commands.literal("allowgroup").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("group", StringArgumentType.word()).executes(context -> allowGroup(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "group"))))))
                .then(Commands.literal("disallowgroup").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("group", StringArgumentType.word()).executes(context -> disallowGroup(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "group"))))))
                .then(Commands.literal("allowops").executes(context -> getAllowOps(context.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> setAllowOps(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("limit").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("max", IntegerArgumentType.integer(1)).executes(context -> setLimit(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), IntegerArgumentType.getInteger(context, "max"))))))
                .then(Commands.literal("unlimit").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> removeLimit(context.getSource(), IdentifierArgument.getId(context, "dimension").toString()))))
                .then(Commands.literal("minlevel").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("level", IntegerArgumentType.integer(0)).executes(context -> setMinLevel(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), IntegerArgumentType.getInteger(context, "level"))))))
                .then(Commands.literal("requireitem").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("item", StringArgumentType.word()).executes(context -> setRequiredItem(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "item"))))))
                .then(Commands.literal("clearitem").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> clearRequiredItem(context.getSource(), IdentifierArgument.getId(context, "dimension").toString()))))
                .then(Commands.literal("info").executes(context -> info(context.getSource(), null)).then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> info(context.getSource(), IdentifierArgument.getId(context, "dimension").toString()))))
                .then(Commands.literal("message").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("text", StringArgumentType.greedyString()).executes(context -> setMessage(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "text"))))))
                .then(Commands.literal("clearmessage").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> clearMessage(context.getSource(), IdentifierArgument.getId(context, "dimension").toString()))))
                .then(Commands.literal("pass").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("player", StringArgumentType.word()).then(Commands.argument("duration", StringArgumentType.word()).executes(context -> addPass(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "player"), StringArgumentType.getString(context, "duration")))))))
                .then(Commands.literal("revoke").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("player", StringArgumentType.word()).executes(context -> revokePass(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "player"))))))
                .then(Commands.literal("allowspectators").executes(context -> getAllowSpectators(context.getSource())).then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> setAllowSpectators(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("consumeitem").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("enabled", BoolArgumentType.bool()).executes(context -> setConsumeItem(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), BoolArgumentType.getBool(context, "enabled"))))))
                .then(Commands.literal("evict").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> evict(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), false)).then(Commands.literal("all").executes(context -> evict(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), true)))))
                .then(Commands.literal("check").then(Commands.argument("player", StringArgumentType.word()).then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).executes(context -> checkPlayer(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "player"))))))
                .then(Commands.literal("broadcast").then(Commands.argument("dimension", IdentifierArgument.id()).suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); }).then(Commands.argument("message", StringArgumentType.greedyString()).executes(context -> broadcastToDim(context.getSource(), IdentifierArgument.getId(context, "dimension").toString(), StringArgumentType.getString(context, "message"))))))
                .then(Commands.literal("reload").executes(context -> reloadConfig(context.getSource())))
        );

        // The redirect reuses every child of the dimtoggle node, but the alias root carries its
        // own permission check, so both roots need the requires clause.
        dispatcher.register(Commands.literal("dt")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .redirect(dimtoggleNode)
        );
    }

    /**
     * Reads locks without a null test, so it expects the table to be loaded.
     */
    private static int list(CommandSourceStack source) {
        // describe renders the lock table as of now. Each config section below is appended only
        // when its map is non-empty.
        String text = locks.describe(System.currentTimeMillis());
        StringBuilder extra = new StringBuilder();
        extra.append("\n§eOperators bypass locks: §f").append(config.allowOps);
        extra.append("\n§eSpectators bypass locks: §f").append(config.allowSpectators);
        if (!config.dimensionLimits.isEmpty()) {
            extra.append("\n§6Player Capacity Limits:§f");
            for (Map.Entry<String, Integer> e : config.dimensionLimits.entrySet()) {
                extra.append("\n - ").append(e.getKey()).append(": ").append(e.getValue()).append(" max");
            }
        }
        if (!config.dimensionMinLevel.isEmpty()) {
            extra.append("\n§bXP Level Requirements:§f");
            for (Map.Entry<String, Integer> e : config.dimensionMinLevel.entrySet()) {
                extra.append("\n - ").append(e.getKey()).append(": Level ").append(e.getValue());
            }
        }
        if (!config.dimensionRequiredItem.isEmpty()) {
            extra.append("\n§dRequired Items:§f");
            for (Map.Entry<String, String> e : config.dimensionRequiredItem.entrySet()) {
                extra.append("\n - ").append(e.getKey()).append(": ").append(e.getValue());
            }
        }
        // Read-only reports pass false as the second argument of sendSuccess; commands that change
        // state pass true.
        source.sendSuccess(() -> Component.literal("§e" + text + extra.toString()), false);
        return 1;
    }

    private static int getAllowOps(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§eOperators bypass locks: §f" + config.allowOps), false);
        return 1;
    }
    /**
     * An IOException from config.setAllowOps is reported as a failed save and returns 0.
     */
    private static int setAllowOps(CommandSourceStack source, boolean enabled) {
        try {
            config.setAllowOps(enabled);
            source.sendSuccess(() -> Component.literal("§aOperators bypass locks set to: §f" + enabled), true);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.literal("§cFailed to save configuration: " + e.getMessage()));
            return 0;
        }
    }
    /**
     * The parser already ensures maxPlayers is at least 1. An IllegalArgumentException from the
     * config is reported the same way as a save failure.
     */
    private static int setLimit(CommandSourceStack source, String rawDimension, int maxPlayers) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setLimit(dimension, maxPlayers);
            source.sendSuccess(() -> Component.literal("§aSet capacity limit for §f" + dimension + " §ato §f" + maxPlayers + " §aplayers."), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to set limit: " + e.getMessage()));
            return 0;
        }
    }
    /**
     * A limit of 0 stands for no limit; info prints "Unlimited" for any value that is not
     * positive.
     */
    private static int removeLimit(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setLimit(dimension, 0);
            source.sendSuccess(() -> Component.literal("§aRemoved capacity limit for §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to remove limit: " + e.getMessage()));
            return 0;
        }
    }
    /**
     * level is at least 0, and info shows "None" for 0.
     */
    private static int setMinLevel(CommandSourceStack source, String rawDimension, int level) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setMinLevel(dimension, level);
            source.sendSuccess(() -> Component.literal("§aRequired experience level for §f" + dimension + " §aset to §f" + level), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to set minimum level: " + e.getMessage()));
            return 0;
        }
    }
    /**
     * At check time the stored value is matched as a substring of the description id or against
     * the item's string form, ignoring case.
     */
    private static int setRequiredItem(CommandSourceStack source, String rawDimension, String itemId) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setRequiredItem(dimension, itemId);
            source.sendSuccess(() -> Component.literal("§aRequired item for §f" + dimension + " §aset to §f" + itemId), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to set required item: " + e.getMessage()));
            return 0;
        }
    }
    /**
     * Passing null clears the requirement, and info then prints "None".
     */
    private static int clearRequiredItem(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setRequiredItem(dimension, null);
            source.sendSuccess(() -> Component.literal("§aCleared required item for §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to clear required item: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * locks.unlock returns false when nothing was locked; that is reported as a failure with no
     * broadcast. On success every online player is told.
     */
    private static int unlock(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (!locks.unlock(dimension)) {
                source.sendFailure(Component.literal("§cDimension is not locked: " + dimension));
                return 0;
            }
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                player.sendSystemMessage(Component.literal("§aDimension unlocked: §f" + dimension));
            }
            return 1;
        } catch (IOException exception) {
            source.sendFailure(Component.literal("§cCould not persist lock update: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * With no duration the expiry is 0, stored as a permanent lock. Otherwise
     * LockDuration.deadline turns the text into an absolute time, and an IllegalArgumentException
     * from it is reported as a failure.
     */
    private static int lock(CommandSourceStack source, String rawDimension, String duration) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            long expiry = duration == null
                    ? 0
                    : LockDuration.deadline(duration, System.currentTimeMillis());
            locks.lock(dimension, expiry);
            String message = "§aLocked §f" + dimension
                    + (duration == null ? " §apermanently" : " §afor §f" + duration);
            source.sendSuccess(() -> Component.literal(message), true);
            // Runs after the lock is stored, so isPlayerAllowed sees the new lock when deciding
            // who leaves.
            ejectUnauthorizedPlayers(source.getServer(), dimension);
            return 1;
        } catch (IOException | IllegalArgumentException exception) {
            source.sendFailure(Component.literal("§cCould not lock dimension: " + exception.getMessage()));
            return 0;
        }
    }
    /**
     * config.allowUser returns false when the name is already listed. No online lookup is made, so
     * the name does not have to belong to a player who is present.
     */
    private static int allowUser(CommandSourceStack source, String rawDimension, String player) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (config.allowUser(dimension, player)) {
                source.sendSuccess(() -> Component.literal("§aAllowed player §f" + player + " §ato enter §f" + dimension), true);
                return 1;
            } else {
                source.sendFailure(Component.literal("§cPlayer §f" + player + " §cis already allowed for §f" + dimension));
                return 0;
            }
        } catch (IOException exception) {
            source.sendFailure(Component.literal("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * disallowUser returns false when the name was not on the list.
     */
    private static int disallowUser(CommandSourceStack source, String rawDimension, String player) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (config.disallowUser(dimension, player)) {
                source.sendSuccess(() -> Component.literal("§aRemoved player §f" + player + " §afrom §f" + dimension + " §aallowlist"), true);
                return 1;
            } else {
                source.sendFailure(Component.literal("§cPlayer §f" + player + " §cis not in §f" + dimension + " §aallowlist"));
                return 0;
            }
        } catch (IOException exception) {
            source.sendFailure(Component.literal("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * false from config.allowGroup means the group was already listed for this dimension. The name
     * is later compared with the team and LuckPermsAccess groups that isPlayerAllowed collects.
     */
    private static int allowGroup(CommandSourceStack source, String rawDimension, String group) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (config.allowGroup(dimension, group)) {
                source.sendSuccess(() -> Component.literal("§aAllowed group §f" + group + " §ato enter §f" + dimension), true);
                return 1;
            } else {
                source.sendFailure(Component.literal("§cGroup §f" + group + " §cis already allowed for §f" + dimension));
                return 0;
            }
        } catch (IOException exception) {
            source.sendFailure(Component.literal("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * false from config.disallowGroup means the group was not listed for this dimension.
     */
    private static int disallowGroup(CommandSourceStack source, String rawDimension, String group) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (config.disallowGroup(dimension, group)) {
                source.sendSuccess(() -> Component.literal("§aRemoved group §f" + group + " §afrom §f" + dimension + " §aallowlist"), true);
                return 1;
            } else {
                source.sendFailure(Component.literal("§cGroup §f" + group + " §cis not in §f" + dimension + " §aallowlist"));
                return 0;
            }
        } catch (IOException exception) {
            source.sendFailure(Component.literal("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    // Detailed diagnostic dashboard for a single dimension
    private static int info(CommandSourceStack source, String rawDimension) {
        // With no argument the Overworld is shown. locks is null-checked, so this works before the
        // table is loaded.
        String dimension = rawDimension == null ? "minecraft:overworld" : DimensionLocks.normalize(rawDimension);
        long now = System.currentTimeMillis();
        boolean locked = locks != null && locks.isLocked(dimension, now);
        // Expiry comes from snapshot, where 0 marks a permanent lock.
        Long expiry = locks != null ? locks.snapshot().get(dimension) : null;
        
        MinecraftServer server = source.getServer();
        int onlineInDim = 0;
        if (server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                String pDim = DimensionLocks.normalize(p.level().dimension().identifier().toString());
                if (pDim.equals(dimension)) onlineInDim++;
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("§6=== [ DimToggle: §f").append(dimension).append(" §6] ===");
        sb.append("\n§eLock Status: ");
        // There are three cases: unlocked; expiry 0, meaning permanent; any other expiry, showing
        // the remaining time. A locked dimension with no snapshot entry gets no status text.
        // Example: 125,400 ms left gives 125 s, printed as "2m 5s".
        if (!locked) {
            sb.append("§aUNLOCKED");
        } else if (expiry != null && expiry == 0L) {
            sb.append("§cPERMANENTLY LOCKED");
        } else if (expiry != null) {
            // Math.max keeps the display at zero if the expiry has passed but tick has not yet run
            // expire.
            long rem = Math.max(0L, (expiry - now) / 1000L);
            sb.append("§cLOCKED §7(Expires in ").append(rem / 60).append("m ").append(rem % 60).append("s)");
        }
        
        // A null or non-positive limit prints "Unlimited".
        Integer limit = config.getLimit(dimension);
        sb.append("\n§eCapacity: §f").append(onlineInDim).append(" / ").append((limit != null && limit > 0) ? (limit + " max") : "Unlimited");
        
        int minLvl = config.getMinLevel(dimension);
        sb.append("\n§eMin Level: §f").append(minLvl > 0 ? "Level " + minLvl : "None");
        
        String reqItem = config.getRequiredItem(dimension);
        boolean consume = config.isConsumeItem(dimension);
        sb.append("\n§eRequired Item: §f").append(reqItem != null ? reqItem + (consume ? " §c(Consumed on entry)" : " §a(Kept)") : "None");
        
        String customMsg = config.getMessage(dimension);
        if (customMsg != null) {
            sb.append("\n§eLock Notice: §f").append(customMsg);
        }
        
        // Shows counts only, not names; a dimension with no list shows 0.
        List<String> users = config.allowedUsers.get(dimension);
        List<String> groups = config.allowedGroups.get(dimension);
        sb.append("\n§eWhitelisted: §f").append(users != null ? users.size() : 0).append(" players, ").append(groups != null ? groups.size() : 0).append(" groups");
        
        // getActivePasses is given now, so the list holds what config treats as active at this
        // moment. Each line shows whole minutes left, so 90 s shows "1m".
        Map<String, Long> passes = config.getActivePasses(dimension, now);
        sb.append("\n§eActive Passes: §f").append(passes.size());
        for (Map.Entry<String, Long> entry : passes.entrySet()) {
            long rem = Math.max(0L, (entry.getValue() - now) / 1000L);
            sb.append("\n - §a").append(entry.getKey()).append(" §7(").append(rem / 60).append("m remaining)");
        }

        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /**
     * The greedy argument keeps spaces. deny later shows this text in place of the usual denial
     * reason.
     */
    private static int setMessage(CommandSourceStack source, String rawDimension, String message) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setMessage(dimension, message);
            source.sendSuccess(() -> Component.literal("§aSet lockout notice for §f" + dimension + " §ato: §r" + message), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to set notice: " + e.getMessage()));
            return 0;
        }
    }

    private static int clearMessage(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setMessage(dimension, null);
            source.sendSuccess(() -> Component.literal("§aCleared custom lockout notice for §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to clear notice: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * LockDuration.deadline converts the duration into an absolute expiry, the same parser that
     * timed locks use; a bad value lands in the IllegalArgumentException branch.
     */
    private static int addPass(CommandSourceStack source, String rawDimension, String player, String duration) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            long expiry = LockDuration.deadline(duration, System.currentTimeMillis());
            config.addPass(dimension, player, expiry);
            source.sendSuccess(() -> Component.literal("§aGranted §f" + duration + " §aaccess pass for §f" + player + " §ato enter §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to grant pass: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * false from revokePass means no active pass was found for that name.
     */
    private static int revokePass(CommandSourceStack source, String rawDimension, String player) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (config.revokePass(dimension, player)) {
                source.sendSuccess(() -> Component.literal("§aRevoked access pass for §f" + player + " §afrom §f" + dimension), true);
                return 1;
            } else {
                source.sendFailure(Component.literal("§cPlayer §f" + player + " §cdoes not have an active pass for §f" + dimension));
                return 0;
            }
        } catch (IOException e) {
            source.sendFailure(Component.literal("§cFailed to revoke pass: " + e.getMessage()));
            return 0;
        }
    }

    private static int getAllowSpectators(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§eSpectators bypass locks: §f" + config.allowSpectators), false);
        return 1;
    }
    private static int setAllowSpectators(CommandSourceStack source, boolean enabled) {
        try {
            config.setAllowSpectators(enabled);
            source.sendSuccess(() -> Component.literal("§aSpectators bypass locks set to: §f" + enabled), true);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.literal("§cFailed to save configuration: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Matters only when a required item is also set, since consumeRequiredItem returns early
     * otherwise.
     */
    private static int setConsumeItem(CommandSourceStack source, String rawDimension, boolean enabled) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setConsumeItem(dimension, enabled);
            source.sendSuccess(() -> Component.literal("§aItem consumption for §f" + dimension + " §aset to: §f" + enabled), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.sendFailure(Component.literal("§cFailed to set item consumption: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Without "all", only players for whom isPlayerAllowed is false leave, so nobody leaves an
     * unlocked dimension; with "all", everyone in it is moved. The count and the messages reflect
     * queued teleports, which safeTeleportToSpawn may still skip.
     */
    private static int evict(CommandSourceStack source, String rawDimension, boolean evictAll) {
        String dimension = DimensionLocks.normalize(rawDimension);
        MinecraftServer server = source.getServer();
        long now = System.currentTimeMillis();
        int count = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String currentDim = DimensionLocks.normalize(player.level().dimension().identifier().toString());
            if (currentDim.equals(dimension)) {
                if (evictAll || !isPlayerAllowed(player, dimension, now)) {
                    safeTeleportToSpawn(player);
                    player.sendSystemMessage(Component.literal("§c[DimToggle] You have been evicted from " + dimension + " to spawn."));
                    count++;
                }
            }
        }
        // Copied into a new local because the lambda below can only capture effectively final
        // variables.
        int evictedCount = count;
        source.sendSuccess(() -> Component.literal("§aEvicted §f" + evictedCount + " §aplayer(s) from §f" + dimension), true);
        return count;
    }

    // Access check report for a single online player
    private static int checkPlayer(CommandSourceStack source, String rawDimension, String playerName) {
        // Reports each rule on its own and consumes nothing. The checks are the same ones
        // mayTravel applies.
        String dimension = DimensionLocks.normalize(rawDimension);
        MinecraftServer server = source.getServer();
        ServerPlayer targetPlayer = null;
        // Uses the first online player whose name matches ignoring case; offline players cannot be
        // checked.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getName().getString().equalsIgnoreCase(playerName)) {
                targetPlayer = p;
                break;
            }
        }
        if (targetPlayer == null) {
            source.sendFailure(Component.literal("§cPlayer not found online: " + playerName));
            return 0;
        }
        
        long now = System.currentTimeMillis();
        boolean locked = locks != null && locks.isLocked(dimension, now);
        boolean allowed = isPlayerAllowed(targetPlayer, dimension, now);
        boolean capOk = checkPlayerCapacity(targetPlayer, dimension);
        boolean lvlOk = checkPlayerMinLevel(targetPlayer, dimension);
        boolean itemOk = checkPlayerRequiredItem(targetPlayer, dimension);
        // The pass line is informational only; the verdict below does not read it directly.
        boolean pass = config.hasPass(dimension, targetPlayer.getStringUUID(), targetPlayer.getName().getString(), now);
        
        StringBuilder sb = new StringBuilder();
        sb.append("§6=== [ DimToggle Access Check: §f").append(playerName).append(" -> ").append(dimension).append(" §6] ===");
        sb.append("\n§eDimension Locked: §f").append(locked ? "§cYES" : "§aNO");
        sb.append("\n§eAccess Allowed: §f").append(allowed ? "§aYES" : "§cNO");
        sb.append("\n§eTemporary Pass: §f").append(pass ? "§aACTIVE" : "§7None");
        sb.append("\n§eCapacity Check: §f").append(capOk ? "§aPASS" : "§cFULL");
        sb.append("\n§eLevel Check: §f").append(lvlOk ? "§aPASS" : "§cFAIL (Lvl " + targetPlayer.experienceLevel + " < " + config.getMinLevel(dimension) + ")");
        String req = config.getRequiredItem(dimension);
        if (req != null) {
            sb.append("\n§eRequired Item Check: §f").append(itemOk ? "§aPASS" : "§cMISSING (" + req + ")");
        }
        
        // Lock access matters only when the dimension is locked, matching the isLocked guard in
        // mayTravel. Capacity counts the target's level as it is now, so a player already inside
        // is part of the count.
        boolean overall = (!locked || allowed) && capOk && lvlOk && itemOk;
        sb.append("\n§6Final Verdict: §f").append(overall ? "§a§lALLOWED" : "§c§lDENIED ACCESS");
        
        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /**
     * Sends to online players whose normalized level equals the dimension and returns how many
     * were reached, which may be 0.
     */
    private static int broadcastToDim(CommandSourceStack source, String rawDimension, String message) {
        String dimension = DimensionLocks.normalize(rawDimension);
        MinecraftServer server = source.getServer();
        int count = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String currentDim = DimensionLocks.normalize(player.level().dimension().identifier().toString());
            if (currentDim.equals(dimension)) {
                player.sendSystemMessage(Component.literal("§6[" + dimension + "] §f" + message));
                count++;
            }
        }
        // Same effectively-final copy as in evict.
        int broadcastCount = count;
        source.sendSuccess(() -> Component.literal("§aBroadcast sent to §f" + broadcastCount + " §aplayer(s) in §f" + dimension), false);
        return count;
    }

    /**
     * The new config replaces the old one only when load returns; on failure the previous settings
     * stay in force. The lock table is not reloaded here.
     */
    private static int reloadConfig(CommandSourceStack source) {
        try {
            config = ModConfig.load(configDir);
            source.sendSuccess(() -> Component.literal("§aDimToggle configuration reloaded."), true);
            return 1;
        } catch (IOException | RuntimeException exception) {
            source.sendFailure(Component.literal("§cFailed to reload configuration: " + exception.getMessage()));
            return 0;
        }
    }
}
