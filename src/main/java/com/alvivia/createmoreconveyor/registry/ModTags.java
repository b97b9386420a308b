/*
 * Declares item tag keys for other code to match items against. Each constant is built once, when
 * the nested Items class is first initialized, by passing a short path string through one shared
 * factory method.
 */
package com.alvivia.createmoreconveyor.registry;

import com.alvivia.createmoreconveyor.CreateMoreConveyor;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModTags {
    /**
     * The private constructor keeps this holder from being instantiated, since it only groups
     * nested tag classes.
     */
    private ModTags() {
    }

    public static final class Items {

        public static final TagKey<Item> IRON_CABLE = create("iron_cable");
        public static final TagKey<Item> GOLD_CABLE = create("gold_cable");
        public static final TagKey<Item> ROPE = create("rope");

        public static final TagKey<Item> COPPER_CABLE = create("copper_cable");
        public static final TagKey<Item> BRASS_CABLE = create("brass_cable");

        public static final TagKey<Item> ZINC_CABLE = create("zinc_cable");
        public static final TagKey<Item> DIAMOND_CHAIN = create("diamond_chain");
        public static final TagKey<Item> EMERALD_CHAIN = create("emerald_chain");

        public static final TagKey<Item> CONNECTORS = create("connectors");

        private Items() {
        }

        /**
         * Builds each key by turning the short id into a location with CreateMoreConveyor.id, then
         * handing that location to ItemTags.create.
         */
        private static TagKey<Item> create(String id) {
            return ItemTags.create(CreateMoreConveyor.id(id));
        }
    }
}
