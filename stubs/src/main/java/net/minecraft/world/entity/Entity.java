package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's Entity: something in a world at a position. */
public class Entity {
    private final Level level;
    private Vec3 position;

    public Entity(final Level level, final double x, final double y, final double z) {
        this.level = level;
        this.position = new Vec3(x, y, z);
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    /**
     * Only the point changes here, whereas the game's setPos also moves the bounding box and the
     * cached block position.
     */
    public void setPos(final double x, final double y, final double z) {
        position = new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(Mth.floor(position.x), Mth.floor(position.y), Mth.floor(position.z));
    }

    public double distanceToSqr(final Vec3 point) {
        return position.distanceToSqr(point);
    }
}
