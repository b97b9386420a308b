package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's Player: an inventory, a sneak state and a status line. */
public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    private boolean shiftKeyDown;
    /** The last message shown above the hotbar; null before any. */
    private Component statusLine;

    protected Player(final Level level) {
        super(level, 0, 0, 0);
    }

    public abstract boolean isCreative();

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(final boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /** Shows the message above the hotbar when overlay is set; the stand-in has no chat. */
    public void displayClientMessage(final Component message, final boolean overlay) {
        if (overlay) {
            statusLine = message;
        }
    }

    public Component getStatusLine() {
        return statusLine;
    }
}
