package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's Vec3: an immutable point or direction. */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(final BlockPos pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public static Vec3 atCenterOf(final BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public Vec3 add(final double dx, final double dy, final double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(final Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 subtract(final Vec3 other) {
        return add(-other.x, -other.y, -other.z);
    }

    public Vec3 multiply(final double fx, final double fy, final double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public Vec3 scale(final double factor) {
        return multiply(factor, factor, factor);
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double distanceToSqr(final Vec3 other) {
        return subtract(other).lengthSqr();
    }

    public double distanceTo(final Vec3 other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public boolean closerThan(final Vec3 other, final double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    /**
     * This stub has no equals or hashCode, so two Vec3 with the same coordinates are unequal,
     * whereas the game's Vec3 compares coordinates.
     */
    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
