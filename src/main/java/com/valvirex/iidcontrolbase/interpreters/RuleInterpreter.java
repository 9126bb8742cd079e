package com.valvirex.iidcontrolbase.interpreters;

import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.HashMap;

/**
 * Base class for the interpreters that evaluate a rule for a particular piece of XML data (ECU/LV, etc).
 * <p>
 * At this level it only provides the text descriptions mapped to rule values and the lookup of the
 * registered interpreter for a rule; subclasses handle user choice and VIN based rules.
 */
public class RuleInterpreter
{

	/**
	 * Shared by every interpreter and keyed by rule value; addText stores the text under the
	 * value, so a later text for the same value replaces the earlier one.
	 */
	private static HashMap<String, String> ruleTexts = new HashMap<String, String>();
	private static HashMap<String, String> alternateTexts = new HashMap<String, String>();

	private boolean isUserChoice;
	private String ruleDescription;

	/**
	 * @return the ruleDescription
	 */
	public String getRuleDescription()
	{
		return ruleDescription;
	}

	/**
	 * @param ruleDescription
	 *            the ruleDescription to set
	 */
	public void setRuleDescription(String ruleDescription)
	{
		this.ruleDescription = ruleDescription;
	}

	/**
	 * @return the isUserChoice
	 */
	public boolean isUserChoice()
	{
		return isUserChoice;
	}

	/**
	 * @param isUserChoice
	 *            the isUserChoice to set
	 */
	public void setUserChoice(boolean isUserChoice)
	{
		this.isUserChoice = isUserChoice;
	}

	/**
	 * Provides the default value interpretation for the base class, which has no context for what to examine, but rather just sets the text description
	 * mapped to the given rule value.
	 * 
	 * @param data
	 *            the {@link RuleData} to use for the interpretation
	 * @return always 2
	 */
	public int interpretRule(RuleData data)
	{
		// A value with no registered text sets the description to null.
		data.setDescription(ruleTexts.get(data.getValue()));
		this.isUserChoice = false;
		return 2;
	}

	/**
	 * Tries the interpreter registered for the type, then for the subtype; if neither exists,
	 * returns a plain RuleInterpreter described by the subtype's text when the subtype is
	 * non-empty, else by the type's.
	 */
	public static RuleInterpreter getInterpreter(RuleData rule)
	{

		RuleInterpreter interpret = CarDataModel.getSharedInstance().getRuleInterpreters().get(rule.getType());
		if (interpret == null)
		{
			interpret = CarDataModel.getSharedInstance().getRuleInterpreters().get(rule.getSubtype());
		}
		if (interpret == null)
		{
			interpret = new RuleInterpreter();
			if (rule.getSubtype() != null && !rule.getSubtype().equalsIgnoreCase(""))
			{
				interpret.ruleDescription = ruleTexts.get(rule.getSubtype());
			}
			else
			{
				interpret.ruleDescription = ruleTexts.get(rule.getType());
			}
		}

		return interpret;
	}

	public static void addText(String pText, String pValue)
	{
		if (ruleTexts == null)
		{
			ruleTexts = new HashMap<String, String>();
		}
		ruleTexts.put(pValue, pText);
	}

	public static void clearRuleTexts()
	{
		ruleTexts = new HashMap<String, String>();
	}

	public static String alternateTextForValue(String iData)
	{
		if (iData == null)
		{
			return "";
		}
		// Null or unknown values give "" rather than null.
		return alternateTexts.get(iData) != null ? alternateTexts.get(iData) : "";
	}

	public static void addAlternateText(String iDescription, String iData)
	{
		if (alternateTexts == null)
		{
			alternateTexts = new HashMap<String, String>();
		}
		alternateTexts.put(iData, iDescription);
	}

	public static void clearAlternateTexts()
	{
		alternateTexts = new HashMap<String, String>();
	}
}
