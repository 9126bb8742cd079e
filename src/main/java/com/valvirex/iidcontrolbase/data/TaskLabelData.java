/*
 * Describes one text label of a task screen: its view, the variable holding its text, and the
 * targets for down, up and long presses. The text accessors read and write through that variable.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskLabelView;

public class TaskLabelData {
	private TaskLabelView label;
	/**
	 * Starts null, so setVar must be called before getText or setText.
	 */
	private TaskVariableData var;
	private String downTarget;
	private String upTarget;
	private String longTarget;
	
	public TaskLabelView getLabel() {
	    return label;
	}
	
	public void setLabel(TaskLabelView label) {
		this.label = label;
	}
	
	public TaskVariableData getVar() {
	    return var;
	}
	
	public void setVar(TaskVariableData var) {
		this.var = var;
	}
	
	public String getText() {
	    return var.getStringValue();
	}
	
	public void setText(String text) {
		// Goes through TaskVariableData.setStringValue, so the variable's mask or length rules
		// also apply to label text.
		var.setStringValue(text);
	}
	
	public String getDownTarget() {
	    return downTarget;
	}
	
	public void setDownTarget(String downTarget) {
		this.downTarget = downTarget;
	}
	
	public String getUpTarget() {
	    return upTarget;
	}
	
	public void setUpTarget(String upTarget) {
		this.upTarget = upTarget;
	}
	
	public String getLongTarget() {
	    return longTarget;
	}
	
	public void setLongTarget(String longTarget) {
		this.longTarget = longTarget;
	}
	
}
