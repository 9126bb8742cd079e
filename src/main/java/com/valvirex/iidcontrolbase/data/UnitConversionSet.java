package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

/**
 * A named choice of conversions, one for each base unit it covers, applied together.
 */
public class UnitConversionSet {
    private final String name;
    private final ArrayList<UnitConversionData> conversions;

    public UnitConversionSet(String name, ArrayList<UnitConversionData> conversions) {
        this.name = name;
        this.conversions = conversions;
    }

    public String getName() {
        return name;
    }

    public ArrayList<UnitConversionData> getConversions() {
        return conversions;
    }
}
