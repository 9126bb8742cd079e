package com.valvirex.iidcontrolbase.data;

/**
 * A width and height in pixels, as measured or wanted for a view.
 */
public class SizeData {
    public int width;
    public int height;

    public SizeData(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
