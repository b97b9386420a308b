package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's Level: block states and block entities by position, the entities added
 * to it, and what it sent out (block entity data for clients, sounds played) in lists a run can
 * read. One object serves as both the server's and the client's world, as in single player.
 * It is lit as an open world under the sky.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.withDefaultNamespace("overworld"));

    public final List<Entity> entities = new ArrayList<>();
    public final List<SoundEvent> playedSounds = new ArrayList<>();
    /** Block entity data sent to clients, oldest first. */
    public final List<CompoundTag> clientUpdates = new ArrayList<>();

    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public boolean setBlockAndUpdate(final BlockPos pos, final BlockState state) {
        destroyBlock(pos, false);
        blockStates.put(pos, state);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            final BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
            blockEntity.setLevel(this);
            blockEntities.put(pos, blockEntity);
        }
        return true;
    }

    /**
     * Removes the block, letting it react first. The stand-in's blocks have no loot of their own,
     * so dropBlock adds nothing.
     */
    public boolean destroyBlock(final BlockPos pos, final boolean dropBlock) {
        final BlockState state = blockStates.get(pos);
        if (state == null) {
            return false;
        }
        state.getBlock().onRemove(state, this, pos);
        blockStates.remove(pos);
        blockEntities.remove(pos);
        return true;
    }

    public BlockState getBlockState(final BlockPos pos) {
        return blockStates.get(pos);
    }

    @Override
    public BlockEntity getBlockEntity(final BlockPos pos) {
        return blockEntities.get(pos);
    }

    public boolean addFreshEntity(final Entity entity) {
        entities.add(entity);
        return true;
    }

    public void playSound(final Player player, final BlockPos pos, final SoundEvent sound, final SoundSource source) {
        playedSounds.add(sound);
    }

    public int getBrightness(final LightLayer layer, final BlockPos pos) {
        return layer == LightLayer.SKY ? 15 : 0;
    }
}
