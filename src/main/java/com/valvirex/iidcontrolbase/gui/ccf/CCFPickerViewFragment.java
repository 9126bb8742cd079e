/*
 * Shows a picker for the states of the value currently selected in the shared CarDataModel: a
 * two-button segmented control when the value has exactly two states, otherwise a scrolling wheel.
 * The state that holds the value's current reading is kept in originalSelectedIndex, and the
 * user's choice is kept in selectedIndex. Each change of choice goes through itemSelectedAtRow,
 * which rebuilds the toolbar buttons. Apply and No Change both end in goBack, which stores a
 * wanted value (or NA when nothing changed), fires CCF_SELECTION_CHANGED and switches back. Car
 * events are received only between onBeingBorn and onBeingKilled.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

public class CCFPickerViewFragment extends BaseFragment implements OnWheelScrollListener, CarDataListener {

    private WheelView valuePicker;
    private ToolBarView tab;
    private SegmentedRadioGroup valueSegmented;

    private RadioButton button1;
    private RadioButton button2;

    /**
     * Index of the first state whose min..max range contains the current value, set by
     * refreshSelection; it is not reset there, so it keeps its old value (0 at first) when no
     * state matches.
     */
    private int originalSelectedIndex = 0;
    /**
     * Row the user has chosen; it drives the toolbar buttons, the wheel row colouring and the
     * state that goBack writes.
     */
    private int selectedIndex = 0;

    public CCFPickerViewFragment() {
        // Reads the selected value at construction time, so the model must already have a selected
        // value before this fragment is created.
        setViewName(CarDataModel.getSharedInstance().getSelectedValue().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout mainAll = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainAll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Typeface tf = GlobalFunctions.getMainFont(getBaseActivity().getBaseContext());

        TextView ecuName = new TextView(getBaseActivity());
        ecuName.setText(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
        ecuName.setTextSize(30F);
        ecuName.setTextColor(GlobalFunctions.colorForText());
        ecuName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ecuName.setTypeface(tf);

        TextView ecuValue = new TextView(getBaseActivity());
        ecuValue.setText(CarDataModel.getSharedInstance().getSelectedValue().getName());
        ecuValue.setTextSize(24F);
        ecuValue.setTextColor(GlobalFunctions.colorForText());
        ecuValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ecuValue.setTypeface(tf);

        // The wheel is built even in two-state mode, because refreshSelection calls
        // invalidateWheel on it unconditionally.
        valuePicker = new WheelView(getBaseActivity());
        CCFPickerAdapter adapter = new CCFPickerAdapter(getBaseActivity());
        valuePicker.setViewAdapter(adapter);

        valuePicker.addScrollingListener(this);

        mainAll.addView(ecuName);
        mainAll.addView(ecuValue);

        ecuName.setGravity(Gravity.CENTER_HORIZONTAL);
        ecuValue.setGravity(Gravity.CENTER_HORIZONTAL);

        View leftspace = new View(getBaseActivity());
        View rightspace = new View(getBaseActivity());

        // Both spacers have weight 1, so the picker or button row sits vertically centred between
        // them.
        leftspace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rightspace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mainAll.addView(leftspace);

        valueSegmented = new SegmentedRadioGroup(getBaseActivity());
        button1 = new RadioButton(getBaseActivity());
        button2 = new RadioButton(getBaseActivity());

        // Exactly two states use the segmented buttons; any other count, including one or zero,
        // uses the wheel.
        if (CarDataModel.getSharedInstance().getSelectedValue().getStates().size() == 2) {
            StateData state1 = CarDataModel.getSharedInstance().getSelectedValue().getStates().get(0);
            StateData state2 = CarDataModel.getSharedInstance().getSelectedValue().getStates().get(1);

            button1.setText(state1.getStateName());
            button1.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            button1.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            button1.setGravity(Gravity.CENTER);
            button1.setId(View.generateViewId());

            // Replaces the radio indicator with a colour whose alpha is zero, so only the text
            // shows.
            button1.setButtonDrawable(new ColorDrawable(0xffffff));
            button1.setTextSize(24F);

            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this button black, resets the other to the theme button colour, then
                    // records row 0 as the choice.
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item 0");
                    button1.setTextColor(Color.BLACK);
                    button2.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    itemSelectedAtRow(0);
                }
            });

            button2.setText(state2.getStateName());
            button2.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            button2.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            button2.setGravity(Gravity.CENTER);
            button2.setId(View.generateViewId());
            button2.setTextSize(24F);

            button2.setButtonDrawable(new ColorDrawable(0xffffff));

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of the first button's handler, recording row 1.
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item 1");
                    button2.setTextColor(Color.BLACK);
                    button1.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    itemSelectedAtRow(1);
                }
            });

            LinearLayout buttHolder = GlobalFunctions.createHorizontalLayout(getActivity());
            buttHolder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View bsp1 = new View(getBaseActivity());
            View bsp2 = new View(getBaseActivity());
            // Equal weights on the two side views keep the segmented group horizontally centred.
            bsp1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            bsp2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            valueSegmented.setOrientation(LinearLayout.HORIZONTAL);
            valueSegmented.addView(button1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT, 1));
            valueSegmented.addView(button2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT, 1));
            valueSegmented.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
            valueSegmented.setDividerPadding(GlobalFunctions.getDIP(getActivity(), 30));
            buttHolder.addView(bsp1);
            buttHolder.addView(valueSegmented);
            buttHolder.addView(bsp2);
            valueSegmented.changeButtonsImages();

            mainAll.addView(buttHolder);
        } else {
            // A null valueSegmented is the flag refreshSelection uses to choose the wheel path.
            valueSegmented = null;
            // Weight 10 against the two spacers' weight 1 gives the wheel most of the free height.
            mainAll.addView(valuePicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 10));
        }

        mainAll.addView(rightspace);

        tab = new ToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        mainAll.addView(tab);

        // Must follow creation of tab, since itemSelectedAtRow fills it; onResume later replaces
        // this with the selection worked out from the model.
        itemSelectedAtRow(0);

        tab.setGravity(Gravity.BOTTOM);

        return finalizeFragment(mainAll);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips all view work while the activity is rebooting.
        if (getBaseActivity().isRebooting()) return;
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        // Clears the toolbar first; refreshSelection then recomputes the original state and
        // re-selects, which rebuilds the buttons.
        tab.removeAllButtons();
        refreshSelection();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void notifyCar(CarEvent event) {
        // A change of favourite selection abandons this picker by switching to an empty
        // BaseFragment at the bottom.
        if (event == CarEvent.CCF_FAV_SELECTION_CHANGED) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
        }
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // When the wheel stops, the row under it becomes the choice, and invalidateWheel(false)
        // redraws it so the adapter recolours rows.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Item " + wheel.getCurrentItem());
        itemSelectedAtRow(wheel.getCurrentItem());
        wheel.invalidateWheel(false);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back hides the bottom area and writes no wanted value, unlike goBack.
        getBaseActivity().bottomOnScreen(false);
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new CCFSelectionFragment();
    }

    private void discardAndGoBack() {
        // Resetting to the original index makes goBack take its no-change branch and clear any
        // pending wanted value.
        selectedIndex = originalSelectedIndex;
        goBack();
    }

    private void goBack() {
        ValueData data = CarDataModel.getSharedInstance().getSelectedValue();
        // Looked up before the branch, so selectedIndex must be a valid state index even on the
        // no-change path.
        StateData wantedState = data.getStates().get(selectedIndex);

        // An unchanged choice clears the wanted value to NA and re-syncs the controls; a changed
        // one stores the chosen state's minimum, e.g. a state spanning 4..7 gives a wanted value
        // of 4.
        if (selectedIndex == originalSelectedIndex) {
            data.setWantedValue(IIDToolConsts.NA, 0);
            refreshSelection();
        } else {
            data.setWantedValue(wantedState.getMinValue(), 0);
        }
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
        getBaseActivity().bottomOnScreen(false);
        // Returns to the caller at its own destination when one is set, otherwise to a new
        // CCFSelectionFragment from the right.
        if (getCaller() != null) {
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        } else {
            getBaseActivity().switchFragment(getPreviousFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        }
    }

    private void itemSelectedAtRow(int row) {
        selectedIndex = row;
        // The toolbar is rebuilt on every selection: a single No Change button when the choice
        // equals the original, otherwise Discard and Apply.
        tab.removeAllButtons();
        if (selectedIndex == originalSelectedIndex) {
            Button ok = new Button(getBaseActivity());
            ok.setText(getResources().getString(R.string.car_configs_no_change));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No Change");
                    goBack();
                }
            });
            tab.addButton(ok);
        } else {
            Button cancel = new Button(getBaseActivity());
            cancel.setText(getResources().getString(R.string.discard_string));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Discard");
                    discardAndGoBack();
                }
            });

            Button ok = new Button(getBaseActivity());
            ok.setText(getResources().getString(R.string.apply_string));
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Apply");
                    goBack();
                }
            });

            tab.addButton(cancel);
            tab.addButton(ok);
        }
    }

    private void refreshSelection() {
        ValueData data = CarDataModel.getSharedInstance().getSelectedValue();
        // Only the first element of the current value is used; e.g. a reading of 5 with states
        // 0..3 and 4..7 gives index 1, and the first matching state wins.
        int originalValue = data.getCurrentValue().get(0);
        for (int i = 0; i < data.getStates().size(); i++) {
            StateData stateData = data.getStates().get(i);
            if (originalValue >= stateData.getMinValue() && originalValue <= stateData.getMaxValue()) {
                originalSelectedIndex = i;
                break;
            }
        }
        // Two-state mode: a wanted value other than NA means a change is pending, and with only
        // two states it must be the state that is not the original one.
        if (valueSegmented != null) {
            if (data.getWantedValue().get(0).intValue() != IIDToolConsts.NA) {
                // Original 0 means the pending state is 1, and the reverse; the button's id is
                // what check needs.
                if (originalSelectedIndex == 0) {
                    valueSegmented.check(valueSegmented.getChildAt(1).getId());
                    ((RadioButton) valueSegmented.getChildAt(1)).setTextColor(Color.BLACK);
                    itemSelectedAtRow(1);
                } else {
                    valueSegmented.check(valueSegmented.getChildAt(0).getId());
                    ((RadioButton) valueSegmented.getChildAt(0)).setTextColor(Color.BLACK);
                    itemSelectedAtRow(0);
                }
            } else {
                // No pending change: check the original button, make it black, and reset the
                // other; (originalSelectedIndex + 1) % 2 turns 1 into 0 and 0 into 1.
                valueSegmented.check(valueSegmented.getChildAt(originalSelectedIndex).getId());
                ((RadioButton) valueSegmented.getChildAt(originalSelectedIndex)).setTextColor(Color.BLACK);
                RadioButton nope = (RadioButton) valueSegmented.getChildAt((originalSelectedIndex + 1) % 2);
                nope.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                itemSelectedAtRow(originalSelectedIndex);
            }
        } else {
            // Wheel mode: scroll without animation to the first state whose range holds the wanted
            // value; if none matches, wheel and selection stay as they were.
            if (data.getWantedValue().get(0).intValue() != IIDToolConsts.NA) {
                for (int i = 0; i < data.getStates().size(); i++) {
                    StateData stateData = data.getStates().get(i);
                    if (data.getWantedValue().get(0).intValue() >= stateData.getMinValue() && data.getWantedValue().get(0).intValue() <= stateData.getMaxValue()) {
                        valuePicker.setCurrentItem(i, false);
                        itemSelectedAtRow(i);
                        break;
                    }
                }
            } else {
                valuePicker.setCurrentItem(originalSelectedIndex, false);
                itemSelectedAtRow(originalSelectedIndex);
            }
        }
        // Redraws the wheel in both modes so row colours follow the new indices.
        valuePicker.invalidateWheel(true);
    }

    /**
     * Supplies wheel rows from the states of the selected value, read from the model on every
     * call, so the count and names follow the model as it is at that moment.
     */
    private class CCFPickerAdapter extends AbstractWheelTextAdapter {

        /**
         * Constructor
         *
         * @param context the current context
         */
        protected CCFPickerAdapter(Context context) {
            super(context, R.layout.wheel_layout, 0);
            // The text view id inside the row layout depends on whether light display mode is on.
            if (!GlobalFunctions.useLightDisplayMode()) {
                setItemTextResource(R.id.country_name);
            } else {
                setItemTextResource(R.id.country_name_light);
            }
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The row layout is assumed to be a LinearLayout whose first child is the text view.
            View view = super.getItem(index, cachedView, parent);
            Typeface tf = GlobalFunctions.getMainFont(context);
            LinearLayout layout = (LinearLayout) view;
            TextView txt = (TextView) layout.getChildAt(0);
            txt.setTypeface(tf);
            // The selected row gets the selected-text colour and the original row gets green; the
            // green check runs second, so a row that is both shows green.
            if (selectedIndex == index) {
                txt.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            }
            if (originalSelectedIndex == index) {
                txt.setTextColor(GlobalFunctions.colorForGreen());
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            // Row count equals the number of states; with zero states the wheel has no rows.
            return CarDataModel.getSharedInstance().getSelectedValue().getStates().size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return CarDataModel.getSharedInstance().getSelectedValue().getStates().get(index).getStateName();
        }
    }
}
