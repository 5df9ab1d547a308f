// Stand-in (stubs/) for the game: a block position in the world.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
