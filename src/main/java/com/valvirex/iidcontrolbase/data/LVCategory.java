/*
 * Plain mutable record of a list category: a title plus opened and forced-opened flags.
 */
package com.valvirex.iidcontrolbase.data;

public class LVCategory {
	public String title;
	public boolean opened;
	public boolean forcedOpened;
}
