/*
 * Enforces per-dimension entry rules for players on the server: lock state loaded at server start,
 * plus config rules for allow lists, player caps, minimum level and a required item. When a player
 * travels, the checks run in a fixed order (lock and allow list, then capacity, then level, then
 * item). The first failure cancels the event, sends a throttled notice and schedules a push back
 * from the portal; if all pass, the item may be consumed. A check every twentieth server tick
 * expires timed locks, announces countdowns and sends unauthorized players in locked dimensions to
 * spawn, and login and respawn run the same location check. A /dimtoggle command tree, also
 * reachable as /dt, edits the locks and config and reports on them, with handlers that return 1 or
 * 0 or a count.
 */
package dev.ralsato.dimtoggle.forge;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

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
import java.util.logging.Logger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ForgeDimensionControl {
    /**
     * Used only by the tick handler, to log a failure to persist expired locks.
     */
    private static final Logger LOG = Logger.getLogger("dimtoggle");
    /**
     * Kept so reloadConfig can read the configuration again from the same place it was first
     * loaded.
     */
    private final Path configDir;
    /**
     * Player UUID (from m_142081_) mapped to the millisecond time of the last denial message sent
     * to them. deny uses it to send at most one message every three seconds. Entries are removed
     * at logout and the whole map is cleared when the server stops.
     */
    private final Map<java.util.UUID, Long> lastDenial = new HashMap<>();
    /**
     * Not final because reloadConfig swaps in a freshly loaded instance. Every check reads this
     * field at call time, so a reload takes effect on the next event without re-registering
     * anything.
     */
    private ModConfig config;
    /**
     * Null until start runs and again after stop. While it is null, travel cancels every player's
     * dimension change, and the tick, location, eviction and info paths skip or treat the
     * dimension as unlocked.
     */
    private DimensionLocks locks;
    /**
     * Counts only END-phase ticks that happen while locks is loaded, because of the short-circuit
     * order in tick. It is used to act on every twentieth of those.
     */
    private int ticks;
    /**
     * Keys of the form "dimension:expiry:seconds" for countdown warnings already broadcast. This
     * keeps each warning mark to one announcement per lock.
     */
    private final Set<String> announcedWarnings = new HashSet<>();

    /**
     * Stores only the config and its directory. Lock state stays null until the
     * ServerStartingEvent handler loads it, so travel is refused before that point.
     */
    public ForgeDimensionControl(ModConfig config, Path configDir) {
        this.config = config;
        this.configDir = configDir;
    }

    @SubscribeEvent
    public void start(ServerStartingEvent event) {
        // The lock file is resolved under the server path returned for LevelResource.f_78182_, at
        // data/dimtoggle-locks.json.
        Path path = event.getServer().m_129843_(LevelResource.f_78182_).resolve("data/dimtoggle-locks.json");
        try {
            // config.restrictedDimensions is handed to the lock store only here, at server start.
            // A later /dimtoggle reload replaces the config but does not rebuild the locks.
            locks = DimensionLocks.loadOrInitialize(path, config.restrictedDimensions);
        } catch (IOException exception) {
            // Rethrowing as an unchecked exception makes the failure escape the event handler
            // instead of leaving locks null, which would silently block all player travel.
            throw new IllegalStateException("Cannot load DimToggle lock state", exception);
        }
    }

    @SubscribeEvent
    public void stop(ServerStoppedEvent event) {
        // Dropping the lock state makes travel cancel and the periodic checks skip until the next
        // start loads the file again. Denial timestamps are cleared with it.
        locks = null;
        lastDenial.clear();
    }

    @SubscribeEvent
    public void logout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the departing player's timestamp keeps lastDenial from holding one entry for
        // every player who ever logged in.
        lastDenial.remove(event.getEntity().m_142081_());
    }

    @SubscribeEvent
    public void login(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // A player may log in while standing in a dimension that was locked during their absence,
        // so the location check runs at once instead of waiting up to a second for the tick.
        if (event.getEntity() instanceof ServerPlayer player) {
            checkPlayerLocation(player);
        }
    }

    @SubscribeEvent
    public void respawn(net.minecraftforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // Respawn can place a player in a locked dimension, so the same location check and
        // possible return to spawn applies here.
        if (event.getEntity() instanceof ServerPlayer player) {
            checkPlayerLocation(player);
        }
    }

    /**
     * Decides only the lock part of entry: true at once for an unlocked dimension, otherwise the
     * answer comes from AccessPolicy.mayEnter. Callers (travel, the location check, eject, evict
     * and the check command) use it as the lock/allow-list gate. Capacity, level and item are
     * separate checks.
     */
    public boolean isPlayerAllowed(ServerPlayer player, String dimension, long now) {
        // Normalized here as well because this method is public. Lock lookups and config keys are
        // compared against normalized ids, so a raw id could miss its entry.
        dimension = DimensionLocks.normalize(dimension);

        // If dimension is not locked, access is allowed immediately!
        if (locks != null && !locks.isLocked(dimension, now)) {
            return true;
        }

        // Collects the player's group names: the m_5647_ team name first, then LuckPerms groups
        // when enabled. Duplicates are not removed.
        List<String> groups = new ArrayList<>();

        // Add vanilla team
        if (player.m_5647_() != null) {
            // Added only when m_5647_ returns non-null, so a player with none contributes no team
            // name.
            groups.add(player.m_5647_().m_5758_());
        }

        // Add LuckPerms roles if enabled
        if (config.enableLuckPerms) {
            // LuckPerms groups are looked up only when enableLuckPerms is set. Otherwise the list
            // holds at most the team name.
            groups.addAll(LuckPermsAccess.getGroups(player.m_142081_()));
        }

        // The permission lookup always runs, for the node that AccessPolicy.permissionNode builds
        // from the dimension. The enableLuckPerms flag is passed through and LuckPermsAccess
        // decides what to return when it is off.
        AccessPolicy.Permission permission = LuckPermsAccess.check(player.m_142081_(), AccessPolicy.permissionNode(dimension), config.enableLuckPerms);
        // Both the m_20149_ string and the profile name are passed, so allow-list entries can
        // match either form. The two trailing flags come from m_20310_(2) and m_5833_, and any
        // bypass they grant is decided inside AccessPolicy.
        return AccessPolicy.mayEnter(
                config,
                locks,
                dimension,
                now,
                player.m_20149_(),
                player.m_36316_().getName(),
                groups,
                permission,
                player.m_20310_(2),
                player.m_5833_()
        );
    }

    /**
     * Checks if the player can enter based on population capacity (player limits).
     */
    private boolean checkPlayerCapacity(ServerPlayer player, String dimension) {
        // Builds a ResourceKey from the dimension string and asks the server for that level. The
        // result is null when no loaded level has that id.
        net.minecraft.server.level.ServerLevel target = player.m_20194_().m_129880_(
                net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.Registry.f_122819_,
                        new net.minecraft.resources.ResourceLocation(dimension)
                )
        );
        // Counts the players already in the target level, not the one travelling. A null level
        // counts as 0 occupants, so an unknown id never fails for being full.
        int count = target != null ? target.m_6907_().size() : 0;
        // The m_20310_(2) flag is passed in so AccessPolicy can apply any bypass to the cap.
        // Whether a count equal to the limit passes is decided there.
        return AccessPolicy.checkCapacity(config, dimension, count, player.m_20310_(2));
    }

    /**
     * Checks if the player meets the minimum experience level requirement.
     */
    private boolean checkPlayerMinLevel(ServerPlayer player, String dimension) {
        // f_36078_ is the number compared with the configured minimum. It is the same value the
        // check command prints when this test fails.
        return AccessPolicy.checkMinLevel(config, dimension, player.f_36078_, player.m_20310_(2));
    }

    /**
     * Checks if the player possesses the required key/item in their inventory.
     */
    private boolean checkPlayerRequiredItem(ServerPlayer player, String dimension) {
        // The bypass needs both m_20310_(2) and the allowOps setting. With allowOps off, these
        // players must carry the item like anyone else.
        if (player.m_20310_(2) && config.allowOps) {
            return true; // Ops bypass key item checks
        }
        String req = config.getRequiredItem(dimension);
        // A null or empty configured item means no requirement, so every player passes.
        if (req == null || req.isEmpty()) {
            return true;
        }

        // Scans every slot index from 0 to m_6643_() - 1 of m_150109_() and stops at the first
        // match, so one matching stack of any size is enough.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                String desc = stack.m_41720_().m_5524_();
                // A stack matches when its m_5524_ string contains req as a case-sensitive
                // substring, or when the item's toString equals req ignoring case. For example,
                // req "key" matches any item whose m_5524_ string contains "key".
                if (desc != null && (desc.contains(req) || stack.m_41720_().toString().equalsIgnoreCase(req))) {
                    return true;
                }
            }
        }
        // Also reached when the inventory is empty.
        return false;
    }

    @SubscribeEvent
    public void travel(EntityTravelToDimensionEvent event) {
        // Entities other than server players travel without any checks.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The target id is normalized so it matches the keys used by the lock store and the
        // config.
        String dimension = DimensionLocks.normalize(event.getDimension().m_135782_().toString());
        // With no lock state loaded, all player travel is refused. The event is cancelled quietly,
        // with no message and no push back.
        if (locks == null) {
            event.setCanceled(true);
            return;
        }
        // One timestamp is shared by the lock test, the policy call and the denial throttle, so
        // they all judge the same instant.
        long now = System.currentTimeMillis();

        // Check basic whitelist/lock
        if (locks.isLocked(dimension, now) && !isPlayerAllowed(player, dimension, now)) {
            // The event is cancelled before the push is scheduled, so the trip is stopped even if
            // the later push does nothing because the player is gone.
            event.setCanceled(true);
            deny(player, dimension, now, "§cYou are not allowed to enter " + dimension + "!");
            bounceFromPortal(player);
            return;
        }

        // Check population capacity
        if (!checkPlayerCapacity(player, dimension)) {
            event.setCanceled(true);
            deny(player, dimension, now, "§cDimension " + dimension + " is full! (" + config.getLimit(dimension) + " players max)");
            bounceFromPortal(player);
            return;
        }

        // Check minimum experience level
        if (!checkPlayerMinLevel(player, dimension)) {
            event.setCanceled(true);
            deny(player, dimension, now, "§cYou need at least Level " + config.getMinLevel(dimension) + " to enter " + dimension + "!");
            bounceFromPortal(player);
            return;
        }

        // Check required key item in inventory
        if (!checkPlayerRequiredItem(player, dimension)) {
            event.setCanceled(true);
            deny(player, dimension, now, "§cYou must possess a " + config.getRequiredItem(dimension) + " to enter " + dimension + "!");
            bounceFromPortal(player);
            return;
        }

        // Check if item should be consumed from player's inventory upon entry
        consumeRequiredItem(player, dimension);
    }

    /**
     * Consumes 1x required item from player's inventory if consumption is enabled.
     */
    private void consumeRequiredItem(ServerPlayer player, String dimension) {
        // Consumption is off unless enabled for this dimension, and then it also needs a non-empty
        // required item.
        if (!config.isConsumeItem(dimension)) {
            return;
        }

        String req = config.getRequiredItem(dimension);
        if (req == null || req.isEmpty()) {
            return;
        }

        // The same m_20310_(2) and allowOps pair that skips the item check also skips consumption,
        // so a bypassing player never loses an item.
        if (player.m_20310_(2) && config.allowOps) {
            return; // Ops do not consume items
        }

        // Uses the same slot order and matching rule as checkPlayerRequiredItem. The stack shrunk
        // is therefore the first one that satisfied the check.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                String desc = stack.m_41720_().m_5524_();
                if (desc != null && (desc.contains(req) || stack.m_41720_().toString().equalsIgnoreCase(req))) {
                    stack.m_41774_(1); // Shrink stack by 1!
                    // The confirmation names the configured requirement string, not the matched
                    // item.
                    player.m_6352_(new net.minecraft.network.chat.TextComponent("§e[DimToggle] Consumed 1x " + req + " for entry into " + dimension + "."), net.minecraft.Util.f_137441_);
                    return;
                }
            }
        }
    }

    /**
     * Throttles denial messages per player to one every three seconds. For example, with a message
     * sent at 10_000, a denial at 12_000 is silent and leaves the stamp unchanged, while one at
     * 13_000 is sent and becomes the new stamp. The now < last case sends again if the clock moved
     * backwards.
     */
    private void deny(ServerPlayer player, String dimension, long now, String message) {
        Long last = lastDenial.get(player.m_142081_());
        if (last == null || now < last || now - last >= 3_000L) {
            lastDenial.put(player.m_142081_(), now);
            // A per-dimension custom message replaces the default text completely and gets the red
            // [DimToggle] prefix. Without one, the caller's default message is shown.
            String custom = config.getMessage(dimension);
            String display = custom != null ? "§c[DimToggle] " + custom : message;
            player.m_6352_(new net.minecraft.network.chat.TextComponent(display), net.minecraft.Util.f_137441_);
        }
    }

    /**
     * Knocks the player 2.5 blocks back from the portal, plays sounds
     * and spawns particles.
     */
    private void bounceFromPortal(ServerPlayer player) {
        // The push runs later on the server via execute, not inside the travel event, so it
        // happens after the cancelled event has been handled.
        player.m_20194_().execute(() -> {
            // The player may have died or left between scheduling and running, so nothing is done
            // unless m_6084_ is true.
            if (!player.m_6084_()) return;

            double pushX = 0;
            // The upward component is a fixed 0.35 whatever the branch below, for both the
            // teleport offset and the velocity.
            double pushY = 0.35;
            double pushZ = 0;

            // Calculate backward bounce trajectory directly away from portal block plane axis
            net.minecraft.core.BlockPos pos = player.m_142538_();
            net.minecraft.world.level.block.state.BlockState state = player.m_183503_().m_8055_(pos);
            
            // If no portal block is at the player's position, look at the block beneath
            if (!state.m_60713_(net.minecraft.world.level.block.Blocks.f_50142_) && !state.m_60713_(net.minecraft.world.level.block.Blocks.f_50257_)) {
                state = player.m_183503_().m_8055_(pos.m_7495_());
            }

            // Only blocks of type f_50142_ get the axis-based push. Any other state, including
            // f_50257_, falls through to the facing-based push.
            if (state.m_60713_(net.minecraft.world.level.block.Blocks.f_50142_)) {
                // Reads the f_61364_ axis property when the state has it and uses X otherwise.
                net.minecraft.core.Direction.Axis axis = state.m_61138_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61364_) 
                    ? state.m_61143_(net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61364_) 
                    : net.minecraft.core.Direction.Axis.X;

                // Yaw is converted to radians and only the sign of the trig value is used, so the
                // push is always 2.5 on a single axis. For example, yaw 0 gives -cos(0) = -1, so
                // pushZ is -2.5, and yaw 180 gives +2.5. On the other axis, yaw 90 gives sin = 1,
                // so pushX is +2.5.
                double yawRad = Math.toRadians(player.m_146908_());
                if (axis == net.minecraft.core.Direction.Axis.X) {
                    // Portal spans east/west; push player backward on Z axis
                    pushZ = (-Math.cos(yawRad) >= 0 ? 2.5 : -2.5);
                } else {
                    // Portal spans north/south; push player backward on X axis
                    pushX = (Math.sin(yawRad) >= 0 ? 2.5 : -2.5);
                }
            } else {
                // Fallback to player's facing vector backward if no portal state is caught
                double yawRad = Math.toRadians(player.m_146908_());
                // Scaled facing-based vector with horizontal length 2.5. Yaw 90 gives pushX 2.5
                // and pushZ close to 0, and yaw 0 gives pushX 0 and pushZ -2.5.
                pushX = Math.sin(yawRad) * 2.5;
                pushZ = -Math.cos(yawRad) * 2.5;
            }

            // The target is the current position plus the push, so the player is moved 2.5 blocks
            // sideways and 0.35 up.
            double targetX = player.m_20185_() + pushX;
            double targetY = player.m_20186_() + pushY;
            double targetZ = player.m_20189_() + pushZ;
            
            // Server-side teleport pushing player away from the portal
            player.m_8999_(player.m_183503_(), targetX, targetY, targetZ, player.m_146908_(), -10.0f);

            // Give the player matching velocity and mark it for syncing to the client
            player.m_20334_(pushX * 0.32, 0.35, pushZ * 0.32);
            player.f_19864_ = true;

            // Apply a brief effect so the player can't immediately re-enter the portal
            player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19597_, 45, 3, false, false, true));

            // Audio feedback
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_12346_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f);
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.5f);
            
            // Spawn particles around the player
            try {
                // Thirty and twenty particles centred one block above the player's new position.
                // Any exception is swallowed, so a particle failure does not undo the teleport,
                // effect or sounds already applied.
                player.m_183503_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.5, 0.5, 0.5, 0.1);
                player.m_183503_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123808_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 20, 0.3, 0.3, 0.3, 0.2);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Teleports the player to a safe spot in the Overworld.
     */
    private void safeTeleportToSpawn(ServerPlayer player) {
        // Scheduled on the server like the push, so callers can send their message first and the
        // move happens afterwards.
        player.m_20194_().execute(() -> {
            if (!player.m_6084_()) {
                return;
            }
            // The destination is always the level keyed by Level.f_46428_. If the server returns
            // no such level, the player stays put.
            net.minecraft.server.level.ServerLevel spawnLevel = player.m_20194_().m_129880_(net.minecraft.world.level.Level.f_46428_);
            if (spawnLevel != null) {
                // The lock test applies only to players outside that level. A player already
                // inside it is moved to the found spot even when "minecraft:overworld" is locked.
                if (player.m_183503_() != spawnLevel && (locks == null || locks.isLocked("minecraft:overworld", System.currentTimeMillis()))) {
                    // If the Overworld itself is locked (or lock state is unavailable), don't teleport them anywhere to prevent loops.
                    return;
                }
                // When SafeSpawn.find returns null there is no teleport, and the player stays
                // where they are.
                net.minecraft.core.BlockPos spawnPos = dev.ralsato.dimtoggle.SafeSpawn.find(spawnLevel);
                if (spawnPos == null) {
                    return;
                }
                // Adding 0.5 to X and Z centres the player on the found block. Yaw and pitch are
                // kept.
                player.m_8999_(spawnLevel, spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
            }
        });
    }

    /**
     * Checks if a player is standing in a restricted dimension and ejects them if unauthorized.
     */
    private void checkPlayerLocation(ServerPlayer player) {
        // Does nothing before the lock state is loaded or for a null player or one for whom
        // m_6084_ is false, so both the tick and the login and respawn hooks may call it freely.
        if (locks == null || player == null || !player.m_6084_()) return;
        
        long now = System.currentTimeMillis();
        // Reads the player's current level id and normalizes it, the same way travel normalizes
        // the target.
        String currentDim = DimensionLocks.normalize(player.m_183503_().m_46472_().m_135782_().toString());
        
        // Re-checks only the lock and allow list. Capacity, level and item rules are not enforced
        // on players already inside.
        if (locks.isLocked(currentDim, now) && !isPlayerAllowed(player, currentDim, now)) {
            // The teleport is queued for later while the throttled message is sent now. A player
            // left in place, for example because no spawn spot was found, is checked again on the
            // next one-second pass.
            safeTeleportToSpawn(player);
            deny(player, currentDim, now, "§cYou are not allowed in " + currentDim + "!");
        }
    }

    /**
     * Ejects all unauthorized players from a dimension and teleports them safely to spawn.
     */
    private void ejectUnauthorizedPlayers(MinecraftServer server, String dimension) {
        // Called right after a lock is set. Players who are allowed, for example by allow list or
        // pass, stay where they are.
        if (server == null || locks == null) return;
        long now = System.currentTimeMillis();
        dimension = DimensionLocks.normalize(dimension);
        
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String currentDim = DimensionLocks.normalize(player.m_183503_().m_46472_().m_135782_().toString());
            if (currentDim.equals(dimension)) {
                if (!isPlayerAllowed(player, dimension, now)) {
                    safeTeleportToSpawn(player);
                    // Unlike deny, this message is not throttled. It is sent once for each removed
                    // player when the lock is applied.
                    player.m_6352_(new net.minecraft.network.chat.TextComponent("§cYou have been returned to spawn: " + dimension + " is locked!"), net.minecraft.Util.f_137441_);
                }
            }
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, with locks loaded, on every twentieth such tick, which is
        // about once a second at 20 ticks per second. Because of the short-circuit, ticks in the
        // START phase or with no locks do not advance the counter.
        if (event.phase != TickEvent.Phase.END || locks == null || ++ticks % 20 != 0) {
            return;
        }

        // Gets the server from ServerLifecycleHooks instead of the event and stops if there is
        // none.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = System.currentTimeMillis();

        try {
            // expire() returns the dimensions whose timed lock ran out and persists the change.
            // Each one's warning keys are dropped and it is announced to every online player.
            for (String dimension : locks.expire(now)) {
                // The prefix includes the trailing colon, so clearing "minecraft:the_end" removes
                // "minecraft:the_end:90000:60" but not keys of a dimension such as
                // "minecraft:the_end2".
                announcedWarnings.removeIf(key -> key.startsWith(dimension + ":"));
                for (ServerPlayer player : server.m_6846_().m_11314_())
                    player.m_6352_(new net.minecraft.network.chat.TextComponent("§aDimension unlocked: §f" + dimension), net.minecraft.Util.f_137441_);
            }
        } catch (IOException exception) {
            // On failure only a log line is written. Countdown warnings and the location checks
            // below still run this pass.
            LOG.severe("Failed to persist expired locks: " + exception.getMessage());
        }

        // Real-time countdown warnings for active locks (T-5min, 1min, 10sec)
        for (Map.Entry<String, Long> entry : locks.snapshot().entrySet()) {
            if (entry.getValue() > now) {
                // Whole seconds, rounded down: 60_999 ms left gives 60. Runs are about a second
                // apart, so a run that comes late can jump from 61 to 59 and skip that mark.
                long remSec = (entry.getValue() - now) / 1000;
                if (remSec == 300 || remSec == 60 || remSec == 10) {
                    String key = entry.getKey() + ":" + entry.getValue() + ":" + remSec;
                    // The set holds "dimension:expiry:seconds" keys, so each mark of a lock is
                    // announced once even if two runs fall in the same whole second, and a later
                    // lock of the same dimension is announced again.
                    if (announcedWarnings.add(key)) {
                        // 300 seconds becomes "5 minutes", 60 becomes "1 minutes" and 10 becomes
                        // "10 seconds".
                        String timeStr = remSec >= 60 ? (remSec / 60) + " minutes" : remSec + " seconds";
                        for (ServerPlayer player : server.m_6846_().m_11314_())
                            player.m_6352_(new net.minecraft.network.chat.TextComponent("§6[DimToggle] §fDimension §e" + entry.getKey() + " §fwill unlock in §b" + timeStr + "§f!"), net.minecraft.Util.f_137441_);
                    }
                }
            }
        }

        // Check all players continuously (once per second)
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // This one-second pass is what removes players who were inside before a lock or whose
            // pass has run out.
            checkPlayerLocation(player);
        }
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        // The m_6761_(2) requirement on the root applies to every subcommand beneath it. The
        // dimension suggestions are only hints, and any resource location is accepted. Each
        // handler returns 1 or 0, or a count for evict and broadcast, as the command result.
        LiteralCommandNode<CommandSourceStack> dimtoggleNode = event.getDispatcher().register(Commands.m_82127_("dimtoggle")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("list").executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("unlock")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> unlock(context.getSource(), ResourceLocationArgument.m_107011_(context, "dimension").toString()))))
                .then(Commands.m_82127_("disable")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> unlock(context.getSource(), ResourceLocationArgument.m_107011_(context, "dimension").toString()))))
                .then(Commands.m_82127_("enable")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> lock(context.getSource(), ResourceLocationArgument.m_107011_(context, "dimension").toString(), null))))
                .then(Commands.m_82127_("lock")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> lock(context.getSource(), ResourceLocationArgument.m_107011_(context, "dimension").toString(), null))
                                .then(Commands.m_82129_("duration", StringArgumentType.word())
                                        .executes(context -> lock(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "duration"))))))
                .then(Commands.m_82127_("allow")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(context -> allowUser(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "player"))))))
                .then(Commands.m_82127_("disallow")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(context -> disallowUser(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "player"))))))
                .then(Commands.m_82127_("allowgroup")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .executes(context -> allowGroup(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "group"))))))
                .then(Commands.m_82127_("disallowgroup")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("group", StringArgumentType.word())
                                        .executes(context -> disallowGroup(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "group"))))))
                .then(Commands.m_82127_("allowops")
                        .executes(context -> getAllowOps(context.getSource()))
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(context -> setAllowOps(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.m_82127_("limit")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("max", IntegerArgumentType.integer(1))
                                        .executes(context -> setLimit(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                IntegerArgumentType.getInteger(context, "max"))))))
                .then(Commands.m_82127_("unlimit")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> removeLimit(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "dimension").toString()))))
                .then(Commands.m_82127_("minlevel")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("level", IntegerArgumentType.integer(0))
                                        .executes(context -> setMinLevel(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                IntegerArgumentType.getInteger(context, "level"))))))
                .then(Commands.m_82127_("requireitem")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("item", StringArgumentType.word())
                                        .executes(context -> setRequiredItem(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "item"))))))
                .then(Commands.m_82127_("clearitem")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> clearRequiredItem(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "dimension").toString()))))
                .then(Commands.m_82127_("info")
                        .executes(context -> info(context.getSource(), null))
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> info(context.getSource(), ResourceLocationArgument.m_107011_(context, "dimension").toString()))))
                .then(Commands.m_82127_("message")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("text", StringArgumentType.greedyString())
                                        .executes(context -> setMessage(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "text"))))))
                .then(Commands.m_82127_("clearmessage")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> clearMessage(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "dimension").toString()))))
                .then(Commands.m_82127_("pass")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .then(Commands.m_82129_("duration", StringArgumentType.word())
                                                .executes(context -> addPass(context.getSource(),
                                                        ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                        StringArgumentType.getString(context, "player"),
                                                        StringArgumentType.getString(context, "duration")))))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .executes(context -> revokePass(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "player"))))))
                .then(Commands.m_82127_("allowspectators")
                        .executes(context -> getAllowSpectators(context.getSource()))
                        .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                .executes(context -> setAllowSpectators(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.m_82127_("consumeitem")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                                        .executes(context -> setConsumeItem(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                BoolArgumentType.getBool(context, "enabled"))))))
                .then(Commands.m_82127_("evict")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .executes(context -> evict(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "dimension").toString(), false))
                                .then(Commands.m_82127_("all")
                                        .executes(context -> evict(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(), true)))))
                .then(Commands.m_82127_("check")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                        .executes(context -> checkPlayer(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "player"))))))
                .then(Commands.m_82127_("broadcast")
                        .then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> { b.suggest("minecraft:overworld"); b.suggest("minecraft:the_nether"); b.suggest("minecraft:the_end"); return b.buildFuture(); })
                                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                        .executes(context -> broadcastToDim(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "dimension").toString(),
                                                StringArgumentType.getString(context, "message"))))))
                .then(Commands.m_82127_("reload").executes(context -> reloadConfig(context.getSource())))
        );
        // /dt redirects to the built /dimtoggle node, so it accepts the same subcommands under the
        // same m_6761_(2) requirement.
        event.getDispatcher().register(Commands.m_82127_("dt").requires(source -> source.m_6761_(2)).redirect(dimtoggleNode));
    }

    /**
     * Combines the lock store's description with the two bypass flags and any non-empty limit,
     * level and item maps from the config. Sections whose maps are empty are left out.
     */
    private int list(CommandSourceStack source) {
        String text = locks.describe(System.currentTimeMillis());
        StringBuilder extra = new StringBuilder();
        // The lines are built as one string with newline separators and sent as a single message.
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
        source.m_81354_(new net.minecraft.network.chat.TextComponent("§e" + text + extra.toString()), false);
        return 1;
    }

    /**
     * Read-only, so the config is not saved and there is no failure path.
     */
    private int getAllowOps(CommandSourceStack source) {
        source.m_81354_(new net.minecraft.network.chat.TextComponent("§eOperators bypass locks: §f" + config.allowOps), false);
        return 1;
    }

    /**
     * The setter persists the change and may throw IOException. In that case the sender gets an
     * error and the command returns 0.
     */
    private int setAllowOps(CommandSourceStack source, boolean enabled) {
        try {
            config.setAllowOps(enabled);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aOperators bypass locks set to: §f" + enabled), true);
            return 1;
        } catch (IOException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to save configuration: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * IntegerArgumentType.integer(1) already rejects values below 1. IllegalArgumentException from
     * the config is also reported as a failure.
     */
    private int setLimit(CommandSourceStack source, String rawDimension, int maxPlayers) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setLimit(dimension, maxPlayers);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aSet capacity limit for §f" + dimension + " §ato §f" + maxPlayers + " §aplayers."), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to set limit: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * A limit of 0 stands for "no limit": info shows anything not above 0 as Unlimited.
     */
    private int removeLimit(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setLimit(dimension, 0);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aRemoved capacity limit for §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to remove limit: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * The command argument allows levels from 0 up. info shows 0 as "None".
     */
    private int setMinLevel(CommandSourceStack source, String rawDimension, int level) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setMinLevel(dimension, level);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aRequired experience level for §f" + dimension + " §aset to §f" + level), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to set minimum level: " + e.getMessage()));
            return 0;
        }
    }

    private int setRequiredItem(CommandSourceStack source, String rawDimension, String itemId) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // The item id is stored as typed. It is later matched by substring or by
            // case-insensitive equality against inventory items, not checked against any item
            // registry.
            config.setRequiredItem(dimension, itemId);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aRequired item for §f" + dimension + " §aset to §f" + itemId), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to set required item: " + e.getMessage()));
            return 0;
        }
    }

    private int clearRequiredItem(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // Passing null removes the requirement, so checkPlayerRequiredItem then lets everyone
            // through.
            config.setRequiredItem(dimension, null);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aCleared required item for §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to clear required item: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * unlock returns false when the dimension had no lock, which is reported as an error with
     * result 0. On success every online player is told, the same as when a timed lock expires.
     */
    private int unlock(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            if (!locks.unlock(dimension)) {
                source.m_81352_(new net.minecraft.network.chat.TextComponent("§cDimension is not locked: " + dimension));
                return 0;
            }
            for (ServerPlayer player : source.m_81377_().m_6846_().m_11314_())
                player.m_6352_(new net.minecraft.network.chat.TextComponent("§aDimension unlocked: §f" + dimension), net.minecraft.Util.f_137441_);
            return 1;
        } catch (IOException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cCould not persist lock update: " + exception.getMessage()));
            return 0;
        }
    }

    private int lock(CommandSourceStack source, String rawDimension, String duration) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // With no duration the expiry is 0, which the countdown, info and message code treat
            // as permanent. LockDuration rejects a bad duration with IllegalArgumentException,
            // caught below.
            long expiry = duration == null ? 0 : LockDuration.deadline(duration, System.currentTimeMillis());
            locks.lock(dimension, expiry);
            String message = "§aLocked §f" + dimension + (duration == null ? " §apermanently" : " §afor §f" + duration);
            source.m_81354_(new net.minecraft.network.chat.TextComponent(message), true);

            // Eject players who are now no longer allowed in the locked dimension
            ejectUnauthorizedPlayers(source.m_81377_(), dimension);
            return 1;
        } catch (IOException | IllegalArgumentException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cCould not lock dimension: " + exception.getMessage()));
            return 0;
        }
    }

    private int allowUser(CommandSourceStack source, String rawDimension, String player) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // The boolean from the config tells whether the name was newly added. A name already
            // present is reported as an error and returns 0.
            if (config.allowUser(dimension, player)) {
                source.m_81354_(new net.minecraft.network.chat.TextComponent("§aAllowed player §f" + player + " §ato enter §f" + dimension), true);
                return 1;
            }
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cPlayer §f" + player + " §cis already allowed for §f" + dimension));
            return 0;
        } catch (IOException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    private int disallowUser(CommandSourceStack source, String rawDimension, String player) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // False means the name was not in that dimension's allow list, which is reported with
            // result 0.
            if (config.disallowUser(dimension, player)) {
                source.m_81354_(new net.minecraft.network.chat.TextComponent("§aRemoved player §f" + player + " §afrom §f" + dimension + " §aallowlist"), true);
                return 1;
            }
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cPlayer §f" + player + " §cis not in §f" + dimension + " §aallowlist"));
            return 0;
        } catch (IOException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    private int allowGroup(CommandSourceStack source, String rawDimension, String group) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // Group names are compared with the team and LuckPerms names gathered in
            // isPlayerAllowed.
            if (config.allowGroup(dimension, group)) {
                source.m_81354_(new net.minecraft.network.chat.TextComponent("§aAllowed group §f" + group + " §ato enter §f" + dimension), true);
                return 1;
            }
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cGroup §f" + group + " §cis already allowed for §f" + dimension));
            return 0;
        } catch (IOException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    private int disallowGroup(CommandSourceStack source, String rawDimension, String group) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // False means the group was not listed for that dimension.
            if (config.disallowGroup(dimension, group)) {
                source.m_81354_(new net.minecraft.network.chat.TextComponent("§aRemoved group §f" + group + " §afrom §f" + dimension + " §aallowlist"), true);
                return 1;
            }
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cGroup §f" + group + " §cis not in §f" + dimension + " §aallowlist"));
            return 0;
        } catch (IOException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cCould not save configuration: " + exception.getMessage()));
            return 0;
        }
    }

    private int info(CommandSourceStack source, String rawDimension) {
        // With no dimension argument the report is for "minecraft:overworld".
        String dimension = rawDimension == null ? "minecraft:overworld" : DimensionLocks.normalize(rawDimension);
        long now = System.currentTimeMillis();
        boolean locked = locks != null && locks.isLocked(dimension, now);
        // Expiry comes from the lock snapshot, where 0 marks a permanent lock and null means the
        // dimension has no entry.
        Long expiry = locks != null ? locks.snapshot().get(dimension) : null;

        // Calculate real-time population inside dimension
        MinecraftServer server = source.m_81377_();
        // Counts online players whose normalized level id equals the requested dimension. This is
        // the same figure shown against the limit.
        int onlineInDim = 0;
        if (server != null) {
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                String pDim = DimensionLocks.normalize(p.m_183503_().m_46472_().m_135782_().toString());
                if (pDim.equals(dimension)) {
                    onlineInDim++;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("§6=== [ DimToggle: §f").append(dimension).append(" §6] ===");
        sb.append("\n§eLock Status: ");
        if (!locked) {
            sb.append("§aUNLOCKED");
        } else if (expiry != null && expiry == 0L) {
            sb.append("§cPERMANENTLY LOCKED");
        } else if (expiry != null) {
            // Remaining whole seconds split into minutes and seconds: 125_400 ms left gives 125 s,
            // shown as "2m 5s". Math.max stops a just-expired lock from showing a negative time.
            long rem = Math.max(0, (expiry - now) / 1000);
            sb.append("§cLOCKED §7(Expires in ").append(rem / 60).append("m ").append(rem % 60).append("s)");
        }

        Integer limit = config.getLimit(dimension);
        // A null limit or one of 0 or less is shown as Unlimited.
        sb.append("\n§eCapacity: §f").append(onlineInDim).append(" / ").append(limit != null && limit > 0 ? limit + " max" : "Unlimited");

        int minLvl = config.getMinLevel(dimension);
        sb.append("\n§eMin Level: §f").append(minLvl > 0 ? "Level " + minLvl : "None");

        String reqItem = config.getRequiredItem(dimension);
        boolean consume = config.isConsumeItem(dimension);
        // The consumption flag is shown only when a required item is set.
        sb.append("\n§eRequired Item: §f").append(reqItem != null ? reqItem + (consume ? " §c(Consumed on entry)" : " §a(Kept)") : "None");

        String customMsg = config.getMessage(dimension);
        if (customMsg != null) {
            sb.append("\n§eLock Notice: §f").append(customMsg);
        }

        // Only the sizes of the per-dimension lists are shown. A dimension with no list shows 0.
        List<String> users = config.allowedUsers.get(dimension);
        List<String> groups = config.allowedGroups.get(dimension);
        sb.append("\n§eWhitelisted: §f")
                .append(users != null ? users.size() : 0).append(" players, ")
                .append(groups != null ? groups.size() : 0).append(" groups");

        // Remaining pass time is rounded down to whole minutes, so a pass with 59 seconds left
        // shows "0m remaining".
        Map<String, Long> passes = config.getActivePasses(dimension, now);
        sb.append("\n§eActive Passes: §f").append(passes.size());
        for (Map.Entry<String, Long> entry : passes.entrySet()) {
            long rem = Math.max(0, (entry.getValue() - now) / 1000);
            sb.append("\n - §a").append(entry.getKey()).append(" §7(").append(rem / 60).append("m remaining)");
        }

        source.m_81354_(new net.minecraft.network.chat.TextComponent(sb.toString()), false);
        return 1;
    }

    private int setMessage(CommandSourceStack source, String rawDimension, String message) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setMessage(dimension, message);
            // The greedy argument takes the rest of the command line, spaces included. §r resets
            // formatting before echoing the text.
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aSet lockout notice for §f" + dimension + " §ato: §r" + message), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to set notice: " + e.getMessage()));
            return 0;
        }
    }

    private int clearMessage(CommandSourceStack source, String rawDimension) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // null removes the custom notice, so deny falls back to the default message for each
            // failure.
            config.setMessage(dimension, null);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aCleared custom lockout notice for §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to clear notice: " + e.getMessage()));
            return 0;
        }
    }

    private int addPass(CommandSourceStack source, String rawDimension, String player, String duration) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // The pass expiry is now plus the parsed duration. A bad duration throws
            // IllegalArgumentException and nothing is stored.
            long expiry = LockDuration.deadline(duration, System.currentTimeMillis());
            config.addPass(dimension, player, expiry);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aGranted §f" + duration + " §aaccess pass for §f" + player + " §ato enter §f" + dimension), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to grant pass: " + e.getMessage()));
            return 0;
        }
    }

    private int revokePass(CommandSourceStack source, String rawDimension, String player) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            // False means the player had no pass for that dimension.
            if (config.revokePass(dimension, player)) {
                source.m_81354_(new net.minecraft.network.chat.TextComponent("§aRevoked access pass for §f" + player + " §afrom §f" + dimension), true);
                return 1;
            }
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cPlayer §f" + player + " §cdoes not have an active pass for §f" + dimension));
            return 0;
        } catch (IOException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to revoke pass: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Read-only, like getAllowOps.
     */
    private int getAllowSpectators(CommandSourceStack source) {
        source.m_81354_(new net.minecraft.network.chat.TextComponent("§eSpectators bypass locks: §f" + config.allowSpectators), false);
        return 1;
    }

    private int setAllowSpectators(CommandSourceStack source, boolean enabled) {
        try {
            config.setAllowSpectators(enabled);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aSpectators bypass locks set to: §f" + enabled), true);
            return 1;
        } catch (IOException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to save configuration: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * The flag is stored even without a required item. consumeRequiredItem also needs an item to
     * be set before it takes anything.
     */
    private int setConsumeItem(CommandSourceStack source, String rawDimension, boolean enabled) {
        String dimension = DimensionLocks.normalize(rawDimension);
        try {
            config.setConsumeItem(dimension, enabled);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aItem consumption for §f" + dimension + " §aset to: §f" + enabled), true);
            return 1;
        } catch (IOException | IllegalArgumentException e) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to set item consumption: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Without "all", only players who fail isPlayerAllowed are moved. With it, everyone in the
     * dimension is moved. The count returned is the number of players scheduled for teleport,
     * including any that safeTeleportToSpawn later declines to move.
     */
    private int evict(CommandSourceStack source, String rawDimension, boolean evictAll) {
        String dimension = DimensionLocks.normalize(rawDimension);
        MinecraftServer server = source.m_81377_();
        long now = System.currentTimeMillis();
        int count = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String currentDim = DimensionLocks.normalize(player.m_183503_().m_46472_().m_135782_().toString());
            if (currentDim.equals(dimension)) {
                if (evictAll || !isPlayerAllowed(player, dimension, now)) {
                    safeTeleportToSpawn(player);
                    player.m_6352_(new net.minecraft.network.chat.TextComponent("§c[DimToggle] You have been evicted from " + dimension + " to spawn."), net.minecraft.Util.f_137441_);
                    count++;
                }
            }
        }
        source.m_81354_(new net.minecraft.network.chat.TextComponent("§aEvicted §f" + count + " §aplayer(s) from §f" + dimension), true);
        return count;
    }

    private int checkPlayer(CommandSourceStack source, String rawDimension, String playerName) {
        String dimension = DimensionLocks.normalize(rawDimension);
        MinecraftServer server = source.m_81377_();
        ServerPlayer targetPlayer = null;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Only online players are searched, the name match ignores case, and the first match
            // wins.
            if (p.m_36316_().getName().equalsIgnoreCase(playerName)) {
                targetPlayer = p;
                break;
            }
        }
        if (targetPlayer == null) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cPlayer not found online: " + playerName));
            return 0;
        }
        long now = System.currentTimeMillis();
        // Runs the same checks travel uses, but with no messages, no push and no item consumption,
        // so it can be used to predict an entry attempt.
        boolean locked = locks != null && locks.isLocked(dimension, now);
        boolean allowed = isPlayerAllowed(targetPlayer, dimension, now);
        boolean capOk = checkPlayerCapacity(targetPlayer, dimension);
        boolean lvlOk = checkPlayerMinLevel(targetPlayer, dimension);
        boolean itemOk = checkPlayerRequiredItem(targetPlayer, dimension);
        // Shown separately, since a pass is only one of the inputs isPlayerAllowed weighs.
        boolean pass = config.hasPass(dimension, targetPlayer.m_20149_(), targetPlayer.m_36316_().getName(), now);

        StringBuilder sb = new StringBuilder();
        sb.append("§6=== [ DimToggle Access Check: §f").append(playerName).append(" -> ").append(dimension).append(" §6] ===");
        sb.append("\n§eDimension Locked: §f").append(locked ? "§cYES" : "§aNO");
        sb.append("\n§eAccess Allowed: §f").append(allowed ? "§aYES" : "§cNO");
        sb.append("\n§eTemporary Pass: §f").append(pass ? "§aACTIVE" : "§7None");
        sb.append("\n§eCapacity Check: §f").append(capOk ? "§aPASS" : "§cFULL");
        // The failure text prints f_36078_ against the configured minimum, for example "Lvl 4 <
        // 10".
        sb.append("\n§eLevel Check: §f").append(lvlOk ? "§aPASS" : "§cFAIL (Lvl " + targetPlayer.f_36078_ + " < " + config.getMinLevel(dimension) + ")");
        String req = config.getRequiredItem(dimension);
        // The item line appears only when a requirement is set. itemOk is true in any case when
        // none is set.
        if (req != null) {
            sb.append("\n§eRequired Item Check: §f").append(itemOk ? "§aPASS" : "§cMISSING (" + req + ")");
        }
        // Combines the checks the way travel orders them: the lock gate matters only when locked,
        // and capacity, level and item always count.
        boolean overall = (!locked || allowed) && capOk && lvlOk && itemOk;
        sb.append("\n§6Final Verdict: §f").append(overall ? "§a§lALLOWED" : "§c§lDENIED ACCESS");

        source.m_81354_(new net.minecraft.network.chat.TextComponent(sb.toString()), false);
        return 1;
    }

    /**
     * Prefixes the text with the dimension id. Only players currently in that dimension receive
     * it, and their number is the result.
     */
    private int broadcastToDim(CommandSourceStack source, String rawDimension, String message) {
        String dimension = DimensionLocks.normalize(rawDimension);
        MinecraftServer server = source.m_81377_();
        int count = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            String currentDim = DimensionLocks.normalize(player.m_183503_().m_46472_().m_135782_().toString());
            if (currentDim.equals(dimension)) {
                player.m_6352_(new net.minecraft.network.chat.TextComponent("§6[" + dimension + "] §f" + message), net.minecraft.Util.f_137441_);
                count++;
            }
        }
        source.m_81354_(new net.minecraft.network.chat.TextComponent("§aBroadcast sent to §f" + count + " §aplayer(s) in §f" + dimension), false);
        return count;
    }

    private int reloadConfig(CommandSourceStack source) {
        try {
            // Only the config is replaced. Lock state and restrictedDimensions stay as loaded at
            // server start. Catching RuntimeException as well keeps the old config in use when the
            // file fails to parse.
            this.config = ModConfig.load(this.configDir);
            source.m_81354_(new net.minecraft.network.chat.TextComponent("§aDimToggle configuration reloaded."), true);
            return 1;
        } catch (IOException | RuntimeException exception) {
            source.m_81352_(new net.minecraft.network.chat.TextComponent("§cFailed to reload configuration: " + exception.getMessage()));
            return 0;
        }
    }
}
