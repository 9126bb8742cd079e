package com.valvirex.iidcontrolbase.interpreters;

/**
 * One manifest entry. vinMin and vinMax bound the vehicle number inclusively; isTrue chooses
 * whether qualifierValue applies inside that range or outside it; qualifier is matched against a
 * rule's type or subtype.
 */
public class VinManifestRule
{
	private int vinMin;
	private int vinMax;
	private boolean isTrue;
	private String qualifier;
	private String qualifierValue;

	/**
	 * Starts with the range 0..0 and empty strings, never null.
	 */
	public VinManifestRule()
	{
		vinMin = 0;
		vinMax = 0;
		isTrue = false;
		qualifier = "";
		qualifierValue = "";
	}

	/**
	 * @return the vinMin
	 */
	public int getVinMin()
	{
		return vinMin;
	}

	/**
	 * @param vinMin
	 *            the vinMin to set
	 */
	public void setVinMin(int vinMin)
	{
		this.vinMin = vinMin;
	}

	/**
	 * @return the vinMax
	 */
	public int getVinMax()
	{
		return vinMax;
	}

	/**
	 * @param vinMax
	 *            the vinMax to set
	 */
	public void setVinMax(int vinMax)
	{
		this.vinMax = vinMax;
	}

	/**
	 * @return the isTrue
	 */
	public boolean isTrue()
	{
		return isTrue;
	}

	/**
	 * @param isTrue
	 *            the isTrue to set
	 */
	public void setTrue(boolean isTrue)
	{
		this.isTrue = isTrue;
	}

	/**
	 * @return the qualifier
	 */
	public String getQualifier()
	{
		return qualifier;
	}

	/**
	 * @param qualifier
	 *            the qualifier to set
	 */
	public void setQualifier(String qualifier)
	{
		this.qualifier = qualifier;
	}

	/**
	 * @return the qualifierValue
	 */
	public String getQualifierValue()
	{
		return qualifierValue;
	}

	/**
	 * @param qualifierValue
	 *            the qualifierValue to set
	 */
	public void setQualifierValue(String qualifierValue)
	{
		this.qualifierValue = qualifierValue;
	}

}
