/*
 * Lists the configuration values of the ECU selected in the shared CarDataModel, filtered by a
 * search box, and handles taps in one of two modes set by the model's CCF view mode. In view mode
 * a tap stores the element as the selected value and starts a full CCF read, and notifyListener
 * opens the picker fragment when that read is done. Otherwise a tap toggles the element's
 * permanent identifier in the selected favorite and saves the favorite file. The adapter and click
 * handlers share the elements list, which the adapter reloads from the ECU's filtered configs when
 * the search text changes.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.FavoriteEditView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers with CarDataModel in onBeingBorn and unregisters in onBeingKilled, where it also drops
 * its protocol queries; notifyCar ignores car events, so list refreshes come from protocol query
 * updates, search changes and resume.
 */
public class CCFSelectionFragment extends BaseFragment implements CarDataListener, GapProtocolListener {

    private ToolBarView tab;
    private ListView table;
    /**
     * Current rows, replaced by the adapter's constructor and refreshElements; the item click
     * listener indexes it with the tapped position, so it has to match the list the adapter last
     * drew.
     */
    private ArrayList<ValueData> elements;
    private CustomSearchBox searchView;
    /**
     * Position drawn with the grey background on non-phone models; -1 matches no position, so no
     * row is highlighted until one is tapped.
     */
    private int lastSelected = -1;
    private CCFSelectionAdapter adapter;
    /**
     * Package-private so ShowAllClickListener and ShowsAllClickListener in this package can change
     * its text and style.
     */
    Button showUnsupportedButton;

    /**
     * The selected ECU is read here, so it has to be set in CarDataModel before the fragment is
     * built.
     */
    public CCFSelectionFragment() {
        this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
    }

