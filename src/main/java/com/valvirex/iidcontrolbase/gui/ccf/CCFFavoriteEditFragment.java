/*
 * Shows the configurations of the currently selected favorite grouped by their parent ECU, and
 * lets the user toggle which configurations belong to it, rename them, delete the whole favorite,
 * add configurations, store or restore its values, and start an upload. generateFavoriteList
 * rebuilds the groups and queues every value whose current value is still NA. Those values are
 * read one request at a time: each GAP_REQUEST_CCF_FULL_READ answer arrives in notifyListener,
 * which checks the head of the queue, drops it and requests the next. The flags inEditMode and
 * isEditing decide which buttons setTabItems builds, and hasValidSave and hasValidLoad decide the
 * save and load button states. Favorite changes are written out through saveFavoriteFile.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CellImageInterface;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteSelectionAdapter;
import com.valvirex.iidcontrolbase.data.FavoriteSelectionUIDelegate;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.lv.CellFavoriteButton;
import com.valvirex.iidcontrolbase.gui.lv.LVEcuSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The CCFFavoriteEditFragment is the UI that will allow a user to select configurations from a CCFFavorite.
 * It allows the user to:
 * 1. Add configurations to the selected CCFFavorite
 * 2. Remove the selected CCFFavorite
 * 3. Change names of configurations in the selected CCFFavorite.
 */
public class CCFFavoriteEditFragment extends BaseFragment implements GapProtocolListener, CarDataListener, FavoriteSelectionUIDelegate
{
	
	// ============================================================================================

	/** Number of Values already read from valuesToRead**/
	private int valueCount = 0;
	/** Is the User in EditingMode **/
	private boolean inEditMode = false;
	/** Editing a configuration name **/
	private boolean isEditing = false;
	/** Favorite already saved **/
	private boolean hasValidSave = false;
	/** Favorite currently loaded **/
	private boolean hasValidLoad = false;
	
	/** Adapter that holds the values **/
	private FavoriteSelectionAdapter adapter;
	/** Values whose current value still has to be read from the device **/
	private ArrayList<ValueData> valuesToRead;

	private ExpandableListView table;
	private TextView titleLabel;
	private LinearLayout mainLayout;
	/**
	 * tab1 carries the load and save buttons and tab2 the modify, add and upload buttons; in edit
	 * mode only tab2 is attached to the layout.
	 */
	private ToolBarView tab1;
	private ToolBarView tab2;

	// ============================================================================================

