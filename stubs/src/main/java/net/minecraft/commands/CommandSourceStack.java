// Stand-in for Minecraft's CommandSourceStack: who runs a command (a player or the console), with
// their permission; replies reach whoever runs it.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public final class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** A player's source when player is set, else the console's. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PermissionSet permissions() {
        return new PermissionSet(permissionLevel);
    }

    /**
     * This ignores broadcastToAdmins, whereas in Minecraft a true value also echoes the message to
     * online operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        reply(message.get());
    }

    public void sendFailure(Component message) {
        reply(message);
    }

    private void reply(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            server.print("[Server] " + message.getString());
        }
    }

    public boolean m_6761_(int level) {
        return permissions().hasPermission(level);
    }

    public void m_81354_(Component message, boolean broadcastToAdmins) {
        sendSuccess(() -> message, broadcastToAdmins);
    }

    public void m_81352_(Component message) {
        sendFailure(message);
    }

    public MinecraftServer m_81377_() {
        return server;
    }
}