    /**
     * Stacks title, space line and option title, then the list and search box in an order set by
     * device model (search box above the list on phones, below it otherwise), and the toolbar
     * last.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter constructor loads elements, so it must run before the list is given the
        // adapter or asked for rows.
        adapter = new CCFSelectionAdapter(getBaseActivity());
        LinearLayout title = GlobalFunctions.createTitleBar(getBaseActivity(), String.format(Locale.getDefault(), "%s", CarDataModel.getSharedInstance().getSelectedEcu().getEcuName()));
        View spaceLine = GlobalFunctions.createSpaceLine(getBaseActivity());
        TextView optionTitle = GlobalFunctions.CreateOptionTitle(getBaseActivity());
        tab = new ToolBarView(getBaseActivity());
        table = GlobalFunctions.createListView(getBaseActivity());
        // Zero height with weight 1 gives the list all the vertical space left after the title,
        // search box and toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setClickable(true);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                    table.requestLayout();
                    // The selected value is stored in the shared model before the read starts, so
                    // it is already set when the picker opens.
                    CarDataModel.getSharedInstance().setSelectedValue(elements.get(i));
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed item " + CarDataModel.getSharedInstance().getSelectedValue().getName());
                    getBaseActivity().bottomOnScreen(true);
                    // Request 45 reads the tool's current value first. The picker then opens from
                    // notifyListener once that query reports state 3.
                    GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_CCF_FULL_READ, getActive());
                } else {
                    ValueData favCheckedElement = elements.get(i);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed item " + favCheckedElement.getName());
                    // Walks the row built by the adapter's getView: child 1 of the decorator is
                    // the row, its child 1 is the star layout, and that layout's child 0 is the
                    // image; these casts break if that structure changes.
                    LinearLayout mainLayout = (LinearLayout) view;
                    LinearLayout elementInfoLayout = (LinearLayout) mainLayout.getChildAt(1);
                    LinearLayout labelLayout = (LinearLayout) elementInfoLayout.getChildAt(1);
                    ImageView checkMarkView = (ImageView) labelLayout.getChildAt(0);
                    // With no favorite selected the tap does nothing, and the early return also
                    // skips the highlight update below.
                    if (CarDataModel.getSharedInstance().getSelectedFavorite() == null) {
                        return;
                    }
                    // Toggles membership: an identifier already in the favorite is removed and its
                    // check mark cleared, otherwise it is added and the check mark drawn on the
                    // tapped view at once.
                    if (CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().contains(favCheckedElement.getPermanentIdentifier())) {
                        CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().remove(favCheckedElement.getPermanentIdentifier());
                        checkMarkView.setImageDrawable(null);
                    } else {
                        CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().add(favCheckedElement.getPermanentIdentifier());
                        checkMarkView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
                    }
                    // Listeners are told and the favorite file is saved after every single toggle,
                    // so each tap is persisted.
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
                    CarDataModel.getSharedInstance().saveFavoriteFile();
                }
                // Only non-phone models remember and highlight the tapped row; on phones
                // lastSelected stays as it was.
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    lastSelected = i;
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }
            }
        });
        // On non-phone models the bottom pane is first replaced by an empty BaseFragment, then the
        // upload fragment opens on the left on every model.
        final Button btn = new Button(getBaseActivity());
        btn.setText(getResources().getString(R.string.car_configs_upload_button));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload changes");
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                }
                getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        // The toolbar's visibility is set later by updateTab on each resume.
        tab.addButton(btn, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.END);

        searchView = setSearchBox();
        searchView.label.setText(getResources().getString(R.string.ccf_search_placeholder));

        layout.addView(title);
        layout.addView(spaceLine);
        layout.addView(optionTitle);

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
            layout.addView(searchView);
        }
        layout.addView(table);
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            layout.addView(searchView);
        }
        layout.addView(tab);
        return finalizeFragment(layout);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Outside favorite editing, a finished upload task means the wanted values are cleared and
        // the screen returns to the main CCF fragment; the return skips the refresh below for a
        // fragment being replaced.
        if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES) {
            if (GapProtocolModel.done() && GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_UPLOAD_CCF) {
                resetAllCCFChanges();
                adapter.notifyDataSetChanged();
                table.invalidateViews();
                getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                return;
            }
        }
        // While the activity is rebooting the refresh is skipped.
        if (getBaseActivity().isRebooting()) {
            return;
        }
        updateTab();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        table.requestLayout();
        // An empty filter takes the search box out of edit mode; with filter text it is left as is
        // so the active filter stays visible.
        if (CarDataModel.getSharedInstance().getMainFilter().equals("")) {
            searchView.setEditMode(false);
        }
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
    }


    @Override
    public void onPause() {
        // Hides the soft keyboard bound to the search box window so it does not stay open after
        // the fragment is paused.
        super.onPause();
        ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }


    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // Both listener registrations are removed here, so a dead fragment no longer receives car
        // events or query updates.
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
        adapter.notifyDataSetChanged();
        table.invalidate();
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new CCFEcuFragment();
    }

    @Override
    public void notifyCar(CarEvent event) {
    }

    @Override
    public void notifyListener(GapQueryData query) {
        // A positive query state only redraws the list; a done state of the full CCF read also
        // opens the picker in the bottom pane, and done states of other requests change nothing.
        if (query.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_CCF_FULL_READ) {
                getBaseActivity().switchFragment(new CCFPickerViewFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                adapter.notifyDataSetChanged();
                table.invalidateViews();
                table.requestLayout();
            }
        }
    }

    /**
     * Stores the filter in the shared model before refreshElements reloads the rows, then redraws
     * the list and search box and tells other listeners the filter changed.
     */
    @Override
    public void searchViewTextChanged(String text) {
        CarDataModel.getSharedInstance().setMainFilter(text);
        adapter.refreshElements();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        table.requestLayout();
        searchView.setLayoutItems();
        // getView can return null when the fragment has no view, so the extra redraw is skipped
        // then.
        if (getView() != null) {
            getView().invalidate();
            getView().requestLayout();
        }
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
    }

    /**
     * USED TO DETERMINE IF THE TAB SHOULD BE SHOWN OR NOT BASED ON THE NUMBER OF CCF VALUES CHANGED
     */
    private void updateTab() {
        // The toolbar shows only on phones with at least one changed value: a phone with 2 changed
        // values shows it, a phone with 0 hides it, and other models always hide it.
        if (getBaseActivity().getModel() == BaseModel.PHONE && CarDataModel.getSharedInstance().numberOfCCFValuesChanged() > 0)
            tab.setVisibility(View.VISIBLE);
        else
            tab.setVisibility(View.GONE);
    }

