// Stand-in (stubs/) for the game's mod loader: a mod's version, as its fabric.mod.json writes it.
package net.fabricmc.loader.api;

public record Version(String getFriendlyString) {
}
