/*
 * Describes one configurable option: its selectable values, constraints, default value and paid
 * and immutable flags. Each instance gets its own empty lists, and LicenseOptionXMLParser appends
 * to them directly.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import java.util.ArrayList;

public class OptionObject extends BaseEditObject {
    /**
     * Stays -1 until a licenseOption element sets it.
     */
    public int vehLink = -1;
    public ArrayList<OptionValueObject> values = new ArrayList<>();
    public ArrayList<OptionConstraint> constraints = new ArrayList<>();
    /**
     * Stays null until a value with isDefault set is linked to this option.
     */
    public OptionValueObject defaultValue;
    public boolean immutableOption = false;
    public boolean paidOption = false;

    public int getVehLink() {
        return vehLink;
    }

    public boolean isImmutableOption() {
        return immutableOption;
    }

    public boolean isPaidOption(){return paidOption;}

    public void setVehLink(int vehLink) {
        this.vehLink = vehLink;
    }

    public void setImmutableOption(boolean isImmutable) {
        this.immutableOption = isImmutable;
    }

    public void setPaidOption(boolean isPaid) {
        this.paidOption = isPaid;
    }
}
