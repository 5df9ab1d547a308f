// Stand-in (stubs/) for the game server: the online players, the op list, and usercache.json in
// the game folder, which holds the name and UUID of every player who ever joined.
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getName().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public ServerOpList getOps() {
        return ops;
    }

    /**
     * Connects a stand-in client that knows the given mod translation keys, and answers sign
     * editors or not. The UUID is the offline-mode one, taken from the name.
     */
    public void connect(String name, List<String> modKeys, boolean answersSigns) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(name, id);
        player.connection = new ServerGamePacketListenerImpl(server, player, modKeys, answersSigns);
        // A second join under a name that is already online adds another entry here, whereas the
        // game disconnects the earlier connection.
        players.add(player);
        remember(name, id);
        System.out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.forEach(listener -> listener.onPlayReady(player.connection, player.connection, server));
    }

    public void remove(ServerPlayer player) {
        if (!players.remove(player)) return;
        System.out.println(player.getName().getString() + " left the game");
        ServerPlayConnectionEvents.DISCONNECT.forEach(listener -> listener.onPlayDisconnect(player.connection, server));
    }

    private static void remember(String name, UUID id) {
        Path cache = FabricLoader.getInstance().getGameDir().resolve("usercache.json");
        try {
            JsonArray entries = Files.exists(cache)
                    ? JsonParser.parseString(Files.readString(cache)).getAsJsonArray() : new JsonArray();
            entries.asList().removeIf(e -> e.getAsJsonObject().get("uuid").getAsString().equals(id.toString()));
            // Entries hold only name and uuid, whereas the game's usercache.json also gives each
            // entry an expiresOn time.
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("uuid", id.toString());
            entries.add(entry);
            Files.writeString(cache, entries.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
