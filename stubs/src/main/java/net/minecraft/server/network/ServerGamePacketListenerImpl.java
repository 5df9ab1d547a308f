// Stand-in (stubs/) for the game server: its end of a player's connection. Packets sent go to the
// player's stand-in client, and the client's answers are handled on the server thread.
package net.minecraft.server.network;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements PacketSender {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final StandInClient client;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, List<String> modKeys, boolean answersSigns) {
        this.server = server;
        this.player = player;
        this.client = new StandInClient(player.getName().getString(), modKeys, answersSigns);
    }

    public void send(Packet packet) {
        ServerboundSignUpdatePacket answer = client.receive(packet);
        if (answer != null) server.execute(() -> handleSignUpdate(answer));
    }

    public void disconnect(Component reason) {
        MinecraftServer.print("kicked " + player.getName().getString(), reason);
        server.getPlayerList().remove(player);
    }

    /** Handlers that mixins inject at its head run first; one that cancels skips the body. */
    public void handleSignUpdate(ServerboundSignUpdatePacket packet) {
        if (FabricLoader.getInstance().callInjectors(this, "handleSignUpdate", packet)) return;
        System.out.println(player.getName().getString() + " wrote a sign at " + packet.getPos() + ": "
                + String.join(" / ", packet.getLines()));
    }
}
