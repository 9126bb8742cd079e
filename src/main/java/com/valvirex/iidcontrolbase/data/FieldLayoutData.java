/*
 * Holds one field's layout specification as strings and turns it into pixel sizes and positions
 * inside a CustomTaskViewGroup. sizeForView starts from the current cell size and applies the
 * width and height specs. A spec may be a percentage, -1 to keep the ratio, a dip count ending in
 * p, or an edge or size of a reference rectangle. xPosForView and yPosForView place the cell by
 * aligning an anchor point in a reference rectangle with a point in the cell. A spec prefixed
 * name. takes its reference from the parent's position cache through containsDot, which leaves its
 * results in the newView and newString fields.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.task.CustomTaskViewGroup;

public class FieldLayoutData
{
    /**
     * In width and height specs, -1 means scale this side by the other side's change. 0 means keep
     * the size found so far, and any non-numeric spec also parses to 0.
     */
    private final int KEEP_RATIO = -1;
    private final int KEEP_SIZE = 0;

    /**
     * These specs stay as raw strings and are parsed on every call; width, height, x and y must be
     * non-null for the methods below.
     */
    private String fieldID, width, height, x, y, anchor, inner, targets;
    private int textSize;
    private String maxWidth, minWidth;
    private String maxHeight, minHeight;
    private String sizeRef;

    public String getFieldID() {
        return fieldID;
    }

    public void setFieldID(String fieldID) {
        this.fieldID = fieldID;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public String getInner() {
        return inner;
    }

    public void setInner(String inner) {
        this.inner = inner;
    }

    public String getTargets() {
        return targets;
    }

    public void setTargets(String targets) {
        this.targets = targets;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(String maxWidth) {
        this.maxWidth = maxWidth;
    }

    public String getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(String minWidth) {
        this.minWidth = minWidth;
    }

    public String getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(String maxHeight) {
        this.maxHeight = maxHeight;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = minHeight;
    }

    public String getSizeRef() {
        return sizeRef;
    }

    public void setSizeRef(String sizeRef) {
        this.sizeRef = sizeRef;
    }

    /**
     * Scratch results of containsDot: the cached rectangle and the spec text after the dot. Each
     * caller reads them right after the call, before another lookup overwrites them.
     */
    private Rect newView;
    private String newString;

    public SizeData sizeForView(FrameLayout parent, Rect currentCell, Rect superView, Context context) {
        SizeData size = new SizeData(currentCell.width(), currentCell.height());
        String width = this.width;
        String height = this.height;
        // width and height may each refer to a different cached view
        Rect widthView = superView;
        // For name.spec, the rest of the parsing uses spec, and widthView becomes the cached
        // rectangle for name.
        if(this.width.contains(".")) {
            containsDot(this.width, parent);
            width = newString;
            widthView = newView;
        }
        int widthPercent = KEEP_SIZE;
        try {
            widthPercent = Integer.parseInt(width);
        } catch (NumberFormatException e) {
        }

        // The trailing letter is stripped and the number converted with getDIP, so "40p" gives
        // getDIP(context, 40); the percent stays KEEP_SIZE, so the size is not rescaled. A spec
        // containing x, y or width instead copies that value from the reference rectangle.
        if(width.contains("p")) {
            size.setWidth(GlobalFunctions.getDIP(context, Integer.parseInt(width.substring(0, width.length() - 1))));
            widthPercent = KEEP_SIZE;
        }
        if (width.contains("x")) {
            size.setWidth(widthView.left);
            widthPercent = KEEP_SIZE;
        }
        if (width.contains("y")) {
            size.setWidth(widthView.top);
            widthPercent = KEEP_SIZE;
        }
        if (width.contains("width")) {
            size.setWidth(widthView.width());
            widthPercent = KEEP_SIZE;
        }

        // Height resolves the same way, but here the cached rectangle replaces superView itself.
        // Later height percentages and min/max height checks therefore use it.
        if(this.height.contains(".")) {
            containsDot(this.height, parent);
            height = newString;
            superView = newView;
        }
        int heightPercent = KEEP_SIZE;
        try {
            heightPercent = Integer.parseInt(height);
        } catch (NumberFormatException e) {
        }

        if(height.contains("p")) {
            size.setHeight(GlobalFunctions.getDIP(context, Integer.parseInt(height.substring(0, height.length() - 1))));
            heightPercent = KEEP_SIZE;
        }
        if (height.contains("x")) {
            size.setHeight(superView.left);
            heightPercent = KEEP_SIZE;
        }
        if (height.contains("y")) {
            size.setHeight(superView.top);
            heightPercent = KEEP_SIZE;
        }
        if (height.contains("height")) {
            size.setHeight(superView.height());
            heightPercent = KEEP_SIZE;
        }

        // Only numbers other than 0 and -1 count as percentages; -1 changes anything only when the
        // other side is a percentage.
        if (heightPercent == KEEP_SIZE && widthPercent == KEEP_SIZE)
            return size;
        else if (heightPercent == KEEP_SIZE) {
            if (widthPercent == KEEP_RATIO)
                return size;
            else {
                size.setWidth(widthView.width() * widthPercent / 100);
                return size;
            }
        }
        else if (widthPercent == KEEP_SIZE) {
            if (heightPercent == KEEP_RATIO)
                return size;
            else {
                size.setHeight(superView.height() * heightPercent / 100);
                return size;
            }
        }
        else
        {
            if (widthPercent == KEEP_RATIO && heightPercent == KEEP_RATIO)
                return size;
            else if (widthPercent == KEEP_RATIO) {
                // The height becomes a percentage of the reference height, and the width is scaled
                // by the same integer ratio. For example, a 200 by 100 cell with a 400-high
                // reference and height "50" gets height 200, ratio 200*100/100 = 200, and width
                // 200*200/100 = 400. The ratio is truncated to whole percent, and a zero starting
                // height throws ArithmeticException.
                int oldHeight = size.getHeight();
                size.setHeight( superView.height() * heightPercent / 100);
                size.setWidth(size.getHeight() * 100 / oldHeight * size.getWidth() / 100);
                // maxWidth and minWidth are percentages of widthView's width. When the scaled
                // width falls outside one of them, the width is clamped and the height is rescaled
                // by the clamp ratio, keeping the aspect.
                if (maxWidth != null) { // 명시되어 있으면 체크
                    int localWidth = Integer.parseInt(maxWidth);
                    if(size.width > widthView.width() * localWidth / 100) {
                        int temp = size.width;
                        size.width = widthView.width() * localWidth / 100;
                        size.height = size.width * 100/ temp * size.height / 100;
                    }
                }
                if (minWidth != null) {
                    int localWidth = Integer.parseInt(minWidth);
                    if(size.width < widthView.width() * localWidth / 100) {
                        int temp = size.width;
                        size.width = widthView.width() * localWidth / 100;
                        size.height = size.width * 100/ temp * size.height / 100;
                    }
                }
            } else if (heightPercent == KEEP_RATIO) {
                // Mirror of the case above: the width follows its percentage, the height follows
                // the width's ratio, and maxHeight and minHeight clamp against superView's height.
                int oldWidth = size.getWidth();
                size.setWidth(widthView.width() * widthPercent / 100);
                size.setHeight( size.getWidth() * 100 / oldWidth * size.getHeight() / 100);
                if (maxHeight != null) { // 명시되어 있으면 체크
                    int localHeight = Integer.parseInt(maxHeight);
                    if(size.height > superView.height() * localHeight / 100) {
                        int temp = size.height;
                        size.height = superView.height() * localHeight / 100;
                        size.width = size.height * 100/ temp * size.width / 100;
                    }
                }
                if (minHeight != null) {
                    int localHeight = Integer.parseInt(minHeight);
                    if(size.height < superView.height() * localHeight / 100) {
                        int temp = size.height;
                        size.height = superView.height() * localHeight / 100;
                        size.width = size.height * 100/ temp * size.width / 100;
                    }
                }
            }
            else
            {
                // When both sides are numeric, each is a plain percentage of its own reference,
                // with no min or max limits applied.
                size.setWidth(widthView.width() * widthPercent / 100);
                size.setHeight( superView.height() * heightPercent / 100);
            }
        }
        return size;
    }
    /**
     * x has the form anchor|self. The result is the reference's left edge plus the anchor offset,
     * minus the self offset within the cell. For example, with a reference at left 0 and 400 wide,
     * a 100-wide cell and "c|c" gives 0 + 200 - 50 = 150, centring the cell. The text must contain
     * a '|'. The sum is truncated to an int before being returned as a float.
     */
    public float xPosForView(FrameLayout parent, Rect currentCell, Rect superView) {
        String[] xArr = x.split("\\|");
        float xStart;
        float valueToMove;
        if (xArr[0].contains(".")) {
            containsDot(xArr[0], parent);
            xStart = newView.left;
            valueToMove = posToNumber(newString, newView.width());
        } else {
            xStart = superView.left;
            valueToMove = posToNumber(xArr[0], superView.width());
        }
        float valueToSubstract = posToNumber(xArr[1], currentCell.width());
        return (int) (xStart+valueToMove-valueToSubstract);
    }

    /**
     * The same scheme applied vertically with top and height, so "t|t" puts the cell's top at the
     * reference top.
     */
    public float yPosForView(FrameLayout parent, Rect currentCell, Rect superView) {
        String[] yArr = y.split("\\|");
        float yStart;
        float valueToMove;
        if (yArr[0].contains(".")) {
            containsDot(yArr[0], parent);
            yStart = newView.top;
            valueToMove = posToNumber(newString, newView.height());
        } else {
            yStart = superView.top;
            valueToMove = posToNumber(yArr[0], superView.height());
        }
        float valueToSubstract = posToNumber(yArr[1], currentCell.height());
        return (int) (yStart+valueToMove-valueToSubstract);
    }

    /**
     * Case-insensitively, l and t give 0, c gives half the length, and r and b give the full
     * length. A spec containing p gives its number as-is, with no getDIP conversion. Any other
     * text is a percentage of length, so "25" on 400 gives 100.
     */
    private float posToNumber(String dotIndex, float length) {
        float result = 0;
        if (dotIndex.equalsIgnoreCase("l") || dotIndex.equalsIgnoreCase("t")) {
            result = 0f;
        }
        else if (dotIndex.equalsIgnoreCase("c")){
            result = length / 2f;
        }
        else if (dotIndex.equalsIgnoreCase("r") || dotIndex.equalsIgnoreCase("b")) {
            result = length;
        }
        else
        {
            if(dotIndex.contains("p")) {
                result = Float.parseFloat(dotIndex.substring(0, dotIndex.length()-1));
            } else {
                result = Float.parseFloat(dotIndex) * length / 100.0f;
            }
        }
        return result;
    }

    /**
     * Only the first two dot-separated parts are used, as the cache key and the remaining spec.
     * parent must be a CustomTaskViewGroup, or the cast throws ClassCastException.
     */
    private void containsDot(String containNewView, FrameLayout parent) {
        String[] arrs = containNewView.split("\\.");
        newView = ((CustomTaskViewGroup) parent).getPositionCache().get(arrs[0]);
        newString = arrs[1];
    }
}
