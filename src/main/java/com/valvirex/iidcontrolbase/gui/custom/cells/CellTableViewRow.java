/*
 * Holds one title and element text pair that CellTableView.addRow copies into a row view; addRow
 * reads the fields directly from within the package.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

public class CellTableViewRow {

    protected CharSequence title;
    protected CharSequence element;

    public CellTableViewRow(CharSequence title, CharSequence element) {
        this.title = title;
        this.element = element;
    }
}
