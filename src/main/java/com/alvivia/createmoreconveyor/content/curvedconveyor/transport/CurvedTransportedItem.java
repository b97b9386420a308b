package com.alvivia.createmoreconveyor.content.curvedconveyor.transport;

import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Represents an item being transported on a curved conveyor.
 * Holds the item's position along the curve and its locking and processing state.
 */
public class CurvedTransportedItem {

    /**
     * Shared by all instances. It is only used to pick a random angle for items that are not
     * upright.
     */
    private static final Random R = new Random();

    public ItemStack stack;
    public float curveDistance;      // Position along the curve (0 to curveLength)
    public float prevCurveDistance;  // For interpolation
    public float sideOffset;         // Sideways offset
    public float prevSideOffset;
    public int angle;                // Zigzag angle
    public float insertedAt;         // Distance along curve where inserted
    public Direction insertedFrom;   // Which side it came from
    public boolean locked;           // Locked for processing
    public boolean lockedExternally; // Locked by external handler
    public int processingTime;       // Remaining processing time
    public FanProcessingType processedBy; // Fan processing type applied to this item

    public CurvedTransportedItem(ItemStack stack, float curveDistance) {
        this.stack = stack;
        this.curveDistance = curveDistance;
        this.prevCurveDistance = curveDistance;
        this.insertedAt = curveDistance;
        this.insertedFrom = Direction.UP; // Default

        // Upright items always use 180
        boolean isUpright = BeltHelper.isItemUpright(stack);
        this.angle = isUpright ? 180 : R.nextInt(360);
        // Maps angle 0..359 to an offset of about -0.167..0.166. For example, 90 gives -0.083 and
        // 180 gives 0.
        this.sideOffset = (this.angle - 180) / 1080f;
        this.prevSideOffset = this.sideOffset;
    }

    /**
     * Get the target side offset for zigzagging.
     */
    public float getTargetSideOffset() {
        return (angle - 180) / 1080f;
    }

    /**
     * Locked and ProcessingTime are written only when set. prevCurveDistance, lockedExternally and
     * processedBy are not stored and come back as defaults on read.
     */
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Stack", stack.m_41739_(new CompoundTag()));
        tag.m_128350_("Distance", curveDistance);
        tag.m_128350_("SideOffset", sideOffset);
        tag.m_128405_("Angle", angle);
        tag.m_128350_("InsertedAt", insertedAt);
        if (insertedFrom != null) {
            tag.m_128405_("InsertedFrom", insertedFrom.m_122411_());
        }
        if (locked) {
            tag.m_128379_("Locked", true);
        }
        if (processingTime > 0) {
            tag.m_128405_("ProcessingTime", processingTime);
        }
        return tag;
    }

    public static CurvedTransportedItem read(CompoundTag tag) {
        ItemStack stack = ItemStack.m_41712_(tag.m_128469_("Stack"));
        float distance = tag.m_128457_("Distance");
        // The constructor sets insertedAt to the distance and insertedFrom to UP, and may roll a
        // new angle. The tag values below override these only when present.
        CurvedTransportedItem item = new CurvedTransportedItem(stack, distance);
        item.sideOffset = tag.m_128457_("SideOffset");
        item.prevSideOffset = item.sideOffset;
        if (tag.m_128441_("Angle")) {
            item.angle = tag.m_128451_("Angle");
        }
        if (tag.m_128441_("InsertedAt")) {
            item.insertedAt = tag.m_128457_("InsertedAt");
        }
        if (tag.m_128441_("InsertedFrom")) {
            item.insertedFrom = Direction.m_122376_(tag.m_128451_("InsertedFrom"));
        }
        // Missing keys read as false and 0, matching what write skips.
        item.locked = tag.m_128471_("Locked");
        item.processingTime = tag.m_128451_("ProcessingTime");
        return item;
    }
}
