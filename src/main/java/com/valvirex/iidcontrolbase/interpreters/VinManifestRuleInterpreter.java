/*
 * Decides a rule from manifest rules chosen by the connected vehicle's platform, model year and
 * type, with engine volume tried first. interpretRule decodes the current device's VIN and runs
 * the VIN interpreters registered for YEAR, Type and CM_QUAL_ENGINE_VOLUME to read their vehicle
 * values. It then builds the lookup key and scans the listed rules, returning 1 or 0 when a rule
 * applies and 2 otherwise. The static map is filled by addVinManifestRule and emptied by
 * clearManifestRules.
 */
package com.valvirex.iidcontrolbase.interpreters;

import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.ArrayList;
import java.util.HashMap;

public class VinManifestRuleInterpreter extends RuleInterpreter
{

	private static HashMap<String, ArrayList<VinManifestRule>> manifestRules;

	/*
	 * Interprets the Rule with these VinManifestRules by using the YEAR, Type, and CM_QUAL_ENGINE_VOLUME values of the current vehicle, and checking
	 * the given value against the VinManifestRules defined for that particular vehicle. 
	 */
	@Override
	public int interpretRule(RuleData rule)
	{
		VinData data = VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
		String vehiclePlatform = data.vehiclePlatform();
		int vehicleNumber = data.vehicleNumber();

		// A VIN without a usable vehicle number is left undecided (2), the same result as when no
		// manifest rule applies.
		if (vehicleNumber == -1)
		{
			return 2;
		}

		RuleData vinYearData = new RuleData();
		vinYearData.setType("YEAR");
		vinYearData.setValue("");
		// Reuses one RuleData with an empty value, so only the interpreter's vehicleValue side
		// effect matters here. The cast requires that a VINRuleInterpreter is registered for each
		// of the three types.
		VINRuleInterpreter yearRuleInterpreter = (VINRuleInterpreter) RuleInterpreter.getInterpreter(vinYearData);
		yearRuleInterpreter.interpretRule(vinYearData);
		String vinYear = yearRuleInterpreter.getVehicleValue();
		vinYearData.setType("Type");
		// Resetting this flag is needed because VINRuleInterpreter otherwise returns the cached
		// value early, skipping the scan and leaving its vehicleValue unchanged.
		vinYearData.setWasInterpreted(false);
		VINRuleInterpreter typeRuleInterpreter = (VINRuleInterpreter) RuleInterpreter.getInterpreter(vinYearData);
		typeRuleInterpreter.interpretRule(vinYearData);
		String vinType = typeRuleInterpreter.getVehicleValue();
		vinYearData.setType("CM_QUAL_ENGINE_VOLUME");
		vinYearData.setWasInterpreted(false);
		VINRuleInterpreter engVolumeRuleInterpreter = (VINRuleInterpreter) RuleInterpreter.getInterpreter(vinYearData);
		engVolumeRuleInterpreter.interpretRule(vinYearData);
		String vinEngVolume = engVolumeRuleInterpreter.getVehicleValue();

		// For example, platform "AB", year "2010", type "X" and volume "2.0" give "AB_2010_X" and
		// then "AB_2010_X_2.0".
		String ruleKey = String.format("%s_%s_%s", vehiclePlatform, vinYear, vinType);
		String ruleKeyWithEngVolume = String.format("%s_%s", ruleKey, vinEngVolume);

		// The more specific key with engine volume is tried first, and the key without it is the
		// fallback.
		ArrayList<VinManifestRule> myRules = manifestRules.get(ruleKeyWithEngVolume);
		if (myRules == null)
		{
			myRules = manifestRules.get(ruleKey);
		}

		if (myRules != null)
		{
			for (VinManifestRule manifestRule : myRules)
			{
				// The rule qualifies if either its type or its subtype equals the qualifier,
				// ignoring case.
				if (rule.getType().equalsIgnoreCase(manifestRule.getQualifier()) || rule.getSubtype().equalsIgnoreCase(manifestRule.getQualifier()))
				{
					// The range is inclusive. An isTrue rule applies inside it and a false one
					// outside it. The first applicable rule returns 1 if the rule's value equals
					// qualifierValue, else 0.
					if (vehicleNumber >= manifestRule.getVinMin() && vehicleNumber <= manifestRule.getVinMax())
					{
						if (manifestRule.isTrue())
						{
							rule.setCachedValue(rule.getValue().equalsIgnoreCase(manifestRule.getQualifierValue()) ? 1 : 0);
							return rule.getCachedValue();
						}
					}
					else
					{
						if (!manifestRule.isTrue())
						{
							rule.setCachedValue(rule.getValue().equalsIgnoreCase(manifestRule.getQualifierValue()) ? 1 : 0);
							return rule.getCachedValue();
						}
					}
				}
			}
		}

		// The result 2 means no manifest rule decided this rule.
		return 2;
	}

	/**
	 * Adds the rule to the list of rules stored under the given key.
	 * 
	 * @param rule
	 * @param key
	 */
	public static void addVinManifestRule(VinManifestRule rule, String key)
	{
		if (manifestRules == null)
		{
			manifestRules = new HashMap<String, ArrayList<VinManifestRule>>();
		}
		ArrayList<VinManifestRule> rulesArray = manifestRules.get(key);
		if (rulesArray == null)
		{
			rulesArray = new ArrayList<VinManifestRule>();
			manifestRules.put(key, rulesArray);
		}

		// Duplicates are kept, and insertion order is the order interpretRule checks them in.
		rulesArray.add(rule);
	}

	public static void clearManifestRules()
	{
		if (manifestRules == null)
		{
			manifestRules = new HashMap<String, ArrayList<VinManifestRule>>();
		}

		manifestRules.clear();
	}

}
