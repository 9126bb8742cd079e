/*
 * Shows the known Bluetooth tools from BluetoothControlModel's shared device list as a scrolling
 * list, with a title bar above it and a toolbar below it. Tapping a row stores its position in
 * lastSelected, rebuilds the toolbar with a single rename button and redraws the list so that row
 * is highlighted. Rename opens a dialog prefilled with the tool's name; its OK button writes the
 * new name into that DeviceData, saves the known devices and redraws. The adapter reads the shared
 * list on every call, so rows follow that list, and lastSelected must still index it when rename
 * runs.
 */
package com.valvirex.iidcontrolbase.gui.info;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import java.util.Locale;

public class DeviceListFragment extends BaseFragment {
    //Interface Vars
    private ToolBarView tab;
    private ListView table;

    //Helper Vars
    private DeviceListAdapter adapter;
    /**
     * Index of the tapped row in the shared device list, with -1 meaning nothing is chosen; both
     * the row highlight and renameTool use it.
     */
    private int lastSelected = -1;
    /**
     * Stops a second rename dialog from opening; only the dialog's OK handler clears it, and that
     * button is the only way to close the dialog.
     */
    private boolean isNaming = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because every GlobalFunctions call below is passed getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());

        //Create the view
        LinearLayout layout;
        LinearLayout header;

        //Create the main window
        layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //Create the header
        header = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.known_tools));

        //Create the list
        adapter = new DeviceListAdapter(getActivity());

        tab = new ToolBarView(getBaseActivity());
        tab.setGravity(Gravity.CENTER_VERTICAL);
        // The toolbar gets a fixed height of 44 dip, converted to pixels by getDIP.
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        table = GlobalFunctions.createListView(getBaseActivity());
        // A height of 0 with weight 1 makes the list fill whatever space the header and toolbar
        // leave.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        table.setAdapter(adapter);
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                //Remember the selection
                lastSelected = position;

                //Populate the tab panel
                setTabElements();

                //Show the selection
                adapter.notifyDataSetChanged();
                // invalidateViews forces every visible row through getView again, which moves the
                // highlight to the new lastSelected row.
                table.invalidateViews();
                table.requestLayout();
            }
        });

        //Add the parts to the layout
        layout.addView(header);
        layout.addView(table);
        // Order of adding sets the vertical order: header, then list, then toolbar.
        layout.addView(tab);

        //Attach the main layout
        return finalizeFragment(layout);
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return getCaller();
    }

    //Calculates dynamic Elements and shows them in the tab field
    private void setTabElements()
    {
        // Runs on every tap, so clearing the buttons first keeps repeated taps from stacking
        // duplicate buttons.
        Button name;

        name = new Button(getBaseActivity());

        //Clear the tab control
        tab.removeAllButtons();

        //Add parts to the tab View
        tab.addButton(name);
        tab.setVisibility(View.VISIBLE);

        //Set constraints
        int sidePadding = GlobalFunctions.getDIP(getBaseActivity(), 10);
        tab.setPadding(sidePadding, 0, sidePadding, 0);

        // The only button fills the whole toolbar width.
        name.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        name.setText(getBaseActivity().getString(R.string.rename));
        name.setClickable(true);
        name.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
                renameTool();
            }
        });
    }

    //Allow the user to name a tool
    private void renameTool()
    {
        if (isNaming == false)
        {
            isNaming = true;
            final DeviceData device;

            // The device is looked up once, when the dialog opens, and kept final so the OK
            // handler renames that same object.
            device = BluetoothControlModel.getSharedInstance().getKnownDevices().get(lastSelected);

            // Build an alert dialog for naming the unit
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.device_connection_naming_unit_title));
            builder.setMessage(getResources().getString(R.string.device_connection_naming_unit_text));
            // With canceling off, back presses and outside taps do not close the dialog, so
            // isNaming is always reset through OK.
            builder.setCancelable(false);

            // InputField for the unit name
            final EditText unitName = new EditText(getActivity());
            unitName.setInputType(InputType.TYPE_CLASS_TEXT);
            // A null name is shown as an empty field.
            unitName.setText((device.getName() != null ? device.getName(): ""));
            builder.setView(unitName);

            // Wait for the user to finish entering the unit name
            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name tool");
            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    isNaming = false;
                    // Keeps the soft keyboard from staying open after the dialog closes.
                    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Remember the name of the unit
                    device.setName(unitName.getText().toString());
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();

                    //Update the view
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                    table.requestLayout();

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Named tool");
                }
            });

            // Show the alert dialog
            builder.create().show();
        }
    }

    /**
     * Builds the row text as two or three lines. For name "Tool", car serial 12, device serial 345
     * and tuner ID 9999, the result is the name line and then "12-345" on the ID line, with no
     * tuner line. A tuner ID of 10000 or more adds a third line.
     */
    private String stringForDevice(DeviceData device)
    {
        String result = "";

        //Name String
        result = String.format(Locale.CANADA, "%s: %s", getBaseActivity().getString(R.string.name_string), device.getName());

        //ID String
        result +=  String.format(Locale.CANADA, "\n%s: %d-%d", getBaseActivity().getString(R.string.id_string), device.getCarSerial(), device.getDevSerial());

        //Tuner Info
        if (device.getTunerID() >= 10000)
            result +=  String.format(Locale.CANADA, "\n%s: %s", getBaseActivity().getString(R.string.tuner_string), device.getTunerName());

        return result;
    }

    private class DeviceListAdapter extends BaseAdapter
    {
        //The selected index in the list
        private int selectedIndex;
        private Context ctx;

        DeviceListAdapter(Context context)
        {
            this.ctx = context;
            // Starts with no selected index; getView itself highlights by the fragment's
            // lastSelected.
            setSelectedIndex(-1);
        }

        public int getSelectedIndex()
        {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
        }

        /**
         * Items have no ids of their own: getItemId gives 0 for every row.
         */
        public boolean hasStableIds()
        {
            return false;
        }

        public int getCount()
        {
            // Count is read live from the shared list, so rows added to or removed from it show
            // after the next redraw.
            return BluetoothControlModel.getSharedInstance().getKnownDevices().size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Builds the row views only when no recycled view is passed in, then refills text,
         * background and highlight on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LinearLayout outerLayout;
            TextView elementLabel;

            LinearLayout container;

            if (convertView == null)
            {
                outerLayout = GlobalFunctions.createHorizontalLayout(ctx);

                outerLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                elementLabel = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                elementLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                // The later setMinHeight of 10 dip replaces the 44 dip TextView minimum set above;
                // this View-level minimum of 44 dip stays.
                elementLabel.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                elementLabel.setLayoutParams(params);
                elementLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 10));

                // Create the element container
                container = GlobalFunctions.createVerticalLayout(ctx);
                container.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                //Add the label
                container.addView(elementLabel);
                outerLayout.addView(container);

                // The lookups below read child 1 of this decorator as outerLayout, so the
                // decorator must put the wrapped layout at index 1.
                convertView = GlobalFunctions.createTableDecorator(ctx, outerLayout);
            }

            //Fill with data
            //Update background
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, getCount());

            //Now set the inner layout
            LinearLayout innerLayout = (LinearLayout)((LinearLayout)convertView).getChildAt(1);

            //Get the text container
            LinearLayout textContainer = innerLayout;
                        // Walks the same path the row was built with: decorator child 1 is
                        // outerLayout, its child 0 is the container, and that container's child 0
                        // is the label.
                        textContainer = (LinearLayout)textContainer.getChildAt(0);

            //Set the title Label
            TextView titleLabel = (TextView)textContainer.getChildAt(0);

            //Highlight
            if (position == lastSelected)
                innerLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            else
                innerLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

            DeviceData myDevice;
            // Indexed by position straight into the shared list, since getItem returns null.
            myDevice = BluetoothControlModel.getSharedInstance().getKnownDevices().get(position);

            titleLabel.setText(stringForDevice(myDevice));

            return convertView;
        }
    }
}
