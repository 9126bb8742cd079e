/*
 * Shows a title label followed by a list of title/element rows, stacked in one vertical column
 * used as the cell's content. Row views are kept in rows and reused: addRow shows the next one or
 * creates it, and clearRows hides those in use. So rows.size() is never smaller than
 * tableContent.size(), and rows past that count stay hidden. After each addRow, every title column
 * is set to the widest visible title, so the element texts line up. The primary label is 44dp tall
 * with no rows and 30dp once a row is added.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

import java.util.ArrayList;

public class CellTableView extends CellLayout {

    /**
     * Only grows. Entry i shows tableContent entry i while i < tableContent.size().
     */
    private ArrayList<LinearLayout> rows = new ArrayList<>();
    private ArrayList<CellTableViewRow> tableContent = new ArrayList<>();
    protected CheckedTextView primaryLabel;
    private boolean isCompact = true;

    public CellTableView(Context context, boolean isCompact) {
        super(context);

        // This local mainView is the cell's content column, separate from CellLayout's private row
        // of the same name.
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(context);
        mainView.setMinimumHeight(GlobalFunctions.getDIP(context, 44));
        mainView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLeft.setMargins(GlobalFunctions.getDIP(context, 20), 0, 0, 0);

        // Add the primary label (on the left)
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        primaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        primaryLabel.setMinimumHeight(GlobalFunctions.getDIP(context, 44));
        primaryLabel.setLayoutParams(paramsLeft);

        mainView.addView(primaryLabel);
        this.setContentView(mainView);
    }

    public void clearRows() {
        // Only the first tableContent.size() rows can be visible, so hiding those hides every row;
        // the views stay attached for reuse.
        LinearLayout mainView = (LinearLayout) getContentView();
        for (int i = 0; i < tableContent.size(); i++) {
            LinearLayout rowView = rows.get(i);
            rowView.setVisibility(GONE);
        }

        primaryLabel.setMinimumHeight(GlobalFunctions.getDIP(getContext(), 44));
        // The list is cleared after the loop because the loop bound is the old row count.
        tableContent.clear();
    }

    public void addRow(CellTableViewRow row) {
        tableContent.add(row);
        // Drops to 30dp while rows are shown; clearRows restores 44dp.
        primaryLabel.setMinimumHeight(GlobalFunctions.getDIP(getContext(), 30));
        LinearLayout mainView = (LinearLayout) getContentView();
        // A new view is built only when no hidden one is left. For example, after three rows,
        // clearRows and two adds, rows holds three views with the first two visible.
        if (rows.size() < tableContent.size()) {
            LinearLayout rowView = GlobalFunctions.createHorizontalLayout(getContext());
            rowView.setPadding(GlobalFunctions.getDIP(getContext(), 20), 0, 0, 0);

            // The title is right-aligned and the element left-aligned with 5dp padding, so the two
            // meet at the edge of the title column.
            CheckedTextView title = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD_RIGHT);
            title.setPadding(0, 0, 0, 0);

            CheckedTextView element = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
            element.setPadding(GlobalFunctions.getDIP(getContext(), 5), 0, 0, 0);

            rowView.addView(title);
            rowView.addView(element);

            mainView.addView(rowView);
            rows.add(rowView);
        }

        // The row just added is the last one in use, at index tableContent.size() - 1.
        LinearLayout rowView = rows.get(tableContent.size() - 1);
        rowView.setVisibility(VISIBLE);

        CheckedTextView title = (CheckedTextView) rowView.getChildAt(0);
        CheckedTextView element = (CheckedTextView) rowView.getChildAt(1);

        title.setText(row.title);
        element.setText(row.element);

        // Measuring with spec 0 (unspecified) gives each title its natural width. Only visible rows
        // are measured, so hidden rows' old titles do not count.
        int maxTitleWidth = 0;
        // Example: visible titles measuring 60px and 90px give a maxTitleWidth of 90.
        for (LinearLayout view : rows.subList(0, tableContent.size())) {
            LinearLayout currentRowView = view;
            CheckedTextView currentTitle = (CheckedTextView) currentRowView.getChildAt(0);
            currentTitle.measure(0, 0);

            int currentWidth = currentTitle.getMeasuredWidth();

            if (currentWidth > maxTitleWidth) {
                maxTitleWidth = currentWidth;
            }
        }

        // Every row, hidden ones included, gets the fixed title width. Elements take the rest with
        // weight 1, so all element texts start at the same x.
        for (LinearLayout view : rows) {
            LinearLayout currentRowView = view;
            currentRowView.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(maxTitleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            currentRowView.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        primaryLabel.setEnabled(enabled);

        // Hidden rows get the state too, so a reused row already matches when it is shown again.
        for (LinearLayout view : rows) {
            CheckedTextView title = (CheckedTextView) view.getChildAt(0);
            CheckedTextView element = (CheckedTextView) view.getChildAt(1);

            title.setEnabled(enabled);
            element.setEnabled(enabled);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        primaryLabel.setChecked(checked);

        // As in setEnabled, hidden rows are included.
        for (LinearLayout view : rows) {
            CheckedTextView title = (CheckedTextView) view.getChildAt(0);
            CheckedTextView element = (CheckedTextView) view.getChildAt(1);

            title.setChecked(checked);
            element.setChecked(checked);
        }
    }

    @Override
    public void setPrimaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        // Only the title changes here; rows come from addRow. setSecondaryLabel is not overridden,
        // so the base no-op applies.
        primaryLabel.setText(text);
        GlobalFunctions.setLabelStyleAndColor(primaryLabel, style, color);
    }
}
