/*
 * Describes one input field of a task screen. It holds the action names run for plus, minus and
 * validation, the targets for down, up and long presses, read and write flags, an optional type
 * definition, and the TaskVariableData holding the field's value. The value object always exists
 * from construction, and setFieldView ties it to the on-screen field so variable updates reach the
 * view.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskFieldView;

public class TaskFieldData {
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String id;
	private String plusAction;
	private String minusAction;
	private String validAction;
	private String downTarget;
	private String upTarget;
	private String longTarget;
	private boolean validWithColor;
	private String name= "";
	private FieldDefinitionData typeDefinition= null;
	private boolean canRead= false;
	private boolean canWrite= false;
	/**
	 * Created here so getVar never returns null before setVar is called, which getVariableForName
	 * relies on for 'f' names.
	 */
	private TaskVariableData var= new TaskVariableData();
	private TaskFieldView fieldView= null;
	
	public String getPlusAction() {
	    return plusAction;
	}
	
	public void setPlusAction(String plusAction)  {
		this.plusAction = plusAction;
	}
	
	public String getMinusAction() {
	    return minusAction;
	}
	
	public void setMinusAction(String minusAction) {
		this.minusAction = minusAction;
	}
	
	public String getValidAction() {
	    return validAction;
	}
	
	public void setValidAction(String validAction) {
		this.validAction = validAction;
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
	
	public boolean isValidWithColor() {
	    return validWithColor;
	}
	
	public void setValidWithColor(String valid) {

		// A missing attribute (null) and exactly "yes" both enable the flag. Any other text turns
		// it off, including "Yes", because the comparison is case-sensitive.
		this.validWithColor= (valid==null || valid.equals("yes"));

	}
	
	public TaskVariableData getVar() {
	    return var;
	}
	
	public void setVar(TaskVariableData var) {
		this.var = var;
	}
	
	public String getName() {
	    return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isCanRead() {
	    return canRead;
	}
	
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}
	
	public boolean isCanWrite() {
	    return canWrite;
	}
	
	public void setCanWrite(boolean canWrite)  {
		this.canWrite = canWrite;
	}
	
	
	public FieldDefinitionData getTypeDefinition() {
		return typeDefinition;
	}

	public void setTypeDefinition(FieldDefinitionData typeDefinition) {
		this.typeDefinition = typeDefinition;
	}
	
	public TaskFieldView getFieldView() {
		return fieldView;
	}

	public void setFieldView(TaskFieldView fieldView) {
		this.fieldView = fieldView;
		// Links the variable to the view so its update() calls reach the field. A variable passed
		// to setVar after this call has no view attached, so setVar must come first when both are
		// used.
		this.var.setView(fieldView);
	}

}
