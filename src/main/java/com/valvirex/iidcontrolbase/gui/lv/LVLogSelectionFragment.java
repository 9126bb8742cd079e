/*
 * Shows one VIN's locally saved logs as children of a single group that is kept open, with a
 * toolbar rebuilt from the current state. The Sublogs button appears when the VIN list has
 * sublogs; View, Rename and, when allowed, Compare appear once a row is picked. Picking a row sets
 * the static currentLog and selectedIndex, redraws all rows and rebuilds the toolbar. View and
 * Compare share viewLog: it loads the log, or a ghost log when comparing, on a worker thread under
 * a loading overlay, then opens LVDisplayFragment from the UI thread. The fragment listens to
 * CarDataModel from onBeingBorn to onBeingKilled, redrawing on LOGS_LOADED and rebuilding the
 * toolbar on NEW_SUBLOG_CREATED.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.LVSublogsSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The logs saved on this device for one VIN: view one, compare it with the selected log, rename
 * it, or open the VIN's sublogs. The local twin of LVOnlineLogsSelectionFragment.
 */
public class LVLogSelectionFragment extends BaseFragment implements CarDataListener
{
    /**
     * The log picked last in any instance, read by the log graph and the sublog screen.
     */
    private static LVLogData currentLog;

    /**
     * A single-group expandable list; every log is a child of group 0.
     */
    private ExpandableListView table;
    private ToolBarView toolBar;
    /**
     * An index into logs. setTabItems adds View, Compare and Rename only when it is not -1, and
     * getChildView highlights the row at this index.
     */
    private int selectedIndex = -1;//no selection
    private GroupAdapter adapter;
    /**
     * Set only by setVinList, always together with vinList.
     */
    private ArrayList<LVLogData> logs;
    private VinLogList vinList;
    /**
     * The root frame, so the loading overlay can be stacked over the whole content.
     */
    private FrameLayout finalFrame;
    /**
     * The overlay shown over finalFrame while a log loads. Each viewLog call creates a new one.
     */
    private FrameLayout loadingView;
    /**
     * The View button sets this to false and Compare sets it to true, right before viewLog. The
     * worker thread reads it to choose between loadGhostLog and loadLog.
     */
    private boolean isAddingGhost;

    /**
     * Static, so it returns the log picked last in any instance, and null until a row has been
     * picked.
     */
    public static LVLogData getLog()
    {
        return currentLog;
    }