    /**
     * THIS FUNCTION IS CALLED WHEN A RESET CCF TASK IS FINISHED... WE RELOAD THE ORIGINAL CCF VALUES OF THE CAR
     */
    private void resetAllCCFChanges() {
        // Walks every config of every ECU in getEcusCCF, not only the selected ECU, and sets each
        // wanted value to IIDToolConsts.NA with a second argument of 0.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
            for (int j = 0; j < ecu.getConfigs().size(); j++) {
                ValueData cfg = ecu.getConfigs().get(j);
                cfg.setWantedValue(IIDToolConsts.NA, 0);
            }
        }
    }

    /**
     * Reads and replaces the fragment's elements field rather than holding its own list, so the
     * click handlers and the adapter always index the same rows.
     */
    private class CCFSelectionAdapter extends BaseAdapter {
        private Context ctx;

        public CCFSelectionAdapter(Context ctx) {
            this.ctx = ctx;
            elements = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredConfigs();
        }

        public void refreshElements() {
            elements = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredConfigs();
        }

        @Override
        public int getCount() {
            Log.d("POUT POUT", String.valueOf(elements.size()));
            return elements.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A new row is built only when there is no recycled view: a weighted label plus a
            // fixed 74 dp column with a 32 dp image, wrapped by createTableDecorator; recycled
            // rows keep this structure and only their content is updated below.
            if (convertView == null) {
                LinearLayout item = GlobalFunctions.createHorizontalLayout(ctx);
                item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView tmp = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                tmp.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // The negative right margin lets the label run 30 dp into the star column.
                params.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, GlobalFunctions.getDIP(ctx, -30), 0);
                tmp.setLayoutParams(params);
                tmp.setMinHeight(GlobalFunctions.getDIP(ctx, 44));
                ImageView imageView = new ImageView(ctx);
                LinearLayout.LayoutParams paramsForImageSize = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                paramsForImageSize.setMargins(GlobalFunctions.getDIP(ctx, 36), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                LinearLayout layoutForStarImage = GlobalFunctions.createHorizontalLayout(ctx);
                layoutForStarImage.setGravity(Gravity.CENTER_VERTICAL);
                layoutForStarImage.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 74), ViewGroup.LayoutParams.MATCH_PARENT));
                layoutForStarImage.addView(imageView, paramsForImageSize);
                item.addView(tmp);
                item.addView(layoutForStarImage);
                convertView = GlobalFunctions.createTableDecorator(ctx, item);
            }
            // Runs on every bind because a recycled view may have been drawn at another position
            // with a different count.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, getCount());
            ValueData currentElement = elements.get(position);
            // These child lookups rely on the structure built above and the same path the item
            // click listener uses.
            LinearLayout subItem = (LinearLayout) ((LinearLayout) convertView).getChildAt(1);
            TextView textView = (TextView) subItem.getChildAt(0);
            LinearLayout starLayout = (LinearLayout) subItem.getChildAt(1);
            ImageView imageView = (ImageView) starLayout.getChildAt(0);
            LinearLayout extraLayout = (LinearLayout) subItem.getChildAt(1);
            if (lastSelected == position) {
                subItem.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            } else {
                subItem.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            }
            textView.setText(GlobalFunctions.getSpannableForCCF(currentElement, ctx), TextView.BufferType.SPANNABLE);
            textView.setBackgroundColor(Color.TRANSPARENT);
            Log.d("POUT POUT", table.toString());
            ValueData value = elements.get(position);
            // The star click handler reads the value back from this tag instead of using the
            // position.
            extraLayout.setTag(value);
            // In view mode the image is a favorite star that opens the favorite editor; in other
            // modes it shows a check mark for values in the selected favorite.
            if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_VIEW) {
                extraLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ValueData favoriteValue = (ValueData) v.getTag();
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Favorite icon for " + favoriteValue.getName());
                        // The editor gets the tapped value and the current favorite file's CCF
                        // favorites, is shown in a dialog with a Continue button that does not
                        // close on an outside touch, and reports back to this fragment.
                        FavoriteEditView favorite = new FavoriteEditView(ctx, favoriteValue, CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites());
                        favorite.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        CustomDialog dialog = new CustomDialog(ctx, "", "", favorite, DialogButtons.CONTINUE);
                        dialog.setCancelableOnTouchOutside(false);
                        dialog.setListener((CCFSelectionFragment) getThis());
                        dialog.create();
                    }
                });
                boolean isLightMode = GlobalFunctions.useLightDisplayMode();
                // Picks the full or empty star for favorite state, each in a light or normal
                // variant depending on the display mode.
                if (value.isFavorite(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites())) {
                    imageView.setBackground(getResources().getDrawable(isLightMode ? R.drawable.star_full_light : R.drawable.star_full));
                } else {
                    imageView.setBackground(getResources().getDrawable(isLightMode ? R.drawable.star_empty_light : R.drawable.star_empty));
                }
                // Values with a changed wanted value are drawn in the selected text color.
                if (currentElement.isValueChanged()) {
                    textView.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                } else {
                    textView.setTextColor(GlobalFunctions.colorForText());
                }
            } else {
                // A null selected favorite counts as not containing the value, so the row is drawn
                // unchecked.
                if (CarDataModel.getSharedInstance().getSelectedFavorite() != null && CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().contains(value.getPermanentIdentifier())) {
                    textView.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
                } else {
                    textView.setTextColor(GlobalFunctions.colorForText());
                    imageView.setImageDrawable(null);
                }
            }
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }
    }

    private CCFSelectionFragment getActive() {
        return this;
    }
}
