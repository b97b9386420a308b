/*
 * Exposes one fixed point along a curved conveyor as a single-slot item handler over the shared
 * inventory. Reads and extractions look for the item nearest that point within a search window,
 * while insertion places a whole stack exactly at it. Every method ignores the slot index.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor.transport;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class CurvedConveyorSegmentItemHandler implements IItemHandler {
    
    private final CurvedConveyorInventory inventory;
    /**
     * Position along the curve this handler stands for, fixed at construction; all queries are
     * made relative to it.
     */
    private final float curveDistance;
    /**
     * Window passed with curveDistance when reading or extracting; insertion passes only the
     * distance itself.
     */
    private static final float SEARCH_RANGE = 1.0f;
    
    public CurvedConveyorSegmentItemHandler(CurvedConveyorInventory inventory, float curveDistance) {
        this.inventory = inventory;
        this.curveDistance = curveDistance;
    }
    
    @Override
    public int getSlots() {
        // A single slot exposing the item nearest to this segment
        return 1;
    }
    
    @Override
    public ItemStack getStackInSlot(int slot) {
        CurvedTransportedItem item = inventory.getNearestItemTo(curveDistance, SEARCH_RANGE);
        return item != null ? item.stack : ItemStack.f_41583_;
    }
    
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Empty input is treated as nothing to insert. Otherwise the stack is taken whole or
        // returned whole, and a simulated call only runs the canInsertAt check.
        if (stack.m_41619_()) return ItemStack.f_41583_;
        if (!inventory.canInsertAt(curveDistance)) {
            return stack; // Can't insert, return all
        }
        
        if (!simulate) {
            if (!inventory.insertAt(stack, curveDistance)) {
                return stack;
            }
        }
        
        return ItemStack.f_41583_;
    }
    
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return inventory.extractNearestTo(curveDistance, SEARCH_RANGE, amount, simulate);
    }
    
    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }
    
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
