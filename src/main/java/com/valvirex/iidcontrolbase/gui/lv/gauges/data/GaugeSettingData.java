/*
 * Plain holder for one gauge setting: string id, name and type, plus float default, current value,
 * minimum, maximum and step. No setter checks or clamps a value against the others.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

/**
 * One setting declared by a gauge definition, with its default, current value and range.
 */
public class GaugeSettingData {

	private String id;
	private String name;
	private String type;
	private float defaultValue;
	/**
	 * Set separately from defaultValue; nothing here starts it at the default or keeps it inside
	 * minValue..maxValue.
	 */
	private float currentValue;
	private float minValue;
	private float maxValue;
	private float step;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public float getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(float defaultValue) {
		this.defaultValue = defaultValue;
	}

	public float getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(float currentValue) {
		this.currentValue = currentValue;
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setStep(float step) {
		this.step = step;
	}
}
