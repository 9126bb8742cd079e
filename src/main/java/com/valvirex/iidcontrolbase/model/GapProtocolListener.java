/*
 * A callback contract that hands a GapQueryData result to the implementer.
 */
package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.data.GapQueryData;

public interface GapProtocolListener
{
	public void notifyListener(GapQueryData pData);
}
