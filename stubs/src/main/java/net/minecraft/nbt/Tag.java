package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT tag: saved data as typed values. */
public interface Tag {
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;

    int getId();
}
