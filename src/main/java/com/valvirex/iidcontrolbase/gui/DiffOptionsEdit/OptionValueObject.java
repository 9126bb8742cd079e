/*
 * Describes one selectable value of an option, with its numeric value, a default flag and its own
 * constraint list that the parser fills after a licenseValue element.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;

public class OptionValueObject extends BaseEditObject {
    /**
     * Stays -1 until a licenseValue element sets it.
     */
    public int vehOptLink = -1;
    public ArrayList<OptionConstraint> constraints = new ArrayList<>();
    public int value;
    public boolean isDefault;

    public int getVehOptLink() {
        return vehOptLink;
    }

    public void setVehOptLink(int vehOptLink) {
        this.vehOptLink = vehOptLink;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }


}
