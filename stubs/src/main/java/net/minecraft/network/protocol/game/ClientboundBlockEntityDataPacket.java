// Stand-in (stubs/) for the game: sends a client the data of a block entity.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

public record ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) implements Packet {
    /** The data is written with the registries of the level the block entity is in. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity,
            BiFunction<BlockEntity, RegistryAccess, CompoundTag> data) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(),
                data.apply(blockEntity, blockEntity.getLevel().registryAccess()));
    }
}
