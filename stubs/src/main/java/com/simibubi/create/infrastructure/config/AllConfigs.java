package com.simibubi.create.infrastructure.config;

/** Stand-in for Create's server config, with Create's defaults for chain conveyors. */
public final class AllConfigs {
    private static final CServer SERVER = new CServer();

    private AllConfigs() {
    }

    public static CServer server() {
        return SERVER;
    }

    public static final class CServer {
        public final CKinetics kinetics = new CKinetics();
    }

    public static final class CKinetics {
        public final ConfigInt maxChainConveyorLength = new ConfigInt(32);
        public final ConfigInt maxChainConveyorConnections = new ConfigInt(4);
    }

    /**
     * Fixed at construction: unlike Create's config values, no config file can change these.
     */
    public static final class ConfigInt {
        private final int value;

        ConfigInt(final int value) {
            this.value = value;
        }

        public int get() {
            return value;
        }
    }
}
