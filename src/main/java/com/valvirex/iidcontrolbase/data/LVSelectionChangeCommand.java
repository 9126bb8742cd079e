/*
 * Describes one list-selection change: a type (ADD, REMOVE or REMOVE_ALL), a position and an
 * attached object.
 */
package com.valvirex.iidcontrolbase.data;

public class LVSelectionChangeCommand {
	public static final int ADD = 0;
	public static final int REMOVE = 1;
	public static final int REMOVE_ALL = 2;
	public int position;
	public int type;
	public Object data;
}
