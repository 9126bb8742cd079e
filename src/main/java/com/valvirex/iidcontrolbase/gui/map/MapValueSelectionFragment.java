/*
 * Builds a screen that lists live values in collapsible category groups, lets the user pick one,
 * and optionally edit a min/max range, drive IO overrides with sliders or state buttons, or open a
 * gauge chooser. The inner adapter reads the fragment's categories, categoriesIndexes and
 * categorizedElements. categorizeElements fills these from elements and a plist of per-category
 * opened flags when the adapter is constructed, so elements must be set before onCreateView. A
 * child tap records the flat index in selectedIndex, writes the choice into localSettings, saves
 * it and reports to the delegate. Slider and state-button edits mark values dirty and queue them
 * in dirtyValues, which updateDisplay drains by sending IO control commands.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVCategory;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.PaddedClickableButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the ElementSelectorDelegate of the gauge chooser it opens and relays those callbacks to
 * its own listener. It is configured through setters, then builds its whole view tree in code in
 * onCreateView.
 */
public class MapValueSelectionFragment extends BaseFragment implements ElementSelectorDelegate
{
    /**
     * Bottom toolbar. It is created only when hasSliders or hasGaugeSelection is set, so the code
     * that touches it is guarded by those same flags.
     */
    private ToolBarView tab;
    private MapValueSelectionAdapter adapter;
    private GaugeData selectedGauge;
    /**
     * Position in elements, not in a category group, or -1 when nothing is selected. The adapter
     * keeps its own copy, which is kept in step through setSelectedIndex.
     */
    private int selectedIndex = -1;
    /**
     * When set, the top bar shows the control title instead of the live value title, and a Save as
     * Default button is added to the toolbar.
     */
    private boolean hasSliders;
    /**
     * When set, choosing a value fills the min and max fields from the saved range and reveals the
     * range panel.
     */
    private boolean isRange;
    private boolean hasGaugeSelection;
    /**
     * Set just before switching forward to the gauge chooser, so that onBeingKilled skips
     * notifyClose while the user is still choosing.
     */
    private boolean mapGaugeSelectionOpened;
    private ElementSelectorDelegate listener;
    /**
     * Holds the per-sub-gauge selection and range. When null, child taps are not persisted. The
     * range focus listeners and saveNewMinMax use it directly, so range editing requires it to be
     * set.
     */
    private SavedGaugeSettings localSettings;
    private ArrayList<ValueData> elements;
    /**
     * Values whose wanted IO value changed and has not been sent yet. Each add is guarded by a
     * contains check, so a value is queued at most once.
     */
    private ArrayList<ValueData> dirtyValues = new ArrayList<>();
    private ExpandableListView table;
    /**
     * Recreated on each press of the select gauge button. notifyNewElementSelected reads from it,
     * so that callback is only expected after the chooser has been opened.
     */
    private MapGaugeSelectionFragment gaugeSelectionFragment;

    /**
     * Group position i maps to key categoriesIndexes.get(i), and that key maps to the LVCategory
     * here. categorizedElements.get(i) holds the group's values. The key "0" is the Default group,
     * which is always last.
     */
    private HashMap<String, LVCategory> categories;
    private ArrayList<String> categoriesIndexes;
    private ArrayList<ArrayList<ValueData>> categorizedElements;

    /**
     * Range panel, 88dp tall to hold the 44dp title above the 44dp field row.
     */
    private LinearLayout minMaxBackground;
    private EditText minField;
    private CustomEditText maxField;

    private TextView minMaxLabel;
    private TextView minMaxTitleLabel;

    /**
     * Each of these setters only stores a value. onCreateView and the adapter constructor read the
     * flags, elements and selection, so the setters take effect only when called before the view
     * is built.
     */
    public void setHasSliders(boolean hasSliders)
    {
        this.hasSliders = hasSliders;
    }
    public void setIsRange(boolean isRange) {this.isRange = isRange;}
    public void setHasGaugeSelection(boolean hasGaugeSelection) {this.hasGaugeSelection = hasGaugeSelection;}
    public void setMapGaugeSelectionOpened(boolean mapGaugeSelectionOpened) {this.mapGaugeSelectionOpened = mapGaugeSelectionOpened;}
    public void setElementDelegate(ElementSelectorDelegate listener) {this.listener = listener;}
    public void setSelectedIndex(int selectedIndex) {this.selectedIndex = selectedIndex;}
    public void setElements(ArrayList<ValueData> elements) {this.elements = elements;}
    public void setSelectedGauge(GaugeData selectedGauge) {this.selectedGauge = selectedGauge;}
    public void setLocalSettings(SavedGaugeSettings localSettings) {this.localSettings = localSettings;}
    /**
     * Maps the flat selectedIndex back to a value. It returns null for -1 or any index past the
     * end, and it requires elements to be non-null.
     */
    public ValueData getSelectedValue()
    {
        return (this.selectedIndex >= 0 && this.selectedIndex < this.elements.size())?
                this.elements.get(this.selectedIndex):null;
    }
    public GaugeData getSelectedGauge() {return this.selectedGauge;}

    /**
     * Called by the gauge chooser. It copies the chooser's current gauge into selectedGauge, then
     * forwards using this fragment's own activity and destination rather than the arguments it was
     * given.
     */
    @Override
    public void notifyNewElementSelected(BaseActivity ctx, BaseDestination dest, String elementName, int index)
    {
        this.selectedGauge = gaugeSelectionFragment.getSelectedGauge();
        if (this.listener != null)
        {
            this.listener.notifyNewElementSelected(getBaseActivity(), getScreenDestination(), elementName, index);
        }
    }

    /**
     * Relays the close to the owner, again with this fragment's own activity and destination.
     */
    @Override
    public void notifyClose(BaseActivity ctx, BaseDestination dest)
    {
        if (this.listener != null)
        {
            this.listener.notifyClose(getBaseActivity(), getScreenDestination());
        }
    }

