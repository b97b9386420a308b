/*
 * Lists the connector materials and gives each one an item, an optional item tag, default range
 * and cost figures, and config-driven range and cost lookups. Items are resolved lazily through
 * suppliers. This means the COPPER, BRASS and ZINC entries look up items in the create namespace
 * at call time and fall back to vanilla nuggets when those items are not registered. Matching
 * first tests the tag, when present, and then the exact item. Ranges and costs are read from
 * CmcConfigs.SERVER on each call, and fromName turns stored names back into constants.
 */
package com.alvivia.createmoreconveyor.content.items;

import com.alvivia.createmoreconveyor.config.CmcConfigs;
import com.alvivia.createmoreconveyor.registry.ModTags;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * High level categorization for connector variants.
 */
public enum ConnectorType {
    /**
     * CHAIN has a null tag, so it matches only the vanilla chain item. Several callers also use
     * CHAIN as the fallback type.
     */
    CHAIN(ResourceLocation.withDefaultNamespace("chain"), () -> Items.CHAIN, null, 32, 1.0f),
    IRON(ResourceLocation.withDefaultNamespace("iron_nugget"), () -> Items.IRON_NUGGET, ModTags.Items.IRON_CABLE, 64, 1.0f),
    GOLD(ResourceLocation.withDefaultNamespace("gold_nugget"), () -> Items.GOLD_NUGGET, ModTags.Items.GOLD_CABLE, 96, 1.5f),
    /**
     * These three entries use registryItem, so COPPER becomes the iron nugget and BRASS the gold
     * nugget whenever the item in the create namespace is absent.
     */
    COPPER(createLocation("copper_nugget"), registryItem(createLocation("copper_nugget"), () -> Items.IRON_NUGGET), ModTags.Items.COPPER_CABLE, 48, 0.9f),
    BRASS(createLocation("brass_nugget"), registryItem(createLocation("brass_nugget"), () -> Items.GOLD_NUGGET), ModTags.Items.BRASS_CABLE, 80, 1.25f),
    ZINC(createLocation("zinc_nugget"), registryItem(createLocation("zinc_nugget"), () -> Items.IRON_NUGGET), ModTags.Items.ZINC_CABLE, 56, 1.05f),
    DIAMOND(ResourceLocation.withDefaultNamespace("diamond"), () -> Items.DIAMOND, ModTags.Items.DIAMOND_CHAIN, 32, 1.0f),
    EMERALD(ResourceLocation.withDefaultNamespace("emerald"), () -> Items.EMERALD, ModTags.Items.EMERALD_CHAIN, 32, 1.0f),
    ROPE(ResourceLocation.withDefaultNamespace("lead"), () -> Items.LEAD, ModTags.Items.ROPE, 32, 0.75f);

    private final ResourceLocation itemId;
    private final Supplier<? extends Item> itemSupplier;
    private final TagKey<Item> tag;
    private final int defaultMaxRange;
    private final float costMultiplier;

    ConnectorType(final ResourceLocation itemId,
                  final Supplier<? extends Item> itemSupplier,
                  final TagKey<Item> tag,
                  final int defaultMaxRange,
                  final float costMultiplier) {
        this.itemId = itemId;
        this.itemSupplier = itemSupplier;
        this.tag = tag;
        this.defaultMaxRange = defaultMaxRange;
        this.costMultiplier = costMultiplier;
    }

    public ResourceLocation itemId() {
        return itemId;
    }

    public Item asItem() {
        return itemSupplier.get();
    }

    public TagKey<Item> tag() {
        return tag;
    }

    public ItemStack createStack(final int amount) {
        return new ItemStack(asItem(), amount);
    }

    /**
     * An empty stack never matches. The tag is tested first, so any tagged item counts even when
     * it differs from asItem().
     */
    public boolean matches(final ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        if (tag != null && stack.is(tag)) {
            return true;
        }
        return stack.is(asItem());
    }

