package me.server.antifreecam.mixin;

import me.server.antifreecam.AntiFreecamMod;
import me.server.antifreecam.DetectionLog;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Blocks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public class ServerPlayNetworkHandlerMixin {

    // The player this network handler belongs to
    @Shadow
    public ServerPlayer player;

    /**
     * Runs at HEAD and can cancel, so a probe reply is handled before vanilla processes the sign
     * update.
     */
    @Inject(method = "handleSignUpdate", at = @At("HEAD"), cancellable = true)
    private void checkForMods(ServerboundSignUpdatePacket packet, CallbackInfo ci) {
        BlockPos pendingPos = AntiFreecamMod.PENDING_CHECKS.get(player.getUUID());

        // Only intercept if this is our sign, not a real sign editor
        if (pendingPos == null || !packet.getPos().equals(pendingPos)) return;

        ci.cancel();

        // Clear all pending state
        AntiFreecamMod.PENDING_CHECKS.remove(player.getUUID());
        // Clearing timeout and retry state first means an answered check is not timed out or
        // retried.
        AntiFreecamMod.TIMEOUT_TICKS.remove(player.getUUID());
        AntiFreecamMod.RETRY_COUNT.remove(player.getUUID());

        // Remove our spoofed sign block
        player.connection.send(new ClientboundBlockUpdatePacket(pendingPos, Blocks.AIR.defaultBlockState()));

        // An answer to a timeout check ends the timeout phase: the client answers signs, so it stays.
        if (AntiFreecamMod.IN_TIMEOUT_CHECK.remove(player.getUUID()) != null) {
            AntiFreecamMod.TIMEOUT_FAILURES.remove(player.getUUID());
            AntiFreecamMod.TIMEOUT_CHECK_IDX.remove(player.getUUID());
            return;
        }

        // Get which check we were on
        int checkIndex = AntiFreecamMod.CHECK_INDEX.getOrDefault(player.getUUID(), 0);

        // Check if this response contains a detection
        String detected = AntiFreecamMod.getDetectedMod(checkIndex, packet.getLines());

        if (detected != null) {
            // Index is cleared before the disconnect so no check state outlives the kick.
            AntiFreecamMod.CHECK_INDEX.remove(player.getUUID());
            DetectionLog.log(player.getName().getString(), player.getUUID(), detected);
            player.connection.disconnect(Component.literal(AntiFreecamMod.config().formatKickMessage(detected)));
            return;
        }

        // No detection — advance to next check
        int nextIndex = checkIndex + 1;

        // A reply to any check but the last in MOD_CHECKS schedules the next check, and the reply
        // to the last ends the sequence.
        if (nextIndex < AntiFreecamMod.MOD_CHECKS.size()) {
            AntiFreecamMod.CHECK_INDEX.put(player.getUUID(), nextIndex);
            // Retries are counted per check, so each new check starts from zero.
            AntiFreecamMod.RETRY_COUNT.put(player.getUUID(), 0);
            // Queued on the server thread, so the next probe is sent from a later task, not from
            // inside this packet handler.
            AntiFreecamMod.SERVER.execute(() -> AntiFreecamMod.triggerDetection(player, AntiFreecamMod.SERVER, nextIndex));
        } else {
            // All checks passed — player is clean
            AntiFreecamMod.CHECK_INDEX.remove(player.getUUID());
        }
    }
}
