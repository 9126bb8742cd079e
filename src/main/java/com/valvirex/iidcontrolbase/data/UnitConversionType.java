package com.valvirex.iidcontrolbase.data;

/**
 * The kind of quantity a conversion screen is opened for. Only used as a tag by
 * LVUnitConversionSetFragment.
 */
public class UnitConversionType {
}
