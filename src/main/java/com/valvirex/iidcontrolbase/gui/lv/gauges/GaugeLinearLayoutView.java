package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeLayoutData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualElementData;

import java.util.ArrayList;
import java.util.List;

public class GaugeLinearLayoutView extends GaugeLayoutView {
    // initialization ///////////////////////////////////////////////////////////

    public GaugeLinearLayoutView(Context context, GaugeView gaugeView, GaugeLayoutData layoutData) {
        super(context, gaugeView, layoutData);
    }

    @Override
    protected void calculateChildViewsAbsoluteRect() {
        // Weights of -1 are left out of the total that each weighted view's share is divided by.
        int totalWeight = 0;
        for (GaugeVisualElementData childData : layoutData.getChildren()) {
            if (childData.getWeight().number != -1) {
                totalWeight += childData.getWeight().number;
            }
        }
        boolean isHorizontal = layoutData.getType().equals("horizontal");
        float availableRoom = isHorizontal ? layoutContentRect.width : layoutContentRect.height;

        // try to find fixed size views by comparing pos with parent's layout size
        List<GaugeVisualView> freeViews = new ArrayList<>();

        for (GaugeVisualView childView : visualViews) {
            boolean hasFixedWidth = childView.visualData.getPos().width > 0;
            boolean hasFixedHeight = childView.visualData.getPos().height > 0;

            // first we check if there is a fixed rect
            // in absolute it will be proportional to pos and layout size ratio
            if (hasFixedWidth) {
                // A fixed size is the pos scaled by the content-to-design size ratio. For example,
                // pos width 50 in a layout of design width 200 and content width 400 gives 100.
                childView.absoluteRect.width = (childView.visualData.getPos().width / layoutData.getSize().width) * layoutContentRect.width;
            } else {
                // Without a fixed size, the view fills the whole content size on that axis.
                childView.absoluteRect.width = layoutContentRect.width;
            }
            if (hasFixedHeight) {
                childView.absoluteRect.height = (childView.visualData.getPos().height / layoutData.getSize().height) * layoutContentRect.height;
            } else {
                childView.absoluteRect.height = layoutContentRect.height;
            }

            // if we have a fixed value
            if ((isHorizontal && hasFixedWidth) || (!isHorizontal && hasFixedHeight)) {
                // flag the view as not free
                freeViews.add(childView);
                // adjust the rect size to keep the ratio
                childView.adjustRectToRespectRatio(childView.absoluteRect);
                // then we remove it's size from the free room available
                availableRoom -= isHorizontal ? childView.absoluteRect.width : childView.absoluteRect.height;
            }
        }

        // we loop while there is no changes in the free space
        boolean noChange = false;
        // Pinning a view to its min size changes totalWeight and availableRoom for the rest, so
        // the weights are shared again. Each pinned view joins freeViews and is skipped
        // afterwards, so this ends after at most one pass per view plus one.
        while (!noChange) {

            noChange = true;

            // now we loop again and we set views rect according to their weight
            for (GaugeVisualView childView : visualViews) {

                GaugeVisualElementData childData = childView.visualData;

                if (!freeViews.contains(childView)) { // Exclude views with fixed size

                    // The cross-axis size comes from pos. A main-axis size from pos is replaced by
                    // the weighted share just below.
                    if (childData.getPos().height > 0) {
                        childView.absoluteRect.height = (childData.getPos().height / layoutData.getSize().height) * layoutContentRect.height;
                    }
                    if (childData.getPos().width > 0) {
                        childView.absoluteRect.width = (childData.getPos().width / layoutData.getSize().width) * layoutContentRect.width;
                    }

                    // This is the view's share of the room left after fixed and pinned views.
                    float rectSize = (childData.getWeight().number / totalWeight) * availableRoom;
                    if (isHorizontal) childView.absoluteRect.width = rectSize;
                    else childView.absoluteRect.height = rectSize;

                    // but if the view as a minsize property and the space is less than it
                    GSize minSize = childData.getMinSize();
                    if (minSize != null) {
                        // the min size is converted from dip to pixels
                        int absoluteMinWidth = GlobalFunctions.getDIP(getContext(), (int) minSize.width);
                        int absoluteMinHeight = GlobalFunctions.getDIP(getContext(), (int) minSize.height);
                        // we take it into account in calculation
                        boolean adjustWidth = childView.absoluteRect.width < absoluteMinWidth;
                        boolean adjustHeight = childView.absoluteRect.height < absoluteMinHeight;
                        if (adjustWidth || adjustHeight) {
                            // if so we remove the view from the weight list since we force the minsize
                            totalWeight -= childData.getWeight().number;
                            // and recalc
                            noChange = false;
                            freeViews.add(childView);
                            if (adjustWidth) {
                                childView.absoluteRect.width = absoluteMinWidth;
                                if (isHorizontal)
                                    availableRoom -= childView.absoluteRect.width;
                            }
                            if (adjustHeight) {
                                childView.absoluteRect.height = absoluteMinHeight;
                                if (!isHorizontal)
                                    availableRoom -= childView.absoluteRect.height;
                            }
                        }
                    }

                    // then we adjust the rect to respect the ratio
                    childView.adjustRectToRespectRatio(childView.absoluteRect);
                }
            }
        }

        // then to finish, that view rect is adapted to the parent's one
        float totalNeededSize = 0.f;
        for (GaugeVisualView childView : visualViews) {

            // convertedRect is the same object as absoluteRect, so these writes move the child
            // itself. Children are stacked from 0 along the main axis. For example, widths 100, 50
            // and 80 give x = 0, 100 and 150.
            GRect convertedRect = childView.absoluteRect;
            convertedRect.y = 0.f;
            convertedRect.x = convertedRect.y;

            if (isHorizontal) {
                convertedRect.x += totalNeededSize;
                totalNeededSize += convertedRect.width;
            } else {
                convertedRect.y += totalNeededSize;
                totalNeededSize += convertedRect.height;
            }

            // This runs after x/y are set, because gravity starts from absoluteRect's position.
            childView.adjustRectWithGravity();
        }

        // all child group must refresh it's own children layout
        for (GaugeVisualView childView : visualViews) {
            // Exact class checks are used, so a subclass of either layout is not laid out again
            // here.
            boolean isLinearLayout = childView.getClass() == GaugeLinearLayoutView.class;
            boolean isAbsoluteLayout = childView.getClass() == GaugeAbsoluteLayoutView.class;

            if (isLinearLayout || isAbsoluteLayout) {
                GaugeLayoutView childViewGroup = (GaugeLayoutView) childView;

                if (isLinearLayout) {
                    // A nested linear layout lays out inside its own rect at origin 0,0. An
                    // absolute layout keeps its existing content rect.
                    childViewGroup.layoutContentRect.width = childViewGroup.rect.width;
                    childViewGroup.layoutContentRect.height = childViewGroup.rect.height;
                    childViewGroup.layoutContentRect.x = childViewGroup.layoutContentRect.y = 0.f;
                }
                childViewGroup.calculateChildViewsAbsoluteRect();
            }
        }
    }

}
