/*
 * Resolves an item or stack to a ConnectorType by testing each constant in declaration order. When
 * nothing matches, the result falls back to CHAIN, so callers never receive null.
 */
package com.alvivia.createmoreconveyor.content.connector;

import com.alvivia.createmoreconveyor.content.items.ConnectorType;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Utility helpers for matching items to {@link ConnectorType} instances.
 */
public final class ConnectorTypes {
    private ConnectorTypes() {
    }

    /**
     * An empty stack returns CHAIN at once. Otherwise, declaration order decides any overlap: if
     * COPPER falls back to the iron nugget, an iron nugget still resolves to IRON, because IRON is
     * checked first.
     */
    public static ConnectorType fromStack(final ItemStack stack) {
        if (stack.isEmpty()) {
            return ConnectorType.CHAIN;
        }
        for (final ConnectorType type : ConnectorType.values()) {
            if (type.matches(stack)) {
                return type;
            }
        }
        return ConnectorType.CHAIN;
    }

    public static ConnectorType fromItem(final Item item) {
        for (final ConnectorType type : ConnectorType.values()) {
            if (type.matches(item)) {
                return type;
            }
        }
        return ConnectorType.CHAIN;
    }
}
