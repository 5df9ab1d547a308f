// Stand-in (stubs/) for the mod loader's API: what sends packets to a joining player.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
