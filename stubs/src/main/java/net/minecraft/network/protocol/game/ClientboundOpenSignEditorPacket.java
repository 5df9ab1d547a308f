// Stand-in (stubs/) for the game: opens a client's sign editor on the sign at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundOpenSignEditorPacket(BlockPos pos, boolean isFrontText) implements Packet {
}
