/*
 * Builds a scrolling form as one vertical layout of section title bars and FormCellView rows, and
 * also acts as the element-selector delegate that writes a picked value into the field being
 * edited. Callers start a section before adding rows, add rows under names, and call finalizeForm
 * once all rows exist. finalizeForm marks the last editable text field as done and passes the
 * compact setting to the title and every cell. When a selector returns, the chosen text goes into
 * editedTextField and the view switches back to ownerCopy, so both must be set before a selector
 * opens.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;

import java.util.ArrayList;
import java.util.HashMap;

public class FormScrollView extends ScrollView implements ElementSelectorDelegate {

    /**
     * When true, updateFormState hides the title label; each cell also runs its own
     * updateFormState.
     */
    private boolean isCompact = false;
    /**
     * Rows keyed by the name given to addRow; a repeated name replaces the map entry while the
     * earlier row stays in the layout and in cellsArray.
     */
    private HashMap<String, FormCellView> fields;
    private BaseActivity ctx;
    private LinearLayout mainLayout;
    /**
     * Rows in insertion order; finalizeForm scans it from the end and scrollToRow indexes into it.
     */
    private ArrayList<FormCellView> cellsArray;
    private EditText editedTextField;
    private BaseFragment ownerCopy;
    /**
     * Title view and rows of the current section; addRow fails with a NullPointerException if no
     * section was started.
     */
    private ArrayList currentSection;
    /**
     * Label of the most recently created section title only; updateFormState shows or hides just
     * this one.
     */
    private TextView titleLabel;

    public FormScrollView(BaseActivity context) {
        super(context);
        this.ctx = context;
        this.fields = new HashMap<String, FormCellView>();
        cellsArray = new ArrayList<FormCellView>();
        this.mainLayout = GlobalFunctions.createVerticalLayout(ctx);
        this.mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addView(mainLayout);
    }

    public boolean isCompact() {
        return isCompact;
    }

    public void setCompact(boolean compact) {
        this.isCompact = compact;
    }

    public HashMap<String, FormCellView> getFields() {
        return fields;
    }

    public void setOwnerCopy(BaseFragment ownerCopy) {
        this.ownerCopy = ownerCopy;
    }

    public void setEditedTextField(EditText selectedTextField) {
        this.editedTextField = selectedTextField;
    }

    public void startNewSectionWithName(String sectionName) {
        currentSection = new ArrayList();
        LinearLayout tempTitle = getTitleView(sectionName);
        currentSection.add(tempTitle);
        mainLayout.addView(tempTitle);
    }

    public void addRow(FormCellView row, String name) {
        row.setPadding(0, 0, 0, GlobalFunctions.getDIP(ctx, 15));
        currentSection.add(row);
        fields.put(name, row);
        mainLayout.addView(row);
        row.setOwnerForm(this);
        cellsArray.add(row);
    }

    /**
     * Leaves currentSection and titleLabel pointing at removed views, so a new section should be
     * started before rows are added again.
     */
    public void deleteContent() {
        mainLayout.removeAllViews();
        fields.clear();
        cellsArray.clear();
    }

    public void finalizeForm() {
        //Set correct next Field
        for (int i = cellsArray.size() - 1; i >= 0; i--) {
            // Walks backwards so only the last editable text field is made done; with rows [text,
            // switch, text, switch] only index 2 changes.
            FormCellView row = cellsArray.get(i);
            if (row.isEditableTextField()) {
                row.makeFieldDone();
                break;
            }
        }

        // updateFormState uses titleLabel, so at least one section must have been started.
        updateFormState();
    }

    @Override
    public void notifyNewElementSelected(BaseActivity ctx, BaseDestination direction, String content, int index) {
        // An index of -1 or blank content leaves the field unchanged; either way the selector
        // closes back to the owner.
        if (index != -1 && !content.trim().isEmpty()) {
            editedTextField.setText(content);
        }
        this.notifyClose(ctx, BaseDestination.RIGHT);
    }

    @Override
    public void notifyClose(BaseActivity ctx, BaseDestination direction) {
        ctx.switchFragment(ownerCopy, direction, BaseDirection.BACK);
    }

    private LinearLayout getTitleView(final String title) {
        LinearLayout tempLayout = GlobalFunctions.createHorizontalLayout(ctx);
        tempLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        this.titleLabel = new TextView(ctx);
        this.titleLabel.setTextColor(GlobalFunctions.colorForText());
        this.titleLabel.setText(title);
        this.titleLabel.setTextSize(17);
        this.titleLabel.setTypeface(GlobalFunctions.getRobotoFont(ctx, Typeface.BOLD));
        this.titleLabel.setText(this.titleLabel.getText().toString().toUpperCase());
        this.titleLabel.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
        this.titleLabel.setPadding(GlobalFunctions.getDIP(ctx, 12), GlobalFunctions.getDIP(ctx, 6), 0, 0);
        this.titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 35)));

        tempLayout.addView(this.titleLabel);

        // Tapping a title hides the soft keyboard when a view has focus; on non-phone models it
        // also clears that focus.
        tempLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + title);
                if (ctx.getCurrentFocus() != null) {
                    InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                    if (ctx.getModel() != BaseModel.PHONE) {
                        ctx.getCurrentFocus().clearFocus();
                    }
                }
            }
        });

        tempLayout.setPadding(0, GlobalFunctions.getDIP(ctx, 20), 0, GlobalFunctions.getDIP(ctx, 10));

        return tempLayout;
    }

    private void updateFormState() {
        if (isCompact) {
            titleLabel.setVisibility(View.GONE);
        } else {
            titleLabel.setVisibility(View.VISIBLE);
        }

        for (FormCellView item : cellsArray)
            item.updateFormState();
    }

    public void scrollToRow(int i) {
        // Scrolls to the top edge of row i in insertion order; getTop is 0 until layout has run.
        scrollTo(0, cellsArray.get(i).getTop());
    }
}
