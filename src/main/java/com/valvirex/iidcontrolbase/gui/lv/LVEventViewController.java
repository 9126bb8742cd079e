/*
 * Shows the events stored for one vehicle identifier (VIN) in the file "<VIN>_Events.plist" as an
 * expandable list in which each event is a header group with one detail row, and lets the user
 * select, delete, filter, sort and open the log attached to an event. onCreateView picks the VIN,
 * loads the file into elements and a master copy elementsCopy, flags which events still have a
 * saved log, and builds the title bar, list and toolbar. The filter and sort buttons refill
 * elements from elementsCopy, hand one shared EventFilterSettings to a TypeSortFragment or
 * DragListSortFragment, and set filteredElements; when the user comes back, onResume trims
 * elements to that filtered set. Once filteredElements is non-null, the adapter, the tap handler
 * and the delete handler read it in place of elements, and each delete rewrites the event file
 * from what remains.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Displays the recorded events of a VIN. Events can be filtered
 * and sorted, deleted, and may have an associated log file that
 * can be opened.
 */
public class LVEventViewController extends BaseFragment implements WebDataListener {

    /**
     * Static, so every instance of this screen shares the last array passed to setVinArray;
     * onBackPressed reads only its length, choosing the settings screen for exactly one VIN and
     * the VIN submenu otherwise.
     */
    private static CarData[] vinArray;//This array contains all the available vins
    private GroupAdapter adapter;//This adapts the data of the event (name, value, timestamp) into the table
    private TextView noEvent;//This is displayed when there are no events to display
    private Button deleteButton;//This button will delete the selected event
    private ToolBarView tab;//This is the tab holding the delete and open log buttons
    private Button openLogButton;//This button if pressed will open the associated log with the event
    /**
     * The event list; each group is one event holding a single detail row, and the collapse
     * listener set in onCreateView keeps groups expanded.
     */
    private ExpandableListView table;
    /**
     * Events the adapter reads while filteredElements is null; after a filter or sort screen
     * returns, onResume removes from it every event not in filteredElements.
     */
    private ArrayList<EventData> elements;
    /**
     * Group position of the tapped event, or -1 when nothing is selected; it indexes
     * filteredElements when that list exists and elements otherwise.
     */
    private int selectedIndex = -1;
    /**
     * Distinct event names in first-seen order, handed to EventFilterSettings as the available
     * types.
     */
    private ArrayList<String> existingTypes;
    /**
     * Null until the filter or sort button is pressed; from then on it holds the list returned by
     * filterSettings and takes precedence over elements wherever the two are checked.
     */
    private ArrayList<EventData> filteredElements = null;
    /**
     * Every loaded event, never trimmed by filtering; the filter and sort buttons restore elements
     * from it, and a delete made while filtering saves this list so that events hidden by the
     * filter stay in the file.
     */
    private ArrayList<EventData> elementsCopy;
    /**
     * Saved log whose file name matches the selected event's attached log, ignoring case; null
     * when no saved log matches.
     */
    private LVLogData currentLog = null;
    /**
     * The tapped event object itself, which the filtered delete removes from all three lists.
     */
    private EventData currentEvent = null;
    /**
     * Together with deletingEvent, tells the collapse listener whether a collapse comes from a
     * delete or a filter trim, which is kept, or from anything else, which is undone by expanding
     * the group again.
     */
    private boolean isDeleting = false;
    private boolean deletingEvent = false;
    /**
     * Attached log name of the selected event, matched against the saved logs and written to the
     * GUI log when the log is opened.
     */
    private String logName = "";
    /**
     * Raw list read from the event file; after a delete it is cleared, refilled with the remaining
     * events and saved back to the same file.
     */
    private ArrayList<SerializableData> tempArray;
    private CarData selectedVin = null;//This is the selectedVin set by setSelectedVin
    /**
     * Created only when null, so a filter and sort chosen earlier survive when this fragment
     * instance rebuilds its view.
     */
    private EventFilterSettings filterSettings = null;//This object will sort the events
    private TextView currently;//Names the first sort criterion; a phone resumes this screen without recreating it

    /**
     * Sets the VIN array used to decide where the back button leads
     *
     * @param array An array of all recorded VIN numbers
     */
    public void setVinArray(CarData[] array) {
        vinArray = array;
    }

    /**
     * Sets the current VIN to display events for. If this is not called,
     * the VIN of the currently used device is taken.
     *
     * @param vin The vin to display the events for
     */
    public void setSelectedVin(CarData vin) {
        // Must be called before onCreateView to affect which event file is read, since the file is
        // opened there.
        selectedVin = vin;
    }

