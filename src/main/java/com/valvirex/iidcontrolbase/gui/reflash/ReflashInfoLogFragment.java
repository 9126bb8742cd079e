/*
 * Lists the current car's ECU info log files, newest first, and lets the user load one with a View
 * button. A row click maps the list position to a reversed file index, stores that entry in
 * currentFile, shows the toolbar and rebuilds its buttons. On tablets it also highlights the row.
 * The View button calls loadLog, which loads the file through CarDataModel, notifies its
 * listeners, and on phones switches back to ReflashEcuFragment. The adapter's getCount also
 * switches between the list and an empty-state label. The fragment registers with CarDataModel in
 * onBeingBorn and unregisters in onBeingKilled.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReflashInfoLogFragment extends BaseFragment implements CarDataListener, GapProtocolListener {

	/**
	 * File entry picked from the list, or null when nothing is picked. The adapter constructor
	 * resets it, and setTabItems adds the clickable View button only when it is non-null. Entries
	 * carry a seconds timestamp after the first "|".
	 */
	private String	currentFile;
	/**
	 * List position of the highlighted row, with -1 meaning none, used to restore that row's
	 * background on the next click.
	 */
	private int lastSelected = -1;
	/**
	 * Passed to loadEcuInfo, and nothing in this class sets it back to false.
	 */
	private boolean	offlineMode;
	private ListView table;
	private ToolBarView tab;
	private TextView warningLabel;
	

	/**
	 * Affects only loads started after this call, since loadLog reads the flag each time.
	 */
	public void setOffline() {
		offlineMode = true;
	}
	
	
	/**
	 * ListView keeps children only for visible rows, so positions are shifted by the first visible
	 * position: position 12 with 10 first visible is child 2. Child 1 of each row decorator is the
	 * layout that gets coloured.
	 */
	private void itemClicked(int position) {
		LinearLayout selectedItem = (LinearLayout) ((LinearLayout) table.getChildAt(position - table.getFirstVisiblePosition())).getChildAt(1);
		LinearLayout decorator = (LinearLayout) ((LinearLayout) table.getChildAt(position - table.getFirstVisiblePosition())).getChildAt(1);

		//deselect previous item
		if(lastSelected != -1 && table.getChildAt(lastSelected - table.getFirstVisiblePosition()) != null) {
			((LinearLayout) table.getChildAt(lastSelected - table.getFirstVisiblePosition())).getChildAt(1).
			setBackgroundColor(GlobalFunctions.colorForBackground());
		}

		// Every visible row gets the list's greyest background, so only the clicked row ends up
		// grey.
		for(int index = 0; index < table.getChildCount(); index++) {
			((LinearLayout) ((LinearLayout) table.getChildAt(index)).getChildAt(1)).
			setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		}

		lastSelected = position;
		decorator.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
		selectedItem.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must come first because every later getBaseActivity call in this method depends on it.
		super.setBaseActivity((BaseActivity)getActivity());

		//Main content view
		LinearLayout rlContent = GlobalFunctions.createVerticalLayout(this.getActivity());
		rlContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		//Title bar
		LinearLayout titleBar = GlobalFunctions.createTitleBar(this.getBaseActivity(), 
						this.getString(R.string.logs));
		

		warningLabel = new TextView(this.getBaseActivity());
		warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
														ViewGroup.LayoutParams.MATCH_PARENT));
		warningLabel.setGravity(Gravity.CENTER);
		warningLabel.setText(this.getString(R.string.lv_no_logs));
		warningLabel.setTextSize(30);
		warningLabel.setTextColor(GlobalFunctions.colorForText());
		View lineBar = GlobalFunctions.createSpaceLine(this.getBaseActivity());

		LinearLayout titleBarView = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		titleBarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				GlobalFunctions.getDIP(this.getBaseActivity(), 40)));
		titleBarView.addView(titleBar);
		titleBarView.addView(lineBar);

		EcuInfoLogAdapter aEcuInfoLogAdapter = new EcuInfoLogAdapter(this.getActivity());

		this.table = GlobalFunctions.createListView(this.getActivity());
		// Zero height with weight 1 makes the list take the space left between the title bar and
		// the toolbar.
		this.table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		this.table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		this.table.setAdapter(aEcuInfoLogAdapter);
		this.table.setDivider(null);

		this.table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int itemID, long id) {
				// Rows are shown newest first, so the index is reversed: with 5 files, row 0 maps
				// to index 4 and row 4 to index 0.
				int fileIndex = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().size() - itemID - 1;
				
				currentFile = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().get(fileIndex);
	   	        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + currentFile );
				tab.setVisibility(View.VISIBLE);
				setTabItems();
				// Phones skip highlighting, because loadLog leaves this screen on phones anyway.
				if(getBaseActivity().getModel() != BaseModel.PHONE) {
					itemClicked(itemID);
				}
			}
		});

		tab = new ToolBarView(this.getBaseActivity());
		tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
											GlobalFunctions.getDIP(getBaseActivity(), 44)));
		
		//initial button before a file is selected
		Button aButton = new Button(getBaseActivity());
		// This placeholder has no click listener, and setTabItems below removes it at once, since
		// currentFile is still null.
		aButton.setText(this.getResources().getString(R.string.view));
		tab.addButton(aButton);
		
		
		//Layout the main screen
		rlContent.addView(titleBarView);
		rlContent.addView(this.table);
		rlContent.addView(warningLabel);
		// Starts visible; getCount then hides it or the list depending on how many files exist.
		warningLabel.setVisibility(View.VISIBLE);

		rlContent.addView(tab);

		setTabItems();
		
		return this.finalizeFragment(rlContent);
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Nothing is restyled while the activity is rebooting.
		if(this.getBaseActivity().isRebooting()) {
			return;
		}
		if(this.getView() != null) {this.getView().setBackgroundColor(GlobalFunctions.colorForBackground());}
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
		// Besides leaving CarDataModel, drops any protocol queries tied to this fragment as
		// listener.
		GapProtocolModel.removeQueriesFromListener(this);
	}

	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_EMPTY;
	}
	
	  @Override
	    public BaseFragment getPreviousFragment() {
	    	return new ReflashEcuFragment();
	    }

	@Override
	public void notifyListener(GapQueryData dat) {}

	@Override
	public void notifyCar(CarEvent event) {}


	/**
	 * Loads before notifying so listeners handling REFLASH_LOADED see the new data. On phones it
	 * then navigates back to ReflashEcuFragment.
	 */
	private void loadLog() {
		CarDataModel.getSharedInstance().loadEcuInfo(currentFile, offlineMode);
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_LOADED);
		if(this.getBaseActivity().getModel() == BaseModel.PHONE) {
			this.getBaseActivity().switchFragment(new ReflashEcuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		}
		
	}


    /**
     * Rebuilds the toolbar from scratch, so repeated calls never stack buttons. With currentFile
     * null, the bar is left empty.
     */
    private void setTabItems()  {

        tab.removeAllButtons();

        if(currentFile != null) {
            tab.removeAllButtons();
            Button aButton = new Button(this.getBaseActivity());
            aButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, -2));
            aButton.setText(this.getResources().getString(R.string.view));
            aButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
            	   AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View" );
            	   // Reads currentFile when pressed, so it loads whichever file was selected last.
            	   loadLog();
               }
            });
            tab.addButton(aButton);
        }

    }

	
	/**
	 * Builds one row per ECU info file, reading the list straight from CarDataModel on each call
	 * instead of keeping a copy.
	 */
	private class EcuInfoLogAdapter extends BaseAdapter {

		private Context ctx;
		private int selectedIndex;

		public int getSelectedIndex() {
			return selectedIndex;
		}


		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}


		public EcuInfoLogAdapter(Context context) {
			ctx = context;
			setSelectedIndex(-1);
			// A fresh adapter starts with no file selected, so the View button only appears after
			// a row click.
			currentFile = null;
		}

		/**
		 * ListView calls this whenever it lays out or refreshes, so the visibility toggling here
		 * tracks the file count. A null file list counts as zero, which shows the warning and
		 * hides the list and toolbar.
		 */
		public int getCount() {
			int elements = 0;
			
			if(CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles() != null) {
				elements = CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().size();
			}
			if(elements == 0) {
				warningLabel.setVisibility(View.VISIBLE);
				table.setVisibility(View.GONE);
				if(tab != null) {
					tab.setVisibility(View.GONE);
				}
			} else {
				warningLabel.setVisibility(View.GONE);
				table.setVisibility(View.VISIBLE);
			}

			return elements;
		}

		/**
		 * The click handler works from positions and never uses items or ids, so these return
		 * placeholders.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout lineDecorator;

			// Builds the row only when ListView has no recycled view; recycled rows are just
			// relabelled below.
			if(convertView == null) {

				//draw the item
				LinearLayout itemLayout = GlobalFunctions.createHorizontalLayout(ctx);
				itemLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
								AbsListView.LayoutParams.WRAP_CONTENT));
				
				TextView aLabel = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
				aLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
				LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(0, 
								ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				labelLayoutParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
				aLabel.setLayoutParams(labelLayoutParams);
		
				itemLayout.addView(aLabel);
				
				//create the item decorator
				convertView = GlobalFunctions.createTableDecorator(ctx, itemLayout);
			}
			
			lineDecorator = (LinearLayout)convertView;
			
			//update decorator
			GlobalFunctions.updateLineDecorator(ctx, lineDecorator, position, 0);

			//update the title label
			LinearLayout valuesDecorator = (LinearLayout) lineDecorator.getChildAt(1);
			// The decorator's child 1 is the values layout and its child 0 is the label created
			// above.
			TextView titleLabel = (TextView) valuesDecorator.getChildAt(0);

			//position 0 is the most recent
			int timestamp =Integer.parseInt(CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().
					get(CarDataModel.getSharedInstance().getCurrentCar().getEcuInfoFiles().size() - position - 1).split("\\|")[1]);
			
			// SimpleDateFormat uses the device's default time zone and locale.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			// The long multiplier avoids int overflow: 3,000,000 seconds times an int 1000 would
			// exceed the int range, while 1000L gives 3,000,000,000 ms correctly.
			Date date = new Date(timestamp * 1000L);
					
			titleLabel.setText(String.format("%s: %s", 
					getResources().getString(R.string.lv_log_date_title), 
					dateFormat.format(date)));
			titleLabel.setTextColor(GlobalFunctions.colorForText());

			return convertView;

		}

		/**
		 * False because every row reports id 0.
		 */
		public boolean hasStableIds() {
			return false;
		}


	}
}