    /**
     * Lays out, top to bottom: the title bar, the list, the range panel and the optional toolbar.
     * Creating the adapter runs categorizeElements, so the group data exists before the list asks
     * for counts. The range panel and toolbar visibility are then set from the saved settings and
     * the initial selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity)getActivity());

        LinearLayout fragment = GlobalFunctions.createVerticalLayout(getBaseActivity());
        fragment.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(),
                getResources().getString(R.string.live_value_select));
        // With sliders the top bar carries the control title; otherwise it carries the live value
        // select title.
        LinearLayout topBar = hasSliders?GlobalFunctions.createTitleBar(getBaseActivity(),
                getResources().getString(R.string.control_string)):titleBar;

        this.adapter = new MapValueSelectionAdapter(getBaseActivity());
        // The adapter constructor resets its index to -1, so the fragment's preset selection is
        // copied in after construction.
        this.adapter.setSelectedIndex(this.selectedIndex);

        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setSelector(android.R.color.transparent);
        // A height of 0 with weight 1 makes the list take all the height left over by the
        // fixed-height range panel and toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));

        // Group taps are handled here and the handler returns true, so the list's default
        // expand/collapse does not also run. The opened flag is computed before the toggle: a
        // collapsed group becomes opened = true.
        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView listview, View v,
                                        int groupPosition, long id)
            {
                LVCategory category = categories.get(categoriesIndexes.get(groupPosition));
                category.opened = !table.isGroupExpanded(groupPosition);
                // Clearing forcedOpened lets the user's tap win over the expansion that
                // goToSelectedPosition forced for the selected value's group.
                category.forcedOpened = false;
                if (!table.isGroupExpanded(groupPosition))
                {
                    table.expandGroup(groupPosition);
                }
                else
                {
                    table.collapseGroup(groupPosition);
                }
                // Rewrites the opened flag of every category to the plist, not only the one that
                // was tapped.
                saveCategories();
                return true;
            }
        });

        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id)
            {
                // Child positions index the category lists. indexOf converts the value back to its
                // flat position in elements, which is what selectedIndex and the listener use.
                ValueData value = categorizedElements.get(groupPosition).get(childPosition);
                selectedIndex = elements.indexOf(value);

                adapter.setSelectedIndex(selectedIndex);
                if (localSettings != null)
                {
                    // This is the model-wide value index under which the saved settings store the
                    // value. It is separate from selectedIndex, which indexes elements.
                    int index = CarDataModel.getSharedInstance().getValueIndexForValue(value);
                    SavedGaugeValueSettingsData savedValues = localSettings.valueSettings(
                            localSettings.getCurrentSubGaugeID());
                    savedValues.selectValue(index);
                    // An existing saved entry for this value is reused, so a range entered earlier
                    // survives reselection. Otherwise a fresh entry is tagged with the index.
                    SavedGaugeValueData savedValue = savedValues.getValueWithIndex(index);
                    if (savedValue == null)
                    {
                        savedValue = new SavedGaugeValueData();
                        savedValue.setValueIndex(index);
                    }
                    if (isRange)
                    {
                        // Starts from the value's display range and takes the saved pair only when
                        // both ends are set. For example, a saved min of 0 with an NA max falls
                        // back to the display range for both ends.
                        float min = value.getMinValueDisplay();
                        float max = value.getMaxValueDisplay();
                        // -123456 marks a range that has not been set yet
                        if (!(savedValue.getMinValue() == IIDToolConsts.NA || savedValue.getMaxValue() == IIDToolConsts.NA))
                        {
                            min = savedValue.getMinValue();
                            max = savedValue.getMaxValue();
                        }

                        savedValue.setMinValue(min);
                        savedValue.setMaxValue(max);

                        // The inner format builds the pattern in Locale.CANADA, so 2 decimals
                        // gives "%.2f". The outer format applies the device locale, so 12.5 may
                        // show as "12,50". The focus listeners turn commas into dots before
                        // parsing to accept that form.
                        minField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                min));
                        maxField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                max));
                    }
                    // The entry is stored before validateSettings runs, and the root settings are
                    // saved only after validation. GAUGE_RELOAD then tells listeners to redraw
                    // with the new choice.
                    savedValues.setValue(savedValue);
                    localSettings.validateSettings(localSettings.getCurrentSubGaugeID(), value);
                    localSettings.getRootSavedSettings().save();
                    CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_RELOAD);
                }

                // The range panel starts GONE when nothing was preselected, so the first pick in
                // range mode reveals it.
                if (isRange)
                {
                    minMaxBackground.setVisibility(View.VISIBLE);
                }

                if (listener != null)
                {
                    // Reports the new choice as element "value" with its flat index in elements.
                    listener.notifyNewElementSelected(getBaseActivity(), getThis().getScreenDestination(),
                            "value", selectedIndex);
                }

                // When the toolbar holds only the gauge button, it was hidden until a value
                // existed; a pick reveals it.
                if (hasGaugeSelection)
                {
                    tab.setVisibility(View.VISIBLE);
                }

                // Rebinding recolours the titles, so the new selection shows highlighted and the
                // previous one returns to normal text colour.
                adapter.notifyDataSetChanged();
                table.invalidate();
                return true;
            }
        });


        fragment.addView(topBar);
        fragment.addView(table);

        minMaxBackground = new LinearLayout(getBaseActivity());
        minMaxBackground.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        minMaxBackground.setOrientation(LinearLayout.VERTICAL);
        minMaxBackground.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 88)));

        minMaxTitleLabel = new TextView(getBaseActivity());
        minMaxTitleLabel.setText(R.string.live_value_range);
        minMaxTitleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        minMaxTitleLabel.setGravity(Gravity.CENTER);
        minMaxTitleLabel.setTextSize(20);
        minMaxTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 44)));

        LinearLayout fieldRow = new LinearLayout(getBaseActivity());
        fieldRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 44)));
        fieldRow.setOrientation(LinearLayout.HORIZONTAL);

        minField = new CustomEditText(getBaseActivity());
        minField.setMaxLines(1);
        LinearLayout.LayoutParams minFieldParams = new LinearLayout.LayoutParams(0,
                GlobalFunctions.getDIP(getBaseActivity(), 44), 1);
        minFieldParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
        minField.setLayoutParams(minFieldParams);
        // On losing focus, both fields are parsed, so an edit to either one stores the pair. Both
        // are then reformatted to the value's decimal count and the root settings are saved. On a
        // parse failure the fields are refilled from the stored entry; for example, "abc" restores
        // the last saved min and max. If the min parses but the max does not, the new min has
        // already been set and is what the catch displays.
        minField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String minName = ((EditText)v).getText().toString();
                    try
                    {
                        // Fetches the saved entry for the current sub-gauge, the same entry the
                        // child tap and onCreateView write the resolved range into.
                        SavedGaugeValueData value = localSettings.value(localSettings.getCurrentSubGaugeID());
                        value.setMinValue(Float.parseFloat(minName.replace(",", ".")));
                        value.setMaxValue(Float.parseFloat(maxField.getText().toString().replace(",", ".")));

                        minField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMaxValue()));

                        // This saves the whole root settings object; nothing else here persists
                        // range edits.
                        saveNewMinMax();
                    }
                    catch (Exception e)
                    {
                        SavedGaugeValueData value = localSettings.value(localSettings.getCurrentSubGaugeID());
                        minField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMaxValue()));
                    }
                }
            }
        });

        minMaxLabel = new TextView(getBaseActivity());
        minMaxLabel.setText("-");
        minMaxLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        minMaxLabel.setGravity(Gravity.CENTER);
        minMaxLabel.setLayoutParams(new LinearLayout.LayoutParams(
                GlobalFunctions.getDIP(getBaseActivity(), 20),
                GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // Mirrors the min field: on losing focus it parses both fields, with this field supplying
        // the max, then reformats, saves, or refills from the stored entry on failure.
        maxField = new CustomEditText(getBaseActivity());
        maxField.setButtonDone();
        maxField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    String maxName = ((EditText)v).getText().toString();
                    try
                    {
                        SavedGaugeValueData value = localSettings.value(localSettings.getCurrentSubGaugeID());
                        value.setMinValue(Float.parseFloat(minField.getText().toString().replace(",", ".")));
                        value.setMaxValue(Float.parseFloat(maxName.replace(",", ".")));

                        minField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMaxValue()));

                        saveNewMinMax();
                    }
                    catch (Exception e)
                    {
                        SavedGaugeValueData value = localSettings.value(localSettings.getCurrentSubGaugeID());
                        minField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMinValue()));
                        maxField.setText(String.format(Locale.getDefault(),
                                String.format(Locale.CANADA, "%%.%df",
                                        getSelectedValue().getMaxDecimals()),
                                value.getMaxValue()));
                    }
                }
            }
        });
        // The 10dp right margin mirrors the min field's 10dp left margin, so the two equal-weight
        // fields sit symmetrically around the 20dp dash.
        LinearLayout.LayoutParams maxFieldParams = new LinearLayout.LayoutParams(0,
                GlobalFunctions.getDIP(getBaseActivity(), 44), 1);
        maxFieldParams.setMargins(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
        maxField.setLayoutParams(maxFieldParams);

        fieldRow.addView(minField);
        fieldRow.addView(minMaxLabel);
        fieldRow.addView(maxField);

        minMaxBackground.addView(minMaxTitleLabel);
        minMaxBackground.addView(fieldRow);

        fragment.addView(minMaxBackground);

        if (hasSliders || hasGaugeSelection)
        {
            tab = new ToolBarView(getBaseActivity());
            tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getBaseActivity(), 44)));
            tab.setGravity(Gravity.BOTTOM);
            tab.setVisibility(View.VISIBLE);
            fragment.addView(tab);
        }

        // The saved entry exists only when localSettings is set; otherwise the range panel stays
        // hidden.
        SavedGaugeValueData savedGaugeValueData = localSettings != null ?
                localSettings.value(localSettings.getCurrentSubGaugeID()) : null;

        // On open, the range panel shows only in range mode with saved data and a preselected
        // value. It uses the same fallback as a child tap: the display range unless both saved
        // ends are set.
        if (savedGaugeValueData != null && isRange && this.selectedIndex != -1)
        {
            minMaxBackground.setVisibility(View.VISIBLE);

            float min = getSelectedValue().getMinValueDisplay();
            float max = getSelectedValue().getMaxValueDisplay();
            if (!(savedGaugeValueData.getMinValue() == IIDToolConsts.NA || savedGaugeValueData.getMaxValue() == IIDToolConsts.NA))
            {
                min = savedGaugeValueData.getMinValue();
                max = savedGaugeValueData.getMaxValue();
            }

            // Writing the resolved pair back leaves the in-memory entry with both ends set,
            // although nothing is saved to disk at this point.
            savedGaugeValueData.setMinValue(min);
            savedGaugeValueData.setMaxValue(max);

            minField.setText(String.format(Locale.getDefault(),
                    String.format(Locale.CANADA, "%%.%df",
                            getSelectedValue().getMaxDecimals()),
                    min));
            maxField.setText(String.format(Locale.getDefault(),
                    String.format(Locale.CANADA, "%%.%df",
                            getSelectedValue().getMaxDecimals()),
                    max));
        }
        else
        {
            minMaxBackground.setVisibility(View.GONE);
        }

        // The Save as Default button logs the press, sends one IO control command for index 0,
        // clears the overriding flag on every listed value, and rebinds the rows so every toggle
        // dims to 0.2 alpha.
        if (this.hasSliders)
        {
            Button btn = new Button(getBaseActivity());
            btn.setVisibility(View.VISIBLE);
            btn.setText(getResources().getString(R.string.save_default));
            btn.setTextSize(18);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save as Default");
                        GapProtocolModel.sendIOControlForIndex(0, 2, 1);
                    for (ValueData value : elements) {
                        value.setOverridingIO(false);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            tab.addButton(btn);
        }

        if (this.hasGaugeSelection)
        {
            // The select gauge button opens a fresh chooser each time, with this fragment as owner
            // and the current gauge preselected. It sets mapGaugeSelectionOpened first, so the
            // switch away does not send a close notification.
            final Button btnGauge = new Button(getBaseActivity());
            btnGauge.setText(R.string.select_gauge);
            btnGauge.setTextSize(18);
            final MapValueSelectionFragment that = this;
            btnGauge.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    gaugeSelectionFragment = new MapGaugeSelectionFragment();
                    gaugeSelectionFragment.setValueSelectionOwner(that);
                    gaugeSelectionFragment.setSelectedGauge(selectedGauge);
                    mapGaugeSelectionOpened = true;

                    getBaseActivity().switchFragment(gaugeSelectionFragment,
                            getScreenDestination(), BaseDirection.FORWARD);
                }
            });
            tab.addButton(btnGauge);

            // Without sliders and before any selection, the toolbar would hold only the gauge
            // button, so it stays hidden until a child tap reveals it.
            if (!this.hasSliders && getSelectedValue() == null)
            {
                tab.setVisibility(View.GONE);
            }
        }

        setTimerActive(true);
        return finalizeFragment(fragment);
    }

    /**
     * Walks the dirty queue. Entries whose dirty flag has already been cleared are removed, with
     * i-- so the element that shifts into slot i is not skipped. Dirty entries are sent and their
     * flag cleared but they stay queued until the next pass. Example: [A dirty, B clean, C dirty]
     * sends A, drops B, then sends C from slot 1; the next pass drops A and C.
     */
    @Override
    public void updateDisplay()
    {
        for (int i = 0; i < dirtyValues.size(); i++)
        {
            ValueData value = dirtyValues.get(i);
            if (!value.isDirtyIO())
            {
                dirtyValues.remove(i);
                i--;
                continue;
            }
            // The IO command addresses a value by its position in the model's snowmobile array,
            // not by its position in elements.
            int ioIndex = CarDataModel.getSharedInstance().getSnowmobileArray().indexOf(value);
            GapProtocolModel.sendIOControlForIndex(ioIndex, 0, value.getWantedIOValue());
            value.setDirtyIO(false);
        }
    }

