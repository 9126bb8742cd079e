/*
 * Holds one license upgrade on top of BaseEditObject: public upgrade id and type, a quantity
 * starting at 1, a regeneration flag starting false, and a used flag.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

public class LicenseUpgradeObject extends BaseEditObject {
    public int upgradeId;
    public int upgradeType;
    public int quantity = 1;
    public boolean requiresRegen = false;
    public boolean used;

    public void setUpgradeId(int upgradeId) {
        this.upgradeId = upgradeId;
    }

    public void setRequiresRegen(boolean requiresRegen) {this.requiresRegen = requiresRegen;}


    public void setUpgradeType(int upgradeType) {
        this.upgradeType = upgradeType;
    }
}
