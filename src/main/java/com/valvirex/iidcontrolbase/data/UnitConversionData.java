package com.valvirex.iidcontrolbase.data;

/**
 * One conversion from a base unit to a displayed unit: converted = base * multiplier + offset.
 * Example: Celsius to Fahrenheit has multiplier 1.8 and offset 32, so 100 gives 212.
 */
public class UnitConversionData {
    private String baseUnit;
    private String convertedUnit;
    private String description;
    private float offset;
    private float multiplier = 1.0F;

    public String getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(String baseUnit) {
        this.baseUnit = baseUnit;
    }

    public String getConvertedUnit() {
        return convertedUnit;
    }

    public void setConvertedUnit(String convertedUnit) {
        this.convertedUnit = convertedUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public float getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(float multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * From the base unit to the converted unit.
     */
    public double convertTo(double value) {
        return value * multiplier + offset;
    }

    /**
     * From the converted unit back to the base unit. Example: 1.0 in gives 25.4 mm.
     */
    public double convertFrom(double value) {
        return (value - offset) / multiplier;
    }
}
