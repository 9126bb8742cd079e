/*
 * Selects which concrete cell layout CellView builds for a row.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

public enum CellViewType {
    SINGLE,
    DOUBLE_HORIZONTAL,
    DOUBLE_VERTICAL,
    WHEEL,
    TITLE
}
