/*
 * Lists four layouts for showing values on the map, each with a short string code. toString gives
 * the code, and parseMode maps a code back to its layout.
 */
package com.valvirex.iidcontrolbase.gui.map.datastructures;

public enum MapValueDisplayMode {

	DisplayModeSingle, DisplayModeDouble, DisplayModeDoubleSide, DisplayModeQuarter;

	@Override
	public String toString() {
		switch (this) {
			case DisplayModeSingle:
				return "one";
			case DisplayModeDouble:
				return "two";
			case DisplayModeDoubleSide:
				return "two_side";
			case DisplayModeQuarter:
				return "four";
			default:
				return "";
		}
	}

	/**
	 * An unknown code falls back to DisplayModeSingle instead of failing, while a null str throws,
	 * because a switch on a String calls its hashCode.
	 */
	public static MapValueDisplayMode parseMode(String str) {
		switch (str) {
			case "one":
				return MapValueDisplayMode.DisplayModeSingle;
			case "two":
				return MapValueDisplayMode.DisplayModeDouble;
			case "four":
				return MapValueDisplayMode.DisplayModeQuarter;
			case "two_side":
				return MapValueDisplayMode.DisplayModeDoubleSide;
			default:
				return MapValueDisplayMode.DisplayModeSingle;
		}
	}
}
