package com.valvirex.iidcontrolbase.gui.map.datastructures;

import java.util.ArrayList;
import java.util.List;

/**
 * Route graph edge: its length and the decimal indexes of its two vertices.
 */
public class GEdgeData {

    private double distance;
    private List<String> vertices = new ArrayList<String>();

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public List<String> getVertices() {
        return vertices;
    }
}