    /**
     * Tells the owner the selection closed unless the fragment is going away because the gauge
     * chooser was opened.
     */
    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        if (this.listener != null && !this.mapGaugeSelectionOpened)
        {
            this.listener.notifyClose(this.getBaseActivity(), this.getScreenDestination());
        }
    }

    /**
     * Each resume re-expands groups and scrolls to the selected value.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        goToSelectedPosition();
    }

    /**
     * Clears the model's selected gauge and view, announces GAUGE_END_EDIT to listeners, and
     * returns SWITCH_EMPTY.
     */
    @Override
    public BaseBackAction onBackPressed()
    {
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
        CarDataModel.getSharedInstance().setSelectedViewId(null);
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_END_EDIT);
        return BaseBackAction.SWITCH_EMPTY;
    }

    /**
     * Performs a read-modify-write on the category plist. Other keys inside each category's
     * dictionary, and categories not listed now, are kept. The dictionary is used without a null
     * check, so categorizeElements, which saves the file first, must already have run.
     */
    private void saveCategories()
    {
        ExtraFileData file = new ExtraFileData("savedHardcodedCategories.plist");
        NSDictionary dictionary = GlobalFunctions.openFileAsDictionary(file);
        for (int i = 0; i < categoriesIndexes.size(); i++)
        {
            String categoryIndex = categoriesIndexes.get(i);
            boolean opened = categories.get(categoryIndex).opened;

            NSDictionary sub = (NSDictionary)dictionary.objectForKey(categoryIndex);
            if (sub == null)
            {
                sub = new NSDictionary();
            }
            sub.put("opened", opened);
            dictionary.put(categoryIndex, sub);
        }
        GlobalFunctions.saveFileAsDictionary(file, dictionary);
    }

    /**
     * Builds the two-segment control for values with at most two states. State 1 is placed first
     * and state 0 second, so the group index is the inverse of the value. For example, a current
     * value of 0 selects index 1, the negative button. It hides the value line and slider row of
     * this child.
     */
    private void setSwitchStateButton(final LinearLayout layout, final ValueData value, LinearLayout row)
    {
        SegmentedRadioGroup group = new SegmentedRadioGroup(getBaseActivity());

        // Reads states 1 and 0, so the value needs at least two states.
        String positiveState = value.getStates().get(1).getStateName();
        String negativeState = value.getStates().get(0).getStateName();

        final PaddedClickableButton positiveButton = createSwitchStateButton(positiveState,
                value.getCurrentValue().get(0).intValue() == 1);
        final PaddedClickableButton negativeButton = createSwitchStateButton(negativeState,
                value.getCurrentValue().get(0).intValue() == 0);

        final MapValueSelectionFragment that = this;

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Tapping the segment that is already selected returns early, so no IO request is
                // queued again.
                if (group.getSelectedIndex() == 0)
                {
                    return;
                }
                group.setSelectedIndex(0);

                that.onSwitchStateButtonClick(positiveButton, negativeButton, value, 1);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (group.getSelectedIndex() == 1)
                {
                    return;
                }
                group.setSelectedIndex(1);

                that.onSwitchStateButtonClick(negativeButton, positiveButton, value, 0);
            }
        });

        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setClipChildren(false);
        group.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        group.setLayoutParams(params);
        group.setGravity(Gravity.CENTER);
        group.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(),
                GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),
                10, 7));
        group.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 7),
                GlobalFunctions.getDIP(getBaseActivity(), 7),
                GlobalFunctions.getDIP(getBaseActivity(), 7),
                GlobalFunctions.getDIP(getBaseActivity(), 7));

        // Segment widths depend on the device: 150dp on non-phone devices in landscape, 140dp on
        // non-phone devices in portrait, and 130dp on phones.
        if (getBaseActivity().getModel() != BaseModel.PHONE)
        {
            if (that.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                group.addView(positiveButton, new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(getBaseActivity(), 150),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                group.addView(negativeButton, new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(getBaseActivity(), 150),
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else
            {
                group.addView(positiveButton, new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(getBaseActivity(), 140),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                group.addView(negativeButton, new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(getBaseActivity(), 140),
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        else
        {
            group.addView(positiveButton, new LinearLayout.LayoutParams(
                    GlobalFunctions.getDIP(getBaseActivity(), 130),
                    ViewGroup.LayoutParams.MATCH_PARENT));
            group.addView(negativeButton, new LinearLayout.LayoutParams(
                    GlobalFunctions.getDIP(getBaseActivity(), 130),
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The group starts on the segment that matches the current reading: index 0 when the first
        // current value is non-zero, otherwise index 1.
        group.setSelectedIndex(
                value.getCurrentValue().get(0).intValue() == 0 ? 1 : 0);

        layout.addView(group);
        layout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5),
                0,
                GlobalFunctions.getDIP(getBaseActivity(), 5),
                GlobalFunctions.getDIP(getBaseActivity(), 10));
        layout.setGravity(Gravity.CENTER);
        layout.setVisibility(View.VISIBLE);

        // Children 1 and 2 of the main row are the value line and the slider row; a switch
        // replaces both.
        row.getChildAt(1).setVisibility(View.GONE);
        row.getChildAt(2).setVisibility(View.GONE);
    }

    /**
     * A selected button gets black text on a fill of the button colour; an unselected one gets
     * button-colour text on the greyest background. onSwitchStateButtonClick reapplies the same
     * scheme on every tap.
     */
    private PaddedClickableButton createSwitchStateButton(final String stateName, final boolean selected)
    {
        PaddedClickableButton button = new PaddedClickableButton(getBaseActivity());
        button.setId(View.generateViewId());
        button.setText(stateName);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(selected ? Color.BLACK : GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        button.setButtonDrawable(null);
        button.setTextSize(20);
        button.setImagePadding(0, 0, 0, 0);

        int color = selected ? GlobalFunctions.customSettings.TEXT_BUTTON_COLOR() :
                GlobalFunctions.colorForGreyestBackground();

        Drawable d = GlobalFunctions.createBorderRadius(getBaseActivity(),
                color,
                3, 4);
        button.setBackground(d);
        return button;
    }

    /**
     * Restyles the pair directly, without rebinding the list, and makes the chosen side
     * unclickable. It then sets the wanted value, overriding and dirty flags, and queues the value
     * once. The IO command itself goes out later from updateDisplay.
     */
    private void onSwitchStateButtonClick(final PaddedClickableButton selectedButton,
                                          final PaddedClickableButton notSelectedButton,
                                          final ValueData value,
                                          final int valueToSet)
    {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + selectedButton.getText() + " button");

        selectedButton.setClickable(false);
        notSelectedButton.setClickable(true);

        selectedButton.setTextColor(Color.BLACK);
        selectedButton.setBackgroundColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        selectedButton.setPressed(true);
        selectedButton.setSelected(true);
        Drawable oldD = GlobalFunctions.createBorderRadius(getBaseActivity(),
                GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),
                3, 4);
        selectedButton.setBackground(oldD);

        notSelectedButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        notSelectedButton.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        notSelectedButton.setPressed(false);
        notSelectedButton.setSelected(false);
        Drawable selectD = GlobalFunctions.createBorderRadius(getBaseActivity(),
                GlobalFunctions.colorForGreyestBackground(),
                3, 4);
        notSelectedButton.setBackground(selectD);

        value.setWantedIOValue(valueToSet);
        value.setOverridingIO(true);
        value.setDirtyIO(true);
        if (!dirtyValues.contains(value))
        {
            dirtyValues.add(value);
        }
    }

    /**
     * Groups values by getCategoryId in order of first appearance and titles each group from
     * getCategory. Values with a null or empty category go to a Default group that is always
     * appended last. Example: [a in X, b uncategorised, c in Y, d in X] gives X:[a,d], Y:[c],
     * Default:[b]. Each group's opened flag comes from the plist; missing entries are written as
     * false and the file is saved.
     */
    private void categorizeElements()
    {
        final String filename = "savedHardcodedCategories.plist";
        ExtraFileData file = new ExtraFileData(filename);
        NSDictionary dict = GlobalFunctions.openFileAsDictionary(file);
        // When the file yields no dictionary, categorisation starts from an empty one, so every
        // category begins closed.
        if (dict == null)
        {
            dict = new NSDictionary();
        }

        HashMap<String, ArrayList<ValueData>> lists = new HashMap<>();
        categories = new HashMap<>();
        categorizedElements = new ArrayList<>();
        categoriesIndexes = new ArrayList<>();
        ArrayList<ValueData> defaults = new ArrayList<>();
        for (ValueData value : elements)
        {
            if (value.getCategory() == null || value.getCategory().length() == 0)
            {
                defaults.add(value);
                continue;
            }

            ArrayList<ValueData> tmpValues = lists.get(value.getCategoryId());
            if (tmpValues == null)
            {
                tmpValues = new ArrayList<>();
                LVCategory category = new LVCategory();
                category.title = value.getCategory();
                categories.put(value.getCategoryId(), category);

                NSDictionary sub = (NSDictionary)dict.get(value.getCategoryId());
                if (sub == null)
                {
                    sub = new NSDictionary();
                    sub.put("opened", false);
                    dict.put(value.getCategoryId(), sub);
                }
                // Stored flags are read as NSNumber booleans, which is the form this method and
                // saveCategories both write.
                category.opened = ((NSNumber) sub.get("opened")).boolValue();

                categorizedElements.add(tmpValues);
                categoriesIndexes.add(value.getCategoryId());

                lists.put(value.getCategoryId(), tmpValues);
            }
            tmpValues.add(value);
        }

        // The Default group is added even when empty, so there is always at least one group.
        LVCategory defaultsCategory = new LVCategory();
        defaultsCategory.title = "Default";
        categoriesIndexes.add("0");
        categorizedElements.add(defaults);
        categories.put("0", defaultsCategory);

        NSDictionary sub = (NSDictionary)dict.get("0");
        if (sub == null)
        {
            sub = new NSDictionary();
            sub.put("opened", false);
            dict.put("0", sub);
        }
        defaultsCategory.opened = ((NSNumber)sub.get("opened")).boolValue();

        // The file is saved so that the closed entries just created exist for saveCategories to
        // update later.
        GlobalFunctions.saveFileAsDictionary(file, dict);
    }

    /**
     * Builds one button per state for values with more than two states. The state whose min..max
     * range contains the wanted value is shown green; for example, a state 10..19 with wanted 15
     * is green. A tap sets the wanted value to the state's min, marks the value as overriding and
     * dirty, rebinds the list, and queues the value.
     */
    private void setStateButton(final LinearLayout layout, final ValueData value,
                                final LinearLayout row)
    {
        for (StateData state : value.getStates())
        {
            Button btn = GlobalFunctions.buttonWithTitle(state.getStateName());
            btn.setTag(R.id.value_LV, value);
            btn.setTag(R.id.value_state, state);
            if (state.getMinValue() <= value.getWantedIOValue() &&
                    state.getMaxValue() >= value.getWantedIOValue())
            {
                btn.setTextColor(GlobalFunctions.colorForGreen());
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reads the value and state back from the button's tags.
                    ValueData value = (ValueData)btn.getTag(R.id.value_LV);
                    StateData state = (StateData) btn.getTag(R.id.value_state);
                    value.setWantedIOValue(state.getMinValue());
                    value.setOverridingIO(true);
                    value.setDirtyIO(true);

                    adapter.notifyDataSetChanged();
                    // invalidateViews redraws the rows, so the green highlight moves to the tapped
                    // state after the rebind.
                    table.invalidateViews();

                    if (!dirtyValues.contains(value))
                    {
                        dirtyValues.add(value);
                    }
                }
            });
            layout.addView(btn);
        }
        layout.setVisibility(View.VISIBLE);
        row.getChildAt(1).setVisibility(View.GONE);
        row.getChildAt(2).setVisibility(View.GONE);
    }

    /**
     * Persists range edits by saving the whole root settings object.
     */
    private void saveNewMinMax()
    {
        localSettings.getRootSavedSettings().save();
    }

    /**
     * Does nothing when selectedIndex is -1; getGroupView still expands opened groups. Otherwise
     * it walks the groups in order, expanding each one whose opened flag is set. When it reaches
     * the group holding the selection, it force-expands that group, selects the child and returns.
     * Example: with the selection in group 2, groups 0 and 1 open only if flagged.
     */
    private void goToSelectedPosition()
    {
        if (this.selectedIndex == -1)
            return;

        // Assumes selectedIndex is within elements.
        ValueData selected = this.elements.get(selectedIndex);

        for (int i = 0; i < categorizedElements.size(); i++)
        {
            ArrayList<ValueData> category = categorizedElements.get(i);

            for (int j = 0; j < category.size(); j++)
            {
                ValueData value = category.get(j);
                // Identity comparison works because categorizeElements fills the groups with the
                // same instances held in elements.
                if (value == selected)
                {
                    LVCategory v = categories.get(categoriesIndexes.get(i));
                    // forcedOpened makes getGroupView keep this group expanded even when its saved
                    // flag is closed, until its header is tapped. It is never written to the file.
                    v.forcedOpened = true;

                    table.expandGroup(i);
                    // Passing true expands the group if needed and scrolls the list to the
                    // selected child.
                    table.setSelectedChild(i, j, true);
                    return;
                }
            }

            // Groups before the selection's group are expanded here according to their saved flag;
            // later groups are left for getGroupView.
            LVCategory category2 = categories.get(categoriesIndexes.get(i));
            if (category2.opened)
            {
                table.expandGroup(i);
            }
        }
    }

    /**
     * A non-static inner adapter, so it reads the fragment's category structures, elements,
     * dirtyValues and table directly. Its own selectedIndex drives the title highlight of rows
     * with a zero interval.
     */
    public class MapValueSelectionAdapter extends BaseExpandableListAdapter
    {
        private int selectedIndex;
        private Context ctx;

        public int getSelectedIndex() {return this.selectedIndex;}
        public void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
        }

        /**
         * categorizeElements runs first so the group lists exist before the list view asks for
         * counts. The index starts at -1 and is set by the fragment afterwards.
         */
        public MapValueSelectionAdapter(Context ctx)
        {
            categorizeElements();
            this.ctx = ctx;
            this.setSelectedIndex(-1);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver o)
        {
            super.registerDataSetObserver(o);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver o)
        {
            super.unregisterDataSetObserver(o);
        }

        /**
         * Equals the number of named categories plus one for Default.
         */
        @Override
        public int getGroupCount()
        {
            return categorizedElements.size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            ArrayList<ValueData> children = categorizedElements.get(groupPosition);
            return children.size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return  categorizedElements.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return categorizedElements.get(groupPosition).get(childPosition);
        }

        /**
         * Group and child ids are all 0, and hasStableIds reports false.
         */
        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Builds the row tree once per recycled view, then rebinds it on every call through fixed
         * child positions. mainRow sits at child 1 of the decorated view. Its children are 0 the
         * title line (colour strip, title), 1 the value frame (value text, reset toggle), 2 the
         * slider row (min label, slider, max label) and 3 the switch area. Reordering the build
         * breaks the getChildAt lookups below.
         */
        @Override
        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, final ViewGroup parent)
        {
            if (convertView == null)
            {
                TextView title;
                TextView value;
                SeekBar seekBar;
                View colorDecorator;
                TextView minValue;
                TextView maxValue;
                ImageView toggle;

                int padding = GlobalFunctions.getDIP(ctx, 15);
                colorDecorator = new View(ctx);
                colorDecorator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 5),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                colorDecorator.setBackgroundColor(Color.TRANSPARENT);

                title = GlobalFunctions.createLabel(this.ctx, 18, Gravity.CENTER_VERTICAL, "");
                title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                title.setPadding(padding, 0, 0, 0);
                title.setMinHeight(GlobalFunctions.getDIP(ctx, 55));
                LinearLayout titleLayout = GlobalFunctions.createHorizontalLayout(ctx);
                titleLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                titleLayout.addView(colorDecorator);
                titleLayout.addView(title);

                // The "10001" text is placeholder content that every bind overwrites.
                value = GlobalFunctions.createLabel(this.ctx, 18,
                        Gravity.CENTER_VERTICAL, "10001");
                value.setGravity(Gravity.CENTER);
                value.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
                value.setPadding(padding, 0, 0, 0);
                value.setMinHeight(GlobalFunctions.getDIP(ctx, 55));

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32),
                        GlobalFunctions.getDIP(ctx, 32), Gravity.RIGHT);
                params.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6),
                        GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                toggle = new ImageView(ctx);
                toggle.setLayoutParams(params);
                if (!GlobalFunctions.useLightDisplayMode())
                {
                    toggle.setBackgroundResource(R.drawable.loop_text_white);
                }
                else
                {
                    toggle.setBackgroundResource(R.drawable.loop_text_black);
                }
                // The reset toggle acts only while the value is overriding. It dims itself, sends
                // sendIOControlForIndex(index, 1, 0), restores the wanted value to its init value,
                // moves the slider, rewrites the text and clears the overriding flag. Example: min
                // 0, max 200, init 50 sets progress to 50 / 200 × 10000 = 2500.
                toggle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ValueData value = (ValueData)v.getTag(R.id.value_ref_id);
                        TextView field = (TextView)v.getTag(R.id.field_ref_id);
                        SeekBar seek = (SeekBar)v.getTag(R.id.seek_ref_id);
                        int index = CarDataModel.getSharedInstance().getSnowmobileArray().indexOf(value);
                        if (!value.isOverridingIO())
                        {
                            return;
                        }
                        v.setAlpha(0.2f);
                        GapProtocolModel.sendIOControlForIndex(index, 1, 0);
                        value.setWantedIOValue(value.getInitIOValue());
                        seek.setProgress((int)((float)(value.getWantedIOValue() - value.getMinValueIO()) /
                                (float)(value.getMaxValueIO() - value.getMinValueIO()) * 10000.0f));
                        field.setText(
                                String.format(Locale.CANADA, "%s %s",
                                        value.valueAsString(value.getWantedIOValue()), value.getUnit()));
                        value.setOverridingIO(!value.isOverridingIO());

                        adapter.notifyDataSetChanged();
                    }
                });

                FrameLayout secondRow = new FrameLayout(ctx);
                secondRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                secondRow.addView(value);
                secondRow.addView(toggle);

                minValue = GlobalFunctions.createLabel(ctx, 14,
                        Gravity.CENTER_VERTICAL, "10001");
                minValue.setGravity(Gravity.CENTER);
                minValue.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                minValue.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                maxValue = GlobalFunctions.createLabel(ctx, 14,
                        Gravity.CENTER_VERTICAL, "10000");
                maxValue.setGravity(Gravity.CENTER);
                maxValue.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                maxValue.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                seekBar = new SeekBar(ctx);
                seekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
                seekBar.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));
                // A 0..10000 scale gives the slider fine steps that are independent of the value's
                // own IO range.
                seekBar.setMax(10000);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // setProgress calls made in code, both here and during bind, arrive with
                        // fromUser false and are ignored, so the snapping setProgress below does
                        // not run this logic again.
                        if (!fromUser)
                        {
                            return;
                        }

                        ValueData value = (ValueData)seekBar.getTag(R.id.value_ref_id);
                        TextView field = (TextView)seekBar.getTag(R.id.field_ref_id);
                        ImageView image = (ImageView) seekBar.getTag(R.id.image_ref_id);
                        if (!dirtyValues.contains(value))
                        {
                            dirtyValues.add(value);
                        }

                        // Map the 0..10000 progress onto the IO range and snap it to the value's interval
                        float perc = (float)progress / 10000.0f;
                        int tmpValue = value.getMinValueIO() +
                                (int)((value.getMaxValueIO() - value.getMinValueIO()) * perc);
                        // Snaps down to a multiple of the interval counted from zero, not from the
                        // minimum. Example: min 0, max 100, interval 5, progress 4230 gives 42,
                        // which snaps to 40 and progress 4000. The slider row is only shown for
                        // rows with a non-zero interval, so the modulo has a non-zero divisor.
                        tmpValue -= tmpValue % value.getInterval();
                        progress = (int)((float)(tmpValue - value.getMinValueIO()) /
                                (float)(value.getMaxValueIO() - value.getMinValueIO()) * 10000.0f);

                        seekBar.setProgress(progress);
                        value.setWantedIOValue(tmpValue);
                        value.setOverridingIO(true);
                        value.setDirtyIO(true);

                        field.setText(String.format(Locale.CANADA, "%s %s", value.valueAsString(tmpValue), value.getUnit()));
                        // The reset toggle goes to full alpha to show that an override is now
                        // pending.
                        image.setAlpha(1.0f);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                LinearLayout seekRow = GlobalFunctions.createHorizontalLayout(ctx);
                seekRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                seekRow.addView(minValue);
                seekRow.addView(seekBar);
                seekRow.addView(maxValue);

                LinearLayout switchLayout = GlobalFunctions.createVerticalLayout(ctx);
                switchLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));

                LinearLayout mainRow = GlobalFunctions.createVerticalLayout(ctx);
                mainRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
                mainRow.addView(titleLayout);
                mainRow.addView(secondRow);
                mainRow.addView(seekRow);
                mainRow.addView(switchLayout);
                convertView = GlobalFunctions.createTableDecorator(this.ctx, mainRow);
            }

            // Rebinding always reads the value from the current group and child positions, because
            // recycled views may have shown another value.
            ValueData value = categorizedElements.get(groupPosition).get(childPosition);

            GlobalFunctions.updateLineDecorator(this.ctx,
                    (LinearLayout)convertView, childPosition, getChildrenCount(groupPosition));

            LinearLayout mainRow = (LinearLayout) ((LinearLayout)convertView).getChildAt(1);
            TextView titleLabel = (TextView)((LinearLayout)mainRow.getChildAt(0)).getChildAt(1);
            titleLabel.setText(value.getName());

            TextView minValue = (TextView)((LinearLayout)mainRow.getChildAt(2)).getChildAt(0);
            minValue.setText(value.valueAsString(value.getMinValueIO()));
            TextView maxValue = (TextView)((LinearLayout)mainRow.getChildAt(2)).getChildAt(2);
            maxValue.setText(value.valueAsString(value.getMaxValueIO()));

            ImageView toggle = (ImageView)((FrameLayout)mainRow.getChildAt(1)).getChildAt(1);
            // Full alpha marks an active override; 0.2 marks the toggle as inactive.
            if (value.isOverridingIO())
            {
                toggle.setAlpha(1.0f);
            }
            else
            {
                toggle.setAlpha(0.2f);
            }

            // -123456 marks a wanted value that has not been initialised yet
            if (value.getWantedIOValue() == IIDToolConsts.NA)
            {
                // On the first bind of a value without a wanted value, both the init and wanted
                // values are seeded from the first current reading.
                value.setInitIOValue(value.getCurrentValue().get(0).intValue());
                value.setWantedIOValue(value.getInitIOValue());
            }

            TextView valueText = (TextView)((FrameLayout)mainRow.getChildAt(1)).getChildAt(0);
            valueText.setText(String.format(Locale.CANADA, "%s %s", value.valueAsString(value.getWantedIOValue()),
                    value.getUnit()));

            // The switch area is hidden by default; setStateButton and setSwitchStateButton make
            // it visible again for state values.
            mainRow.getChildAt(3)
                    .setVisibility(View.GONE);
            // Rows with a non-zero interval get IO controls. Rows with a zero interval show only
            // the title, in the button colour when that value is the adapter's selected element.
            if (value.getInterval() != 0)
            {
                LinearLayout switchLayout = (LinearLayout) mainRow.getChildAt(3);
                // Recycled rows may still hold another value's state buttons, so the area is
                // cleared before rebuilding.
                switchLayout.removeAllViews();
                titleLabel.setTextColor(GlobalFunctions.colorForText());
                // State values with more than two states get one button per state; all others get
                // the two-segment switch.
                if ((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0)
                {
                    if (value.getStates().size() > 2)
                    {
                        setStateButton(switchLayout, value, mainRow);
                    }
                    else
                    {
                        setSwitchStateButton(switchLayout, value, mainRow);
                    }
                }
                else
                {
                    // Converts the wanted value to a fraction of the IO range. Example: min 0, max
                    // 200, wanted 50 gives 0.25 and progress 2500.
                    float perc = (float) (value.getWantedIOValue() - value.getMinValueIO()) /
                            (float) (value.getMaxValueIO() - value.getMinValueIO());

                    SeekBar seekBar = (SeekBar) ((LinearLayout) mainRow.getChildAt(2)).getChildAt(1);
                    seekBar.setProgress((int) (perc * 10000.0f));
                    // The tags are reset on every bind, so a recycled slider or toggle acts on the
                    // value currently shown rather than on an earlier one.
                    seekBar.setTag(R.id.value_ref_id, value);
                    seekBar.setTag(R.id.field_ref_id, valueText);
                    seekBar.setTag(R.id.image_ref_id, toggle);

                    toggle.setTag(R.id.value_ref_id, value);
                    toggle.setTag(R.id.field_ref_id, valueText);
                    toggle.setTag(R.id.seek_ref_id, seekBar);

                    // Both rows are shown again because a recycled view may have had them hidden
                    // by a state-button row.
                    mainRow.getChildAt(1).setVisibility(View.VISIBLE);
                    mainRow.getChildAt(2).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                mainRow.getChildAt(1).setVisibility(View.GONE);
                mainRow.getChildAt(2).setVisibility(View.GONE);

                if (selectedIndex >= 0 && value == elements.get(selectedIndex))
                {
                    titleLabel.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                }
                else
                {
                    titleLabel.setTextColor(GlobalFunctions.colorForText());
                }
            }

            return convertView;
        }

        /**
         * Builds the header once, as a 40dp strip beside the title, then rebinds the title. A
         * group flagged opened or forcedOpened is expanded when drawn; no group is collapsed here,
         * so collapsing happens only through a tap.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                mainLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));

                LinearLayout layout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                View decorator = new View(getBaseActivity());
                decorator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40),
                        ViewGroup.LayoutParams.MATCH_PARENT));
                decorator.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

                TextView title = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                title.setLayoutParams(new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                title.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 40));

                layout.addView(decorator);
                layout.addView(title);

                View blankRow = new View(getBaseActivity());

                mainLayout.addView(layout);
                mainLayout.addView(blankRow);

                convertView = mainLayout;
            }

            LinearLayout layout = (LinearLayout)((LinearLayout)convertView).getChildAt(0);
            TextView title = (TextView)layout.getChildAt(1);
            title.setText(categories.get(categoriesIndexes.get(groupPosition)).title);
            title.setVisibility(View.VISIBLE);

            title.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

            LVCategory category = categories.get(categoriesIndexes.get(groupPosition));
            if ((category.opened || category.forcedOpened) &&
                    !table.isGroupExpanded(groupPosition))
            {
                table.expandGroup(groupPosition);
            }
            return convertView;
        }
        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        /**
         * categorizeElements always appends the Default group, so once built this returns false.
         */
        @Override
        public boolean isEmpty()
        {
            return this.getGroupCount() == 0;
        }

        /**
         * Every child must be selectable for taps to reach onChildClick.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
}
