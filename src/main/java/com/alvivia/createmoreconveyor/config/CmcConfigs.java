/*
 * Declares the add-on's server config: a connector length and a cost multiplier for each
 * configurable connector material. A static initializer runs a single spec builder through the
 * Server constructor, which defines every value, and then freezes it into SERVER_SPEC. The
 * entrypoint registers SERVER_SPEC. ConnectorType reads the values in SERVER through get() when it
 * works out ranges and costs, so changed config values take effect on the next call.
 */
package com.alvivia.createmoreconveyor.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Server-side configuration values for the add-on.
 */
public final class CmcConfigs {
    public static final ModConfigSpec SERVER_SPEC;
    public static final Server SERVER;

    static {
        // One builder is shared so that every value defined in the Server constructor belongs to
        // the same spec.
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SERVER = new Server(builder);
        // build() must run after the Server constructor. Any value defined after it would not be
        // part of the registered spec.
        SERVER_SPEC = builder.build();
    }

    private CmcConfigs() {
    }

    /**
     * Holds the live value handles. Each get() returns the loaded setting rather than a copy taken
     * at startup.
     */
    public static final class Server {
        public final ModConfigSpec.IntValue maxChainLength;
        public final ModConfigSpec.IntValue maxIronLength;
        public final ModConfigSpec.IntValue maxGoldLength;
        public final ModConfigSpec.IntValue maxCopperLength;
        public final ModConfigSpec.IntValue maxBrassLength;
        public final ModConfigSpec.IntValue maxZincLength;
        public final ModConfigSpec.IntValue maxRopeLength;
        public final ModConfigSpec.DoubleValue chainCostMultiplier;
        public final ModConfigSpec.DoubleValue ironCostMultiplier;
        public final ModConfigSpec.DoubleValue goldCostMultiplier;
        public final ModConfigSpec.DoubleValue copperCostMultiplier;
        public final ModConfigSpec.DoubleValue brassCostMultiplier;
        public final ModConfigSpec.DoubleValue zincCostMultiplier;
        public final ModConfigSpec.DoubleValue ropeCostMultiplier;

        Server(final ModConfigSpec.Builder builder) {
            // Every key below sits in the "connectors" section. For example, the gold length is
            // stored as connectors.maxGoldLength. The pop() at the end closes this section.
            builder.push("connectors");
            maxChainLength = builder
                .comment("Maximum Chain connector distance in blocks (still clamped by Create's own limit).")
                .defineInRange("maxChainLength", 32, 1, 128);
            maxIronLength = builder
                .comment("Maximum Iron Cable connector distance in blocks.")
                .defineInRange("maxIronLength", 64, 1, 128);
            maxGoldLength = builder
                .comment("Maximum Gold Cable connector distance in blocks.")
                .defineInRange("maxGoldLength", 96, 1, 128);
            maxCopperLength = builder
                .comment("Maximum Copper Cable connector distance in blocks.")
                .defineInRange("maxCopperLength", 48, 1, 128);
            maxBrassLength = builder
                .comment("Maximum Brass Cable connector distance in blocks.")
                .defineInRange("maxBrassLength", 80, 1, 128);
            maxZincLength = builder
                .comment("Maximum Zinc Cable connector distance in blocks.")
                .defineInRange("maxZincLength", 56, 1, 128);
            maxRopeLength = builder
                .comment("Maximum Rope connector distance in blocks.")
                .defineInRange("maxRopeLength", 32, 1, 128);

            // Multipliers accept values from 0.1 to 8.0. ConnectorType.costFor multiplies a base
            // cost by one of them and rounds up, so 1.5 applied to a base of 3 gives 5.
            chainCostMultiplier = builder
                .comment("Multiplier applied to chain cost when using vanilla chains.")
                .defineInRange("chainCostMultiplier", 1.0D, 0.1D, 8.0D);
            ironCostMultiplier = builder
                .comment("Multiplier applied to chain cost when using iron cables.")
                .defineInRange("ironCostMultiplier", 1.0D, 0.1D, 8.0D);
            goldCostMultiplier = builder
                .comment("Multiplier applied to chain cost when using gold cables.")
                .defineInRange("goldCostMultiplier", 1.5D, 0.1D, 8.0D);
            copperCostMultiplier = builder
                .comment("Multiplier applied to chain cost when using copper cables.")
                .defineInRange("copperCostMultiplier", 0.9D, 0.1D, 8.0D);
            brassCostMultiplier = builder
                .comment("Multiplier applied to chain cost when using brass cables.")
                .defineInRange("brassCostMultiplier", 1.25D, 0.1D, 8.0D);
            zincCostMultiplier = builder
                .comment("Multiplier applied to chain cost when using zinc cables.")
                .defineInRange("zincCostMultiplier", 1.05D, 0.1D, 8.0D);
            ropeCostMultiplier = builder
                .comment("Multiplier applied when using ropes.")
                .defineInRange("ropeCostMultiplier", 0.75D, 0.1D, 8.0D);
            // Closes the section opened by push(). Without this call, any later definitions would
            // fall into "connectors".
            builder.pop();
        }
    }
}
