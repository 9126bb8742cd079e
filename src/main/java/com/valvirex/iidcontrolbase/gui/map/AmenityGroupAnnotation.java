/*
 * Holds a group of amenities in one list. The package-private constructor creates the list empty,
 * and the getter returns that same list.
 */
package com.valvirex.iidcontrolbase.gui.map;

import java.util.ArrayList;

public class AmenityGroupAnnotation {

    private ArrayList<AmenityData> amenities;

    public ArrayList<AmenityData> getAmenities() {
        return amenities;
    }

    AmenityGroupAnnotation() {
        this.amenities = new ArrayList<>();
    }
}