    /**
     * Keeps vinList and logs in step. Called before the view is created, it decides which VIN's
     * logs are shown.
     */
    public void setVinList(VinLogList vinList)
    {
        this.vinList = vinList;
        this.logs = vinList.getLogs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity) getActivity());

        // Created without a list (back from the logged value choice), it shows the current VIN's.
        if (vinList == null)
        {
            setVinList(CarDataModel.getSharedInstance().getCurrentVinList());
        }

        finalFrame = new FrameLayout(getBaseActivity());

        LinearLayout fragmentLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        fragmentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.logs));

        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        adapter = new GroupAdapter(getBaseActivity());

        table.setAdapter(adapter);
        // The single group is opened at once, and the group click listener collapses and
        // re-expands it, so the list never folds away.
        table.expandGroup(0);
        table.setGroupIndicator(null);
        // The group row is an empty layout, so the default indicator and divider are removed.
        table.setDivider(null);

        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l)
            {
                // i1 is the child position and indexes logs. i is the group, always 0.
                currentLog = logs.get(i1);
                selectedIndex = i1;
                // Invalidating rebuilds every row, so the old highlight is cleared and the new one
                // drawn.
                adapter.notifyDataSetInvalidated();
                setTabItems();

                // Returning false leaves the click unconsumed.
                return false;
            }
        });

        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l)
            {
                adapter.notifyDataSetChanged();
                table.collapseGroup(0);
                table.expandGroup(0);
                // Returning true consumes the click, so the default toggle cannot collapse the
                // group.
                return true;
            }
        });
        table.setClickable(true);

        fragmentLayout.addView(titleBar);
        fragmentLayout.addView(table);
        toolBar = new ToolBarView(getBaseActivity());
        fragmentLayout.addView(toolBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        finalFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        finalFrame.addView(fragmentLayout);

        // Must run after the toolbar exists and vinList is set, because it reads both.
        setTabItems();
        return finalizeFragment(finalFrame);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the rows so that names or the selection changed elsewhere show on return.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        // Paired with the removeListener in onBeingKilled, so notifyCar is only called while the
        // fragment is alive.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void notifyCar(CarEvent e)
    {
        // Reloaded logs only need a redraw.
        if (e == CarEvent.LOGS_LOADED)
        {
            adapter.notifyDataSetChanged();
        }

        // A new sublog can make the Sublogs button appear, so the toolbar is rebuilt.
        if (e == CarEvent.NEW_SUBLOG_CREATED)
        {
            setTabItems();
        }
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        // On non-phone layouts the bottom area is cleared first with an empty fragment. The left
        // side then goes back to the caller, and IGNORE is returned because the switches are
        // already done here.
        if (getBaseActivity().getModel() != BaseModel.PHONE)
        {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
        }

        getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return getCaller();
    }

    private void goSublogs()
    {
        // Sublogs deleted on the sublog screen leave the saved sublogs, and this list with them.
        this.vinList.getSublogs().retainAll(CarDataModel.getSharedInstance().getSavedSublogs());
        LVSublogsSelectionFragment next = new LVSublogsSelectionFragment();
        next.setVinList(this.vinList);
        next.setCaller(this);
        // The sublog screen is told this fragment's screen destination, so it can return to the
        // same place.
        next.setReturnDestination(this.getScreenDestination());

        getBaseActivity().switchFragment(next, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void viewLog()
    {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");

        // The overlay is added before the thread starts, so it covers the list for the whole load.
        this.loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        finalFrame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Captured in a final local, so a row picked during the load does not change which log is
        // loaded and shown.
        final LVLogData log = currentLog;

        // The log is read off the main thread; the display opens once it is loaded.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The field is read when the thread runs, not when viewLog is called.
                if (isAddingGhost)
                {
                    CarDataModel.getSharedInstance().loadGhostLog(log);
                }
                else
                {
                    CarDataModel.getSharedInstance().loadLog(log);
                }

                // Posting through a view hands the rest to the UI thread, since Android views and
                // fragment switches must be touched there.
                loadingView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LVDisplayFragment next = new LVDisplayFragment();
                        next.setCurrentLog(log);
                        next.hasLogs = true;
                        next.setCaller(LVLogSelectionFragment.this);

                        // Only on phablets is the bottom area brought on screen before the switch.
                        if (getBaseActivity().getModel() == BaseModel.PHABLET)
                        {
                            getBaseActivity().bottomOnScreen(true);
                        }

                        getBaseActivity().switchFragment(next, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                        // Stops the animation on the overlay's first child and hides the overlay
                        // once the display fragment has been requested.
                        loadingView.getChildAt(0).clearAnimation();
                        loadingView.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * Shows a dialog with a one-line text input that renames currentLog.
     */
    private void renameLog()
    {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getBaseActivity());
        dialog.setTitle(getBaseActivity().getString(R.string.name_log_title));
        dialog.setMessage(getBaseActivity().getString(R.string.new_log_name_description));
        final EditText input = new EditText(getBaseActivity());
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        dialog.setView(input);

        dialog.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newName = input.getText().toString();

                // An empty name is ignored. A name of only spaces, such as " ", is not empty and
                // is accepted.
                if (!newName.equalsIgnoreCase(""))
                {
                    // Renames the static currentLog, then saves the whole log list and redraws.
                    currentLog.setLogName(newName);
                    CarDataModel.getSharedInstance().saveLogList();
                    adapter.notifyDataSetInvalidated();
                }

                ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        dialog.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void setTabItems()
    {
        // Called again after each pick and each new sublog, so the toolbar is cleared first and
        // rebuilt from scratch.
        toolBar.removeAllButtons();

        // All four buttons are always created and wired below, but only those that pass the checks
        // are added to the toolbar.
        final Button goSublogs = new Button(getBaseActivity());
        final Button view = new Button(getBaseActivity());
        final Button add = new Button(getBaseActivity());
        final Button rename = new Button(getBaseActivity());

        if (this.vinList.getSublogs().size() > 0)
        {
            toolBar.addButton(goSublogs);
        }

        if (this.selectedIndex != -1)
        {
            toolBar.addButton(view);

            // Compare needs the custom-settings switch and a log already selected in the model to
            // compare against.
            if (GlobalFunctions.customSettings.CAN_COMPARE_LOGS() && CarDataModel.getSharedInstance().getSelectedLog() != null)
            {
                toolBar.addButton(add);
            }

            toolBar.addButton(rename);
        }

        goSublogs.setText(R.string.sublogs);
        goSublogs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goSublogs();
            }
        });

        view.setText(R.string.view);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isAddingGhost = false;
                viewLog();
            }
        });

        add.setText(R.string.compare);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                isAddingGhost = true;
                viewLog();
            }
        });

        rename.setText(R.string.rename);
        rename.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                renameLog();
            }
        });
    }

    /**
     * One group whose children are all the entries of logs, in list order.
     */
    private class GroupAdapter extends BaseExpandableListAdapter
    {
        private Context ctx;

        public GroupAdapter(Context ctx)
        {
            this.ctx = ctx;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // The group position is ignored, since there is only one group.
            return logs.size();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return logs.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            LVLogData thisData = logs.get(childPosition);

            // Child 0 holds the name row and child 1 the attribute row.
            if (convertView == null)
            {
                LinearLayout parentView = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = parentView;
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                LinearLayout llAttr = GlobalFunctions.createHorizontalLayout(ctx);
                llAttr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout llName = GlobalFunctions.createHorizontalLayout(ctx);
                llName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView name = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, "");
                name.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
                name.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 35), 1));
                // The bold font separates the name strip from the attribute text.
                name.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

                TextView attr = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                attr.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                attr.setLineSpacing(8, 1);
                attr.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));

                llAttr.addView(attr);
                llName.addView(name);
                parentView.addView(llName);
                parentView.addView(llAttr);
            }

            LinearLayout rowLayout = (LinearLayout) convertView;
            TextView tvName = (TextView) ((LinearLayout) rowLayout.getChildAt(0)).getChildAt(0);
            TextView tvAttr = (TextView) ((LinearLayout) rowLayout.getChildAt(1)).getChildAt(0);

            // Builds three bold label/value pairs separated by <br> for Html.fromHtml: VIN, date
            // and duration. The duration is truncated to int before it is formatted.
            String tvSubjectString = String.format(Locale.getDefault(), "<b>%s:</b> %s<br><b>%s:</b> %s<br><b>%s:</b> %s",
                    getString(R.string.device_connection_vin_found), thisData.getVin(),
                    getString(R.string.lv_log_date_title), thisData.getDateString(),
                    getString(R.string.log_duration_string), GlobalFunctions.timeAsString((int) thisData.getLogDuration()));

            tvName.setText(thisData.getLogName());
            tvName.setTextColor(GlobalFunctions.colorForText());
            tvName.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
            tvAttr.setText(Html.fromHtml(tvSubjectString));

            // The selected row gets the grey background.
            int background = childPosition == selectedIndex ? GlobalFunctions.colorForGreyBackground() : GlobalFunctions.colorForGreyerBackground();
            rowLayout.setBackgroundColor(background);
            // The attribute panel shares the row's grey when the row is selected; otherwise it
            // uses the greyest shade, while the name strip stays greyer.
            tvAttr.setBackgroundColor(childPosition == selectedIndex ? background : GlobalFunctions.colorForGreyestBackground());

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            // There is only one group, so its value carries no meaning.
            return 0;
        }

        @Override
        public int getGroupCount()
        {
            // Exactly one group. getChildrenCount, expandGroup(0) and the group click listener all
            // rely on this.
            return 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // The group header is an empty layout, so nothing visible stands above the logs.
            if (convertView == null)
            {
                convertView = GlobalFunctions.createVerticalLayout(getBaseActivity());
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int i, int i1)
        {
            // Children must be selectable, or ExpandableListView does not call the child click
            // listener.
            return true;
        }
    }
}
