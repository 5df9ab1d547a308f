/*
 * Keeps AntiFreecamMod.EXEMPTED in step with a pretty-printed JSON array of UUID strings in the
 * config directory. load adds the file's entries to the in-memory set, and save rewrites the whole
 * file from that set. I/O failures in either method are logged rather than thrown.
 */
package me.server.antifreecam;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

public class ExemptionStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path EXEMPTION_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("antifreecam-exemptions.json");

    // Loads the UUID exemption list from disk into memory
    public static void load() {
        // When no file exists yet, one is written from whatever the set holds, an empty array if
        // nothing was added, so it can be edited later.
        if (!Files.exists(EXEMPTION_PATH)) {
            save();
            return;
        }

        try (Reader reader = Files.newBufferedReader(EXEMPTION_PATH)) {
            // The anonymous TypeToken subclass keeps the List<String> element type that erasure
            // would otherwise drop.
            Type type = new TypeToken<List<String>>(){}.getType();
            List<String> uuidStrings = GSON.fromJson(reader, type);

            // Gson returns null for an empty file, which leaves the set untouched.
            if (uuidStrings == null) return;

            for (String s : uuidStrings) {
                try {
                    // Entries are only added, so anything already in EXEMPTED stays.
                    AntiFreecamMod.EXEMPTED.add(UUID.fromString(s));
                } catch (IllegalArgumentException ignored) {
                    // A malformed entry such as "abc" is skipped and the remaining entries still
                    // load.
                    AntiFreecamMod.LOGGER.warn("[AntiFreecam] Skipping invalid UUID in exemptions file: {}", s);
                }
            }

            // Reports the whole set's size, which includes members added before this load.
            AntiFreecamMod.LOGGER.info("[AntiFreecam] Loaded {} exemption(s) from disk.", AntiFreecamMod.EXEMPTED.size());

        } catch (IOException e) {
            AntiFreecamMod.LOGGER.error("[AntiFreecam] Failed to load exemptions: {}", e.getMessage());
        }
    }

    // Saves the current exemption set to disk
    public static void save() {
        try {
            Files.createDirectories(EXEMPTION_PATH.getParent());

            List<String> uuidStrings = new ArrayList<>();
            for (UUID id : AntiFreecamMod.EXEMPTED) {
                uuidStrings.add(id.toString());
            }

            // The default open options truncate the file, so it holds only the current set;
            // try-with-resources flushes it before the log line.
            try (Writer writer = Files.newBufferedWriter(EXEMPTION_PATH)) {
                GSON.toJson(uuidStrings, writer);
            }

            AntiFreecamMod.LOGGER.info("[AntiFreecam] Saved {} exemption(s) to disk.", uuidStrings.size());

        } catch (IOException e) {
            AntiFreecamMod.LOGGER.error("[AntiFreecam] Failed to save exemptions: {}", e.getMessage());
        }
    }
}
