package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

/** Stand-in for Create's partial models; the chain conveyor's guard alone is drawn. */
public final class AllPartialModels {
    public static final PartialModel CHAIN_CONVEYOR_GUARD = PartialModel.of(Create.asResource("block/chain_conveyor/guard"));

    private AllPartialModels() {
    }
}
