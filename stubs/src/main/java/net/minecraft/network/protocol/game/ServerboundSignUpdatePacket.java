// Stand-in (stubs/) for the game: a client's lines for the sign it edited.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundSignUpdatePacket(BlockPos pos, String[] lines) implements Packet {
    public BlockPos getPos() {
        return pos;
    }

    public String[] getLines() {
        return lines;
    }
}
