/*
 * Builds the car-configuration hub screen: a title bar, a list and a bottom toolbar whose single
 * button creates a new CCF favorite list. CCFMainAdapter rebuilds its rows from the shared
 * CarDataModel. It adds a tested row when any ECU has CCF data and an untested row when the full
 * CCF ECU is present, then appends the favorite lists unless the view mode is
 * CCF_VIEW_MODE_EDIT_FAVORITES_LIST. A tap is routed by comparing the row object with the two
 * synthetic rows, and any other row is treated as a favorite. The fragment listens to the model
 * from birth until it is killed, and it rebuilds both the list and the toolbar on resume and on
 * ECU or favorite events.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The car configuration hub: the tested configurations (ECU list), the untested ones (the full CCF
 * list) and the CCF favorite lists. In view mode 2 (values picked for a favorite) only the two
 * configuration rows are shown.
 */
public class CCFMainFragment extends BaseFragment implements CarDataListener {

    /**
     * Its buttons are cleared and rebuilt on every refresh, so they always follow the current CCF
     * view mode.
     */
    private ToolBarView tab;
    private ListView table;
    private CCFMainAdapter adapter;

    public CCFMainFragment() {
        super();
        setViewName("CCF");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getBaseActivity().getString(R.string.car_config));
        View spaceLine = GlobalFunctions.createSpaceLine(getBaseActivity());

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new CCFMainAdapter(getBaseActivity());
        // A height of 0 with weight 1 lets the list take whatever height the title, the divider
        // line and the 44 dip toolbar leave.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes adapter.elements as it was built by the adapter's last refresh.
                FavoriteData clickedItem = adapter.elements.get(pos);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + clickedItem.getName());
                // Rows are told apart by reference, not by name: testedRow and untestedRow are
                // fresh objects made in refresh, so a favorite with the same name never matches
                // them, and a null row never matches any item.
                if (clickedItem == adapter.testedRow) {
                    getBaseActivity().switchFragment(new CCFEcuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                }
                else if (clickedItem == adapter.untestedRow) {
                    // The model's selected ECU is set before the switch, so it is already in place
                    // when CCFSelectionFragment is created.
                    CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getFullCCFEcu());
                    getBaseActivity().switchFragment(new CCFSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
                else {
                    // Any other row is one of the favorite file's own FavoriteData objects, and it
                    // becomes the model's selected favorite before the edit screen opens.
                    CarDataModel.getSharedInstance().setSelectedFavorite(clickedItem);
                    getBaseActivity().switchFragment(new CCFFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            }
        });

        tab = new ToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.CENTER_HORIZONTAL);
        // Must run after tab is assigned, because setTabItems clears and fills that toolbar.
        setTabItems();

        layout.addView(titleBar);
        layout.addView(spaceLine);
        layout.addView(table);
        layout.addView(tab);

        return finalizeFragment(layout);
    }

    public void onResume() {
        super.onResume();
        // While the activity is rebooting, the background and the list are left untouched.
        if (getBaseActivity().isRebooting())
            return;

        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        // Rebuilds the rows and the toolbar, so any change in the model's view mode or favorites
        // made while the hub was hidden shows up here.
        refresh();
        // A finished upload (task 14) sends the CCF screens back here; once the hub shows it has
        // been handled, so the screens opened from it stay open.
        if (GapProtocolModel.done() && GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_UPLOAD_CCF)
            GapProtocolModel.setTaskId(-1);
    }

    public void onBeingBorn() {
        super.onBeingBorn();
        // Paired with removeListener in onBeingKilled, so the model stops calling notifyCar once
        // the fragment is gone.
        CarDataModel.getSharedInstance().addListener(this);
    }

    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    public BaseBackAction onBackPressed() {
        // Back switches to the fragment that getPreviousFragment returns, which is a new
        // MainMenuFragment.
        return BaseBackAction.SWITCH_BACK;
    }

    public boolean backAllowed() {
        return true;
    }

    public BaseFragment getPreviousFragment() {
        return new MainMenuFragment();
    }

    public void notifyCar(CarEvent event) {
        // Only these four events change which rows exist; the getView check skips events that
        // arrive while the fragment has no view.
        if ((event == CarEvent.ECU_FOUND || event == CarEvent.CCF_FAVORITE_REMOVE || event == CarEvent.CCF_FAVORITE_ADDED
                || event == CarEvent.CCF_SELECTION_CHANGED) && getView() != null) {
            refresh();
        }
    }

    /**
     * Rebuilds the row list, tells the list its data changed, and redraws the visible rows so
     * recycled views get new labels. It then rebuilds the toolbar for the current view mode.
     */
    private void refresh() {
        adapter.refresh();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        setTabItems();
    }

    private void setTabItems() {
        // Buttons are cleared first so that repeated refreshes do not stack duplicate New Favorite
        // buttons; in edit-favorites-list mode the toolbar is left empty.
        tab.removeAllButtons();
        if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
            return;
        }
        Button newFavoriteBtn = new Button(getBaseActivity());
        newFavoriteBtn.setText(getBaseActivity().getString(R.string.live_value_favorite_add_title));
        newFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed New Favorite List");
                newFavorite();
            }
        });
        tab.addButton(newFavoriteBtn, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
    }

    private void newFavorite() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
        alert.setTitle(getResources().getString(R.string.live_value_favorite_add_title));
        alert.setMessage(getResources().getString(R.string.live_value_favorite_add_message));
        final EditText textField = new EditText(getBaseActivity());
        textField.setSingleLine();
        final ArrayList<String> favoriteListNames = new ArrayList<>();
        // Existing names are collected once, when the dialog opens; both the default name and the
        // OK handler check against this snapshot.
        for (FavoriteData favorite : CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites()) {
            favoriteListNames.add(favorite.getName());
        }

        String name;
        // Picks the first unused default name, e.g. if "#1" and "#2" exist the hint becomes "#3".
        int favIndex = 1;
        // The do-while always builds at least one name, and favIndex counts up from 1 until the
        // formatted name is not already used.
        do {
            name = String.format(Locale.getDefault(), "%s #%d", getResources().getString(R.string.favorite_string), (favIndex++));
        } while (favoriteListNames.contains(name));
        // Copied into a final variable so the OK listener can use it.
        final String defaultName = name;

        // The default is shown only as a hint, so the field stays empty, and the OK handler treats
        // empty text as accepting this name.
        textField.setHint(name);
        alert.setView(textField);
        alert.setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                dialog.dismiss();
            }
        });
        alert.setPositiveButton(getResources().getString(R.string.ok_string), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String listName = textField.getText().toString();
                if (listName.isEmpty()) {
                    listName = defaultName;
                }
                else {
                    // A taken name gets a version suffix starting at v.2, always built from the
                    // typed text: if "Fav" and "Fav v.2" exist, it tries "Fav v.2" and then "Fav
                    // v.3", which is free.
                    int titleIndex = 1;
                    while (favoriteListNames.contains(listName)) {
                        listName = textField.getText().toString() + " v." + ++titleIndex;
                    }
                }
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok; list named " + listName);
                FavoriteData newFavorite = new FavoriteData();
                newFavorite.setName(listName);
                // The new list is selected, added to the current favorite file and saved before
                // the switch, so the edit screen opens on it even if nothing is then added.
                CarDataModel.getSharedInstance().setSelectedFavorite(newFavorite);
                CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().add(newFavorite);
                CarDataModel.getSharedInstance().saveFavoriteFile();
                // Refreshes so the new list's row is already present when the user comes back to
                // the hub.
                refresh();
                getBaseActivity().switchFragment(new CCFFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });
        alert.create().show();
    }

    /**
     * An inner, non-static class, because it uses the fragment's getBaseActivity and getResources.
     */
    private class CCFMainAdapter extends BaseAdapter {
        /**
         * Replaced as a whole on each refresh; after the synthetic rows it holds the favorite
         * file's FavoriteData objects themselves, not copies.
         */
        private ArrayList<FavoriteData> elements;
        /**
         * These are null when their row is absent and are set only by refresh.
         */
        private FavoriteData testedRow;
        private FavoriteData untestedRow;
        private Context ctx;

        public CCFMainAdapter(Context ctx) {
            super();
            this.ctx = ctx;
            // Filling the rows in the constructor makes getCount valid before the list first lays
            // out.
            this.refresh();
        }

        /**
         * The tested row needs ECUs with configurations, the untested row the full CCF list; the
         * favorite lists follow.
         */
        public void refresh() {
            elements = new ArrayList<FavoriteData>();
            testedRow = null;
            untestedRow = null;
            if (CarDataModel.getSharedInstance().getEcusCCF().size() > 0) {
                testedRow = new FavoriteData();
                testedRow.setName(getBaseActivity().getString(R.string.live_values_select_tested_values));
                elements.add(testedRow);
            }
            // Both checks are needed, because tapping this row makes getFullCCFEcu the selected
            // ECU.
            if (CarDataModel.getSharedInstance().hasFullCCF() && CarDataModel.getSharedInstance().getFullCCFEcu() != null) {
                untestedRow = new FavoriteData();
                untestedRow.setName(getBaseActivity().getString(R.string.live_values_select_untested_values));
                elements.add(untestedRow);
            }
            if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
                elements.addAll(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites());
            }
        }

        public int getCount() {
            return elements.size();
        }

        public Object getItem(int position) {
            return elements.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the click handler works by position, so the ids are never
            // used.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The row views are built only when the list has none to recycle; the icon's light or
            // dark drawable is chosen at that point only.
            if (convertView == null) {
                LinearLayout layout = GlobalFunctions.createHorizontalLayout(ctx);
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                layout.setGravity(Gravity.CENTER_VERTICAL);

                TextView label = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams labelLayoutParm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                labelLayoutParm.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                label.setLayoutParams(labelLayoutParm);
                label.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                ImageView icon = new ImageView(ctx);
                icon.setImageDrawable(getResources().getDrawable(GlobalFunctions.useLightDisplayMode() ? R.drawable.ic_action_next_item_light : R.drawable.ic_action_next_item));
                LinearLayout.LayoutParams iconParm = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                iconParm.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                icon.setLayoutParams(iconParm);

                layout.addView(label);
                layout.addView(icon);

                // The decorator wraps the row layout, and the lookup below relies on that layout
                // being the decorator's second child.
                convertView = GlobalFunctions.createTableDecorator(ctx, layout);
            }

            // Runs on every bind, not only when the view is created, because a recycled view may
            // now sit at another position or in a list of a different length.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, getCount());

            // The decorator's child 1 is the row layout and that layout's child 0 is the label;
            // changing either child order breaks these casts.
            TextView label = (TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(1)).getChildAt(0);
            label.setText(elements.get(position).getName());
            // The text colour is set on every bind, so recycled rows also take the current
            // colorForText value.
            label.setTextColor(GlobalFunctions.colorForText());
            return convertView;
        }
    }
}
