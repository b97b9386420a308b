package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's NbtUtils: a block position saved as three ints. */
public final class NbtUtils {
    private NbtUtils() {
    }

    public static Tag writeBlockPos(final BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(final CompoundTag tag, final String key) {
        return readBlockPos(tag.get(key));
    }

    /** Empty unless the tag holds exactly three ints. */
    public static Optional<BlockPos> readBlockPos(final Tag tag) {
        if (tag instanceof IntArrayTag ints && ints.value().length == 3) {
            return Optional.of(new BlockPos(ints.value()[0], ints.value()[1], ints.value()[2]));
        }
        return Optional.empty();
    }
}
