// Stand-in (stubs/) for the game server: who runs a command (the console or a player), with what
// permissions; its replies are printed as that receiver's messages.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final String name;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, String name, PermissionSet permissions) {
        this.server = server;
        this.name = name;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        MinecraftServer.print("to " + name, message.get());
    }

    public void sendFailure(Component message) {
        MinecraftServer.print("to " + name, message);
    }
}
