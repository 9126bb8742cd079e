/*
 * A plain holder of segmented icon bar options: minimum button size, orientation, and whether
 * section and row separators are enabled. Defaults are 0, horizontal, no section separators and
 * row separators on, and setters accept any value unchecked.
 */
package com.valvirex.iidcontrolbase.gui.map;

public class SegmentedIconBarLayout {

    private int minButtonSize = 0;
    private boolean isVertical = false;
    private boolean hasSectionSeparators = false;
    private boolean hasRowSeparators = true;
    
    public int getMinButtonSize() {
        return minButtonSize;
    }
    
    public void setMinButtonSize(int minButtonSize) {
        this.minButtonSize = minButtonSize;
    }
    
    public boolean isVertical() {
        return isVertical;
    }
    
    public void setVertical(boolean isVertical) {
        this.isVertical = isVertical;
    }
    
    public boolean hasSectionSeparators() {
        return hasSectionSeparators;
    }
    
    public void setHasSectionSeparators(boolean hasSectionSeparators) {
        this.hasSectionSeparators = hasSectionSeparators;
    }
    
    public boolean hasRowSeparators() {
        return hasRowSeparators;
    }

    public void setHasRowSeparators(boolean hasRowSeparators) {
        this.hasRowSeparators = hasRowSeparators;
    }
}
