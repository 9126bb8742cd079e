/*
 * Fills in a user-choice rule's description from whichever entry in vinRules has the same value,
 * ignoring case. It then caches the result 2 on the rule. The map starts empty and is filled
 * through the one returned by getVinRules.
 */
package com.valvirex.iidcontrolbase.interpreters;

import com.valvirex.iidcontrolbase.data.RuleData;

import java.util.HashMap;

public class UserChoiceRuleInterpreter extends RuleInterpreter
{

	private HashMap<String, RuleData> vinRules;

	public UserChoiceRuleInterpreter()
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

	@Override
	public int interpretRule(RuleData rule)
	{

		// A rule already seen returns its cached value at once, so the scan below runs once per
		// RuleData until setWasInterpreted(false) is called.
		if (rule.isWasInterpreted())
		{
			return rule.getCachedValue();
		}

		// If several entries match, the last one in HashMap iteration order sets the description.
		for (String vinRuleKey : vinRules.keySet())
		{

			RuleData vinRule = vinRules.get(vinRuleKey);
			if (vinRule.getValue().equalsIgnoreCase(rule.getValue()))
			{
				rule.setDescription(vinRule.getDescription());
			}
		}

		rule.setWasInterpreted(true);
		rule.setCachedValue(2);
		return rule.getCachedValue();
	}

}
