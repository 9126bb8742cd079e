/*
 * Declares one callback that receives a generated sharing code string.
 */
package com.valvirex.iidcontrolbase.gui.lv;

public interface ShareSelectionDelegate {
    void generatedSharingCode(String pass);
}
