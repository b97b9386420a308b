package com.alvivia.createmoreconveyor.content.connector;

/**
 * The 3D geometry of a connector element.
 */
public enum ConnectorGeometry {
    /** Crossed quads. */
    CROSS,
    /** Box with the texture on its faces. */
    BOX
}
