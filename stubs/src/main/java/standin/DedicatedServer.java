// Stand-in for the game's dedicated server and for the loader that starts a mod in it (Forge,
// NeoForge or Fabric). It does the host's part only: it loads the mod as that loader does, fires the
// loader's events in their order, and reads console lines until `stop` or the end of input.
// It can't weave Mixin classes: under Fabric its `portal` step calls
// FabricDimensionControl.mayTravel, the call that the mod's mixin makes in the game.
//
// Usage: DedicatedServer <forge|neoforge|fabric> [game folder, `run` when left out]
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DedicatedServer {
    private static final int OPERATOR_LEVEL = 4;
    private static final String FABRIC_CONTROL = "dev.ralsato.dimtoggle.fabric.FabricDimensionControl";

    private final String loader;
    private final Path gameDir;
    private final PrintStream out;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private LuckPermsStandIn luckPerms;

    private DedicatedServer(String loader, Path gameDir, PrintStream out) {
        this.loader = loader;
        this.gameDir = gameDir;
        this.out = out;
        this.server = new MinecraftServer(gameDir.resolve("world"), this::print);
    }

    static {
        // The event bus library logs through Log4j's API; its plain logger is enough here.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage: DedicatedServer <forge|neoforge|fabric> [game folder]");
            System.exit(2);
        }
        Path gameDir = Path.of(args.length > 1 ? args[1] : "run");
        int status = run(args[0], gameDir, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Boots the mod under the loader with fresh loader state, runs the console lines of input and
     * stops. Returns 0, or 1 when the mod or the server could not start.
     */
    public static int run(String loader, Path gameDir, Reader input, PrintStream out) throws IOException {
        if (!List.of("forge", "neoforge", "fabric").contains(loader)) {
            out.println("[Server] Unknown loader: " + loader + " (forge, neoforge or fabric)");
            return 1;
        }
        DedicatedServer instance = new DedicatedServer(loader, gameDir, out);
        try {
            instance.boot();
        } catch (RuntimeException | LinkageError exception) {
            out.println("[Server] Could not start: " + reason(exception));
            LuckPermsStandIn.unregister();
            return 1;
        }
        BufferedReader reader = new BufferedReader(input);
        try {
            String line;
            while ((line = reader.readLine()) != null && !line.trim().equals("stop")) {
                instance.handle(line.trim());
                instance.server.runQueuedTasks();
            }
        } finally {
            instance.shutdown();
        }
        return 0;
    }

    private void boot() throws IOException {
        // Fresh loader state, as a new start of the game has.
        MinecraftForge.EVENT_BUS = new IEventBus();
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        Event.clearAll();
        net.minecraftforge.fml.loading.FMLPaths.setGameDir(gameDir);
        net.neoforged.fml.loading.FMLPaths.setGameDir(gameDir);
        FabricLoader.getInstance().setGameDir(gameDir);
        ServerLifecycleHooks.setCurrentServer(null);
        luckPerms = LuckPermsStandIn.register();

        switch (loader) {
            case "forge" -> constructMods("META-INF/mods.toml", net.minecraftforge.fml.common.Mod.class);
            case "neoforge" -> constructMods("META-INF/neoforge.mods.toml", net.neoforged.fml.common.Mod.class);
            default -> initializeFabricMods();
        }

        ServerLifecycleHooks.setCurrentServer(server);
        switch (loader) {
            case "forge" -> {
                MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
                // Only ServerStartingEvent is fired; Forge also fires ServerAboutToStartEvent
                // before it and ServerStartedEvent after it.
                MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
            }
            case "neoforge" -> {
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher));
                // Only ServerStartedEvent is fired; NeoForge fires ServerAboutToStartEvent and
                // ServerStartingEvent before it.
                NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            }
            default -> {
                CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(),
                        Commands.CommandSelection.DEDICATED);
                // Only SERVER_STARTED is invoked; Fabric API invokes SERVER_STARTING before it.
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            }
        }
        print("[Server] Done: " + loader + " server started in " + gameDir + "; type stop to end");
    }

    private void shutdown() {
        // No stopping event comes first here; each of the three loaders fires its server-stopping
        // event before the stopped one.
        switch (loader) {
            case "forge" -> MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            case "neoforge" -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.server.ServerStoppedEvent(server));
            default -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }
        ServerLifecycleHooks.setCurrentServer(null);
        LuckPermsStandIn.unregister();
        print("[Server] Stopped");
    }

    /** Forge and NeoForge: construct each class of the mod's file annotated @Mod with an id its descriptor lists. */
    private void constructMods(String descriptor, Class<? extends Annotation> modAnnotation) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(classLoader.getResources(descriptor))) {
            List<String> ids = new ArrayList<>();
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mods = new TomlParser().parse(reader).get("mods");
                for (Config mod : mods == null ? List.<Config>of() : mods) {
                    ids.add(mod.get("modId"));
                }
            }
            // Mod classes are found by loading every class file beside each descriptor; the real
            // loaders read annotation scan data instead of loading the classes.
            for (String className : classesBeside(url, descriptor)) {
                Class<?> type;
                try {
                    type = Class.forName(className, false, classLoader);
                } catch (ClassNotFoundException | LinkageError skipped) {
                    continue;
                }
                Annotation mod = type.getAnnotation(modAnnotation);
                if (mod != null && ids.contains(modId(mod))) {
                    print("[Server] Loading mod " + modId(mod) + " (" + className + ")");
                    construct(type);
                }
            }
        }
    }

    private static String modId(Annotation mod) {
        return mod instanceof net.minecraftforge.fml.common.Mod forge ? forge.value()
                : ((net.neoforged.fml.common.Mod) mod).value();
    }

    /** The class names in the folder or jar that holds the descriptor. */
    private static List<String> classesBeside(URL descriptorUrl, String descriptor) throws IOException {
        try {
            URI uri = descriptorUrl.toURI();
            if (uri.getScheme().equals("jar")) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException alreadyOpen) {
                    // the jar is open already
                }
            }
            Path root = Path.of(uri);
            for (int i = 0; i < descriptor.split("/").length; i++) {
                root = root.getParent() == null ? root.getRoot() : root.getParent();
            }
            Path base = root;
            try (Stream<Path> files = Files.walk(base)) {
                return files.map(path -> base.relativize(path).toString())
                        .filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class"))
                        .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.').replace('\\', '.'))
                        .sorted()
                        .toList();
            }
        } catch (java.net.URISyntaxException exception) {
            throw new IOException(exception);
        }
    }

    /** Fabric: create each entrypoints.main class that fabric.mod.json lists and call onInitialize. */
    private void initializeFabricMods() throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            JsonObject descriptor;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                descriptor = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = descriptor.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            // Only main entry points run; on a dedicated server Fabric also runs the server entry
            // points.
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                // The adapter key of an object entry is ignored and each class is created as plain
                // Java; Fabric resolves such an entry through that language adapter.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                print("[Server] Loading mod " + descriptor.get("id").getAsString() + " (" + className + ")");
                try {
                    ((ModInitializer) construct(Class.forName(className, true, classLoader))).onInitialize();
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException("Entry point not found: " + className, exception);
                }
            }
        }
    }

    private static Object construct(Class<?> type) {
        try {
            // Only a no-argument constructor is tried; NeoForge can also hand a mod's constructor
            // its mod event bus and container.
            return type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException exception) {
            throw unwrapped(exception);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot construct " + type.getName(), exception);
        }
    }

    /** What the reflectively called code threw, as a RuntimeException. */
    private static RuntimeException unwrapped(InvocationTargetException exception) {
        return exception.getCause() instanceof RuntimeException runtime ? runtime
                : new IllegalStateException(exception.getCause());
    }

    private static String reason(Throwable exception) {
        StringBuilder text = new StringBuilder(String.valueOf(exception.getMessage()));
        for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause()) {
            text.append(": ").append(cause.getMessage());
        }
        return text.toString();
    }

    /** Prints a line without its formatting codes (§ and the character after it). */
    private void print(String line) {
        out.println(line.replaceAll("§.", ""));
    }

    private void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        String[] words = line.split(" +");
        try {
            switch (words[0]) {
                case "as" -> {
                    ServerPlayer player = player(words, 1);
                    String[] parts = line.split(" +", 3);
                    runCommand(parts.length > 2 ? parts[2] : "", new CommandSourceStack(server, player, player.permissions().level()));
                }
                case "join" -> join(words);
                case "leave" -> leave(player(words, 1));
                case "respawn" -> respawn(player(words, 1));
                case "op" -> {
                    player(words, 1).setPermissionLevel(OPERATOR_LEVEL);
                    print("[Server] Made " + words[1] + " a server operator");
                }
                case "xp" -> {
                    player(words, 1).setExperienceLevels(Integer.parseInt(words[2]));
                    print("[Server] " + words[1] + " is now at level " + words[2]);
                }
                case "give" -> give(player(words, 1), words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
                case "team" -> {
                    player(words, 1).setTeam(new PlayerTeam(words[2]));
                    print("[Server] " + words[1] + " joined team " + words[2]);
                }
                case "spectator" -> {
                    player(words, 1).setSpectator(true);
                    print("[Server] " + words[1] + " is now a spectator");
                }
                case "lp" -> luckPerms(player(words, 1), words);
                case "portal" -> portal(player(words, 1), dimension(words[2]));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "sleep" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                case "where" -> where(player(words, 1));
                default -> runCommand(line.startsWith("/") ? line.substring(1) : line,
                        new CommandSourceStack(server, null, OPERATOR_LEVEL));
            }
        } catch (NumberFormatException | IndexOutOfBoundsException exception) {
            print("[Server] Unknown or incomplete command: " + line);
        } catch (IllegalArgumentException exception) {
            print("[Server] " + exception.getMessage());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException exception) {
            print("[Server] An unexpected error occurred: " + reason(exception));
        }
    }

    private ServerPlayer player(String[] words, int index) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(words[index]);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + words[index] + " is online");
        }
        return player;
    }

    private ServerLevel dimension(String id) {
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)));
        if (level == null) {
            throw new IllegalArgumentException("Unknown dimension: " + id);
        }
        return level;
    }

    private void runCommand(String command, CommandSourceStack source) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException exception) {
            String reason = exception.getMessage().replaceAll(" at position \\d+: .*$", "");
            source.sendFailure(net.minecraft.network.chat.Component.literal("Unknown or incomplete command: " + command
                    + (reason.startsWith("Unknown or incomplete command") ? "" : " (" + reason + ")")));
        }
    }

    private void join(String[] words) {
        String name = words[1];
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        ServerLevel level = dimension(words.length > 2 ? words[2] : "minecraft:overworld");
        ServerPlayer player = new ServerPlayer(level, name);
        BlockPos spawn = level.getSharedSpawnPos();
        // A joining player is always placed at the level's shared spawn; the game restores a
        // returning player's saved position.
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, java.util.Set.of(), 0, 0, false);
        player.setOnline(true);
        server.getPlayerList().getPlayers().add(player);
        print("[Server] " + name + " joined in " + level.dimension().identifier());
        // Login is posted under Forge only; NeoForge and Fabric API have their own join events,
        // which this stub never fires.
        if (loader.equals("forge")) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
    }

    private void leave(ServerPlayer player) {
        server.getPlayerList().getPlayers().remove(player);
        player.setOnline(false);
        print("[Server] " + player.getName().getString() + " left");
        // Posted under Forge only, as with login.
        if (loader.equals("forge")) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
    }

    /** Respawns the player at the spawn of the level they are in, as a bed or anchor there would. */
    private void respawn(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos spawn = level.getSharedSpawnPos();
        player.die();
        player.respawn(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        print("[Server] " + player.getName().getString() + " respawned in " + level.dimension().identifier());
        // NeoForge and Fabric API have respawn events too, which this stub does not fire.
        if (loader.equals("forge")) {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        }
    }

    private void give(ServerPlayer player, String itemId, int count) {
        Item item = Item.byId(itemId);
        player.getInventory().add(new ItemStack(item, count));
        print("[Server] Gave " + count + " " + item.getId() + " to " + player.getName().getString());
    }

    private void luckPerms(ServerPlayer player, String[] words) {
        switch (words[2]) {
            case "group" -> {
                luckPerms.addGroup(player.getUUID(), words[3]);
                print("[Server] LuckPerms: " + words[1] + " is now in group " + words[3]);
            }
            case "permission" -> {
                String value = words[4];
                if (!value.equals("true") && !value.equals("false")) {
                    throw new IndexOutOfBoundsException();
                }
                luckPerms.setPermission(player.getUUID(), words[3], Boolean.parseBoolean(value));
                print("[Server] LuckPerms: " + words[3] + " set to " + value + " for " + words[1]);
            }
            default -> throw new IndexOutOfBoundsException();
        }
    }

    /** The player stands in a nether portal in their level and tries to travel; the loader's gate decides. */
    private void portal(ServerPlayer player, ServerLevel target) {
        String name = player.getName().getString();
        ServerLevel from = player.level();
        if (target == from) {
            throw new IllegalArgumentException(name + " is in " + from.dimension().identifier() + " already");
        }
        from.setBlockAndUpdate(player.blockPosition(), Blocks.NETHER_PORTAL.defaultBlockState());
        ResourceKey<Level> key = target.dimension();
        boolean allowed = switch (loader) {
            case "forge" -> !MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(player, key));
            case "neoforge" -> !NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(player, key)).isCanceled();
            default -> fabricMayTravel(player, key.identifier().toString());
        };
        if (allowed) {
            BlockPos spawn = target.getSharedSpawnPos();
            // Lands at the target's shared spawn; the game instead finds or builds a portal near
            // the matching position, or uses the End platform.
            player.teleport(new TeleportTransition(target, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5));
            print("[World] " + name + " travelled to " + key.identifier());
        } else {
            print("[World] " + name + " was kept in " + from.dimension().identifier());
        }
    }

    private static boolean fabricMayTravel(ServerPlayer player, String dimension) {
        try {
            return (Boolean) Class.forName(FABRIC_CONTROL, true, Thread.currentThread().getContextClassLoader())
                    .getMethod("mayTravel", ServerPlayer.class, String.class).invoke(null, player, dimension);
        } catch (InvocationTargetException exception) {
            throw unwrapped(exception);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("The portal gate is not there: " + exception, exception);
        }
    }

    /**
     * Ticks run only when asked for; the game's server ticks about twenty times a second.
     */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            switch (loader) {
                case "forge" -> {
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
                    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
                }
                case "neoforge" -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                default -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            }
        }
    }

    private void where(ServerPlayer player) {
        List<String> items = new ArrayList<>();
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                items.add(stack.getItem().getId() + " x" + stack.getCount());
            }
        }
        print(String.format(java.util.Locale.ROOT, "[World] %s %s %.2f %.2f %.2f %s", player.getName().getString(),
                player.level().dimension().identifier(), player.getX(), player.getY(), player.getZ(),
                items.isEmpty() ? "(no items)" : String.join(", ", items)));
    }
}
