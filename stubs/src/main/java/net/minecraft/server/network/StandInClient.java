// Stand-in (stubs/) for a game client at the other end of a connection. It knows the vanilla
// translation key key.attack and the keys of the mods it has, keeps the block-entity data sent to
// it, and when a sign editor it opened is closed, answers with the sign's front lines as it shows
// them; a silent client never answers.
package net.minecraft.server.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;

class StandInClient {
    private final String name;
    private final boolean answersSigns;
    private final Map<String, String> language = new HashMap<>(Map.of("key.attack", "Attack/Destroy"));
    private final Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
    private BlockPos editing;

    StandInClient(String name, List<String> modKeys, boolean answersSigns) {
        this.name = name;
        this.answersSigns = answersSigns;
        modKeys.forEach(key -> language.put(key, key));
    }

    /** Takes a packet from the server; returns the client's answer to it, or null. */
    ServerboundSignUpdatePacket receive(Packet packet) {
        if (packet instanceof ClientboundBlockEntityDataPacket data) blockEntities.put(data.pos(), data.tag());
        if (packet instanceof ClientboundOpenSignEditorPacket open) editing = open.pos();
        if (!(packet instanceof ClientboundContainerClosePacket) || editing == null) return null;

        BlockPos pos = editing;
        editing = null;
        ListTag messages = (ListTag) ((CompoundTag) blockEntities.get(pos).get("front_text")).get("messages");
        String[] lines = new String[messages.size()];
        for (int i = 0; i < lines.length; i++) lines[i] = show((CompoundTag) messages.get(i));
        Object key = ((CompoundTag) messages.get(0)).get("translate");
        System.out.println("[client " + name + "] sign editor on " + key + " shows \"" + lines[0] + "\""
                + (answersSigns ? "" : ", not answered"));
        return answersSigns ? new ServerboundSignUpdatePacket(pos, lines) : null;
    }

    /** A message's text, or its translation when the client knows the key, else its fallback. */
    private String show(CompoundTag message) {
        Object key = message.get("translate");
        if (key == null) return (String) message.get("text");
        return language.getOrDefault(key, (String) message.get("fallback"));
    }
}
