/*
 * Arranges sections across a bar, wrapping them into rows along the main axis, which is the width
 * when horizontal and the height when vertical. onMeasure pushes the shared layout options into
 * every section. It then greedily packs the visible sections into rows and gives each one a
 * padding and an offset. onLayout later reads those values back to place the sections and optional
 * row separators. Measurement therefore has to run before layout for the offsets to exist.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

public class SegmentedIconBarView extends ViewGroup {
    /**
     * Every section in insertion order, including hidden ones.
     */
    private ArrayList<SegmentedIconBarSection> sections;
    /**
     * Rebuilt by each onMeasure. Each inner list holds only the sections that got an offset in
     * that row.
     */
    private ArrayList<ArrayList<SegmentedIconBarSection>> sectionRows;
    private SegmentedIconBarLayout layoutOptions = new SegmentedIconBarLayout();
    /**
     * Separators added on the last onLayout, kept so they can be detached on the next one.
     */
    private ArrayList<View> sectionRowSeparators;

    // lifecycle
    public SegmentedIconBarView(Context context) {
        super(context);

        // default layout prefs
        this.layoutOptions.setVertical(false);
        this.layoutOptions.setHasSectionSeparators(true);

        // create collections
        this.sections = new ArrayList<>();
        this.sectionRows = new ArrayList<>();
        this.sectionRowSeparators = new ArrayList<>();
    }

    // public getters
    public SegmentedIconBarLayout getLayoutOptions() {
        return this.layoutOptions;
    }

    // public methods
    public void addSection(SegmentedIconBarSection section) {
        this.sections.add(section);
        this.addView(section);
    }
    public void addSection(SegmentedIconBarSection section, int index) {
        this.sections.add(index, section);
        // The section is inserted at the same index in the list and among the children.
        this.addView(section, index);
    }
    public void removeSection(SegmentedIconBarSection section) {
        this.sections.remove(section);
        // Rows are not rebuilt here; the removal takes effect at the next measure.
        this.removeView(section);
    }
    public int getRowsNumber() {
        // Counts the rows built by the last measure, which can include one empty row.
        return sectionRows.size();
    }
    @Override
    public void invalidate() {
        super.invalidate();
        // Passes the invalidation on so each section reruns its hook and button layout.
        for (SegmentedIconBarSection section: this.sections) {
            section.invalidate();
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // skip measuring when the relevant dimension is zero or there are no sections
        if ((measuredWidth == 0 && !this.layoutOptions.isVertical()) || (measuredHeight == 0 && this.layoutOptions.isVertical()) || this.sections.isEmpty()) {
            setMeasuredDimension(measuredWidth, measuredHeight);
            return;
        }

        // layout options
        for (SegmentedIconBarSection section : this.sections) {
            section.onLayoutUpdate();

            // update orientation
            section.setLayoutOptions(this.layoutOptions);
        }

        // reset row collection
        this.sectionRows.clear();

        // split sections into rows by the available size
        int size = this.layoutOptions.isVertical() ? measuredHeight : measuredWidth;
        int i = 0, lastIndex = 0, rowLength = 0, rowItems = 0;
        for (SegmentedIconBarSection section: this.sections) {
            // calculate requested length
            int sectionLength = section.getRequiredSize();
            // Hidden or empty sections take no space, but they still advance i, so row ranges may
            // include them and addSectionRowWithRange skips them.
            if (section.getVisibility() != View.GONE && sectionLength > 0) {
                if (this.layoutOptions.isVertical()) {
                    // In vertical mode each section also reserves its title area along the main
                    // axis.
                    sectionLength += GlobalFunctions.getDIP(this.getContext(), 25 + 5);
                }

                // next row
                if (rowItems > 0 && rowLength + sectionLength > size) {
                    // The leftover space is split evenly per section and per side. For example,
                    // size 400 with a row length of 300 over 2 sections gives (100 / 2) / 2 = 25.
                    int groupPadding = (size - rowLength) / rowItems / 2;
                    this.addSectionRowWithRange(lastIndex, i, groupPadding);
                    lastIndex = i;
                    rowLength = 0;
                    rowItems = 0;
                }
                rowLength += sectionLength;
                rowItems += 1;
            }

            i++;
        }
        int groupPadding = rowItems > 0 ? (size - rowLength) / rowItems / 2 : 0;
        // The last row is always added, so with no visible sections it is an empty list and still
        // counts toward the size below.
        this.addSectionRowWithRange(lastIndex, i, groupPadding);

        // calculate final size
        int bigDimension = this.sectionRows.size() * (this.layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(this.getContext(), this.layoutOptions.isVertical() ? 10 : 25 + 5));

        // set layout accordingly
        if (this.layoutOptions.isVertical()) {
            setMeasuredDimension(bigDimension, measuredHeight);
        }
        else {
            setMeasuredDimension(measuredWidth, bigDimension);
        }
    }
    private void addSectionRowWithRange(int left, int right, int padding) {
        ArrayList<SegmentedIconBarSection> rowSections = new ArrayList<>();
        // Cross-axis start of this row, which is the number of rows already built times the row
        // thickness used in onMeasure.
        int bigOffset = this.sectionRows.size() * (this.layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(this.getContext(), (this.layoutOptions.isVertical() ? 10 : 25 + 5)));
        int smallOffset = 0;
        for (int i = left; i < right; i++) {
            SegmentedIconBarSection section = this.sections.get(i);
            if (section.getRequiredSize() == 0 || section.getVisibility() == View.GONE) {
                continue;
            }

            GPoint offset = this.layoutOptions.isVertical() ? new GPoint(bigOffset,  smallOffset) : new GPoint(smallOffset, bigOffset);
            section.setPadding(padding);
            section.setOffset(offset);
            rowSections.add(section);
            // Sections sit end to end by their full size, which includes the padding assigned just
            // above.
            smallOffset += section.getFullSize();
        }
        this.sectionRows.add(rowSections);
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // adjust bg color
        this.setBackgroundColor(GlobalFunctions.colorForBackground());

        // remove old row separators
        for (View rowSeparator : this.sectionRowSeparators) {
            ViewGroup parent = (ViewGroup) rowSeparator.getParent();
            // Old separators are detached before new ones are made; otherwise each layout would
            // stack extra views.
            parent.removeView(rowSeparator);
        }
        sectionRowSeparators.clear();

        // for each row place section according to their size
        for (ArrayList<SegmentedIconBarSection> sectionRow : this.sectionRows) {
            // add separators at the beginning of each section row
            if (this.layoutOptions.hasRowSeparators() && !sectionRow.isEmpty()) {
                View rowSeparator = new View(this.getContext());
                rowSeparator.setBackgroundColor(GlobalFunctions.colorForText());
                sectionRowSeparators.add(rowSeparator);
                this.addView(rowSeparator);

                float rwL = 0, rwT = 0, rwR = 0, rwB = 0;
                SegmentedIconBarSection rs = sectionRow.get(0);
                // The separator begins at the first section's offset, which is the start of the
                // row on the cross axis.
                rwL = rs.getOffset().x;
                rwT = rs.getOffset().y;
                if (this.layoutOptions.isVertical()) {
                    rwR = rwL + 1;
                    rwB = rwT + this.getHeight();
                }
                else {
                    rwR = rwL + this.getWidth();
                    rwB = rwT + 1;
                }
                rowSeparator.layout((int)rwL, (int)rwT, (int)rwR, (int)rwB);
            }
            
            // place each section in row rect
            for (SegmentedIconBarSection section: sectionRow) {
                // calculate requested length
                int sectionLength = section.getRequiredSize();
                // These sections kept the offset from an earlier measure, since
                // addSectionRowWithRange did not update them.
                if (section.getVisibility() == View.GONE || sectionLength <= 0) {
                    continue;
                }

                // lay out final section
                float l = 0, t = 0, bt = 0, r = 0;
                l = section.getOffset().x;
                t = section.getOffset().y;

                if (this.layoutOptions.isVertical()) {
                    // The width matches the vertical row thickness used in onMeasure, and the
                    // height is the section's full size.
                    r = l + this.layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(this.getContext(), 10);
                    bt = t + section.getFullSize();
                }
                else {
                    r = l + section.getFullSize();
                    // The height matches the horizontal row thickness (button size plus 25 + 5)
                    // used in onMeasure.
                    bt = t + this.layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(this.getContext(), 25 + 5);
                }

                section.layout((int)l, (int)t, (int)r, (int)bt);
            }
        }
    }
}
