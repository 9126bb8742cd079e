package com.valvirex.iidcontrolbase.data;

/**
 * A task data type (dtype): its name, the message shown when a field of it is edited, its colour
 * and its unit.
 */
public class FieldDefinitionData {
	private String name;
	private String editMessage;
	private String color;
	private String unit = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEditMessage() {
		return editMessage;
	}

	public void setEditMessage(String editMessage) {
		this.editMessage = editMessage;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
