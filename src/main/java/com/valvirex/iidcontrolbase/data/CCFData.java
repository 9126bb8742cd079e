package com.valvirex.iidcontrolbase.data;

/**
 * The show/hide state of unsupported CCF values for the CCF selection screen.
 */
public class CCFData {
    private boolean showAll;
    private boolean showsAll;

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public boolean isShowsAll() {
        return showsAll;
    }

    public void setShowsAll(boolean showsAll) {
        this.showsAll = showsAll;
    }
}
