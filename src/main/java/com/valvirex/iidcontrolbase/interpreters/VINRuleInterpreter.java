package com.valvirex.iidcontrolbase.interpreters;

import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.HashMap;

public class VINRuleInterpreter extends RuleInterpreter
{

	private int vinType;
	private HashMap<String, RuleData> vinRules;
	String vehicleValue;

	public VINRuleInterpreter()
	{
		vinRules = new HashMap<String, RuleData>();
	}

	/**
	 * @return the vinRules
	 */
	public HashMap<String, RuleData> getVinRules()
	{
		return vinRules;
	}

	/**
	 * @return the vinType
	 */
	public int getVinType()
	{
		return vinType;
	}

	/**
	 * @param vinType
	 *            the vinType to set
	 */
	public void setVinType(int vinType)
	{
		this.vinType = vinType;
	}

	/**
	 * @return the vehicleValue
	 */
	public String getVehicleValue()
	{
		return vehicleValue;
	}

	/**
	 * @param vehicleValue
	 *            the vehicleValue to set
	 */
	public void setVehicleValue(String vehicleValue)
	{
		this.vehicleValue = vehicleValue;
	}

	/*
	 * Interprets the rule against the VIN character selected by vinType. The rule keys are scanned from position 4 in steps of 2; a '!' marks a
	 * negated character. Rules restricted to another platform ("****" matches every platform) are skipped.
	 */
	@Override
	public int interpretRule(RuleData rule)
	{

		if (rule.isWasInterpreted())
		{
			return rule.getCachedValue();
		}

		VinData data = VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
		String vehiclePlatform = null;

		vehiclePlatform = data.vehiclePlatform();
		// Returns 0 without marking the rule interpreted, so a later call tries again.
		if (data.vinInfos == null)
		{
			return 0;
		}
		// vinType must be a valid index into vinInfos.
		int testChar = data.vinInfos[vinType];

		for (String vinRuleKey : vinRules.keySet())
		{

			RuleData vinRule = vinRules.get(vinRuleKey);
			if (!vinRule.getPlatform().equalsIgnoreCase("****") && !vinRule.getPlatform().equalsIgnoreCase(vehiclePlatform))
			{
				continue;
			}

			char[] p = vinRuleKey.toCharArray();
			boolean flagNegation = false;

			if (vinRule.getValue().equalsIgnoreCase(rule.getValue()))
			{
				rule.setDescription(vinRule.getDescription());
			}

			// From position 4, every second key character is tested against the VIN character. A
			// '!' moves the scan on by one and turns negation on, so for a tail "!K" at position 4
			// 'K' is tested negated.
			for (int i = 4; i < vinRuleKey.length(); i += 2)
			{

				if (p[i] == '!')
				{
					i++;
					flagNegation = true;
				}
				// A hit gives 1 when this vin rule's value equals the rule's value; negation
				// inverts that.
				if (p[i] == testChar)
				{
					rule.setWasInterpreted(true);
					// Read back through getVehicleValue by VinManifestRuleInterpreter.
					vehicleValue = vinRule.getValue();

					if (flagNegation)
					{
						rule.setCachedValue(!vinRule.getValue().equalsIgnoreCase(rule.getValue()) ? 1 : 0);
					}
					else
					{

						rule.setCachedValue(vinRule.getValue().equalsIgnoreCase(rule.getValue()) ? 1 : 0);
					}
					return rule.getCachedValue();
				}
			}

			// A negated key with no hit means the VIN character is outside the excluded set, so
			// the vin rule applies as a plain match.
			if(flagNegation )
			{
				vehicleValue = vinRule.getValue();
				rule.setWasInterpreted(true);
				rule.setCachedValue(vinRule.getValue().equalsIgnoreCase(rule.getValue()) ? 1 : 0);
				return rule.getCachedValue();
			}
		}

		// No vin rule decided, so 0 is cached.
		rule.setWasInterpreted(true);
		rule.setCachedValue(0);
		return rule.getCachedValue();
	}

}