    /**
     * Initializes the adapter and the table that will display
     * all the recorded events, as well as creates the sorting and
     * filtering buttons.
     *
     * @param inflater Default on creates
     * @param parent Default on creates
     * @param savedInstance Default on creates
     * @return View The production ready view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        // Stored first because every later step, from the labels to the dialogs, builds its views
        // on getBaseActivity().
        setBaseActivity((BaseActivity) this.getActivity());

        // Starts hidden; getGroupCount makes it visible and hides the table when the list it
        // reports is empty.
        noEvent = new TextView(getBaseActivity());
        noEvent.setText(R.string.no_event);
        noEvent.setVisibility(View.GONE);
        noEvent.setTextSize(40);
        noEvent.setGravity(Gravity.CENTER);
        // New lists on every view creation, so reading the file again does not add the same events
        // twice.
        elements = new ArrayList<EventData>();
        elementsCopy = new ArrayList<EventData>();
        existingTypes = new ArrayList<String>();
        //---------------------instantiate the view
        LinearLayout ret = GlobalFunctions.createVerticalLayout(getBaseActivity());
        ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //---------------------setupAdapter
        adapter = new GroupAdapter(getBaseActivity());
        // Hidden until an event is tapped; a delete hides it again.
        tab = new ToolBarView(getBaseActivity());
        tab.setVisibility(View.GONE);
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        //---------------------setupVin

        if (selectedVin == null) {
            // Falls back to the car of the connected device, but only when that car has a non-null
            // unaltered VIN.
            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            if (currentDevice != null && currentDevice.getCar().getUnalteredVin() != null)
                selectedVin = currentDevice.getCar();
        }
        // The delete button needs the VIN that names the event file.
        createDeleteButton();
        createOpenLogButton();
        //---------------------setupElements
        if (selectedVin != null) {
            // The file name is the unaltered VIN followed by "_Events.plist", for example
            // "ABC123_Events.plist" for the VIN "ABC123"; the delete button writes to the same
            // name.
            tempArray = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile(selectedVin.getUnalteredVin() + "_Events.plist"), new EventData());
        }
        // When there is no VIN or the read returns null, an empty list is used so the copy loop
        // below runs zero times.
        if (tempArray == null)
            tempArray = new ArrayList<SerializableData>();

        for (SerializableData t : tempArray) {
            // Each entry is cast to EventData; an entry of another type would throw
            // ClassCastException here.
            EventData e = (EventData) t;
            elements.add(e);
        }
        // Filled once from the freshly loaded events, before any filter trimming.
        elementsCopy.addAll(elements);
        if (elements == null)
            elements = new ArrayList<EventData>();

        // Gather the list of existing event types
        for (int i = 0; i < elements.size(); i++) {
            // For event names "Speed", "RPM", "Speed" the list becomes ["Speed", "RPM"].
            if (!existingTypes.contains(elements.get(i).getName())) {
                existingTypes.add(elements.get(i).getName());
            }
        }

        table.setGroupIndicator(null);

        if (filteredElements == null) {
            // Recomputes the log flag of each event from the current saved logs, on the list the
            // adapter will read; filteredElements is already non-null when this fragment instance
            // rebuilds its view after a filter or sort.
            checkDeletedLog(elements);
        } else {
            checkDeletedLog(filteredElements);
        }
        table.setDivider(null);
        // A tap on an event's detail row selects that event: it records the index and the event,
        // shows the toolbar, shows the open-log button only when the event's log still exists,
        // redraws the highlight and looks up the matching saved log.
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // groupPosition is a position in whichever list the adapter reports, so it indexes
                // the same list here.
                selectedIndex = groupPosition;
                if (filteredElements == null) {
                    currentEvent = elements.get(selectedIndex);
                } else {
                    currentEvent = filteredElements.get(selectedIndex);
                }

                CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
                if (selectedIndex == -1) {
                    openLogButton.setVisibility(View.GONE);
                } else {
                    tab.setVisibility(View.VISIBLE);
                    if (filteredElements == null) {
                        if (elements.get(groupPosition).getLogExists())
                            openLogButton.setVisibility(View.VISIBLE);
                        else
                            openLogButton.setVisibility(View.GONE);
                    } else {
                        if (filteredElements.get(groupPosition).getLogExists())
                            openLogButton.setVisibility(View.VISIBLE);
                        else
                            openLogButton.setVisibility(View.GONE);
                    }
                }

                // notifyDataSetChanged makes getChildView run again, which paints the newly
                // selected row grey and the previous one with the normal background.
                table.invalidate();
                adapter.notifyDataSetChanged();
                tab.invalidate();

                if (selectedIndex != -1) {
                    if (filteredElements != null)
                        logName = filteredElements.get(selectedIndex).getAttachedLog();
                    else
                        logName = elements.get(selectedIndex).getAttachedLog();

                    // Reset before searching so a log found for an earlier selection cannot
                    // remain; if several saved logs match, the last one in the list wins. Example:
                    // an attached log "trip1" matches a saved file name "Trip1".
                    currentLog = null;
                    for (int i = 0; i < CarDataModel.getSharedInstance().getSavedLogs().size(); i++) {
                        if (CarDataModel.getSharedInstance().getSavedLogs().get(i).getFileName().equalsIgnoreCase(logName))
                            currentLog = CarDataModel.getSharedInstance().getSavedLogs().get(i);
                    }
                }

                return true;
            }
        });

        table.setAdapter(adapter);
        //---------------------add buttons to tab
        // Without a VIN there is no delete button.
        if (deleteButton != null)
            tab.addButton(deleteButton);
        // The open-log button is always added; the tap handler decides its visibility for each
        // event.
        tab.addButton(openLogButton);

        // Set up sorting and filtering of the events

        LinearLayout title = GlobalFunctions.createTitleBarWithTwoButtons(getBaseActivity(), getResources().getString(R.string.event_string), createFilterButton(), createSortButton(), false, false);
        // Its text is set in onResume, which runs after this method, from the first item of the
        // sort settings.
        currently = new TextView(getBaseActivity());
        FrameLayout top = new FrameLayout(getBaseActivity());
        // Built from the events and types just loaded; later rebuilds of the view keep the
        // existing object with the user's choices.
        if (filterSettings == null)
            filterSettings = new EventFilterSettings(elements, existingTypes, getBaseActivity());
        // Placed after filterSettings exists because it reads the settings' date and value sort
        // arrays; only elements is passed to the sorter.
        new DateSorter().Sort(elements, null, filterSettings.getDateSortArray(), filterSettings.getValueSortArray());


        // Expands every group once so each event's detail row is visible; the count follows the
        // same list the adapter reads.
        if (filteredElements == null) {
            for (int i = 0; i < elements.size(); i++) {
                table.expandGroup(i);
            }
        } else {
            for (int i = 0; i < filteredElements.size(); i++) {
                table.expandGroup(i);
            }
        }

        // A VIN picked above is stored in the settings; with none, the VIN kept in the settings is
        // taken back. This runs after the file read and the delete button creation, which used the
        // VIN as it was before this step.
        if (selectedVin != null) {
            filterSettings.setSelectedVin(selectedVin);
        } else {
            selectedVin = filterSettings.getSelectedVin();
        }

        // With deletingEvent set and isDeleting clear, the flag is cleared and the group stays
        // collapsed; with neither flag, the group is expanded again so a user tap cannot close it;
        // with isDeleting set, that flag is cleared, the group is collapsed again and the list
        // refreshed. An unfiltered delete sets both flags, so its collapse first takes the third
        // case and a further collapse report takes the first.
        table.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

                if (!isDeleting && deletingEvent) {
                    deletingEvent = false;
                } else if (!isDeleting) {
                    table.expandGroup(groupPosition);
                } else {
                    isDeleting = false;
                    table.collapseGroup(groupPosition);
                    table.invalidate();
                    adapter.notifyDataSetChanged();
                }
            }
        });


        // Centers the sort label horizontally inside a full-width frame.
        top.addView(currently, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        currently.setTextColor(GlobalFunctions.colorForText());
        currently.setTextSize(16);
        currently.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyerBackground(), 10, 8));
        currently.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
        currently.setGravity(Gravity.CENTER);
        // Order from top: title bar, sort label, list, "no events" label, toolbar; the list and
        // the label each get zero height with weight 1, and getGroupCount hides the table when it
        // shows the label, so the visible one fills the leftover space.
        ret.addView(title);
        ret.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ret.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ret.addView(noEvent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Fixed 44 dp toolbar at the bottom, hidden until an event is tapped.
        ret.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        return finalizeFragment(ret);
    }

    /**
     * Removes events that are not in the filtered list and refreshes the table.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only once filteredElements exists, that is after a filter or sort screen was opened, is
        // there anything to trim.
        if (filteredElements != null)
            removeFilteredEvents();
        //---------------------separate name of the current sort
        String[] sortBy = filterSettings.getmItemArray().get(0).toString().split(" ");
        // Takes the text of the first sort item, splits it on spaces, keeps the last word and
        // drops its final character; for an item ending in "by Date:" the label reads "Currently
        // sort by: Date" with the first part bold. The last word needs at least one character,
        // otherwise substring gets a negative end and throws. Relies on filterSettings and
        // currently from onCreateView.
        currently.setText(Html.fromHtml(String.format(Locale.CANADA, "<b>%s: </b>%s", "Currently sort by", sortBy[sortBy.length - 1].substring(0, sortBy[sortBy.length - 1].length() - 1))));
        // Marks the data invalid so the list requests its groups and rows again after trimming.
        adapter.notifyDataSetInvalidated();
        table.invalidate();
    }

    /**
     * This will be called when the back button is pressed and
     * switches to the fragment depending on the caller.
     *
     * @return BaseBackAction This implements the fragment state machine
     */
    @Override
    public BaseBackAction onBackPressed() {
        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // From a filter or sort screen with no connected device VIN, back leaves this screen
        // entirely: to the settings screen when vinArray holds exactly one VIN, else to the VIN
        // submenu. This branch reads vinArray, so setVinArray must have been called beforehand.
        if ((getCaller() instanceof DragListSortFragment || getCaller() instanceof TypeSortFragment) && (currentDevice == null || currentDevice.getUnalteredVin() == null)) {
            if (vinArray.length == 1) {
                getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            } else {
                getBaseActivity().switchFragment(new EventVINSubmenuFragment(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
            }
            return BaseBackAction.IGNORE;
        } else if (getCaller() instanceof DragListSortFragment) {
            // From the sort screen while a device VIN is present, back goes to LVFragment instead
            // of the sort screen.
            getBaseActivity().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        } else if (getCaller() instanceof EventVINSubmenuFragment) {
            // Returns to the submenu that opened this screen, in the full left area.
            getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        } else {
            // The three branches above switch fragments themselves and return IGNORE; other
            // callers get SWITCH_BACK for the framework to handle, and on a phablet the caller is
            // also switched into the left area first.
            if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
            }
            return BaseBackAction.SWITCH_BACK;
        }
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return getCaller();
    }

    /**
     * Removes from the elements every event that is not in the
     * filtered list
     */
    private void removeFilteredEvents() {

        // Walks backwards so removing index i never shifts an index still to be visited. Example:
        // elements [A, B, C] and filteredElements [A, C]: i = 2 keeps C, i = 1 removes B, i = 0
        // keeps A, leaving [A, C]. Membership uses contains, so it relies on EventData's equals.
        for (int i = elements.size() - 1; i >= 0; i--) {

            // An empty filtered list empties elements at once; the adapter then reports zero
            // groups and shows the "no events" label.
            if (filteredElements.size() == 0) {
                elements.clear();
                break;
            }

            if (filteredElements.contains(elements.get(i))) {
                isDeleting = false;
            } else {
                // isDeleting is set before the collapse so the collapse listener lets the group
                // close instead of expanding it again, and it is cleared for each kept event.
                isDeleting = true;
                table.collapseGroup(filteredElements.size() - 1);
                elements.remove(i);
                table.invalidate();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks each event whose attached log is among the saved logs
     */
    private void checkDeletedLog(ArrayList<EventData> events) {
        // Two passes: every flag is first set to false, then set to true for each event whose
        // attached log name equals a saved log file name, ignoring case. An event whose log is no
        // longer saved therefore ends up false, and with no saved logs all flags are false. The
        // cost grows with events times saved logs.
        ArrayList<LVLogData> logs = CarDataModel.getSharedInstance().getSavedLogs();
        ArrayList<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < logs.size(); i++) {
            fileNames.add(logs.get(i).getFileName());
        }

        for (int i = 0; i < events.size(); i++) {
            events.get(i).setLogExists(false);
        }

        for (int i = 0; i < events.size(); i++) {
            for (int j = 0; j < fileNames.size(); j++) {
                if (fileNames.get(j).equalsIgnoreCase(events.get(i).getAttachedLog())) {
                    events.get(i).setLogExists(true);
                }
            }
        }
    }

    /**
     * This grabs the elements list populated in this class
     *
     * @return ArrayList<EventData> This is the same list displayed
     * on the screen.
     */
    public ArrayList<EventData> getElements() {
        // Returns the live list, not a copy; the open-log button hands this same list to the
        // display fragment.
        return elements;
    }

    /**
     * Formats a timestamp in seconds as a date string
     *
     * @param date The timestamp in seconds
     * @return String The formatted date, or the input if it can't be parsed
     */
    private String getDateString(String date) {


        SimpleDateFormat dateFormat;
        // French gets a 24-hour pattern in French-Canadian form; any other language gets a 12-hour
        // pattern with AM/PM in English-Canadian form.
        String currentDate = Locale.getDefault().getLanguage();

        if (currentDate.equals("fr")) {
            dateFormat = new SimpleDateFormat("E d MMM yyyy HH:mm", Locale.CANADA_FRENCH);
        } else {
            dateFormat = new SimpleDateFormat("E, MMM d yyyy hh:mm a", Locale.CANADA);
        }
        Date dat = new Date();

        try {
            // The input is in seconds and Date wants milliseconds, hence the factor 1000 on a
            // long; "1500" becomes 1500000 ms. Text that is not a whole number, such as "12.5" or
            // "", throws NumberFormatException, which is caught, and the input string is then
            // returned unchanged.
            dat.setTime(Long.parseLong(date) * 1000);
            date = dateFormat.format(dat);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Creates the delete button
     */
    private void createDeleteButton() {

        if (selectedVin == null)
            return;

        // Fixed when the button is built, so a later VIN change does not send deletes to another
        // file; final because the click handler reads it.
        final String eventFile = selectedVin.getUnalteredVin() + "_Events.plist";
        deleteButton = new Button(getBaseActivity());
        deleteButton.setText(R.string.delete_string);
        deleteButton.setTextSize(18);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");
                // Nothing is deleted until the user confirms; "no" only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                builder.setTitle(getBaseActivity().getResources().getString(R.string.delete_event_title));
                builder.setMessage(getBaseActivity().getResources().getString(R.string.delete_event_message));
                builder.setPositiveButton(getBaseActivity().getResources().getString(R.string.yes_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
                                // Unfiltered delete: both flags are set before the collapse so the
                                // collapse listener accepts it; the event at selectedIndex is
                                // removed from elements, and the removed object is then removed
                                // from elementsCopy. Example: elements [A, B, C] with
                                // selectedIndex 1 becomes [A, C], elementsCopy loses B, and the
                                // file is saved with A and C.
                                if (filteredElements == null) {
                                    isDeleting = true;
                                    deletingEvent = true;
                                    table.collapseGroup(elements.size() - 1);
                                    elementsCopy.remove(elements.remove(selectedIndex));
                                    tempArray.clear();
                                    tempArray.addAll(elements);

                                    // tempArray now holds exactly the events left in elements, and
                                    // that is what is written to the event file.
                                    GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(eventFile), tempArray);
                                    adapter.notifyDataSetChanged();
                                    tab.setVisibility(View.GONE);
                                    // Clearing the selection and hiding the toolbar keep a second
                                    // delete or open-log from acting on the removed event's index.
                                    selectedIndex = -1;
                                } else {
                                    // Filtered delete: the tapped event object is removed from
                                    // filteredElements, elements and elementsCopy, and the file is
                                    // saved from elementsCopy so events currently hidden by the
                                    // filter are kept.
                                    isDeleting = true;
                                    table.collapseGroup(selectedIndex);
                                    filteredElements.remove(currentEvent);

                                    if (elements.size() > 0)
                                        elements.remove(currentEvent);
                                    elementsCopy.remove(currentEvent);

                                    tempArray.clear();
                                    tempArray.addAll(elementsCopy);

                                    GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(eventFile), tempArray);
                                    adapter.notifyDataSetChanged();
                                    tab.setVisibility(View.GONE);
                                    selectedIndex = -1;
                                }

                                table.invalidate();
                                adapter.notifyDataSetChanged();
                            }
                        });
                builder.setNegativeButton(getBaseActivity().getResources().getString(R.string.no_string),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Creates the sort button on the title bar
     *
     * @return Button This is the completed sort button
     */
    private Button createSortButton() {
        Button b = new Button(getBaseActivity());
        b.setText(R.string.sort_string);
        b.setVisibility(View.VISIBLE);
        b.setTextSize(18);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Restores the full event list so the sort screen starts from every loaded event,
                // undoing any trim onResume made after an earlier filter.
                elements.clear();
                elements.addAll(elementsCopy);

                DragListSortFragment f = new DragListSortFragment();
                // The settings get a new list holding all events, and filteredElements then refers
                // to the list the settings return, so from here on the adapter and the handlers
                // read filteredElements.
                filterSettings.setFilteredEvents(new ArrayList<>(elements));
                filteredElements = filterSettings.getFilteredEvents();
                if (filterSettings == null) {
                    filterSettings = new EventFilterSettings(elements, existingTypes, getBaseActivity());
                }

                // The sort screen gets the shared settings and this fragment as caller, so it can
                // come back here.
                f.setFilterSettings(filterSettings);
                f.setCaller(getThis());
                f.setReturnDestination(BaseDestination.LEFT_FULL);
                noEvent.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);

                for (int i = 0; i < elements.size(); i++) {
                    table.collapseGroup(i);
                }

                getBaseActivity().switchFragment(f, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        return b;
    }

    /**
     * Creates the filter button on the title bar
     *
     * @return Button This is the completed filter button
     */
    private Button createFilterButton() {
        Button b = new Button(getBaseActivity());
        b.setText(R.string.filter_string);
        b.setVisibility(View.VISIBLE);
        b.setTextSize(18);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same refill as the sort button, so the type filter is chosen from every loaded
                // event.
                elements.clear();
                elements.addAll(elementsCopy);

                TypeSortFragment f = new TypeSortFragment();
                filterSettings.setFilteredEvents(new ArrayList<>(elements));
                filteredElements = filterSettings.getFilteredEvents();
                if (filterSettings == null) {
                    filterSettings = new EventFilterSettings(elements, existingTypes, getBaseActivity());
                }
                f.setFilterSettings(filterSettings);
                f.setCaller(getThis());
                f.setReturnDestination(BaseDestination.LEFT_FULL);
                // Unlike the sort screen, the type screen also receives the settings' current type
                // selection.
                f.setTypeSettings(filterSettings.getTypeSortArray());
                noEvent.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);

                for (int i = 0; i < elements.size(); i++) {
                    table.collapseGroup(i);
                }
                getBaseActivity().switchFragment(f, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        return b;
    }

    /**
     * Creates the open log button
     */
    private void createOpenLogButton() {
        openLogButton = new Button(getBaseActivity());
        openLogButton.setText(R.string.open_log);
        openLogButton.setTextSize(18);
        openLogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only with a matched saved log is it loaded into the shared model, the view mode
                // switched to viewing logs, the log's start and stop triggers copied over and a
                // graph refresh requested.
                if (currentLog != null) {
                    CarDataModel.getSharedInstance().loadLog(currentLog);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed log " + logName);
                    table.invalidate();
                    adapter.notifyDataSetChanged();
                    tab.invalidate();
                    CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
                    CarDataModel.getSharedInstance().setLastStartTrigerredTrigger(currentLog.getStartedTrigger());
                    CarDataModel.getSharedInstance().setLastStopTrigerredTrigger(currentLog.getStopedTrigger());
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.REQUEST_REFRESH_GRAPH_VIEW);
                }

                if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                    getBaseActivity().bottomOnScreen(true);
                }

                // The display fragment opens in the bottom area either way, with this fragment as
                // caller, the same live elements list, hasLogs set and currentLog, which is null
                // when no saved log matched.
                LVDisplayFragment f = new LVDisplayFragment();
                f.setCaller(getThis());
                f.hasLogs = true;
                f.setCurrentLog(currentLog);
                f.setElements(elements);
                f.setIsShowingEvents(true);
                getBaseActivity().switchFragment(f, BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }
        });
    }

