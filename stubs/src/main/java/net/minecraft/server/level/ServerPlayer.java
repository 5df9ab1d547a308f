// Stand-in (stubs/) for the game server: a connected player, standing at the world spawn.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    private final String name;
    private final UUID uuid;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    /**
     * Fixed coordinates 0, 64, 0; the game's player reports where it stands.
     */
    public int getBlockX() {
        return 0;
    }

    public int getBlockY() {
        return 64;
    }

    public int getBlockZ() {
        return 0;
    }

    public void sendSystemMessage(Component message) {
        MinecraftServer.print("to " + name, message);
    }
}
