package com.alvivia.createmoreconveyor.content.connector;

import com.alvivia.createmoreconveyor.content.items.ConnectorType;

import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Storage extension for chain conveyors, tracking the connector type of each connection end.
 */
public interface ChainConveyorConnectorStorage {
    /**
     * Keyed by the position of the connection's other end. The cmc$ prefix keeps these names from
     * clashing with members of the implementing class.
     */
    ConnectorType cmc$getConnectorType(BlockPos end);

    void cmc$setConnectorType(BlockPos end, ConnectorType type);

    void cmc$removeConnectorType(BlockPos end);

    Map<BlockPos, ConnectorType> cmc$getAllConnectorTypes();
}
