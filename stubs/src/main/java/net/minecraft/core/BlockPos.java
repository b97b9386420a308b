package net.minecraft.core;

/** Stand-in for Minecraft's BlockPos: whole-number block coordinates, or an offset between two. */
public final class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos offset(final int dx, final int dy, final int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(final BlockPos other) {
        return offset(other.x, other.y, other.z);
    }

    public BlockPos subtract(final BlockPos other) {
        return offset(-other.x, -other.y, -other.z);
    }

    /** Squared distance from this block's centre to the point. */
    public double distToCenterSqr(final double px, final double py, final double pz) {
        final double dx = x + 0.5 - px;
        final double dy = y + 0.5 - py;
        final double dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(final Object o) {
        // Only another BlockPos can be equal here, whereas in the game equality is defined on
        // Vec3i, which BlockPos extends, so any position with the same coordinates matches.
        return o instanceof BlockPos other && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
