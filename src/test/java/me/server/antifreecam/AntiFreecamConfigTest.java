/*
 * Starts a server process in an empty folder and checks that the first start writes a config equal
 * to a default AntiFreecamConfig. It then edits that file and checks that the edits take effect
 * after antifreecam reload, in both the status reply and the kick message.
 */
package me.server.antifreecam;

import static me.server.antifreecam.AntiFreecamMod.MOD_CHECKS;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AntiFreecamConfigTest {

    @Test
    void firstStartWritesDefaultsAndReloadAppliesAnEdit() throws Exception {
        Path dir = TestServer.folder("config", null);
        Path file = dir.resolve("config/antifreecam.json");
        try (TestServer server = TestServer.process(dir)) {
            server.await("Server started");
            // Comparing parsed JSON trees ignores the pretty printing and spacing of the written
            // file.
            assertEquals(JsonParser.parseString(new Gson().toJson(new AntiFreecamConfig())), JsonParser.parseString(Files.readString(file)));

            JsonObject edited = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            edited.addProperty("maxCheckRetries", 5);
            edited.addProperty("kickMessage", "Gone: {mod}");
            Files.writeString(file, edited.toString());
            server.send("antifreecam reload", "antifreecam status", "join Kay " + MOD_CHECKS.get(0)[1], "antifreecam check Kay");

            assertTrue(server.await("Status:").endsWith("Max retries: 5"));
            // The kick shows the edited template, with {mod} replaced by the name of the first
            // check.
            assertTrue(server.await("[kicked Kay]").endsWith("] Gone: " + MOD_CHECKS.get(0)[0]));
        }
    }
}
