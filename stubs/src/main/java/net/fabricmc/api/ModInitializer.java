// Stand-in (stubs/) for the game's mod loader: a mod's main entrypoint, called once at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
