/*
 * Lists the known vehicles held by CarDataModel, with a title bar above the list and a toolbar
 * below it. Tapping a row stores its position in lastSelected, fills the toolbar with Rename and
 * ECU Info buttons and redraws the list to highlight that row. Rename opens a dialog showing the
 * VIN and the current name; OK stores the new name and saves the car data. ECU Info makes the
 * chosen car current, then either opens ReflashEcuInfoFragment offline with the newest saved ECU
 * info file or shows a notice that none is saved. Rows, rename and ECU info all index the one car
 * list the adapter takes at construction.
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
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuInfoFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Locale;

public class VehicleListFragment extends BaseFragment {

    //Interface Vars
    private ToolBarView tab;
    private ListView table;

    //Helper Vars
    private VehicleListAdapter adapter;
    /**
     * Index of the tapped row in adapter.cars, with -1 meaning nothing is chosen; the highlight,
     * renameVehicle and viewEcuInfos all read it.
     */
    private int lastSelected = -1;
    /**
     * Stops a second rename dialog from opening; only the dialog's OK handler clears it.
     */
    private boolean isNaming = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, because the GlobalFunctions calls below take getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());

        //Create the view
        LinearLayout layout;
        LinearLayout header;

        //Create the main window
        layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //Create the header
        header = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.known_vehicles));

        //Create the list
        adapter = new VehicleListAdapter(getActivity());

        tab = new ToolBarView(getBaseActivity());
        tab.setGravity(Gravity.CENTER_VERTICAL);
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        table = GlobalFunctions.createListView(getBaseActivity());
        // A height of 0 with weight 1 lets the list take all space left by the header and the 44
        // dip toolbar.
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
                // invalidateViews re-binds every visible row, so the grey highlight moves to the
                // newly tapped position.
                table.invalidateViews();
                table.requestLayout();
            }
        });

        //Add the parts to the layout
        layout.addView(header);
        layout.addView(table);
        // Order of adding gives header on top, list in the middle and toolbar at the bottom.
        layout.addView(tab);

        //Attach the main layout
        return finalizeFragment(layout);
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        // Back goes to the previous screen, which getPreviousFragment gives as the fragment that
        // opened this one.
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
        // Rebuilt on each tap; removeAllButtons runs first so taps never pile up extra buttons.
        Button name;
        Button ecuInfo;

        name = new Button(getBaseActivity());
        ecuInfo = new Button(getBaseActivity());

        //Clear the tab control
        tab.removeAllButtons();

        //Add parts to the tab View
        tab.addButton(name);
        tab.addButton(ecuInfo);
        tab.setVisibility(View.VISIBLE);

        //Set constraints
        int sidePadding = GlobalFunctions.getDIP(getBaseActivity(), 10);
        tab.setPadding(sidePadding, 0, sidePadding, 0);

        // Both buttons use width 0 with weight 1, so each takes half of the padded toolbar.
        name.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        name.setText(getBaseActivity().getString(R.string.rename));
        name.setClickable(true);
        name.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Remame");
                renameVehicle();
            }
        });

        ecuInfo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        ecuInfo.setText(getBaseActivity().getString(R.string.general_ecu_infos));
        ecuInfo.setClickable(true);
        ecuInfo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Ecu Info");
                viewEcuInfos();
            }
        });
    }

    //Allow the user to rename a known vehicle
    private void renameVehicle()
    {
        if (!isNaming)
        {
            isNaming = true;
            // Uses the adapter's list, the same one the rows were drawn from, so lastSelected
            // points at the car the user tapped.
            final CarData car = adapter.cars.get(lastSelected);

            // Build an alert dialog for naming the vehicle
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.device_connection_naming_vehicle_title));
            // The message is the naming text, a colon and the VIN, then a blank line and the
            // explanation text.
            String message = String.format(Locale.CANADA, "%s: %s\n\n%s", getResources().getString(R.string.device_connection_naming_vehicle_text),
                    car.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation));
            builder.setMessage(message);
            // With canceling off, the dialog closes only through OK, which also clears isNaming.
            builder.setCancelable(false);

            // InputField for the vehicle name
            final EditText vehName = new EditText(getActivity());
            vehName.setInputType(InputType.TYPE_CLASS_TEXT);
            // A vehicle with no name opens with an empty field.
            vehName.setText(car.getVehName() == null ? "" : car.getVehName());
            builder.setView(vehName);

            // Wait for the user to finish entering the vehicle name
            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name vehicle");
            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    isNaming = false;
                    // Hides the soft keyboard that editing the field brought up.
                    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                    // Remember the name of the vehicle
                    car.setVehName(vehName.getText().toString());
                    // Saves the car data through the shared model right after the name changes.
                    CarDataModel.getSharedInstance().saveCarData();

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Named vehicle");

                    // Redraws the rows so the new name appears in the list.
                    adapter.notifyDataSetChanged();
                }
            });

            // Show the alert dialog
            builder.create().show();
        }
    }

    //Allow the user to view general infos
    private void viewEcuInfos()
    {
        // Makes the tapped car current before anything else, because the next line reads its file
        // list back through getCurrentCar.
        CarDataModel.getSharedInstance().setCurrentCar(adapter.cars.get(lastSelected));

        // Check if we have saved ECU info files for the car
        ArrayList<String> ecuInfoFiles = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles();
        // An empty list means the car has no saved ECU info, so a notice is shown instead of
        // moving to the ECU info screen.
        if (ecuInfoFiles.size() == 0)
        {
            // The car does not have previously saved ECU info files
            CarDataModel.getSharedInstance().loadEcuInfo("", true);

            // Let the user know that there is no ECU info available
            final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.warning_no_saved_ecu_info), null, DialogButtons.CONTINUE);
            // Outside taps do not close the notice; Continue is the way out.
            newDialog.setCancelableOnTouchOutside(false);
            newDialog.setContinueOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Continue only closes the notice; the user stays on this list.
                    newDialog.dismiss();
                }
            });
            newDialog.create();
        }
        else
        {
            // Get the latest ECU info
            String ecuInfoFilename = ecuInfoFiles.get(ecuInfoFiles.size() - 1);
            CarDataModel.getSharedInstance().loadEcuInfo(ecuInfoFilename, true);

            // Move to the ECU info screen
            ReflashEcuInfoFragment myFragment = new ReflashEcuInfoFragment();
            // Opens the ECU info screen in offline mode, showing the file just loaded.
            myFragment.setOffline();
            // Passing this as caller and this screen as the return destination brings the user
            // back to the vehicle list.
            myFragment.setCaller(this);
            myFragment.setReturnDestination(getScreenDestination());
            // Slides in the new fragment from the left, as a forward move.
            getBaseActivity().switchFragment(myFragment, BaseDestination.LEFT, BaseDirection.FORWARD);

        }
    }

    //Prepares a String for a CarData element
    private String stringForCar(CarData car)
    {
        String result = "";

        //VIN String
        result = String.format(Locale.CANADA, "%s: %s", getBaseActivity().getString(R.string.device_connection_vin_found), car.getUnalteredVin());

        //Name String
        String name = car.getVehName();
        // Null and empty names both fall back to the "no name" resource text, shown in upper case.
        if (name == null || name.length() == 0)
        {
            name = getBaseActivity().getString(R.string.no_name);
            name = name.toUpperCase();
        }
        // For VIN "ABC" and no name, the result is the VIN line "ABC", then a name line with the
        // upper-cased "no name" text.
        result +=  String.format(Locale.CANADA, "\n%s: %s", getBaseActivity().getString(R.string.name_string), name);

        return result;
    }

    //Adapter
    private class VehicleListAdapter extends BaseAdapter
    {
        //The selected index in the list
        private int selectedIndex;
        private Context ctx;
        /**
         * The list given by getKnownCars when the adapter is built; count, rows, rename and ECU
         * info all read this one reference.
         */
        private ArrayList<CarData> cars;

        public VehicleListAdapter(Context context)
        {
            this.ctx = context;
            setSelectedIndex(-1);

            //Grab the known cars reference
            cars = CarDataModel.getSharedInstance().getKnownCars();
        }

        public int getSelectedIndex()
        {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
        }

        public boolean hasStableIds()
        {
            return false;
        }

        public int getCount()
        {
            // Row count comes from the held list, so changes to that list show after
            // notifyDataSetChanged.
            return cars.size();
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
         * Builds the row views only when no recycled view is passed in, then sets text and colors
         * on every call.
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

                // Each row is at least 44 dip tall.
                outerLayout.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));

                elementLabel = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                elementLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                elementLabel.setLayoutParams(params);
                // This later call replaces the 44 dip minimum set on the label above with 10 dip.
                elementLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 10));

                // Create the element container
                container = GlobalFunctions.createVerticalLayout(ctx);
                container.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

                //Add the label
                container.addView(elementLabel);
                outerLayout.addView(container);

                // The lookups below read child 1 of the decorator as outerLayout, so the decorator
                // must hold the wrapped layout at index 1.
                convertView = GlobalFunctions.createTableDecorator(ctx, outerLayout);
            }

            //Fill with data
            //Update background
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, getCount());

            //Now set the inner layout
            LinearLayout innerLayout = (LinearLayout)((LinearLayout)convertView).getChildAt(1);

            //Get the text container
            LinearLayout textContainer = innerLayout;
            // Child 0 of outerLayout is the vertical container; child 0 of that container is the
            // label.
            textContainer = (LinearLayout)textContainer.getChildAt(0);

            //Set the title Label
            TextView titleLabel = (TextView)textContainer.getChildAt(0);

            //Highlight
            if (position == lastSelected)
                innerLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            else
                innerLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

            // Indexed by position in the held list, since getItem returns null.
            CarData myCar = cars.get(position);

            //Set Text
            titleLabel.setText(stringForCar(myCar));

            return convertView;
        }
    }
}
