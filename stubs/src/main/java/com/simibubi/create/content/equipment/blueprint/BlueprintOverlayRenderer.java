package com.simibubi.create.content.equipment.blueprint;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Create's item requirement overlay: keeps what it was last asked to show. */
public final class BlueprintOverlayRenderer {
    public static ItemStack chainRequirement = ItemStack.EMPTY;
    public static boolean chainRequirementMet;

    private BlueprintOverlayRenderer() {
    }

    public static void displayChainRequirements(final Item chainItem, final int count, final boolean fulfilled) {
        chainRequirement = new ItemStack(chainItem, count);
        chainRequirementMet = fulfilled;
    }
}
