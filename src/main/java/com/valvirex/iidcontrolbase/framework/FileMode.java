package com.valvirex.iidcontrolbase.framework;

/**
 * Enum representing different file modes - car, device, or graph data
 */
public enum FileMode {
    /**
     * Order fixes each constant's ordinal; reordering changes those values.
     */
    CAR_DATA,
    DEVICE_DATA,
    GRAPH_DATA
}
