// Stand-in (stubs/) for the game: closes the screen a client has open.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundContainerClosePacket(int containerId) implements Packet {
}
