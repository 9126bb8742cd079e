/*
 * Holds one parsed gauge layout: position and size expressions, visuals, value content, strings,
 * settings, nested sub-gauges and triggers. evaluate() recomputes all expressions, recursing into
 * each sub-gauge's current definition, only while settingsUpdated is set, and clears the flag
 * afterwards; setSettingsUpdated raises it here and in every sub-gauge. retrieveDefaultSettings
 * copies default values from this definition, its visual children and its sub-gauges into one
 * SavedGaugeSettings.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExpressionData;
import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GaugeDefinitionData implements ExpressionData
{
	private GRect pos;
	private GSize size;
	
	private boolean fixedRatio;
	private int version;
	
	private GaugeVisualDefinitionData visuals;
	private GaugeContentDefinitionData values;
	
	private String saveID;
	
	/**
	 * Starts true so the first evaluate() computes everything.
	 */
	private boolean settingsUpdated;
	
	private HashMap<String, GaugeStringData> strings = new HashMap<String, GaugeStringData>();
	private HashMap<String, GaugeSettingData> settings = new HashMap<String, GaugeSettingData>();
	/**
	 * Sub-gauges are reached through their currently selected definition, which must already be
	 * set.
	 */
	private ArrayList<GaugeData> subGauges = new ArrayList<GaugeData>();
	private ArrayList<GaugeTriggerData> triggers = new ArrayList<GaugeTriggerData>();
	
	public GaugeDefinitionData()
	{
		pos = new GRect();
		size = new GSize();
		fixedRatio = true;
		version = 0;
		settingsUpdated = true;
	}
	
	public String getSaveID()
	{
		return saveID;
	}
	
	public void setSaveID(String saveID)
	{
		this.saveID = saveID;
	}
	
	public GRect getPos()
	{
		return pos;
	}

	public GSize getSize()
	{
		return size;
	}

	public boolean isFixedRatio()
	{
		return fixedRatio;
	}
	
	public int getVersion()
	{
		return version;
	}

	public GaugeContentDefinitionData getValues()
	{
		return values;
	}
	
	public GaugeVisualDefinitionData getVisuals()
	{
		return visuals;
	}

	public HashMap<String, GaugeStringData> getStrings()
	{
		return strings;
	}

	public HashMap<String, GaugeSettingData> getSettings()
	{
		return settings;
	}

	public ArrayList<GaugeData> getSubGauges()
	{
		return subGauges;
	}
	
	public ArrayList<GaugeTriggerData> getTriggers()
	{
		return triggers;
	}

	public void setPos(GRect pos)
	{
		this.pos = pos;
	}

	public void setSize(GSize size)
	{
		this.size = size;
	}

	public void setFixedRatio(boolean fixedRatio)
	{
		this.fixedRatio = fixedRatio;
	}
	
	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setVisuals(GaugeVisualDefinitionData visuals)
	{
		this.visuals = visuals;
	}
	
	public void setValues(GaugeContentDefinitionData values)
	{
		this.values = values;
	}
	
	/**
	 * Each sub-gauge is flagged true whatever newValue is, so a later evaluate reaches them too.
	 */
	public void setSettingsUpdated(boolean newValue)
	{
		settingsUpdated = newValue;
		for (GaugeData sub : subGauges)
			sub.getCurrentDefinition().setSettingsUpdated(true);
	}

	@Override
	public void evaluate(HashMap<String, GapExpressionSetting> vars)
	{
		if(settingsUpdated)
		{
			pos.evaluate(vars);
			size.evaluate(vars);
			
			if(visuals != null)
				visuals.evaluate(vars);
			
			if(values != null)
				values.evaluate(vars);
			
			for (GaugeStringData str : strings.values())
				str.evaluate(vars);
			
			for (GaugeData gd : subGauges)
				gd.getCurrentDefinition().evaluate(vars);
			
			for (GaugeTriggerData gd : triggers)
				gd.evaluate(vars);
		}
		
		// Cleared even when nothing ran, so later calls skip work until setSettingsUpdated(true).
		settingsUpdated = false;
	}

	public void retrieveDefaultSettings(SavedGaugeSettings settings)
	{
		for(String settingKey : this.settings.keySet())
		{
			GaugeSettingData originalSetting = this.settings.get(settingKey);
			// Each saved entry takes the setting's default as raw value and keeps a link to the
			// setting, whose min and max later bound dragged values.
			SavedGaugeSettingData gsd = new SavedGaugeSettingData();
			gsd.setId(settingKey);
			gsd.setRawValue(originalSetting.getDefaultValue());
			gsd.setBoundSetting(originalSetting);
			
			settings.getSettings().put(settingKey, gsd);
		}
		
		if(values != null)
		{
			// A "unique" value type, in any case, selects one value: the first entry from the
			// values iterator, whose id must parse as an integer, so id "2" selects index 2; it is
			// stored under this definition's saveID.
			if(values.getType().equalsIgnoreCase("unique") && !values.getValues().isEmpty())
			{
				//TODO: For now we just select the first value, as a best guess.
				Map.Entry<String, GaugeValueDefinitionData> next = values.getValues().entrySet().iterator().next();
				int defaultValue = Integer.parseInt(next.getValue().getId());
				SavedGaugeValueSettingsData gvsd = settings.valueSettings(getSaveID());
				SavedGaugeValueData newData = new SavedGaugeValueData();
				newData.setValueIndex(defaultValue);
				gvsd.setValue(newData);
				gvsd.selectValue(defaultValue);
			}
		}
		
		// Visual children and sub-gauges add their own defaults into the same settings object.
		for(GaugeVisualElementData elementData : visuals.getChildren())
		{
			elementData.retrieveDefaultSettings(settings);
		}
		
		for(GaugeData child : subGauges)
		{
			child.retrieveDefaultSettings(settings);
		}
	}
}
