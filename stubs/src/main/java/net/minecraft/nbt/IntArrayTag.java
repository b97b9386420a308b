package net.minecraft.nbt;

/** Stand-in for Minecraft's IntArrayTag. */
public record IntArrayTag(int[] value) implements Tag {
    @Override
    public int getId() {
        return TAG_INT_ARRAY;
    }
}