    /**
     * Identity with asItem() is tested first. The tag check then goes through the item's default
     * stack, because the tag test is made on a stack.
     */
    public boolean matches(final Item item) {
        if (item == asItem()) {
            return true;
        }
        if (tag == null) {
            return false;
        }
        final ItemStack example = item.getDefaultInstance();
        return !example.isEmpty() && example.is(tag);
    }

    public int defaultMaxRange() {
        return defaultMaxRange;
    }

    public float costMultiplier() {
        return costMultiplier;
    }

    public double configuredMultiplier() {
        return switch (this) {
            case CHAIN -> CmcConfigs.SERVER.chainCostMultiplier.get();
            case IRON -> CmcConfigs.SERVER.ironCostMultiplier.get();
            case GOLD -> CmcConfigs.SERVER.goldCostMultiplier.get();
            case COPPER -> CmcConfigs.SERVER.copperCostMultiplier.get();
            case BRASS -> CmcConfigs.SERVER.brassCostMultiplier.get();
            case ZINC -> CmcConfigs.SERVER.zincCostMultiplier.get();
            case DIAMOND, EMERALD -> 1.0D;
            case ROPE -> CmcConfigs.SERVER.ropeCostMultiplier.get();
        };
    }

    /**
     * Multiplies the base cost by the configured multiplier, rounds up and never returns less than
     * 1. For example, a base of 3 with GOLD at 1.5 gives ceil(4.5) = 5, and a base of 0 gives 1.
     */
    public int costFor(final int baseCost) {
        final double multiplier = configuredMultiplier();
        return Math.max(1, Mth.ceil(baseCost * multiplier));
    }

    /**
     * DIAMOND and EMERALD share maxChainLength. The result is clamped to the range 1–256.
     */
    public int configuredMaxRange() {
        final int value = switch (this) {
            case CHAIN -> CmcConfigs.SERVER.maxChainLength.get();
            case IRON -> CmcConfigs.SERVER.maxIronLength.get();
            case GOLD -> CmcConfigs.SERVER.maxGoldLength.get();
            case COPPER -> CmcConfigs.SERVER.maxCopperLength.get();
            case BRASS -> CmcConfigs.SERVER.maxBrassLength.get();
            case ZINC -> CmcConfigs.SERVER.maxZincLength.get();
            case DIAMOND, EMERALD -> CmcConfigs.SERVER.maxChainLength.get();
            case ROPE -> CmcConfigs.SERVER.maxRopeLength.get();
        };
        return Mth.clamp(value, 1, 256);
    }

    /**
     * Only CHAIN, DIAMOND and EMERALD can be raised to Create's global maximum. For example, a
     * configured 32 with a global 48 gives 48. All other types return their configured range and
     * ignore the argument.
     */
    public int effectiveMaxRange(final int createGlobalMax) {
        final int configured = configuredMaxRange();
        if (this == CHAIN || this == DIAMOND || this == EMERALD) {
            return Math.max(configured, createGlobalMax);
        }
        return configured;
    }

    /**
     * A null or empty name gives CHAIN. valueOf is case-sensitive, so "iron" fails, while "CABLE"
     * in any case maps to IRON. Any other unknown name falls back to CHAIN.
     */
    public static ConnectorType fromName(final String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return CHAIN;
        }
        try {
            return valueOf(serialized);
        } catch (final IllegalArgumentException ex) {
            if ("CABLE".equalsIgnoreCase(serialized)) {
                return IRON;
            }
            return CHAIN;
        }
    }

    /**
     * Builds the key from the lower-case constant name, so ROPE becomes
     * connector.createmoreconveyor.rope.
     */
    public String translationKey() {
        return "connector.createmoreconveyor." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * The registry lookup happens on each get() rather than when the enum is initialized, so the
     * item is found only if it is registered by the time of the call.
     */
    private static Supplier<Item> registryItem(final ResourceLocation id, final Supplier<? extends Item> fallback) {
        return () -> BuiltInRegistries.ITEM.getOptional(id).orElseGet(fallback);
    }

    private static ResourceLocation createLocation(final String path) {
        return ResourceLocation.fromNamespaceAndPath("create", path);
    }
}
