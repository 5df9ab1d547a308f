package me.server.antifreecam;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class AntiFreecamConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("antifreecam.json");

    private static AntiFreecamConfig current = new AntiFreecamConfig();

    // Ticks from a join to the first probe
    public int checkDelayTicks = 100;
    // Ticks a probe waits for its answer
    public int responseTimeoutTicks = 40;
    // Retries per key before the next key is probed
    public int maxCheckRetries = 2;
    // {mod} stands for the detected mod's name
    public String kickMessage = "Disallowed mod detected: {mod}";
    // An empty URL skips the update check or the version report
    public String updateCheckUrl = "";
    public String versionReportUrl = "";

    // Reads the config from disk, writing the defaults there on first run
    public static void load() {
        if (!Files.exists(CONFIG_PATH)) {
            current = new AntiFreecamConfig();
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            // Settings missing from the file keep their defaults; an empty file gives all defaults.
            AntiFreecamConfig loaded = GSON.fromJson(reader, AntiFreecamConfig.class);
            current = loaded != null ? loaded : new AntiFreecamConfig();
            AntiFreecamMod.LOGGER.info("[AntiFreecam] Loaded config from disk.");
        } catch (IOException | JsonParseException e) {
            AntiFreecamMod.LOGGER.error("[AntiFreecam] Failed to load config: {}", e.getMessage());
        }
    }

    private static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(current, writer);
            }
            AntiFreecamMod.LOGGER.info("[AntiFreecam] Wrote default config to disk.");
        } catch (IOException e) {
            AntiFreecamMod.LOGGER.error("[AntiFreecam] Failed to save config: {}", e.getMessage());
        }
    }

    public static AntiFreecamConfig get() {
        return current;
    }

    public String formatKickMessage(String mod) {
        return kickMessage.replace("{mod}", mod);
    }
}
