// Stand-in (stubs/) for the game: a packet between server and client.
package net.minecraft.network.protocol;

public interface Packet {
}
