/*
 * A callback contract that receives CarEvent notifications through notifyCar, one per call.
 */
package com.valvirex.iidcontrolbase.model;

public interface CarDataListener
{

	public void notifyCar(CarEvent pEvent);
}
