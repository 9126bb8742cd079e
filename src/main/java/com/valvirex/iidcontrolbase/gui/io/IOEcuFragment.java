/*
 * Builds a screen that lists ECUs from the shared CarDataModel under a search box, and opens
 * IOSelectionFragment for the ECU the user taps. The inner adapter reads its rows from the
 * fragment's elements field, which is filled from CarDataModel.getEcusIO() when the adapter is
 * built and again after each search change. Search text is stored as the model's main filter
 * before the adapter refetches its rows, and the model is then notified with FILTER_CHANGED. On
 * non-phone layouts the tapped position is kept in lastSelected, and the adapter uses it to shade
 * that row.
 */
package com.valvirex.iidcontrolbase.gui.io;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.Locale;

public class IOEcuFragment extends BaseFragment
{
    /**
     * Built in onCreateView and used later by onResume, onPause and searchViewTextChanged, so
     * those calls need onCreateView to have run first.
     */
    private CustomSearchBox searchView;
    private ListView table;
    private IOEcuAdapter adapter;
    /**
     * Shared with the adapter, which replaces this list and reads from it; the adapter is the only
     * code that assigns it.
     */
    private ArrayList<EcuData> elements;
    /**
     * The list position to shade as selected; -1 matches no position, so no row is shaded until a
     * tap on a non-phone layout sets it.
     */
    private int lastSelected = -1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.setBaseActivity((BaseActivity)this.getActivity());
        // The window shrinks above the keyboard, so the list stays reachable while searching.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout mainLayout = null;
        this.setViewName(this.getResources().getString(R.string.io_ecu_title));
        mainLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.adapter = new IOEcuAdapter(this.getBaseActivity());
        LinearLayout titleBar = GlobalFunctions.createTitleBar(this.getBaseActivity(), this.getResources().getString(R.string.io_ecu_title));
        this.searchView = this.setSearchBox();
        this.searchView.label.setText(this.getResources().getString(R.string.io_search_placeholder));
        View spaceLine = GlobalFunctions.createSpaceLine(this.getBaseActivity());
        TextView listTitle = new TextView(this.getBaseActivity());
        listTitle.setText(this.getResources().getString(R.string.ecu_list_title));
        listTitle.setTextColor(GlobalFunctions.colorForText());
        listTitle.setTextSize(17.0F);
        listTitle.setTypeface(GlobalFunctions.getRobotoFont(this.getActivity(), Typeface.BOLD));
        listTitle.setClickable(false);
        listTitle.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        listTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 35)));
        listTitle.setPadding(GlobalFunctions.getDIP(this.getActivity(), 20), GlobalFunctions.getDIP(this.getActivity(), 5), 0, 0);
        this.table = GlobalFunctions.createListView(this.getBaseActivity());
        // Height 0 with weight 1 lets the list take all vertical space left after the title bar,
        // search box, separator lines and list title.
        this.table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        this.table.setAdapter(this.adapter);
        this.table.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The id passed here is the one getItemId returns, which is the ECU's id. It is
                // used as an index into the model's full getEcus() list, not into the adapter's
                // elements.
                EcuData ecuData = CarDataModel.getSharedInstance().getEcus().get((int)id);
                CarDataModel.getSharedInstance().setSelectedEcu(ecuData);
                IOEcuFragment.this.getBaseActivity().switchFragment(new IOSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + ecuData.getEcuName());
                // Redraws the rows after the selection is stored in the model, so the per-ECU
                // selected counts shown in the names are read again.
                IOEcuFragment.this.adapter.notifyDataSetChanged();
                IOEcuFragment.this.table.invalidateViews();
                // Only larger layouts highlight the selected row
                if (IOEcuFragment.this.getBaseActivity().getModel() != BaseModel.PHONE)
                {
                    // Setting the position and redrawing a second time moves the shading from the
                    // previously tapped row to this one.
                    IOEcuFragment.this.lastSelected = position;
                    IOEcuFragment.this.adapter.notifyDataSetChanged();
                    IOEcuFragment.this.table.invalidateViews();
                }
            }
        });
        mainLayout.addView(titleBar);
        mainLayout.addView(spaceLine);
        mainLayout.addView(this.searchView);
        mainLayout.addView(GlobalFunctions.createSpaceLine(this.getBaseActivity()));
        mainLayout.addView(listTitle);
        mainLayout.addView(this.table);
        // The finished layout stacks the views top to bottom in the order they were added: title
        // bar, separator, search box, separator, list title and list.
        return this.finalizeFragment(mainLayout);
    }

    public void onResume()
    {
        super.onResume();
        // Nothing here runs while the activity reports it is rebooting: neither the search box
        // state nor the one-time warning.
        if (!this.getBaseActivity().isRebooting())
        {
            // With no filter text stored in the model, the search box is taken out of edit mode.
            if (CarDataModel.getSharedInstance().getMainFilter().equals("")) {
                this.searchView.setEditMode(false);
            }
            // Show the IO warning once and remember it in the config
            if (!GlobalFunctions.getAppConfig().isWasIOWarningSeen())
            {
                // The flag is set before the dialog is shown and the config is saved straight
                // after, so the warning is not shown again on later resumes.
                GlobalFunctions.getAppConfig().setWasIOWarningSeen(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getBaseActivity());
                builder.setTitle(this.getResources().getString(R.string.io_notice_title));
                builder.setMessage(this.getResources().getString(R.string.io_notice_text));
                builder.setNeutralButton(this.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                        dialog.cancel();
                    }
                });
                builder.create().show();
                AppLogging.log(AppLogging.LOG_GUI, 1, "Warning dialog");
                GlobalFunctions.saveConfigFile();
            }
        }
    }

    private void refresh()
    {
        // getView() is null when the fragment has no view, for example before onCreateView has
        // run, so the null check avoids a crash in that case.
        if (this.getView() != null) {
            this.getView().requestLayout();
        }
    }

    public BaseBackAction onBackPressed()
    {
        // Back navigation switches to the fragment returned by getPreviousFragment, which here is
        // always a new main menu.
        return BaseBackAction.SWITCH_BACK;
    }

    public BaseFragment getPreviousFragment()
    {
        return new MainMenuFragment();
    }

    public void onPause()
    {
        super.onPause();
        // The string "input_method" is the system service name behind
        // Context.INPUT_METHOD_SERVICE. Hiding the keyboard against the search box's window token
        // keeps it from staying open after the screen is left.
        InputMethodManager inputMethodManager = (InputMethodManager)this.getBaseActivity().getSystemService("input_method");
        inputMethodManager.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
    }

    public void searchViewTextChanged(String text)
    {
        // The filter is stored in the model before refreshElements, so the list fetched from
        // getEcusIO comes from the model after the text has changed.
        CarDataModel.getSharedInstance().setMainFilter(text);
        this.adapter.refreshElements();
        this.adapter.notifyDataSetChanged();
        // Lets the search box lay out its own items again after each text change.
        this.searchView.setLayoutItems();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
        refresh();
    }

    private class IOEcuAdapter extends BaseAdapter
    {
        private Context ctx;

        private IOEcuAdapter(Context context)
        {
            this.ctx = context;
            // Assigns the outer fragment's elements field, so the list exists before the ListView
            // first calls getCount.
            IOEcuFragment.this.elements = CarDataModel.getSharedInstance().getEcusIO();
        }

        private void refreshElements()
        {
            IOEcuFragment.this.elements = CarDataModel.getSharedInstance().getEcusIO();
        }

        public int getCount()
        {
            // Counts only the rows from the latest getEcusIO fetch; an empty list gives 0, and
            // isEmpty then returns true.
            return IOEcuFragment.this.elements.size();
        }

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public boolean isEnabled(int position)
        {
            return true;
        }

        public Object getItem(int position)
        {
            return IOEcuFragment.this.elements.get(position);
        }

        public long getItemId(int position)
        {
            // The row id is the ECU's own id, not its position. The click listener depends on this
            // id.
            EcuData ecuData = IOEcuFragment.this.elements.get(position);
            return ecuData.getEcuId();
        }

        public boolean isEmpty()
        {
            return this.getCount() == 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = null;
            // Views are built only when the ListView has none to recycle. The code below reads the
            // children back by index, so the addView order here must match the getChildAt calls:
            // the decorator's child 1, then the text column, then name before network.
            if (convertView == null)
            {
                LinearLayout rowLayout = GlobalFunctions.createHorizontalLayout(IOEcuFragment.this.getActivity());
                // List rows need AbsListView.LayoutParams. Height WRAP_CONTENT lets a row grow with wrapped
                // name text.
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout textLayout = GlobalFunctions.createVerticalLayout(this.ctx);
                // Width 0 with weight 1 gives the text column all of the row width left of the 32
                // dp arrow and its margins.
                textLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
                TextView nameLabel = GlobalFunctions.createLabel(this.ctx, 18, Gravity.CENTER_VERTICAL, "");
                nameLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                nameLabel.setTypeface(GlobalFunctions.getRobotoFont(IOEcuFragment.this.getActivity(), Typeface.BOLD));
                nameLabel.setMinHeight(GlobalFunctions.getDIP(IOEcuFragment.this.getBaseActivity(), 44));
                // Name and network labels both get height 0 and weight 1, so they split the text
                // column's height equally. The 44 dp minimum height on the name label sets the
                // smallest row height.
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
                nameParams.setMargins(GlobalFunctions.getDIP(this.ctx, 20), 0, 0, 0);
                nameLabel.setLayoutParams(nameParams);
                TextView networkLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER_VERTICAL, "");
                networkLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                LinearLayout.LayoutParams networkParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
                networkParams.setMargins(GlobalFunctions.getDIP(this.ctx, 20), 0, 0, 0);
                networkLabel.setLayoutParams(networkParams);
                textLayout.addView(nameLabel);
                textLayout.addView(networkLabel);
                ImageView arrowImage = new ImageView(this.ctx);
                // The dark arrow icon is used unless light display mode is on; in that mode the
                // light variant is used.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    arrowImage.setImageDrawable(IOEcuFragment.this.getResources().getDrawable(R.drawable.ic_action_next_item));
                } else {
                    arrowImage.setImageDrawable(IOEcuFragment.this.getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.ctx, 32), GlobalFunctions.getDIP(this.ctx, 32));
                arrowParams.setMargins(GlobalFunctions.getDIP(this.ctx, 6), GlobalFunctions.getDIP(this.ctx, 8), GlobalFunctions.getDIP(this.ctx, 6), GlobalFunctions.getDIP(this.ctx, 8));
                arrowImage.setLayoutParams(arrowParams);
                rowLayout.addView(textLayout);
                rowLayout.addView(arrowImage);
                convertView = GlobalFunctions.createTableDecorator(this.ctx, rowLayout);
            }
            Context context = this.ctx;
            rowView = convertView;
            LinearLayout decoratorLayout = (LinearLayout)rowView;
            // Passes the position and row count so the decorator can style the row for where it
            // sits in the list.
            GlobalFunctions.updateLineDecorator(context, decoratorLayout, position, this.getCount());
            EcuData ecuData = IOEcuFragment.this.elements.get(position);
            LinearLayout contentLayout = (LinearLayout)decoratorLayout.getChildAt(1);
            LinearLayout labelsLayout = (LinearLayout)contentLayout.getChildAt(0);
            TextView nameText = (TextView)labelsLayout.getChildAt(0);
            TextView networkText = (TextView)labelsLayout.getChildAt(1);
            networkText.setText(EcuNetwork.getEnumName(ecuData.getEcuNetwork()));
            int selectedCount = CarDataModel.getSharedInstance().numberOfSelectedIOValueforEcu(ecuData);
            // The count of selected IO values is appended only when it is positive. For example, a
            // name "Engine" with 3 selected values shows as "Engine (3)", and with 0 it shows as
            // "Engine".
            if (selectedCount > 0) {
                nameText.setText(String.format(Locale.getDefault(), "%s (%d)", ecuData.getEcuName(), selectedCount));
            } else {
                nameText.setText(ecuData.getEcuName());
            }
            // Every path sets all three backgrounds, because a recycled view may still carry the
            // shade of the row it showed before. Only the lastSelected position gets the lighter
            // grey; every other row gets the greyest shade.
            if (IOEcuFragment.this.lastSelected != position)
            {
                nameText.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                networkText.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                contentLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            }
            else
            {
                nameText.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                networkText.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                contentLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            }
            return rowView;
        }
    }
}
