/*
 * Lists every unit-conversion type with its currently chosen unit and opens a unit picker when a
 * row is tapped. The adapter copies the type keys once, but it reads each row's description and
 * unit from the shared CarDataModel every time the row is drawn. The fragment registers as a
 * car-data listener between onBeingBorn and onBeingKilled. It redraws on LV_UNIT_CHANGED, which
 * the picker screens broadcast after a change, and again on resume. On non-phone models,
 * itemClicked and getView together keep the last tapped row shown in bold on a grey background.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class LVUnitConversionFragment extends BaseFragment implements CarDataListener {
    /**
     * Adapter position of the last tapped row, or -1 before any tap; read by getView so the
     * highlight survives redraws and scrolling.
     */
    private int lastSelected = -1;
    private LVFragmentAdapter adapter;
    private ListView table;
    private boolean isInSlider;
    /**
     * Chooses the screen getPreviousFragment returns: 0 (the default) the main menu, 1 the LV
     * screen, 2 the settings screen, any other value the base behaviour.
     */
    private int unitConvParentFragment;

    public void setUnitConvParentFragment(int unitConvParentFragment) {
        this.unitConvParentFragment = unitConvParentFragment;
    }

    // Highlights the clicked row and resets all other visible rows
    private void itemClicked(int position) {
        int first = table.getFirstVisiblePosition();
        LinearLayout selectedDetails = (LinearLayout) ((LinearLayout) table.getChildAt(position - first)).getChildAt(1);
        TextView selectedDescription = (TextView) ((LinearLayout) ((LinearLayout) table.getChildAt(position - first)).getChildAt(1)).getChildAt(0);
        TextView selectedValue = (TextView) ((LinearLayout) ((LinearLayout) table.getChildAt(position - first)).getChildAt(1)).getChildAt(1);
        // The old highlight is cleared only when that row is still on screen; otherwise its index
        // would fall outside the child range.
        if (lastSelected != -1 && lastSelected - first >= 0 && lastSelected - first < table.getChildCount()) {
            LinearLayout details = (LinearLayout) ((LinearLayout) table.getChildAt(lastSelected - first)).getChildAt(1);
            details.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        }

        // Every visible row is reset to normal colours and font before the tapped row is styled,
        // so at most one visible row is ever bold.
        for (int i = 0; i < table.getChildCount(); ++i) {
            LinearLayout details = (LinearLayout) ((LinearLayout) table.getChildAt(i)).getChildAt(1);
            TextView description = (TextView) details.getChildAt(0);
            TextView value = (TextView) details.getChildAt(1);

            details.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            description.setTextColor(GlobalFunctions.colorForText());
            value.setTextColor(GlobalFunctions.colorForText());
            description.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
            value.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
        }


        // Recorded before styling so that a later getView call for this position draws it as
        // selected.
        lastSelected = position;
        selectedDetails.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
        selectedDescription.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        selectedValue.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((com.valvirex.iidcontrolbase.framework.BaseActivity) getActivity());
        // The "inSliderView" argument selects how the picker is shown and what the back button
        // does; without arguments the fragment acts as a standalone screen.
        if (getArguments() != null) {
            isInSlider = getArguments().getBoolean("inSliderView");
        } else {
            isInSlider = false;
        }
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.conversions_title));


        adapter = new LVFragmentAdapter(getBaseActivity());

        table = GlobalFunctions.createListView(getBaseActivity());
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        table.setAdapter(adapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.d("POUP", "Clickety");

                // The adapter item is the conversion-type key, which is used both to look up the
                // description for logging and to tell the picker which unit choices to list.
                String unitType = (String) adapter.getItem(position);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getConversionTypes().get(unitType).getDescription());

                LVUnitConversionListFragment anotherFragment = new LVUnitConversionListFragment();
                anotherFragment.setUnitType(unitType);
                // In the slider, the picker replaces this screen in the same destination and is
                // given this fragment as caller, so its back button can switch straight back here.
                // Outside the slider it opens in the RIGHT destination.
                if (isInSlider) {
                    anotherFragment.setCaller(getThis());
                    anotherFragment.setReturnDestination(getThis().getScreenDestination());
                    getBaseActivity().switchFragment(anotherFragment, getThis().getScreenDestination(), BaseDirection.FORWARD);
                } else {
                    getBaseActivity().switchFragment(anotherFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }

                // Row highlighting is applied only on non-phone models; on phones the rows keep
                // their normal style.
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    itemClicked(position);
                }
            }
        });
        table.setVisibility(View.VISIBLE);

        layout.addView(titleBar);

        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        layout.addView(GlobalFunctions.CreateOptionTitle(getBaseActivity()));
        layout.addView(table);

        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows so that a unit picked while this screen was away is shown.
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Registered here and removed in onBeingKilled, so the shared model stops calling
        // notifyCar once the fragment is gone.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void notifyCar(CarEvent event) {
        // Only unit changes matter; getView re-reads the model, so a redraw is enough to show the
        // new unit.
        if (event == CarEvent.LV_UNIT_CHANGED) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // In the slider the back button empties the slot instead of returning to a previous
        // screen.
        if (isInSlider) {
            return BaseBackAction.SWITCH_EMPTY;
        }

        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        if (unitConvParentFragment == 0) {
            return new MainMenuFragment();
        } else if (unitConvParentFragment == 1) {
            return new LVFragment();
        } else if (unitConvParentFragment == 2) {
            return new SettingsMainFragment();
        }

        return super.getPreviousFragment();
    }

    /**
     * Each row shows one conversion type: its description, its current converted unit and a
     * next-item arrow.
     */
    private class LVFragmentAdapter extends BaseAdapter {
        private Context ctx;
        /**
         * Snapshot of the conversion-type keys taken at construction, in the map's key-set order;
         * types added to the model later do not appear until a new adapter is built.
         */
        private String[] data;

        public LVFragmentAdapter(Context ctx) {
            this.ctx = ctx;

            Object[] selections = CarDataModel.getSharedInstance().getConversionTypes().keySet().toArray();

            data = new String[selections.length];
            for (int i = 0; i < selections.length; i++) {
                data[i] = (String) selections[i];
            }
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int i) {
            return data[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are built only when ListView has none to recycle; a recycled row keeps its
            // structure, and only its text and style are updated below.
            if (convertView == null) {
                LinearLayout layout = GlobalFunctions.createHorizontalLayout(ctx);
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                TextView description = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                description.setLayoutParams(params);
                description.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));

                TextView value = GlobalFunctions.createLabel(ctx, 18, Gravity.END | Gravity.CENTER_VERTICAL, "");
                value.setTextColor(GlobalFunctions.colorForText());
                // The description takes weight 1 and the value 0.3 of the leftover width, so the
                // value column gets about a quarter of the space left by the arrow.
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.3f);
                params.setMargins(0, 0, GlobalFunctions.getDIP(ctx, 5), 0);
                value.setLayoutParams(params);

                ImageView imageView = new ImageView(getActivity());
                Resources resources = getResources();
                // Picks the arrow drawable that suits the current light or dark display mode.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_action_next_item));
                } else {
                    imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_action_next_item_light));
                }

                params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), LinearLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                imageView.setLayoutParams(params);

                layout.addView(description);
                layout.addView(value);
                layout.addView(imageView);
                convertView = GlobalFunctions.createTableDecorator(ctx, layout);
            }

            // Updates the decorator for this row's place in the list of getCount() rows, which is
            // needed because recycled views may have sat at another position.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, i, getCount());

            LinearLayout rootLayout = (LinearLayout) convertView;
            rootLayout = (LinearLayout) rootLayout.getChildAt(1);

            // Looked up on every draw, so changes that pickers make to the model show after
            // notifyDataSetChanged.
            UnitConversionData conversionData = CarDataModel.getSharedInstance().getConversionTypes().get(data[i]);

            TextView description = (TextView) rootLayout.getChildAt(0);
            description.setText(conversionData.getDescription());

            TextView value = (TextView) rootLayout.getChildAt(1);
            value.setText(conversionData.getConvertedUnit());


            // Recycled views carry the previous row's style, so each non-phone branch sets the
            // style again. Row 0 always gets the greyest background, even when it is lastSelected;
            // other rows get the grey background and bold font only when they equal lastSelected.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                if (lastSelected == i && lastSelected == 0) {
                    rootLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                } else if (i == 0 && lastSelected != 0) {
                    rootLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                    description.setTextColor(GlobalFunctions.colorForText());
                    value.setTextColor(GlobalFunctions.colorForText());
                    description.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
                    value.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
                } else if (lastSelected == i) {
                    rootLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                    description.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                    value.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                } else {
                    rootLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                    description.setTextColor(GlobalFunctions.colorForText());
                    value.setTextColor(GlobalFunctions.colorForText());
                    description.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
                    value.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
                }
            }

            return convertView;
        }
    }

}
