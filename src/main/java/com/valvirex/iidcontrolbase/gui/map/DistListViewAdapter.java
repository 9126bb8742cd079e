package com.valvirex.iidcontrolbase.gui.map;

/**
 * The Class DistListViewAdapter.
 */
public class DistListViewAdapter 
{
}
