/*
 * Declares an empty class with no fields or methods.
 */
package com.valvirex.iidcontrolbase.gui.map.datastructures;

public class OfflineMapSquareData {
}
