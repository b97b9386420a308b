/*
 * Exposes one end of a curved conveyor's shared inventory as a single-slot item handler.
 * Neighbours see and take the item nearest that end and drop whole stacks there. Every method
 * ignores the slot index and forwards to the inventory with the end flag.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor.transport;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class CurvedConveyorItemHandler implements IItemHandler {
    
    private final CurvedConveyorInventory inventory;
    /**
     * True selects the start of the curve and false the end; it decides which nearest-item, insert
     * and extract calls each method makes.
     */
    private final boolean atStart;
    
    public CurvedConveyorItemHandler(CurvedConveyorInventory inventory, boolean atStart) {
        this.inventory = inventory;
        this.atStart = atStart;
    }
    
    @Override
    public int getSlots() {
        // A single slot exposing the item nearest to this end
        return 1;
    }
    
    @Override
    public ItemStack getStackInSlot(int slot) {
        CurvedTransportedItem item = inventory.getNearestItem(atStart);
        return item != null ? item.stack : ItemStack.f_41583_;
    }
    
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Insertion is all-or-nothing: the stack is either fully taken (empty returned) or fully
        // handed back. A simulated call stops after the canInsert check without touching the
        // inventory.
        if (stack.m_41619_()) return ItemStack.f_41583_;
        if (!(atStart ? inventory.canInsertAtStart() : inventory.canInsertAtEnd())) {
            return stack; // Can't insert, return all
        }
        
        if (!simulate) {
            boolean inserted = atStart ? inventory.insertAtStart(stack) : inventory.insertAtEnd(stack);
            if (!inserted) return stack;
        }
        
        return ItemStack.f_41583_;
    }
    
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return inventory.extractNearest(atStart, amount, simulate);
    }
    
    @Override
    public int getSlotLimit(int slot) {
        // Fixed limit whatever the item. Because isItemValid accepts everything, only insertItem
        // decides whether a stack is taken.
        return 64;
    }
    
    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }
}