	/**
	 * @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 *
	 * Create and return the view hierarchy associated with the fragment.
	 * Assign Fragment title label text/color and enable the HelpButton.
	 */
	@Override
	public View onCreateView (LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle){

		// Must run first, because every later step builds its views from getBaseActivity().
		super.setBaseActivity((BaseActivity) super.getActivity());
		// instantiates an adapater than associates it with the table view.
		//Layout parameters. FILL_PARENT (=fill the parent layout) ||  WRAP_CONTENT (= top of the view)
		adapter = new FavoriteSelectionAdapter(super.getBaseActivity(), super.getBaseActivity(), true);
		// LVImageSelector chooses each row's icon from the value's selection state and value type.
		adapter.setCellImage(new LVImageSelector());

		// The adapter reports cancel and apply actions back through the
		// FavoriteSelectionUIDelegate methods of this fragment.
		adapter.setFavoriteParentUIDelegate(this);
		table = GlobalFunctions.createExpandableListView(super.getBaseActivity());
		tab1 = new ToolBarView(super.getBaseActivity());
		tab2 = new ToolBarView(super.getBaseActivity());

		// The adapter, table and both tabs must already exist here. generateFavoriteList fills the
		// adapter, and its setTabItems call clears the tabs before returning early, because
		// mainLayout is still null. It also requires a selected favorite, which it dereferences
		// without a check.
		generateFavoriteList();

		// Create the linear layout that will hold the base views:
		mainLayout = GlobalFunctions.createVerticalLayout(super.getBaseActivity());
		// Set the layout parameters:
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));

        /** Generate the title bar */
        LinearLayout titleBar =
                GlobalFunctions.createTitleBar(super.getBaseActivity(),
                                               CarDataModel.getSharedInstance().getSelectedFavorite().getName());

        // Separator drawn between the title bar and the label.
        View line = GlobalFunctions.createSpaceLine(super.getBaseActivity());

		// Create the label shown above the list
		titleLabel = new TextView(super.getBaseActivity());
		// The "%s" format only copies the resource string, so the label shows the ccf_select text
		// unchanged.
		titleLabel.setText(String.format(Locale.getDefault(),
				"%s", super.getResources().getString(R.string.ccf_select)));
		titleLabel.setTextColor(GlobalFunctions.colorForText());
		titleLabel.setTextSize(24);
		titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		// table layout.
		table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		table.setAdapter(adapter);
		table.setDivider(null);
		table.setGroupIndicator(null);
        // Returning true from this listener marks every child click as handled, including the
        // ignored ones.
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(final ExpandableListView parent, final View clickedView,
                                        final int groupPosition, final int childPosition, final long id)
            {
                // Sets the adapter's current position first, so getCurrentValueData returns the
                // row that was clicked.
                adapter.setCurrentValueData(groupPosition, childPosition);
                ValueData tmpValueData = adapter.getCurrentValueData();
                EcuData parentEcu = tmpValueData.getParentECU();

                AppLogging.log(AppLogging.LOG_GUI,1,"Pressed " + tmpValueData.getName());

                // Values of an ECU that is not fitted are not clickable; the click is swallowed.
                if(parentEcu!=null)
                {
                    if(!parentEcu.isFitted())
                        return(true);
                }

                // While the modify mode is active, row clicks do nothing; rows are changed there
                // through the adapter's own controls.
                if(inEditMode)
                    return(true);

                // In favorite-editing mode a click toggles membership: the value's permanent
                // identifier is removed from the favorite if present, otherwise added. Only the
                // row's icon is updated in place; the list is not rebuilt.
                if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES)
                {
                    // Relies on the row layout: the clicked view is a LinearLayout whose second
                    // child is a LinearLayout whose second child is the ImageView. A different
                    // cell layout would make these casts fail.
                    LinearLayout checkBoxLayout = ((LinearLayout) ((LinearLayout)clickedView).getChildAt(1));
                    ImageView checkBox = (ImageView) checkBoxLayout.getChildAt(1);

                    if(CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers()
                        .contains(tmpValueData.getPermanentIdentifier()))
                    {
                        (CarDataModel.getSharedInstance().getSelectedFavorite()).getPermaIdentifiers()
                            .remove(tmpValueData.getPermanentIdentifier());

                        // The unchecked icon has separate dark-mode and light-mode variants.
                        if (!GlobalFunctions.useLightDisplayMode())
                            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                        else
                            checkBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                    }
                    else
                    {
                        (CarDataModel.getSharedInstance().getSelectedFavorite()).getPermaIdentifiers()
                             .add(tmpValueData.getPermanentIdentifier());
                        checkBox.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
                    }
                }
                else
                {
                    // In any other mode the click opens the value's detail picker in the bottom
                    // destination, after the selected value and ECU are stored in the shared model
                    // for that picker to use.
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                    table.requestLayout();

                    //set the selected value to be used for the detail views:
                    CarDataModel.getSharedInstance().setSelectedValue(tmpValueData);

                    //Change the bottom view to show the configuration Details:
                    getBaseActivity().bottomOnScreen(true);

                    //set the ECU Data of the selected value:
                    CarDataModel.getSharedInstance().setSelectedEcu(tmpValueData.getParentECU());

                    //create the fragment which has the config details:
                    CCFPickerViewFragment detailViewFragment = new CCFPickerViewFragment();
                    // The picker returns to the bottom destination and gets a blank BaseFragment
                    // as its caller.
                    detailViewFragment.setReturnDestination(BaseDestination.BOTTOM);
                    detailViewFragment.setCaller(new BaseFragment());

                    //switch to the new fragment:
                    getBaseActivity().switchFragment(detailViewFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                }

                return(true);
            }
        });

		// Both tool bars are 44 dip high and span the full width.
		tab1.setLayoutParams(new  LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
															GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab1.setGravity(Gravity.END);

		tab2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
															GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab2.setGravity(Gravity.END);

		// Add views to Main Layout.
        mainLayout.addView(titleBar);
        mainLayout.addView(line);
		mainLayout.addView(titleLabel);
		mainLayout.addView(table);
		mainLayout.addView(tab1);
		mainLayout.addView(tab2);

		//Set content of the fragment object.
		View view = super.finalizeFragment(mainLayout);

		// The help button of the base fragment opens the help dialog.
		aboutButton.setVisibility(View.VISIBLE);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				infoButtonClick();
			}
		});

		// mainLayout exists now, so this call builds the real buttons and re-attaches the tabs
		// below the table.
		setTabItems();

		return view;
	}
	
	/**
	 * @see android.app.Fragment#onResume()
	 *
	 * If a CCF upload task has completed, reset all pending changes and go back to the main CCF list.
	 * Otherwise save the favorites and refresh the list and tab items.
	 */
	@Override
	public void onResume() {

		super.onResume();

        // On any model other than PHONE, CCFMainFragment is pushed to the LEFT_NO_SWITCH
        // destination on every resume.
        if(super.getBaseActivity().getModel() != BaseModel.PHONE)
            ((BaseActivity)getActivity()).switchFragment(new CCFMainFragment(), BaseDestination.LEFT_NO_SWITCH,
                                                         BaseDirection.BACK);

		// After a finished CCF upload outside favorite-editing mode, every pending wanted value is
		// cleared and the user is sent back to the main CCF list. The early return skips the save
		// below.
		if(CarDataModel.getSharedInstance().getCurrentCCFViewMode()!=CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES
                && GapProtocolModel.done() && GapProtocolModel.taskId()==IIDToolConsts.GAP_REQUEST_UPLOAD_CCF)
		{
			resetAllCCFChanges();
			adapter.notifyDataSetChanged();
			table.invalidate();
			super.getBaseActivity().switchFragment(new CCFMainFragment(),BaseDestination.LEFT,BaseDirection.BACK);
			return;
		}

		// While the activity reports a reboot, the fragment is not refreshed.
		if (super.getBaseActivity().isRebooting())
			return;

		getView().setBackgroundColor(GlobalFunctions.colorForBackground());

		// The favorite is saved and the view mode reset to VIEW, so the shared mode seen by the
		// adapter always starts in plain viewing after a resume.
		CarDataModel.getSharedInstance().saveFavoriteFile();

		CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);

		adapter.notifyDataSetChanged();
		table.invalidateViews();

		setTabItems();
	}

	/**
	 * @see android.app.Fragment#onPause()
	 *
	 */
	@Override
	public void onPause() {

		// Persists membership, names and stored values whenever the fragment leaves the
		// foreground.
		super.onPause();

		// Update any new information to persistent memory.
		CarDataModel.getSharedInstance().saveFavoriteFile();

	}

	/**
	 * @see BaseFragment#onBeingBorn()
	 *
	 * Register for notifications related to car model updates.
	 */
	@Override
	public void onBeingBorn() {

		super.onBeingBorn();

		// Registered here, and removed again in onBeingKilled, in backAllowed and in deleteList on
		// phones.
		CarDataModel.getSharedInstance().addListener(this);

	}

	/**
	 * @see BaseFragment#onBeingKilled()
	 *
	 * Unregister with the car model for car model update notifications.
	 */
	@Override
	public void onBeingKilled() {

		super.onBeingKilled();

		CarDataModel.getSharedInstance().removeListener(this);

		// Drops this fragment's pending protocol queries, so no read result is delivered after it
		// is gone.
		GapProtocolModel.removeQueriesFromListener(this);

	}

	/**
	 * @see com.valvirex.iidcontrolbase.model.CarDataListener#notifyCar(CarEvent)
	 */
	@Override
	public void notifyCar(CarEvent event) {

		// A row began a rename: isEditing switches the tab bar to Cancel and Apply.
		if (event == CarEvent.FAVORITE_EDIT) {
			isEditing = true;
			setTabItems();
		}
		// A value was removed from the favorite. Re-setting the adapter forces the list to redraw,
		// the file is saved, and CCF_SELECTION_CHANGED is sent, which is the event the last branch
		// handles by rebuilding the list.
		if (event == CarEvent.FAV_REMOVED_VALUE) {
			table.setAdapter(adapter);
			setTabItems();
			CarDataModel.getSharedInstance().saveFavoriteFile();
			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
		}

		// Only the flag is cleared here; the tab bar is left as it is.
		if (event == CarEvent.FAV_REMOVE_VALUE) {
			isEditing = false;

		}

		// Any selection change rebuilds the groups, which also restarts reads and recomputes the
		// save and load flags.
		if (event == CarEvent.CCF_SELECTION_CHANGED) {

			// Reset the title label text.
			titleLabel.setText(String.format(Locale.getDefault(),
					"%s", super.getBaseActivity().getResources().getString(R.string.ccf_select)));

			// Besides refreshing the groups, this restarts the read queue and recomputes
			// hasValidSave, hasValidLoad and the buttons.
			generateFavoriteList();

		}
	}

	/**
	 * @see GapProtocolListener#notifyListener(GapQueryData)
     * Necessary because the values are read one request at a time
	 */
	@Override
	public void notifyListener(GapQueryData data) {


		// Only completed full reads are handled. The answer belongs to the head of valuesToRead,
		// because the head was made the selected value just before each request. The head's
		// effective value (the wanted value when it is not NA, otherwise the current value) is
		// compared with the value stored in the favorite. A mismatch or a missing stored value
		// clears hasValidSave; nothing here sets it back to true.
		if (data.getQueryState()==GapQueryData.QUERY_STATE_DONE && data.getRequest() == IIDToolConsts.GAP_REQUEST_CCF_FULL_READ)
		{
			// Assumes the queue is not empty; a done notification after the queue is drained would
			// throw here.
			ValueData valueData = valuesToRead.get(0);
            Integer customValue = CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData()
                    .get(valueData.getPermanentIdentifier().generateBase64ID());

            if(customValue!=null)
            {
                if (valueData.getWantedValue().get(0).intValue()!=IIDToolConsts.NA)
                {
                    if(!valueData.getWantedValue().get(0).equals(customValue))
                        hasValidSave = false;
                }
                else
                {
                    if(!valueData.getCurrentValue().get(0).equals(customValue))
                        hasValidSave = false;
                }
            }
            else
                hasValidSave = false;

			valuesToRead.remove(0);

			// valueCount counts the reads already completed in this batch.
			valueCount++;

			if(valuesToRead.size()>0)
			{
				// valuesToRead.size() + valueCount stays equal to the batch's starting size, so
				// this matches the more-than-three test that showed the progress HUD. For 5 queued
				// values, the first answer leaves 4 + 1 = 5, and executeUserTask is called with 1
				// + 2 = 3.
				if(valuesToRead.size()+valueCount>3)
					GapProtocolModel.executeUserTask(valueCount+2);
				// The next value is selected before the request, so the next answer again matches
				// the head of the queue.
				CarDataModel.getSharedInstance().setSelectedValue(valuesToRead.get(0));
				GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_CCF_FULL_READ, this);
			}
			else
			{
				// When the last read finishes, the progress task is ended only for batches large
				// enough to have started it, and the selected value is cleared.
				if(valuesToRead.size()+valueCount>3)
					GapProtocolModel.executeUserTask(IIDToolConsts.GAP_USER_TASK_DONE);
				CarDataModel.getSharedInstance().setSelectedValue(null);
			}

			adapter.notifyDataSetChanged();
			table.invalidate();

			if(getView()!=null)
			{
				getView().invalidate();
				getView().requestLayout();
			}
		}
	}

     /**
     * @see BaseFragment#onBackPressed()
     * Clear the selected favorite.
     */
	@Override
	public BaseBackAction onBackPressed() {

		// Leaving clears the selected favorite, so the fragment must not be shown again until a
		// new one is selected.
		CarDataModel.getSharedInstance().setSelectedFavorite(null);
		return BaseBackAction.SWITCH_EMPTY;
	}

	/**
	 * @see BaseFragment#backAllowed()
     */
	@Override
	public boolean backAllowed() {
		// On phablets the bottom pane is hidden. The listener is removed so that no car events
		// reach the fragment being left.
		if(getBaseActivity().getModel() == BaseModel.PHABLET){
			getBaseActivity().bottomOnScreen(false);
        }
		CarDataModel.getSharedInstance().removeListener(this);

		return true;
	}


	/**
     * @see BaseFragment#getPreviousFragment()
     * Provide the default previous fragment.
     */
	@Override
	public BaseFragment getPreviousFragment() {
		// Navigation falls back to the ECU selection list.
		return new LVEcuSelectionFragment();
	}

	/**
	 * @see FavoriteSelectionUIDelegate#cancelEditingMode()
	 *
	 * Leaves editing and edit mode.
	 */
	@Override
	public void cancelEditingMode() {
		// inEditMode is forced to true so that modifyToggle flips it to false. Because isEditing
		// was cleared first, the toggle always runs, which always ends in view mode.
		isEditing = false;
		inEditMode = true;
		modifyToggle();
	}

	/**
	 * @see FavoriteSelectionUIDelegate#cancelEditing()
	 *
	 * Cancels editing item of table and resets table items.
	 */
	@Override
	public void cancelEditing() {
		isEditing = false;
		// Refresh TabItems. (Will leave Editing mode)
		setTabItems();
	}

	/**
	 * Flips edit mode through modifyToggle; if a rename is in progress, this only cancels the
	 * rename.
	 */
	@Override
	public void applyDelete() {

		modifyToggle();

	}

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);

        // On phablets the tab bar is rebuilt after a configuration change.
        if(super.getBaseActivity().getModel() == BaseModel.PHABLET)
            setTabItems();
    }

	// ============================================================================================

    /**
     * Toggles editMode and notifies the FavoriteSelectionAdapter
     */
    private void modifyToggle()
	{
		// While a rename is in progress the mode stays the same, so the Modify button acting as
		// Cancel only ends the rename before the tab bar and list are rebuilt.
		if(!isEditing)
		{
			inEditMode = !inEditMode;

			if(inEditMode)
			{
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Modify");

				CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES);

				// Entering edit mode on a larger model hides the bottom pane and replaces its
				// content with an empty BaseFragment.
				if (super.getBaseActivity().getModel() != BaseModel.PHONE)
				{
					getBaseActivity().bottomOnScreen(false);
					super.getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
				}
			}
			else
			{
				AppLogging.log(AppLogging.LOG_GUI, 1, "Presed Done");

				CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
			}
			// The adapter is told the new mode so its rows can switch between edit and view
			// controls.
			adapter.setInEditMode(inEditMode);
		}

		isEditing = false;
		setTabItems();
		// The list is rebuilt, which re-queues unread values and recomputes the save and load
		// flags.
		generateFavoriteList();
	}

	/**
	 * Depending on mode, apply delete, name change, or switch to Upload Fragment
	 */

	private void uploadButton(){

		// One button serves three modes, matching the labels set by setTabItems: Apply while
		// renaming, Delete in edit mode, Upload Changes otherwise.
		if (isEditing && adapter.getCurrentValueData() != null) {

			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Apply Name change");

			// Custom names are keyed by the Base64 ID of the value's permanent identifier.
			// updateFavName runs before the field text is read and stored under that key.
			String nonNameableIdentifier = adapter.getCurrentValueData().getPermanentIdentifier().generateBase64ID();
			adapter.getSelectedView().updateFavName();
			CarDataModel.getSharedInstance().getSelectedFavorite().getCustomNames().put(nonNameableIdentifier,
				adapter.getSelectedView().field.getText().toString());
			adapter.getSelectedView().setEditing(false);
			CarDataModel.getSharedInstance().saveFavoriteFile();
			// Broadcasting CCF_SELECTION_CHANGED rebuilds the list so the new name is shown.
			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
			isEditing = false;
			setTabItems();

		}

		else if(inEditMode) {

			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");

			// The title and the message both use the delete_list text; only the positive button
			// deletes.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(super.getBaseActivity());
			alertDialogBuilder.setTitle(super.getResources().getString(R.string.delete_list));
			alertDialogBuilder.setMessage(super.getResources().getString(R.string.delete_list));
			alertDialogBuilder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {

					// The favorite is deleted only after the user confirms.
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");

					// Delete current selected CCFFavorite.
					deleteList(CarDataModel.getSharedInstance().getSelectedFavorite());

				}
			});

			alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");

					dialog.dismiss();

				}
			});

			AppLogging.log(AppLogging.LOG_GUI, 1, "Warning Delete List");

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		else {

			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload Changes");

			// On larger models the bottom pane is emptied before the upload screen replaces the
			// left pane.
			if(super.getBaseActivity().getModel()!=BaseModel.PHONE)
                super.getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
			super.getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT,
                    BaseDirection.FORWARD);
		}
	}

	//Displays popup for help
	private void infoButtonClick()
	{
		// Shows the favorite help text in a dialog with a single button that closes it.
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(super.getBaseActivity());
		alertDialogBuilder.setTitle(super.getResources().getString(R.string.device_connection_help_title));
		alertDialogBuilder.setMessage(super.getResources().getString(R.string.ccf_favorite_help));

		//Setup button for closing the popup
		alertDialogBuilder.setNeutralButton("Close",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void setTabItems(){

		// The old buttons are cleared before the null check, so tab1 and tab2 must already exist
		// even when mainLayout does not.
		this.tab1.removeAllButtons();
		this.tab2.removeAllButtons();

		if(mainLayout==null)
			return;

		// The tabs are detached and re-added so they always sit at the end of mainLayout, after
		// the table. In edit mode only tab2 comes back, which hides save and load.
		mainLayout.removeView(tab1);
		mainLayout.removeView(tab2);

		// Fresh buttons are made on every call; any button that the current mode does not need is
		// never attached.
		Button loadButton = new Button(getBaseActivity());
		Button saveButton = new Button(getBaseActivity());
		Button modifyButton = new Button(getBaseActivity());
		Button addButton = new Button(getBaseActivity());
		Button uploadButton = new Button(getBaseActivity());

		// Add Buttons to View
		if(inEditMode==false) {

			aboutButton.setVisibility(View.VISIBLE);
			this.mainLayout.addView(tab1);
			this.mainLayout.addView(tab2);


			// The save label reads "saved" when every stored value matches the effective values,
			// as computed in hasValidSave.
			if(hasValidSave)
				saveButton.setText(getResources().getString(R.string.saved_string));
			else
				saveButton.setText(getResources().getString(R.string.save_string));
			loadButton.setText(getResources().getString(R.string.load_string));

			modifyButton.setText(getResources().getString(R.string.modify_string));

			uploadButton.setText(getResources().getString(R.string.car_configs_upload_button));

		}
		else{
			aboutButton.setVisibility(View.GONE);
			this.mainLayout.addView(tab2);

			if(isEditing){
				modifyButton.setText(getResources().getString(R.string.cancel_string));
				uploadButton.setText(getResources().getString(R.string.apply_string));
			}else{
				modifyButton.setText(getResources().getString(R.string.done_string));

				addButton.setText("+");

				uploadButton.setText(getResources().getString(R.string.delete));
			}
		}

		// Add Button Clicks
		loadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {

				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Load");

				loadButton();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {

			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save");

			saveButton();

			}
		});

		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				modifyToggle();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {

				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Add");

				addCCF();
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadButton();
			}
		});

		// Load is offered only when a complete set of stored values exists (hasValidLoad) and
		// differs from the present values.
		if(hasValidLoad && !hasValidSave)
			tab1.addButton(loadButton, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

		// Save is always added to tab1, even though tab1 is not attached in edit mode.
		tab1.addButton(saveButton, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

		tab2.addButton(modifyButton, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		// Edit mode shows Cancel and Apply while renaming, and Done, + and Delete otherwise. The +
		// button uses the larger text size of 30.
		if(inEditMode)
		{
			if(!isEditing)
				tab2.addButton(addButton, 30, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

			tab2.addButton(uploadButton, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		}
		else
		{
			// In view mode the upload button appears only on phones, and only when at least one
			// CCF value has a pending change.
			if (super.getBaseActivity().getModel() == BaseModel.PHONE)
			{
				if(CarDataModel.getSharedInstance().numberOfCCFValuesChanged() > 0)
					tab2.addButton(uploadButton, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
			}
		}

		if(hasValidSave)
			saveButton.setTextColor(GlobalFunctions.colorForGreen());

		tab1.setGravity(Gravity.CENTER_VERTICAL);
		tab2.setGravity(Gravity.CENTER_VERTICAL);

		// getView() is still null while onCreateView runs, so the redraw is skipped during
		// creation.
		if (getView() == null)
			return;

		getView().invalidate();

	}

	/**
	 * Replaces the favorite's stored values with a snapshot of each member's effective value: the
	 * wanted value, or the current value when the wanted one is NA. For example, wanted NA and
	 * current 2 stores 2, and wanted 5 stores 5. Members with no loaded ValueData are skipped and
	 * get no stored value.
	 */
	private void saveButton(){

		CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().clear();

		for(PermaValueData permaValueData : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers())
		{
			ValueData valueData = CarDataModel.getSharedInstance().getCcfPermaValues().get(permaValueData.generateBase64ID());

			if(valueData == null)
				continue;

			Integer intValue = valueData.getWantedValue().get(0);
			if(valueData.getWantedValue().get(0).intValue()==IIDToolConsts.NA)
				intValue = valueData.getCurrentValue().get(0);

			CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().put(valueData.getPermanentIdentifier().generateBase64ID(),
                                                                                       intValue);
		}

		// Rebuilding the list recomputes hasValidSave against the new snapshot, which updates the
		// save label.
		generateFavoriteList();

		CarDataModel.getSharedInstance().saveFavoriteFile();
		// Assumes the view exists; this is only reached from a visible button.
		getView().requestLayout();

	}

	/**
	 * Turns each stored value back into a pending change. If it equals the current value, the
	 * wanted value is cleared to NA; otherwise it becomes the wanted value. With current 1, a
	 * stored 3 sets wanted to 3 and a stored 1 sets NA. Members with no stored value or no loaded
	 * data are left unchanged.
	 */
	private void loadButton(){

		for(PermaValueData permaValueData : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers())
		{
			ValueData valueData = CarDataModel.getSharedInstance().getCcfPermaValues().get(permaValueData.generateBase64ID());

			if(valueData == null)
				continue;

			Integer intValue =
				CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().get(permaValueData.generateBase64ID());
            if(intValue!=null)
            {
                // Unboxed once so the comparison is numeric rather than between references.
                int intVal = (int) intValue;

                if(valueData.getCurrentValue().get(0).intValue() == intVal)
                {
                    valueData.setWantedValue(IIDToolConsts.NA,0);
                }
                else
                    valueData.setWantedValue(intVal, 0);
            }
		}

		// The broadcast rebuilds the list, so the new pending changes and the save state are
		// shown.
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_SELECTION_CHANGED);
		getView().requestLayout();

	}

     private void generateFavoriteList()
     {
         // Groups start empty. adapter.getEcuData() holds one list of values per ECU, in the order
         // each ECU first appears.
         adapter.setEcuData(new ArrayList<>());

         ArrayList<EcuData> ecuDataCache = new ArrayList<>();

         ArrayList<ValueData> valuesForECu = null;

         // hasValidSave starts true and is cleared by any mismatch found here. Values still being
         // read are checked later in notifyListener.
         hasValidSave = true;

         valuesToRead = new ArrayList<ValueData>();

         // totalConfigsLoaded counts members that have a stored value, even without loaded data;
         // configsLoadable counts members whose ValueData is loaded.
         int totalConfigsLoaded = 0;
         int configsLoadable = 0;

		 for(PermaValueData permaValueData : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers())
		 {
             ValueData valueData = CarDataModel.getSharedInstance().getCcfPermaValues()
                                                           .get(permaValueData.generateBase64ID());
             Integer customValue =
                     CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData()
                                 .get(permaValueData.generateBase64ID());

             if(customValue!=null)
                 totalConfigsLoaded++;

             if(valueData == null)
                 continue;

             configsLoadable++;

             // A value with an unknown current value is queued for reading but still added to its
             // group below.
             if(valueData.getCurrentValue().get(0).intValue()==IIDToolConsts.NA)
             {
                 valuesToRead.add(valueData);
             }
             else if(customValue!=null)
             {
                 if(valueData.getWantedValue().get(0).intValue()!=IIDToolConsts.NA)
                 {
                     if(!valueData.getWantedValue().get(0).equals(customValue))
                         hasValidSave = false;
                 }
                 else
                 {
                     if(!valueData.getCurrentValue().get(0).equals(customValue))
                         hasValidSave = false;
                 }
             }

             EcuData parentEcu = valueData.getParentECU();

             // ecuDataCache runs parallel to the adapter's groups: index i holds the ECU of group
             // i. Lookup uses equals, and a null parent ECU forms its own group.
             if(!ecuDataCache.contains(parentEcu))
             {
            	 valuesForECu = new ArrayList<>();
                 adapter.getEcuData().add(valuesForECu);
                 ecuDataCache.add(parentEcu);
             }
            
             valuesForECu = adapter.getEcuData().get(ecuDataCache.indexOf(parentEcu));
             valuesForECu.add(valueData);
         }

         // Reading starts with the first queued value. The progress HUD appears only for more than
         // three values; with 4 queued it starts with a total of 4 and progress 0.
         if (valuesToRead.size() > 0)
         {
			CarDataModel.getSharedInstance().setSelectedValue(valuesToRead.get(0));
			if(valuesToRead.size()>3)
			{
                getBaseActivity().showHUDWithMode(HUDMode.USER_TASK,this);
				GapProtocolModel.getSingleton().setTitleString("loading");
				GapProtocolModel.getSingleton().setTotalProgress(valuesToRead.size());
				GapProtocolModel.getSingleton().setProgress(0);
				GapProtocolModel.executeUserTask(IIDToolConsts.GAP_USER_TASK_START_PROGRESS);
			}
			GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_CCF_FULL_READ, this);
			// The completed-read counter restarts for this batch.
			valueCount = 0;
         }
         else
         {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
         }

         // A load is valid only when at least one value is stored, every stored entry matches a
         // current member (the hit count equals the map size), and every loadable member has a
         // stored value. For example, 3 loaded members with 2 stored values gives 2 != 3, which is
         // invalid, and that also forces the save state to unsaved.
         if(totalConfigsLoaded==0 || totalConfigsLoaded != CarDataModel.getSharedInstance().getSelectedFavorite()
            .getCustomData().size() || configsLoadable!=totalConfigsLoaded)
         {
             hasValidSave = false;
             hasValidLoad = false;
         }
         else
             hasValidLoad = true;

         // The buttons are rebuilt from the flags just computed.
         setTabItems();
     }
	
	/**
	 * Delete the currently selected CCFFavorite.
	 */
	private void deleteList(FavoriteData selectedFavorite) {
		// The favorite is removed from the favorite file and saved, and the shared mode returns to
		// plain viewing.
		CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().remove(selectedFavorite);
		CarDataModel.getSharedInstance().saveFavoriteFile();
		CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
        // Larger models empty the right pane; phones drop the listener and go back to the main CCF
        // list.
        if(super.getBaseActivity().getModel()!=BaseModel.PHONE)
            super.getBaseActivity().switchFragment(new BaseFragment(),BaseDestination.RIGHT,BaseDirection.BACK);
        else
        {
		CarDataModel.getSharedInstance().removeListener(this);
		super.getBaseActivity().switchFragment(new CCFMainFragment(),BaseDestination.LEFT,BaseDirection.BACK);
        }
        // Other listeners are told a favorite was removed.
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.CCF_FAVORITE_REMOVE);
	}

	/**
	 * Switch to the CCF list to add configurations to the currently selected CCFFavorite.
	 */
	private void addCCF() {

		// Larger models empty the right pane before the CCF list opens on the left in the mode for
		// adding to this favorite list.
		if(super.getBaseActivity().getModel()!=BaseModel.PHONE)
			super.getBaseActivity().switchFragment(new BaseFragment(),BaseDestination.RIGHT,BaseDirection.FORWARD);

		super.getBaseActivity().switchFragment(new CCFMainFragment(),BaseDestination.LEFT,BaseDirection.FORWARD);

		CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST);


	}
	
	/**
	 * Reset the wanted value of every configuration of every CCF ECU.
	 */
	private void resetAllCCFChanges()
	{
		// Clears the wanted value of every configuration of every CCF ECU to NA, dropping all
		// pending changes.
		for(int index1 = 0;index1<CarDataModel.getSharedInstance().getEcusCCF().size();index1++)
		{
			EcuData tmpEcu = CarDataModel.getSharedInstance().getEcusCCF().get(index1);
			for(int index2 = 0;index2<tmpEcu.getConfigs().size();index2++)
				tmpEcu.getConfigs().get(index2).setWantedValue(IIDToolConsts.NA,0);
		}
	}

	// ============================================================================================
	/**
	 * @return		this fragment.
	 */
	private CCFFavoriteEditFragment getActive() {

		return this;
	}

	// ============================================================================================

	/***********************INNER CLASS**********************************/
	
	/**
	 * The adapter which holds the CCFValue Rows
	 */
	private class CCFFavoriteEditAdapter extends CustomExpandableListAdapter
	{
		// The data objects representing the categories and rows.
		private ArrayList<EcuData> ecus;
		/**
		 * values.get(i) holds the rows of ecus.get(i), so setData must receive lists of equal
		 * length.
		 */
		private ArrayList<ArrayList<ValueData>> values;

		
		// The context used for creating the cell views.
		private final Context ctx;
	
		/**
		 * Both lists start empty, so the adapter reports zero groups until setData is called.
		 */
		private CCFFavoriteEditAdapter(Context ctx) 
		{		
			this.ctx = ctx;
			
			ecus = new ArrayList<>();
			values = new ArrayList<>();
		}

		private void setData(ArrayList<EcuData> ecus, ArrayList<ArrayList<ValueData>> values) {
			this.ecus = ecus;
			this.values = values;
		}
	
		//ADAPTER METHODS
	
		@Override
		public int getGroupCount() 
		{
			return ecus.size();
		}
	
		@Override
		public int getChildrenCount(int groupPosition) 
		{
			return values.get(groupPosition).size();
		}
	
		@Override
		public Object getGroup(int groupPosition) 
		{
			return ecus.get(groupPosition);
		}
	
		@Override
		public Object getChild(int groupPosition, int childPosition) 
		{
			return values.get(groupPosition).get(childPosition);
		}
        
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// Recycled group views are reused; only the ECU name label is refreshed.
			if (convertView == null) 
			{
				convertView = new CellView(ctx, CellViewType.TITLE,false);
			}
			
			EcuData data = (EcuData) getGroup(groupPosition);
			
			((CellView)convertView).setPrimaryLabel(data.getEcuName());
			
			return convertView;
		}
	
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			if (convertView == null) 
			{
                // New child cells combine a scrollable value view with a favorite button on the
                // right.
                boolean isScrollableCell = true;
                CellCCFValueView innerView = new CellCCFValueView(ctx, isScrollableCell);
				convertView = new CellView(ctx,innerView, new CellFavoriteButton(ctx),isScrollableCell);
			}
			
			ValueData data = (ValueData) getChild(groupPosition, childPosition);

			CellView valDataView = (CellView) convertView;
			
			// In view mode the favorite button is shown and the row is checked exactly when the
			// value has a pending change (wanted value not NA). In other modes the button is
			// hidden and the value view's rows are cleared.
			if(CarDataModel.getSharedInstance().getCurrentCCFViewMode()==CarDataModel.CCF_VIEW_MODE_VIEW)
			{
				valDataView.setDisplayingRightView(true);
				
				((CellCCFValueView) valDataView.getInnerView()).setValue(data);
                ((CellFavoriteButton)valDataView.getRightView()).setValue(data);
				
				// Values with a pending change are shown as checked
				int pos = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
				table.setItemChecked(pos, data.getWantedValue().get(0).intValue()!=IIDToolConsts.NA);
			}
			else
			{
				valDataView.setDisplayingRightView(false);
				
				CellCCFValueView ccfValueView = ((CellCCFValueView)valDataView.getInnerView());
				ccfValueView.setValue(data);
						
				ccfValueView.clearRows();
			}
			// Rows of an ECU that is not fitted are shown disabled.
			if (data.getParentECU() != null && !data.getParentECU().isFitted())
				valDataView.setEnabled(false);

			// Cell styling depends on the row's position within its group and on the group size.
			valDataView.updateCell(childPosition,getChildrenCount(groupPosition));
			
			return(convertView);
		}
		

	}
	
	/**
	 * used for the FavoriteSelectionAdapter to decide which images to show for each item.
	 */
	private class LVImageSelector implements CellImageInterface
	{
		/**
		 * The checkmark for a selected value takes priority. Otherwise value types 2 and 1 get
		 * their own icons and every other type shares a third one, each with dark-mode and
		 * light-mode variants.
		 */
		@Override
		public Drawable getImage(ValueData value) 
		{			
			if(value.isSelected())
            {
				return (getResources().getDrawable(R.drawable.checkmark));
			}
			else if(value.getValueType()==2)
			{
                if(!GlobalFunctions.useLightDisplayMode())
                    return(getResources().getDrawable(R.drawable.four_values));
                else
                    return(getResources().getDrawable(R.drawable.four_values_light));
			}
			else if(value.getValueType()==1)
			{
                if(!GlobalFunctions.useLightDisplayMode())
                    return(getResources().getDrawable(R.drawable.state_value));
                else
                    return(getResources().getDrawable(R.drawable.state_value_light));
			}
			else
			{
                if(!GlobalFunctions.useLightDisplayMode())
                    return(getResources().getDrawable(R.drawable.sinusoidale_pic));
                else
                    return(getResources().getDrawable(R.drawable.sinusoidale_pic_light));
			}
		}
	}

}
