/*
 * Keeps a connector type for each chain conveyor connection, keyed by the connection's offset from
 * this block, and makes that type persist and affect drops. Only non-CHAIN types are stored, so a
 * missing key means plain chain. The map is written to NBT after the entity's own write and
 * rebuilt after its read. Entries are dropped when a connection is removed. The chain-destroyed
 * handling is replaced so broken connections drop the connector's item in the amount its type
 * costs.
 */
package com.alvivia.createmoreconveyor.mixin;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChainConveyorBlockEntity.class, remap = false)
public abstract class ChainConveyorBlockEntityMixin implements ChainConveyorConnectorStorage {

    @Shadow
    public Set<BlockPos> connections;

    @Shadow
    public BlockPos chainDestroyedEffectToSend;

    @Unique
    private final Map<BlockPos, ConnectorType> cmc$connectorTypes = new Object2ObjectOpenHashMap<>();

    @Unique
    private ChainConveyorBlockEntity cmc$self() {
        return (ChainConveyorBlockEntity) (Object) this;
    }

    @Override
    public ConnectorType cmc$getConnectorType(BlockPos relativePos) {
        return cmc$connectorTypes.getOrDefault(relativePos, ConnectorType.CHAIN);
    }

    @Override
    public void cmc$setConnectorType(BlockPos relativePos, ConnectorType type) {
        // Storing CHAIN deletes the key rather than storing it, which lets write skip the tag
        // entirely when every connection is plain chain.
        if (type == ConnectorType.CHAIN) {
            cmc$connectorTypes.remove(relativePos);
        } else {
            cmc$connectorTypes.put(relativePos, type);
        }
    }

    @Override
    public void cmc$removeConnectorType(BlockPos relativePos) {
        cmc$connectorTypes.remove(relativePos);
    }

    @Override
    public Map<BlockPos, ConnectorType> cmc$getAllConnectorTypes() {
        // A read-only view of the live map, so callers see later changes but cannot modify it.
        return Collections.unmodifiableMap(cmc$connectorTypes);
    }

    @Inject(method = "removeConnectionTo", at = @At("RETURN"))
    private void cmc$removeConnector(BlockPos target, CallbackInfoReturnable<Boolean> cir) {
        // Clears the entry only when the original reports that a connection was actually removed.
        // The key uses the same relative form as storage, e.g. block (10,64,10) and target
        // (14,64,10) give (4,0,0).
        if (cir.getReturnValue()) {
            BlockPos relative = target.subtract(cmc$self().getBlockPos());
            cmc$connectorTypes.remove(relative);
        }
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void cmc$writeConnectorTypes(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // With nothing to store, the key is dropped instead of writing an empty list; read treats
        // a missing list as no entries.
        if (cmc$connectorTypes.isEmpty()) {
            tag.remove("ConnectorTypes");
            return;
        }
        ListTag list = new ListTag();
        cmc$connectorTypes.forEach((offset, type) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("Offset", NbtUtils.writeBlockPos(offset));
            entry.putString("Type", type.name());
            list.add(entry);
        });
        tag.put("ConnectorTypes", list);
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void cmc$readConnectorTypes(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Cleared first so types from a previous state do not survive a read whose tag has no
        // list. This runs at RETURN, so connections is already loaded and offsets without a live
        // connection are discarded.
        cmc$connectorTypes.clear();
        if (!tag.contains("ConnectorTypes", Tag.TAG_LIST)) {
            return;
        }
        ListTag list = tag.getList("ConnectorTypes", Tag.TAG_COMPOUND);
        for (Tag element : list) {
            CompoundTag entry = (CompoundTag) element;
            ConnectorType type = ConnectorType.fromName(entry.getString("Type"));
            if (type == ConnectorType.CHAIN) continue;
            NbtUtils.readBlockPos(entry, "Offset").ifPresent(offset -> {
                if (connections != null && connections.contains(offset)) {
                    cmc$connectorTypes.put(offset, type);
                }
            });
        }
    }

    /**
     * Fully replaces the original, since every path ends in cancel. The effect is sent before the
     * drop decision, so it also shows when there are no drops.
     */
    @Inject(method = "chainDestroyed", at = @At("HEAD"), cancellable = true)
    private void cmc$overrideChainDestroyed(BlockPos target, boolean spawnDrops, boolean sendEffect, CallbackInfo ci) {
        ChainConveyorBlockEntity self = cmc$self();

        if (sendEffect) {
            this.chainDestroyedEffectToSend = target;
            self.sendData();
        }

        if (!spawnDrops) {
            ci.cancel();
            return;
        }

        ConnectorType type = cmc$getConnectorType(target);
        int baseCost = ChainConveyorBlockEntity.getChainCost(target);
        // The cost comes from the connector type applied to the base chain cost for this offset,
        // and is clamped to zero or more.
        int totalCost = Math.max(type.costFor(baseCost), 0);
        Level level = self.getLevel();
        if (level == null) {
            ci.cancel();
            return;
        }

        boolean spawnedAlong = false;
        if (totalCost > 0) {
            spawnedAlong = self.forPointsAlongChains(target, totalCost, vec ->
                    level.addFreshEntity(new ItemEntity(level, vec.x, vec.y, vec.z, type.createStack(1))));
        }
        // Used when forPointsAlongChains reports false. The items pop at this block in stacks of
        // at most 64, e.g. a cost of 150 gives 64, 64 and 22.
        if (!spawnedAlong && totalCost > 0) {
            int remaining = totalCost;
            while (remaining > 0) {
                int batch = Math.min(remaining, 64);
                Block.popResource(level, self.getBlockPos(), type.createStack(batch));
                remaining -= batch;
            }
        }

        ci.cancel();
    }
}