    /**
     * This class will display all the events stored on the device
     */
    private class GroupAdapter extends BaseExpandableListAdapter {

        /**
         * Context for building labels and layouts; the adapter keeps no data of its own and reads
         * filteredElements when it is non-null and elements otherwise, one group per event with
         * one detail row.
         */
        private Context ctx;

        /**
         * This is the Group Adapter class which will display
         * each individual event in the main table
         *
         * @param ctx The context passed from the base activity
         */
        public GroupAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean isEmpty() {
            // Goes through getGroupCount, so it also toggles the "no events" label.
            return getGroupCount() == 0;
        }

        @Override
        public boolean hasStableIds() {
            // Group ids are plain positions, see getGroupId, and shift when events are removed, so
            // they are not declared stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Each event has one detail row; the count drops to 0 only when the last entry of the
            // shown list is null.
            if (filteredElements == null) {
                if (elements.get(elements.size() - 1) == null)
                    return 0;
            } else {
                if (filteredElements.get(filteredElements.size() - 1) == null)
                    return 0;

            }

            return 1;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFaults().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Builds the row of an event with its name, value and date
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout ret;
            // A row is built only when no recycled view is offered; otherwise the recycled layout
            // is reused and only its texts and styles are reset below.
            if (convertView == null) {
                ret = GlobalFunctions.createVerticalLayout(getBaseActivity());
                ret.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                LinearLayout child = GlobalFunctions.createVerticalLayout(ctx);

                // In the filtered case the row gets its layout only for a position inside the
                // filtered list.
                if (filteredElements == null) {
                    child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    if (groupPosition < filteredElements.size()) {
                        child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    }
                }
                TextView name = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER, "");
                TextView value = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER, "");
                TextView date = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER, "");
                date.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout vertical = GlobalFunctions.createVerticalLayout(ctx);
                vertical.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                child.addView(name);
                child.addView(value);
                child.addView(date);
                child.setPadding(0, GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));
                ret.addView(child);
            } else {
                ret = (LinearLayout) convertView;
            }
            // The three labels are read back by position, so the addView order above (name, value,
            // date) must not change.
            LinearLayout child = (LinearLayout) ret.getChildAt(0);

            TextView name = (TextView) child.getChildAt(0);
            TextView value = (TextView) child.getChildAt(1);
            TextView date = (TextView) child.getChildAt(2);
            // The outer loop runs once per result, but nothing inside depends on i, so every pass
            // produces the same texts and styles.
            if (filteredElements == null) {
                for (int i = 0; i < elements.get(groupPosition).getResults().size(); i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                    name.setLayoutParams(params);
                    name.setBackgroundColor(Color.TRANSPARENT);
                    name.setTextColor(GlobalFunctions.colorForText());
                    name.setVisibility(View.VISIBLE);
                    name.setGravity(Gravity.CENTER_VERTICAL);
                    name.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);


                    value.setLayoutParams(params);
                    value.setBackgroundColor(Color.TRANSPARENT);
                    value.setTextColor(GlobalFunctions.colorForText());
                    value.setVisibility(View.VISIBLE);
                    value.setGravity(Gravity.CENTER_VERTICAL);
                    value.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);

                    date.setLayoutParams(params);
                    date.setBackgroundColor(Color.TRANSPARENT);
                    date.setTextColor(GlobalFunctions.colorForText());
                    date.setVisibility(View.VISIBLE);
                    date.setGravity(Gravity.CENTER_VERTICAL);
                    date.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    //Recycled views may still hold the texts of
                    //previously shown events
                    value.setText("");
                    name.setText("");
                    date.setText("");

                    float convertedValue = 0;
                    for (int j = 0; j < 3; j++) {
                        if (j < 2) {
                            // With exactly one result, index 1 is not read and convertedValue
                            // keeps the first result's value; with two or more, results 0 and 1
                            // are each converted with their own converter. Example: a single
                            // result converting to 12.0 gives 12.0 at both j = 0 and j = 1.
                            if (elements.get(groupPosition).getResults().size() != 1 || j <= 0) {
                                ResultData d = elements.get(groupPosition).getResults().get(j);
                                convertedValue = d.getConvert().convert(d.getValue());
                            }
                        }

                        // The first line reads "name: value unit" from the first result, with the
                        // name part bold; a result named "RPM" converting to 3000 with unit "rpm"
                        // shows "RPM: 3000.0 rpm", since String.valueOf of a float adds the
                        // decimal part.
                        if (j == 0) {
                            name.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s:</b> %s %s", String.valueOf(elements.get(groupPosition).getResults().get(j).getName()), String.valueOf(convertedValue), String.valueOf(elements.get(groupPosition).getResults().get(j).getConvert().getUnit()))));
                        } else if (j == 1) {
                            //Speed events leave the second TextView empty
                            if (!elements.get(groupPosition).getName().contains("km/h") && !elements.get(groupPosition).getName().contains("mph") && !elements.get(groupPosition).getName().contains("kph")) {
                                // The second line uses the user's preference stored under "kph" as
                                // its unit, and when that preference is "mph" the value is
                                // multiplied by the multiplier of the "kph" conversion type; the
                                // preference map must contain a "kph" entry.
                                String preferredKPH = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                if (preferredKPH.equalsIgnoreCase("mph")) {
                                    convertedValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                }
                                value.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s:</b> %s %s", String.valueOf(elements.get(groupPosition).getResults().get(j).getName()), String.valueOf(convertedValue), preferredKPH)));
                            }

                        } else if (j == 2) {
                            // The event's global time goes to getDateString as a string of
                            // seconds, which falls back to the raw text when it cannot be parsed.
                            date.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s:</b> %s", "Date", getDateString(String.valueOf(elements.get(groupPosition).getGlobalTime())))));
                        }
                    }

                    // An empty second line is removed from the layout so the row keeps no blank
                    // gap; the style block above makes it visible again on the next bind.
                    if (value.getText().toString().isEmpty()) {
                        value.setVisibility(View.GONE);
                    }
                }
            } else {
                // Same layout as the unfiltered branch, except that every access is guarded by
                // groupPosition being inside the filtered list.
                for (int i = 0; i < filteredElements.get(groupPosition).getResults().size(); i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                    name.setLayoutParams(params);
                    name.setBackgroundColor(Color.TRANSPARENT);
                    name.setTextColor(GlobalFunctions.colorForText());
                    name.setVisibility(View.VISIBLE);
                    name.setGravity(Gravity.CENTER_VERTICAL);
                    name.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);


                    value.setLayoutParams(params);
                    value.setBackgroundColor(Color.TRANSPARENT);
                    value.setTextColor(GlobalFunctions.colorForText());
                    value.setVisibility(View.VISIBLE);
                    value.setGravity(Gravity.CENTER_VERTICAL);
                    value.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);

                    date.setLayoutParams(params);
                    date.setBackgroundColor(Color.TRANSPARENT);
                    date.setTextColor(GlobalFunctions.colorForText());
                    date.setVisibility(View.VISIBLE);
                    date.setGravity(Gravity.CENTER_VERTICAL);
                    date.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
                    //Recycled views may still hold the texts of
                    //previously shown events
                    value.setText("");
                    name.setText("");
                    date.setText("");

                    float convertedValue = 0;
                    for (int j = 0; j < 3; j++) {
                        if (j < 2) {
                            if (groupPosition < filteredElements.size() && (filteredElements.get(groupPosition).getResults().size() != 1 || j <= 0)) {
                                ResultData d = filteredElements.get(groupPosition).getResults().get(j);
                                convertedValue = d.getConvert().convert(d.getValue());
                            }
                        }

                        if (j == 0) {
                            if (groupPosition < filteredElements.size()) {
                                name.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s:</b> %s %s", String.valueOf(filteredElements.get(groupPosition).getResults().get(j).getName()), String.valueOf(convertedValue), String.valueOf(filteredElements.get(groupPosition).getResults().get(j).getConvert().getUnit()))));
                            }
                        } else if (j == 1) {
                            if (groupPosition < filteredElements.size()) {
                                //Acceleration events leave the second TextView empty
                                if (filteredElements.get(groupPosition).getResults().size() > 1 && !filteredElements.get(groupPosition).getName().equalsIgnoreCase("Accel 0-100 km/h") && !filteredElements.get(groupPosition).getName().equalsIgnoreCase("Accel 0-60 mph")) {
                                    // Here the second line appears only when the event has more
                                    // than one result and its name is neither of the two
                                    // acceleration names, compared ignoring case; its unit comes
                                    // from the second result's converter, while the value is still
                                    // scaled when the preference is "mph".
                                    String preferredKPH = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                                    if (preferredKPH.equalsIgnoreCase("mph")) {
                                        convertedValue *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                                    }

                                    value.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s:</b> %s %s", String.valueOf(filteredElements.get(groupPosition).getResults().get(j).getName()), String.valueOf(convertedValue), String.valueOf(filteredElements.get(groupPosition).getResults().get(j).getConvert().getUnit()))));
                                }
                            }
                        } else if (j == 2) {
                            if (groupPosition < filteredElements.size()) {
                                date.setText(Html.fromHtml(String.format(Locale.getDefault(), "<b>%s:</b> %s", "Date", getDateString(String.valueOf(filteredElements.get(groupPosition).getGlobalTime())))));
                            }
                        }
                    }

                    if (value.getText().toString().isEmpty()) {
                        value.setVisibility(View.GONE);
                    } else {
                        value.setVisibility(View.VISIBLE);
                    }
                }
            }

            //---------------------highlight the selected event
            if (selectedIndex == groupPosition) {
                // The selected event's row is grey; with selectedIndex -1 every row gets the
                // normal background.
                child.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            } else {
                child.setBackgroundColor(GlobalFunctions.colorForBackground());
            }

            return ret;
        }

        /**
         * This returns the group element at the group position
         *
         * @param groupPosition The position in the array the element is at
         * @return 0 (placeholder)
         */
        @Override
        public Object getGroup(int groupPosition) {
            return 0;
        }

        /**
         * This will return the amount of displayed events.
         * If there are no events, then the "No events"
         * view is displayed and the table is hidden.
         *
         * @return the number of events
         */
        @Override
        public int getGroupCount() {
            // Besides counting, it shows the "no events" label and hides the table when the shown
            // list is empty; it never reverses that itself, which the filter and sort buttons do
            // before leaving.
            if (filteredElements == null) {
                if (elements.size() == 0) {
                    noEvent.setVisibility(View.VISIBLE);
                    table.setVisibility(View.GONE);
                }
                return elements.size();
            } else {
                if (filteredElements.size() == 0) {
                    noEvent.setVisibility(View.VISIBLE);
                    table.setVisibility(View.GONE);
                }
                return filteredElements.size();
            }
        }

        /**
         * This will create the title associated with each group.
         *
         * @param groupPosition Identifies the position of the group
         * @param isExpanded Identifies if the group is expanded or not
         * @param convertView The view to be converted
         * @param parent The parent view of the group to be rendered
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout ret;
            // The header is built only for a fresh view: a zero-width color strip, then a bold 35
            // dp name label on a grey background filling the rest; a position beyond the filtered
            // list gets a plain empty label.
            if (convertView == null) {
                ret = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = ret;
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout title = GlobalFunctions.createHorizontalLayout(ctx);
                title.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View color = new View(ctx);
                color.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 0), ViewGroup.LayoutParams.MATCH_PARENT));
                TextView eventName;

                if (filteredElements == null) {
                    eventName = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, elements.get(groupPosition).getName());
                } else {
                    if (groupPosition < filteredElements.size())
                        eventName = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, filteredElements.get(groupPosition).getName());
                    else
                        eventName = new TextView(getBaseActivity());
                }
                eventName.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
                eventName.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 35), 1));
                eventName.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                eventName.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                title.addView(color);
                title.addView(eventName);
                title.setClickable(false);
                title.setActivated(false);

                title.setEnabled(false);

                ret.addView(title);
            }
            //The name TextView is the second child of the title layout
            LinearLayout title = (LinearLayout) ((LinearLayout) convertView).getChildAt(0);
            TextView eventName = (TextView) title.getChildAt(1);
            // The name is set on every call, not only on creation, so a recycled header shows the
            // event now at this position.
            if (filteredElements == null) {
                eventName.setText(elements.get(groupPosition).getName());
            } else {
                if (groupPosition < filteredElements.size())
                    eventName.setText(filteredElements.get(groupPosition).getName());
            }

            convertView.setEnabled(false);
            return convertView;
        }

        /**
         * @return the group position, so the list keeps one expanded row per shown event when
         * events are filtered out
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }
    }

    /**
     * Required by WebDataListener; this screen does nothing with web responses.
     */
    @Override
    public void notifyWeb(WebRequestData wrd) {
    }
}
