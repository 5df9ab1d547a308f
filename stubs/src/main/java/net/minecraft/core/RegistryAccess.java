// Stand-in (stubs/) for the game: the registries a level reads data with; the stand-in has none.
package net.minecraft.core;

public final class RegistryAccess {
}
