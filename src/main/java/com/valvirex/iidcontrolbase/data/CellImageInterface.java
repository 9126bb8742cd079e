package com.valvirex.iidcontrolbase.data;

import android.graphics.drawable.Drawable;

public interface CellImageInterface {
    /**
     * Returns the drawable to show for the given value.
     */
    public Drawable getImage(ValueData aValue);
}
