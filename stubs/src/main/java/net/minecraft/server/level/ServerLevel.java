// Stand-in (stubs/) for the game server: a world; the stand-in keeps no blocks in it.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;

public class ServerLevel {
    private final RegistryAccess registryAccess = new RegistryAccess();

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
