/*
 * Declares an empty public class that has no fields or methods.
 */
package com.valvirex.iidcontrolbase.gui.map;

public class AmenitiesQuadTree {
}
