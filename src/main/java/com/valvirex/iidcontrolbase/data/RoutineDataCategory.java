/*
 * Two routine groupings, service and calibration, with no numeric codes attached.
 */
package com.valvirex.iidcontrolbase.data;

public enum RoutineDataCategory {
    SERVICE, CALIBRATION
}
