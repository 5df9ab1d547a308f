/*
 * Runs a moderator-only "antifreecam" command tree whose subcommands read and change the shared
 * static maps held by AntiFreecamMod. "check" resets a player's check index and retry count to
 * zero and sends the first sign probe at once. "exempt" and "unexempt" edit the exemption set and
 * persist it through ExemptionStore, and "reload" reloads the config and rebuilds that set from
 * the store. Player names and UUIDs are resolved from online players first and otherwise from the
 * server's usercache.json through one generic scanning helper. "history" reads the detection log
 * off the server thread and reports at most the last ten matching lines.
 */
package me.server.antifreecam;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public class AntiFreecamCommand {

    /**
     * Adds a listener to CommandRegistrationCallback that builds the whole tree each time the
     * event fires. The requires check sits on the root literal, so every subcommand below it needs
     * moderator permission.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(
                Commands.literal("antifreecam")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_MODERATOR))

                .then(Commands.literal("check")
                    .then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> {
                            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                            CommandSourceStack src = ctx.getSource();

                            // A player whose sign is still awaiting a reply is refused, because
                            // starting again would overwrite the pending position and deadline of
                            // the running probe. The return value 0 marks the command as failed.
                            if (AntiFreecamMod.PENDING_CHECKS.containsKey(target.getUUID())) {
                                src.sendSuccess(() -> Component.literal("§e[AntiFreecam] " + target.getName().getString() + " is already being checked."), false);
                                return 0;
                            }

                            // Setting index and retry count to zero restarts the probe at the
                            // first MOD_CHECKS entry, and later timeouts in the tick handler
                            // advance from there. SERVER is the instance the tick handler stores,
                            // not the command source's server.
                            AntiFreecamMod.CHECK_INDEX.put(target.getUUID(), 0);
                            AntiFreecamMod.RETRY_COUNT.put(target.getUUID(), 0);
                            AntiFreecamMod.triggerDetection(target, AntiFreecamMod.SERVER, 0);
                            src.sendSuccess(() -> Component.literal("§a[AntiFreecam] Checking " + target.getName().getString() + "..."), false);
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("reload")
                    .executes(ctx -> {
                        // Config is reloaded first. EXEMPTED is then cleared before the store is
                        // read, so the in-memory set is rebuilt from the store rather than merged
                        // with its previous contents.
                        AntiFreecamConfig.load();
                        AntiFreecamMod.EXEMPTED.clear();
                        ExemptionStore.load();
                        ctx.getSource().sendSuccess(() -> Component.literal("§a[AntiFreecam] Config and exemption list reloaded."), false);
                        return 1;
                    })
                )

                .then(Commands.literal("status")
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        // Pending counts only players with a sign awaiting a reply. Scheduled is
                        // the snapshot the tick handler takes at the start of each tick, so it can
                        // differ from the live map by the changes made since then.
                        int pending = AntiFreecamMod.PENDING_CHECKS.size();
                        int scheduled = AntiFreecamMod.SCHEDULED_CHECKS_SIZE;
                        src.sendSuccess(() -> Component.literal(
                            "§a[AntiFreecam] Status:\n" +
                            "§7  Pending checks: §f" + pending + "\n" +
                            "§7  Scheduled checks: §f" + scheduled + "\n" +
                            "§7  Mod checks configured: §f" + AntiFreecamMod.MOD_CHECKS.size() + "\n" +
                            "§7  Max retries: §f" + AntiFreecamConfig.get().maxCheckRetries
                        ), false);
                        return 1;
                    })
                )

                .then(Commands.literal("exempt")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> {
                            // word() accepts a single unquoted token, so the name must contain no
                            // spaces.
                            String playerName = StringArgumentType.getString(ctx, "player");
                            CommandSourceStack src = ctx.getSource();
                            MinecraftServer server = src.getServer();

                            // A player who is offline resolves only if usercache.json lists them,
                            // which is why the failure message asks for a past join.
                            UUID uuid = resolveUUID(server, playerName);
                            if (uuid == null) {
                                src.sendFailure(Component.literal("§c[AntiFreecam] Player '" + playerName + "' not found. They must have joined the server at least once."));
                                return 0;
                            }

                            // The set is updated before save so the persisted list includes this
                            // player; the scheduled check, in-flight sign, its deadline and the check
                            // index are dropped so no further keys are probed.
                            AntiFreecamMod.EXEMPTED.add(uuid);
                            AntiFreecamMod.SCHEDULED_CHECKS.remove(uuid);
                            AntiFreecamMod.PENDING_CHECKS.remove(uuid);
                            AntiFreecamMod.TIMEOUT_TICKS.remove(uuid);
                            AntiFreecamMod.CHECK_INDEX.remove(uuid);
                            // Saving comes after every map change, so the written list already
                            // contains this UUID.
                            ExemptionStore.save();

                            // Online status only picks the message tag. The exemption applies
                            // either way and is also checked at the player's next join.
                            boolean online = server.getPlayerList().getPlayer(uuid) != null;
                            String tag = online ? "" : " §7(offline)";

                            src.sendSuccess(() -> Component.literal("§a[AntiFreecam] " + playerName + tag + " is now exempt from checks."), false);
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("unexempt")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> {
                            String playerName = StringArgumentType.getString(ctx, "player");
                            CommandSourceStack src = ctx.getSource();
                            MinecraftServer server = src.getServer();

                            UUID uuid = resolveUUID(server, playerName);
                            if (uuid == null) {
                                src.sendFailure(Component.literal("§c[AntiFreecam] Player '" + playerName + "' not found. They must have joined the server at least once."));
                                return 0;
                            }

                            // Set.remove returns false when the UUID was absent, which serves as
                            // the "was not exempt" test and also skips the save.
                            if (!AntiFreecamMod.EXEMPTED.remove(uuid)) {
                                src.sendFailure(Component.literal("§e[AntiFreecam] " + playerName + " was not exempt."));
                                return 0;
                            }
                            ExemptionStore.save();

                            boolean online = server.getPlayerList().getPlayer(uuid) != null;
                            String tag = online ? "" : " §7(offline)";

                            src.sendSuccess(() -> Component.literal("§a[AntiFreecam] " + playerName + tag + " is no longer exempt."), false);
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("exemptlist")
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        MinecraftServer server = src.getServer();
                        
                        // An empty set still counts as success and returns 1.
                        if (AntiFreecamMod.EXEMPTED.isEmpty()) {
                            src.sendSuccess(() -> Component.literal("§a[AntiFreecam] No players are currently exempt."), false);
                            return 1;
                        }

                        StringBuilder sb = new StringBuilder("§a[AntiFreecam] Exempted players:\n");
                        for (UUID id : AntiFreecamMod.EXEMPTED) {
                            // Online players show their current name. Offline ones fall back to a
                            // usercache lookup, and then to the raw UUID string when the cache has
                            // no entry. Each offline entry re-reads and parses the cache file.
                            ServerPlayer online = server.getPlayerList().getPlayer(id);
                            String name;
                            String tag;
                            
                            if (online != null) {
                                name = online.getName().getString();
                                tag = "";
                            } else {
                                String cached = resolveNameFromUUID(id);
                                name = cached != null ? cached : id.toString();
                                tag = " §7(offline)";
                            }
                            sb.append("§7  - §f").append(name).append(tag).append("\n");
                        }
                        // The finished text is copied into a local so the sendSuccess lambda
                        // captures an effectively final value.
                        String msg = sb.toString();
                        src.sendSuccess(() -> Component.literal(msg), false);
                        return 1;
                    })
                )

                .then(Commands.literal("history")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(ctx -> {
                            String targetName = StringArgumentType.getString(ctx, "player");
                            CommandSourceStack src = ctx.getSource();

                            // Reading the log runs on CompletableFuture's default pool, so file
                            // I/O stays off the server thread. The command returns 1 right away,
                            // before any line is read, and the result is sent to the source later
                            // from that pool thread.
                            CompletableFuture.runAsync(() -> {
                                try {
                                    // The log path is taken relative to the game directory, not
                                    // the world folder.
                                    Path logPath = FabricLoader.getInstance().getGameDir().resolve("logs/antifreecam-detections.log");
                                    if (!Files.exists(logPath)) {
                                        src.sendSuccess(() -> Component.literal("§e[AntiFreecam] No detection log found."), false);
                                        return;
                                    }

                                    // The whole file is loaded, then filtered with a
                                    // case-sensitive substring test. The trailing space after the
                                    // name keeps a search for "Steve" from matching lines for
                                    // "Steve2".
                                    List<String> matches = Files.readAllLines(logPath).stream()
                                        .filter(line -> line.contains("DETECTED: " + targetName + " "))
                                        .collect(Collectors.toList());

                                    if (matches.isEmpty()) {
                                        src.sendSuccess(() -> Component.literal("§a[AntiFreecam] No detections found for " + targetName + "."), false);
                                        return;
                                    }

                                    StringBuilder sb = new StringBuilder("§a[AntiFreecam] History for §f" + targetName + "§a:\n");
                                    // Only the newest ten matches are shown. For example, 25
                                    // matches give start 15, so entries 15 to 24 are printed, and
                                    // 4 matches give start 0, so all are printed.
                                    int start = Math.max(0, matches.size() - 10);
                                    for (int i = start; i < matches.size(); i++) {
                                        sb.append("§7  ").append(matches.get(i)).append("\n");
                                    }
                                    String msg = sb.toString();
                                    src.sendSuccess(() -> Component.literal(msg), false);

                                } catch (IOException e) {
                                    // A read failure is reported to the issuer as a message
                                    // instead of being thrown out of the async task.
                                    src.sendSuccess(() -> Component.literal("§c[AntiFreecam] Failed to read log: " + e.getMessage()), false);
                                }
                            });
                            
                            return 1;
                        })
                    )
                )

                .then(Commands.literal("mods")
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        StringBuilder sb = new StringBuilder("§a[AntiFreecam] Detected mods list:\n");
                        // Entries are numbered from 1. check[0] is the display name and check[1]
                        // the translation key sent on the sign.
                        for (int i = 0; i < AntiFreecamMod.MOD_CHECKS.size(); i++) {
                            String[] check = AntiFreecamMod.MOD_CHECKS.get(i);
                            sb.append("§7  ").append(i + 1).append(". §f").append(check[0]).append(" §7(").append(check[1]).append(")\n");
                        }
                        String msg = sb.toString();
                        src.sendSuccess(() -> Component.literal(msg), false);
                        return 1;
                    })
                )
            )
        );
    }

    /**
     * Online lookup comes first. The cache fallback compares names ignoring case and returns the
     * first matching entry's UUID. An entry missing "name" or "uuid", or holding a malformed UUID,
     * throws inside the mapper. readFromUserCache catches that and ends the whole scan with null.
     */
    private static UUID resolveUUID(MinecraftServer server, String playerName) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(playerName);
        if (online != null) return online.getUUID();
        
        return readFromUserCache(entry -> {
            if (entry.get("name").getAsString().equalsIgnoreCase(playerName)) {
                return UUID.fromString(entry.get("uuid").getAsString());
            }
            return null;
        });
    }

    /**
     * The match compares against UUID.toString(), which is lowercase and hyphenated, so a cache
     * entry must store the UUID in exactly that form to be found.
     */
    private static String resolveNameFromUUID(UUID id) {
        return readFromUserCache(entry -> {
            if (entry.get("uuid").getAsString().equals(id.toString())) {
                return entry.get("name").getAsString();
            }
            return null;
        });
    }

    /**
     * The whole cache file is re-read and parsed on every call. The mapper returns null to mean
     * "no match, keep scanning", so it cannot yield null as a real result. The method returns null
     * when the file is missing, when no entry matches, or when any exception occurs, and logs a
     * warning only in the last case.
     */
    private static <T> T readFromUserCache(Function<JsonObject, T> mapper) {
        try {
            Path cachePath = FabricLoader.getInstance().getGameDir().resolve("usercache.json");
            if (!Files.exists(cachePath)) return null;

            JsonArray arr = JsonParser.parseString(Files.readString(cachePath)).getAsJsonArray();
            for (JsonElement el : arr) {
                T result = mapper.apply(el.getAsJsonObject());
                if (result != null) return result;
            }
        } catch (Exception e) {
            AntiFreecamMod.LOGGER.warn("[AntiFreecam] Failed to read usercache.json: {}", e.getMessage());
        }
        return null;
    }
}
