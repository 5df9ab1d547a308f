/*
 * Appends a timestamped detection record to a log file under the game directory, then messages
 * every online operator about the kick. A failed file write is printed to standard error and does
 * not stop the operator notices. Notices are skipped while AntiFreecamMod.SERVER is null.
 */
package me.server.antifreecam;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

public class DetectionLog {
    /**
     * Resolved once when the class loads; its parent logs folder is created again on each write.
     */
    private static final Path LOG_PATH = FabricLoader.getInstance()
            .getGameDir()
            .resolve("logs/antifreecam-detections.log");

    /**
     * Local time to the second on a 24-hour clock, with no time zone.
     */
    private static final DateTimeFormatter FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Writes a log entry and notifies all online operators
    public static void log(String playerName, UUID playerUuid, String modDetected) {
        String timestamp = LocalDateTime.now().format(FORMATTER);
        // The %n adds the platform line separator, so each appended entry stays on its own line.
        String line = String.format("[%s] DETECTED: %s (%s) had %s%n",
                timestamp, playerName, playerUuid, modDetected);

        // Write to log file
        try {
            Files.createDirectories(LOG_PATH.getParent());
            // CREATE with APPEND makes the first call create the file and later calls add to its
            // end instead of overwriting it.
            Files.writeString(LOG_PATH, line,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[AntiFreecam] Failed to write detection log: " + e.getMessage());
        }

        // Notify all online operators
        if (AntiFreecamMod.SERVER != null) {
            AntiFreecamMod.SERVER.getPlayerList().getPlayers().forEach(player -> {
                String name = player.getName().getString();
                // Operators are matched by exact player name against the op list, which is read
                // again for each online player.
                String[] opNames = AntiFreecamMod.SERVER.getPlayerList().getOps().getUserList();
                boolean isOp = Arrays.asList(opNames).contains(name);
                if (isOp) {
                    player.sendSystemMessage(Component.literal(
                            "§c[AntiFreecam] §f" + playerName +
                            " §cwas kicked for having §f" + modDetected));
                }
            });
        }
    }
}
