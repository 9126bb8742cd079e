package com.valvirex.iidcontrolbase.data;

/**
 * A task colour, in hex without "#", for the dark and the light display modes.
 */
public class TaskColorData {
	private String color;
	private String lightColor;

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getLightColor() {
		return lightColor;
	}

	public void setLightColor(String lightColor) {
		this.lightColor = lightColor;
	}
}
