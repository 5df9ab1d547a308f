// Stand-in (stubs/) for the game: the blocks the mod sends.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block OAK_SIGN = new Block("oak_sign");
}
