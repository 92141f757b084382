// Stand-in for Minecraft's MinecraftServer: the overworld, nether and end, the player list, the
// world folder, a console to print to and a task queue that execute fills and the server drains.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldPath;
    private final Consumer<String> console;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public MinecraftServer(Path worldPath, Consumer<String> console) {
        this.worldPath = worldPath;
        this.console = console;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.path()).normalize();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * This always queues the task until runQueuedTasks, whereas Minecraft runs it at once on the
     * server thread and queues it only from other threads.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks, including those they queue in turn. */
    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void print(String line) {
        console.accept(line);
    }

    public Path m_129843_(LevelResource resource) {
        return getWorldPath(resource);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return getLevel(key);
    }

    public PlayerList m_6846_() {
        return playerList;
    }
}
