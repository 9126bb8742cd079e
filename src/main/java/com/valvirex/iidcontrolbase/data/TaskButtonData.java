/*
 * Holds the setup of one task-screen button. This covers its id and name, its normal and pressed
 * image names, and target strings for up, down and long presses. It also keeps an optional bound
 * variable, a text size, and the TaskButton view once one is attached. Everything is plain get/set
 * state filled in by other code, and the only logic is the default in getTextSize. The "gui"
 * command in TaskCommandData reaches the view through getButton to change its text, colors,
 * visibility or enabled state.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.task.TaskButton;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

public class TaskButtonData {

    private String id;
    private String name;
    private String pressedImage;
    private String image;
    private String upTarget;
    private String downTarget;
    private String longTarget;
    /**
     * Stays null until setButton is called; until then a "gui" command aimed at this button id
     * does nothing.
     */
    private TaskButton button;
    private TaskVariableData var;
    private int textSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPressedImage() {
        return pressedImage;
    }

    public void setPressedImage(String pressedImage) {
        this.pressedImage = pressedImage;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUpTarget() {
        return upTarget;
    }

    public void setUpTarget(String upTarget) {
        this.upTarget = upTarget;
    }

    public String getDownTarget() {
        return downTarget;
    }

    public void setDownTarget(String downTarget) {
        this.downTarget = downTarget;
    }

    public String getLongTarget() {
        return longTarget;
    }

    public void setLongTarget(String longTarget) {
        this.longTarget = longTarget;
    }

    public TaskButton getButton() {
        return button;
    }

    public void setButton(TaskButton button) {
        this.button = button;
    }

    public TaskVariableData getVar() {
        return var;
    }

    public void setVar(TaskVariableData var) {
        this.var = var;
    }

    public int getTextSize() {
        // The unset default 0 and the IIDToolConsts.NA marker both mean no size was given and
        // yield 20; any other value, negatives included, is returned as is.
        if(textSize == IIDToolConsts.NA || textSize == 0) {
            return 20;
        }

        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

}
