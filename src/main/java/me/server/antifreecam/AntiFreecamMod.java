/*
 * Tests a client for freecam mods by sending a fake oak sign at the player's block position whose
 * first line is a translatable key with a fallback string, then opening its editor and sending a
 * close right away. On join, a non-exempt player is scheduled checkDelayTicks ahead. The
 * end-of-tick handler starts due checks and handles expired reply deadlines, resending a key up to
 * maxCheckRetries times before CHECK_INDEX moves to the next MOD_CHECKS entry. Once the last key
 * times out, a second phase sends "key.attack" signs, and TIMEOUT_CHECK_COUNT unanswered ones log
 * a detection and kick the player. All per-player state lives in static concurrent maps keyed by
 * UUID, shared with the command class and cleared on disconnect.
 */
package me.server.antifreecam;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntiFreecamMod implements ModInitializer {

    public static final String MOD_ID = "antifreecam";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Used as the fallback text of the translated line. A reply whose first line equals this
     * string means the client did not know the key.
     */
    public static final String FALLBACK_SENTINEL = "VANILLA_NO_MOD";

    /**
     * Each entry is {display name, translation key}. List order is probe order, and CHECK_INDEX
     * values index into this list.
     */
    public static final List<String[]> MOD_CHECKS = List.of(
        new String[]{ "Freecam (hashalite)",    "key.freecam.toggle" },
        new String[]{ "FreeCam (Zergatul)",     "key.zergatul.freecam.toggle" },
        new String[]{ "Camera Enhancements",    "camenh.keybinds.freecam" },
        new String[]{ "Noclip",                 "key.noclip.toggle" },
        new String[]{ "Freecam (Easy)",         "key.easy-freecam.toggle_freecam" },
        new String[]{ "Camera Tweaks",          "key.cameratweaks.freecam" }
    );

    /**
     * Number of unanswered "key.attack" signs, counted in TIMEOUT_FAILURES, that leads to a kick.
     */
    public static final int TIMEOUT_CHECK_COUNT = 2;
    public static final String TIMEOUT_MOD_NAME = "WI Freecam / Sign-Blocking Mod";
    /**
     * SCHEDULED_CHECKS and TIMEOUT_TICKS hold server tick numbers (when to start, and the reply
     * deadline). PENDING_CHECKS holds the fake sign's position.
     */
    public static final Map<UUID, Integer> SCHEDULED_CHECKS  = new ConcurrentHashMap<>();
    public static final Map<UUID, Integer> CHECK_INDEX       = new ConcurrentHashMap<>();
    public static final Map<UUID, BlockPos> PENDING_CHECKS   = new ConcurrentHashMap<>();
    public static final Map<UUID, Integer> RETRY_COUNT       = new ConcurrentHashMap<>();
    public static final Map<UUID, Integer> TIMEOUT_TICKS     = new ConcurrentHashMap<>();
    public static final Set<UUID> EXEMPTED                   = ConcurrentHashMap.newKeySet();
    public static final Map<UUID, Boolean> IN_TIMEOUT_CHECK = new ConcurrentHashMap<>();
    public static final Map<UUID, Integer> TIMEOUT_FAILURES = new ConcurrentHashMap<>();
    public static final Map<UUID, Integer> TIMEOUT_CHECK_IDX = new ConcurrentHashMap<>();
    /**
     * Copied from SCHEDULED_CHECKS at the start of each tick for the status command. volatile lets
     * a read on another thread see the latest write.
     */
    public static volatile int SCHEDULED_CHECKS_SIZE = 0;
    /**
     * Stays null until the first end-of-tick event, which is also where it is refreshed.
     */
    public static MinecraftServer SERVER;

    public static AntiFreecamConfig config() { return AntiFreecamConfig.get(); }

    // This mod's version, as its fabric.mod.json gives it
    public static String version() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
    }

    @Override
    public void onInitialize() {
        // Config and exemptions load before any listener is registered, so config() and EXEMPTED
        // are ready when the first join or tick arrives.
        AntiFreecamConfig.load();
        ExemptionStore.load();
        UpdateChecker.checkAsync();
        VersionReporter.reportAsync();

        AntiFreecamCommand.register();

        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            UUID id = handler.player.getUUID();
            if (EXEMPTED.contains(id)) {
                return;
            }
            // The start tick is absolute. For example, joining at tick 1000 with a delay of 100
            // stores 1100, and the check fires at the first tick end where now is at least 1100.
            SCHEDULED_CHECKS.put(id, server.getTickCount() + config().checkDelayTicks);
            CHECK_INDEX.put(id, 0);
            RETRY_COUNT.put(id, 0);
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.player.getUUID();
            SCHEDULED_CHECKS.remove(id);
            CHECK_INDEX.remove(id);
            PENDING_CHECKS.remove(id);
            RETRY_COUNT.remove(id);
            TIMEOUT_TICKS.remove(id);
            IN_TIMEOUT_CHECK.remove(id);
            TIMEOUT_FAILURES.remove(id);
            TIMEOUT_CHECK_IDX.remove(id);
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            SERVER = server;
            int now = server.getTickCount();
            // The snapshot is taken before this tick removes due entries, so the status command
            // also counts entries fired during this tick.
            SCHEDULED_CHECKS_SIZE = SCHEDULED_CHECKS.size();

            Iterator<Map.Entry<UUID, Integer>> iter = SCHEDULED_CHECKS.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<UUID, Integer> entry = iter.next();
                // A due entry is removed whether or not the player is still online, so a missing
                // player's check is dropped rather than postponed. An index already past the list
                // sends nothing.
                if (entry.getValue() <= now) {
                    iter.remove();
                    ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                    if (player == null || player.connection == null) continue;
                    int idx = CHECK_INDEX.getOrDefault(player.getUUID(), 0);
                    if (idx < MOD_CHECKS.size()) {
                        triggerDetection(player, server, idx);
                    }
                }
            }

            var timeoutIter = TIMEOUT_TICKS.entrySet().iterator();
            while (timeoutIter.hasNext()) {
                var entry = timeoutIter.next();
                if (entry.getValue() > now) continue;

                timeoutIter.remove();
                UUID id = entry.getKey();
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // The deadline is discarded for a player who is gone. Their other maps are cleared
                // by the disconnect listener.
                if (player == null) continue;

                // In the timeout phase an expired deadline counts as one failure instead of a
                // retry.
                if (IN_TIMEOUT_CHECK.getOrDefault(id, false)) {
                    handleTimeoutCheckFailure(player, server, id);
                    continue;
                }

                // With maxCheckRetries 2, a key goes out once and is resent at retry counts 1 and
                // 2. The third expiry fails 2 < 2, so three sends are made before moving to the
                // next key.
                int retries = RETRY_COUNT.getOrDefault(id, 0);
                if (retries < config().maxCheckRetries) {
                    RETRY_COUNT.put(id, retries + 1);
                    PENDING_CHECKS.remove(id);
                    int idx = CHECK_INDEX.getOrDefault(id, 0);
                    triggerDetection(player, server, idx);
                } else {
                    PENDING_CHECKS.remove(id);
                    RETRY_COUNT.put(id, 0);
                    int nextIdx = CHECK_INDEX.getOrDefault(id, 0) + 1;
                    if (nextIdx < MOD_CHECKS.size()) {
                        CHECK_INDEX.put(id, nextIdx);
                        server.execute(() -> triggerDetection(player, server, nextIdx));
                    } else {
                        // Every key expired unanswered, so the index is dropped and the
                        // "key.attack" phase begins.
                        CHECK_INDEX.remove(id);
                        startTimeoutChecks(player, server);
                    }
                }
            }
        });
    }

    public static void startTimeoutChecks(ServerPlayer player, MinecraftServer server) {
        UUID id = player.getUUID();
        // Setting this flag routes the player's next expired deadline to handleTimeoutCheckFailure
        // instead of the key-retry logic.
        IN_TIMEOUT_CHECK.put(id, true);
        TIMEOUT_FAILURES.put(id, 0);
        TIMEOUT_CHECK_IDX.put(id, 0);
        RETRY_COUNT.put(id, 0);
        LOGGER.info("[AntiFreecam] Starting timeout checks for {}", player.getName().getString());
        sendTimeoutSign(player, server);
    }

    private static void sendTimeoutSign(ServerPlayer player, MinecraftServer server) {
        // The sign exists only in packets sent to this client. Nothing is placed in the server's
        // level, and the block entity is never added to a level.
        BlockPos signPos = new BlockPos(player.getBlockX(), player.getBlockY(), player.getBlockZ());

        player.connection.send(new ClientboundBlockUpdatePacket(signPos, Blocks.OAK_SIGN.defaultBlockState()));

        SignBlockEntity fakeSign = new SignBlockEntity(signPos, Blocks.OAK_SIGN.defaultBlockState());
        fakeSign.setLevel(server.overworld());

        player.connection.send(ClientboundBlockEntityDataPacket.create(fakeSign,
            (be, reg) -> buildSignNbt("key.attack")
        ));

        // true opens the front side, whose first line holds the translated key. A close for
        // container id 0 follows at once.
        player.connection.send(new ClientboundOpenSignEditorPacket(signPos, true));
        player.connection.send(new ClientboundContainerClosePacket(0));

        PENDING_CHECKS.put(player.getUUID(), signPos);
        // The reply deadline is absolute. For example, tick 2000 plus a 40-tick timeout gives
        // 2040, and the tick handler treats it as expired once now reaches 2040.
        TIMEOUT_TICKS.put(player.getUUID(), server.getTickCount() + config().responseTimeoutTicks);

        // The index is shown 1-based against TIMEOUT_CHECK_COUNT, for example "1/2".
        LOGGER.info("[AntiFreecam] Timeout check {}/{} sent to {}", 
            TIMEOUT_CHECK_IDX.getOrDefault(player.getUUID(), 0) + 1, TIMEOUT_CHECK_COUNT, player.getName().getString());
    }

    private static void handleTimeoutCheckFailure(ServerPlayer player, MinecraftServer server, UUID id) {
        PENDING_CHECKS.remove(id);

        // With TIMEOUT_CHECK_COUNT 2, the first failure gives 1, so another sign is sent. The
        // second gives 2, which logs the detection and kicks the player.
        int failures = TIMEOUT_FAILURES.getOrDefault(id, 0) + 1;
        TIMEOUT_FAILURES.put(id, failures);

        LOGGER.info("[AntiFreecam] Timeout check failed for {} ({}/{} failures)", 
            player.getName().getString(), failures, TIMEOUT_CHECK_COUNT);

        if (failures >= TIMEOUT_CHECK_COUNT) {
            // The timeout-phase maps are cleared before the kick.
            IN_TIMEOUT_CHECK.remove(id);
            TIMEOUT_FAILURES.remove(id);
            TIMEOUT_CHECK_IDX.remove(id);
            RETRY_COUNT.remove(id);

            DetectionLog.log(player.getName().getString(), id, TIMEOUT_MOD_NAME);
            player.connection.disconnect(Component.literal(config().formatKickMessage(TIMEOUT_MOD_NAME)));
        } else {
            int nextIdx = TIMEOUT_CHECK_IDX.getOrDefault(id, 0) + 1;
            TIMEOUT_CHECK_IDX.put(id, nextIdx);
            RETRY_COUNT.put(id, 0);
            server.execute(() -> sendTimeoutSign(player, server));
        }
    }

    // Sends a fake sign whose first line translates the checked mod's key, opens and immediately closes its editor.
    public static void triggerDetection(ServerPlayer player, MinecraftServer server, int checkIndex) {
        // checkIndex must lie within MOD_CHECKS, or List.get throws. The tick handler checks the
        // bound, and the check command passes 0.
        String translationKey = MOD_CHECKS.get(checkIndex)[1];
        BlockPos signPos = new BlockPos(player.getBlockX(), player.getBlockY(), player.getBlockZ());

        player.connection.send(new ClientboundBlockUpdatePacket(signPos, Blocks.OAK_SIGN.defaultBlockState()));

        SignBlockEntity fakeSign = new SignBlockEntity(signPos, Blocks.OAK_SIGN.defaultBlockState());
        fakeSign.setLevel(server.overworld());

        player.connection.send(ClientboundBlockEntityDataPacket.create(fakeSign,
            (be, reg) -> buildSignNbt(translationKey)
        ));

        player.connection.send(new ClientboundOpenSignEditorPacket(signPos, true));
        player.connection.send(new ClientboundContainerClosePacket(0));

        PENDING_CHECKS.put(player.getUUID(), signPos);
        TIMEOUT_TICKS.put(player.getUUID(), server.getTickCount() + config().responseTimeoutTicks);
    }

    /**
     * Builds sign block-entity NBT. The front has four lines: a "translate" component with the
     * sentinel as its fallback, then three empty texts. The back has four empty texts, and the
     * sign is not waxed.
     */
    private static CompoundTag buildSignNbt(String translationKey) {
        CompoundTag nbt = new CompoundTag();

        ListTag frontMessages = new ListTag();
        CompoundTag detectLine = new CompoundTag();
        detectLine.putString("translate", translationKey);
        detectLine.putString("fallback", FALLBACK_SENTINEL);
        frontMessages.add(detectLine);
        for (int i = 0; i < 3; i++) {
            CompoundTag e = new CompoundTag();
            e.putString("text", "");
            frontMessages.add(e);
        }
        CompoundTag frontText = new CompoundTag();
        frontText.put("messages", frontMessages);
        frontText.putString("color", "black");
        frontText.putBoolean("has_glowing_text", false);
        nbt.put("front_text", frontText);

        ListTag backMessages = new ListTag();
        for (int i = 0; i < 4; i++) {
            CompoundTag e = new CompoundTag();
            e.putString("text", "");
            backMessages.add(e);
        }
        CompoundTag backText = new CompoundTag();
        backText.put("messages", backMessages);
        backText.putString("color", "black");
        backText.putBoolean("has_glowing_text", false);
        nbt.put("back_text", backText);

        nbt.putBoolean("is_waxed", false);

        return nbt;
    }

    /**
     * Only the first line is inspected. Null or empty input, or a first line equal to the
     * sentinel, yields null, meaning no mod was found. Any other text yields the display name of
     * the entry at checkIndex.
     */
    public static String getDetectedMod(int checkIndex, String[] lines) {
        if (lines == null || lines.length == 0) return null;
        String line = lines[0];
        if (FALLBACK_SENTINEL.equals(line)) return null;
        return MOD_CHECKS.get(checkIndex)[0];
    }
}
