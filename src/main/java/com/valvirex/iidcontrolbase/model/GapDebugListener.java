/*
 * A callback contract with a single notifyDebug signal that carries no arguments.
 */
package com.valvirex.iidcontrolbase.model;

public interface GapDebugListener
{
	public void notifyDebug();
}
