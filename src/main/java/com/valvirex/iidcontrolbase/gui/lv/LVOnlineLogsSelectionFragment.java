/*
 * Shows the online logs of one VIN list as the children of a single expandable-list group and lets
 * the user pick one. A toolbar then offers download-and-view, download as a comparison (ghost)
 * log, rename on the server, or a move to the sublogs screen. Downloads go through WebDataModel,
 * and notifyWeb receives the reply. It unzips the archive into an OnlineLogs/<id>/ folder, and
 * viewLog then loads the log through CarDataModel on a background thread before showing
 * LVDisplayFragment. Renames remember the log in renamingLog until the reply carries the new name.
 * setVinList must run before onCreateView, because setTabItems reads vinList without a null check.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinLogList;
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
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LVOnlineLogsSelectionFragment extends BaseFragment implements WebDataListener, CarDataListener
{
    private ExpandableListView table;
    private TextView warningLabel;
    private ToolBarView toolBar;
    /**
     * Child position of the selected log in logs, or -1 for none. getChildView uses it for
     * highlighting, and setTabItems uses it to decide whether the per-log buttons appear.
     */
    private int selectedIndex = -1;//no selection
    private GroupAdapter adapter;
    /**
     * The same list object as vinList.getLogs(), read directly by the adapter for counts and rows.
     */
    private ArrayList<LVLogData> logs;
    private VinLogList vinList;
    /**
     * Log chosen by the last child click. It is the target of download, compare and rename, and
     * its id names the downloaded zip and the folder it is unzipped into.
     */
    private LVLogData currentLog;
    /**
     * Kept from the rename request until its reply arrives, because the reply only carries the new
     * name and not which log it belongs to.
     */
    private LVLogData renamingLog;
    /**
     * Root frame of the fragment, so a loading overlay can be stacked over the whole list and
     * toolbar.
     */
    private FrameLayout finalFrame;
    /**
     * Overlay made by createLoadingView, null until the first download. Its first child holds the
     * animation that is cleared whenever the overlay is hidden.
     */
    private FrameLayout loadingView;
    /**
     * Set by downloadLog (false) or addLog (true), then read on the background thread in viewLog
     * to choose between loadGhostLog and loadLog.
     */
    private boolean isAddingGhost;

    //region Getters and Setters

    public ArrayList<LVLogData> getLogs()
    {
        return logs;
    }

    /**
     * Keeps the VIN list and takes its log list. Because setTabItems dereferences vinList, this
     * must be called before the view is built.
     */
    public void setVinList(VinLogList vinList)
    {
        this.vinList = vinList;
        this.logs = vinList.getLogs();
    }

    //endregion

    //region Call Backs

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity) getActivity());

        finalFrame = new FrameLayout(getBaseActivity());

        LinearLayout fragmentLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        fragmentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.online_logs_string));

        warningLabel = new TextView(getBaseActivity());
        warningLabel.setVisibility(View.GONE);
        warningLabel.setText(R.string.loading);
        warningLabel.setGravity(Gravity.CENTER);
        warningLabel.setTextSize(27);
        warningLabel.setClickable(false);

        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        adapter = new GroupAdapter(getBaseActivity());

        // Falls back to an empty list so the adapter's size and get calls have a list to work on.
        if (logs == null)
        {
            logs = new ArrayList<LVLogData>();
        }

        table.setAdapter(adapter);
        table.invalidate();
        // The adapter always reports one group whose children are the logs, so expanding group 0
        // at once shows the logs without a header tap.
        table.expandGroup(0);
        table.setGroupIndicator(null);
        table.setDivider(null);

        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            // i1 is the child position, which is also the index into logs. The click stores the
            // selection, redraws rows for the highlight, shows the toolbar and rebuilds its
            // buttons for the new selection. Returning false leaves the click unconsumed.
            public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l)
            {
                currentLog = logs.get(i1);
                selectedIndex = i1;
                table.invalidate();
                adapter.notifyDataSetInvalidated();
                toolBar.setVisibility(View.VISIBLE);

                // On tablet and phablet models, the adapter is also told the data changed and
                // every visible row is redrawn, so the old highlight is cleared.
                if (getBaseActivity().getModel() != BaseModel.PHONE)
                {
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }

                setTabItems();

                return false;
            }
        });

        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l)
            {
                // Returning true consumes the header click, so the user can never collapse the
                // only group. Collapsing and re-expanding it here reloads its children instead.
                table.invalidate();
                adapter.notifyDataSetChanged();
                table.collapseGroup(0);
                table.expandGroup(0);
                return true;
            }
        });
        table.setClickable(true);

        fragmentLayout.addView(titleBar);
        // The warning label gets height 0 with weight 1, but it stays GONE, so the table's own
        // weight of 1 takes the free space above the 44 dip toolbar.
        fragmentLayout.addView(warningLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        fragmentLayout.addView(table);
        toolBar = new ToolBarView(getBaseActivity());
        fragmentLayout.addView(toolBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        warningLabel.setVisibility(View.GONE);

        finalFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        finalFrame.addView(fragmentLayout);


        // With no selection yet, this leaves only the sublogs button, and only when the VIN list
        // has sublogs.
        setTabItems();
        return finalizeFragment(finalFrame);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws rows on return, so changes made while away, such as a new name, are shown.
        adapter.notifyDataSetInvalidated();
        table.invalidate();
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        // Marks the LV view mode as viewing logs and subscribes to car events. onBeingKilled
        // removes the same listener, so the two calls must stay paired.
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    //endregion

    //region Notifications

    @Override
    public void notifyCar(CarEvent e)
    {
        // ECU and fault changes invalidate the rows, while a finished log load reports a data
        // change instead.
        if (e == CarEvent.ECU_FOUND || e == CarEvent.FAULT_CHANGED)
        {
            table.invalidate();
            adapter.notifyDataSetInvalidated();
        }

        if (e == CarEvent.LOGS_LOADED)
        {
            table.invalidate();
            adapter.notifyDataSetChanged();
        }

        // Rebuilds the toolbar, so the sublogs button appears once the VIN list gains its first
        // sublog.
        if (e == CarEvent.NEW_SUBLOG_CREATED)
        {
            setTabItems();
        }
    }

    @Override
    public void notifyWeb(WebRequestData webData)
    {
        // An image-file reply is the answer to downloadLogWithId. On any non-valid result the
        // overlay is hidden if one exists, and nothing else happens.
        if (webData.getCommand() == WebEvent.WEB_GOT_IMAGEFILE)
        {
            if (webData.getResponseResult() != WebReply.WEB_REPLY_VALID)
            {
                if (loadingView != null)
                {
                    loadingView.getChildAt(0).clearAnimation();
                    loadingView.setVisibility(View.GONE);
                }
                return;
            }

            if (webData.getCommandString().equalsIgnoreCase("appLogDownload"))
            {
                // mkdir makes only one level, so OnlineLogs is created first and the per-log
                // folder second. For log id 42, the zip 42.zip is unzipped into <main
                // dir>/OnlineLogs/42/.
                String dirPath = GlobalFunctions.getMainDir() + "OnlineLogs/";

                File onlineLogFolder = new File(dirPath);

                if (!onlineLogFolder.exists())
                {
                    onlineLogFolder.mkdir();
                }

                // Uses currentLog as it is now, so a different log selected while the download was
                // running would name the folder.
                dirPath += String.format(Locale.CANADA, "%d", this.currentLog.getLogId()) + "/";

                File thisLog = new File(dirPath);

                if (!thisLog.exists())
                {
                    thisLog.mkdir();
                }

                File uncompressed = GlobalFunctions.getFile(String.format(Locale.CANADA, "%d.zip", this.currentLog.getLogId()));
                File destPath = new File(dirPath);

                try
                {
                    // An unzip failure is printed, the loading overlay is hidden and viewLog is
                    // not run.
                    GlobalFunctions.unzip(uncompressed, destPath);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // This path assumes loadingView exists, which holds because downloadLog and
                    // addLog create it before the request.
                    loadingView.getChildAt(0).clearAnimation();
                    loadingView.setVisibility(View.GONE);
                    return;
                }

                // Loads and shows the unzipped log, as a ghost or a normal log according to
                // isAddingGhost.
                this.viewLog();
            }
        }

        if (webData.getCommand() == WebEvent.WEB_GOT_REGISTRATION)
        {
            if (webData.getResponseResult() != WebReply.WEB_REPLY_VALID)
            {
                return;
            }

            if (webData.getCommandString().equalsIgnoreCase("appOnlineLogsUpdateName"))
            {
                // The reply body, decoded as UTF-8, is taken as the name the server stored. It is
                // applied to the log remembered by requestLogUpdateForLog and persisted with
                // saveLogList.
                String newName = new String(webData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                this.renamingLog.setLogName(newName);
                table.invalidate();
                adapter.notifyDataSetInvalidated();
                CarDataModel.getSharedInstance().saveLogList();
                table.invalidate();
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    //endregion

    //region Hardware Callbacks

    @Override
    public BaseBackAction onBackPressed()
    {
        // On non-phone models, the bottom pane is first replaced with an empty BaseFragment. The
        // caller is then brought back full width on the left.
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

    //endregion

    //region Internal

    private void requestLogUpdateForLog(LVLogData log, String name)
    {
        // Sends the log id as a plain decimal string and the new name. renamingLog is set before
        // the request so the reply handler knows which log to update.
        HashMap<String, String> request = new HashMap<>();
        request.put("id", String.format(Locale.CANADA, "%d", log.getLogId()));
        request.put("name", name);
        renamingLog = log;

        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION, request, this);
    }

    private void goSublogs()
    {
        // The sublogs screen gets the same VIN list, this fragment as its caller and this
        // fragment's screen destination as its return destination.
        LVOnlineSublogsFragment next = new LVOnlineSublogsFragment();
        next.setVinList(this.vinList);
        next.setCaller(this);
        next.setReturnDestination(this.getScreenDestination());

        getBaseActivity().switchFragment(next, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void viewLog()
    {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");

        // On tablets, the display fragment is shown at once and the log loads behind it. On other
        // models, the load finishes first and the display is switched in afterwards.
        if (getBaseActivity().getModel() == BaseModel.TABLET)
        {
            LVDisplayFragment next = new LVDisplayFragment();
            next.setCurrentLog(this.currentLog);
            getBaseActivity().switchFragment(next, BaseDestination.BOTTOM, BaseDirection.FORWARD);

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs off the UI thread, so the load does not block the screen. The flag was
                    // set by whichever button started the download.
                    if (isAddingGhost)
                    {
                        CarDataModel.getSharedInstance().loadGhostLog(currentLog);
                    }
                    else
                    {
                        CarDataModel.getSharedInstance().loadLog(currentLog);
                    }

                    // post moves the view work back onto the UI thread, where views may be touched
                    // safely after the background load.
                    loadingView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadingView.getChildAt(0).clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

        }
        else
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isAddingGhost)
                    {
                        CarDataModel.getSharedInstance().loadGhostLog(currentLog);
                    }
                    else
                    {
                        CarDataModel.getSharedInstance().loadLog(currentLog);
                    }

                    loadingView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Built only after the load, with hasLogs set. On a phablet, the
                            // bottom pane is brought on screen before the switch.
                            LVDisplayFragment next = new LVDisplayFragment();
                            next.setCurrentLog(currentLog);
                            next.hasLogs = true;

                            if (getBaseActivity().getModel() == BaseModel.PHABLET)
                            {
                                getBaseActivity().bottomOnScreen(true);
                            }

                            getBaseActivity().switchFragment(next, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                            loadingView.getChildAt(0).clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();
        }
    }

    private void renameLog()
    {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");

        // Asks for a new name in a single-line text field inside an alert dialog.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getBaseActivity());
        dialog.setTitle(getBaseActivity().getString(R.string.name_log_title));
        dialog.setMessage(getBaseActivity().getString(R.string.new_log_name_description));
        final EditText input = new EditText(getBaseActivity());
        input.hasFocus();
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done hides the keyboard and drops focus. Any action other than Next passes the
                // key event to onKeyPreIme while the activity has a focused view. False lets
                // default handling go on.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    hideKeyBoard(v, 0);
                    v.clearFocus();
                }
                else if (actionId != EditorInfo.IME_ACTION_NEXT)
                {
                    if (getBaseActivity().getCurrentFocus() != null)
                    {
                        v.onKeyPreIme(event.getKeyCode(), event);
                    }
                }

                return false;
            }
        });
        dialog.setView(input);

        dialog.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // An empty entry sends no request. The request uses currentLog at the moment OK is
                // pressed. The keyboard is hidden on both buttons.
                String newName = input.getText().toString();

                if (!newName.equalsIgnoreCase(""))
                {
                    requestLogUpdateForLog(currentLog, newName);
                }

                if (input.hasFocus())
                {
                    input.clearFocus();
                }

                ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        dialog.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (input.hasFocus())
                {
                    input.clearFocus();
                }

                ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);

                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Acts only when keyCode is 0, which is how the editor listener calls it; other codes do
     * nothing.
     */
    private void hideKeyBoard(View v, int keyCode)
    {
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (keyCode == 0)
        {
            // Hide the keyboard
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void downloadLog()
    {
        // A plain download for viewing. It differs from addLog only in the ghost flag, which
        // viewLog reads after the reply.
        isAddingGhost = false;

        this.createLoadingView();
        WebDataModel.getSharedInstance().downloadLogWithId(this.currentLog.getLogId(), this);
    }

    private void addLog()
    {
        isAddingGhost = true;

        this.createLoadingView();
        WebDataModel.getSharedInstance().downloadLogWithId(this.currentLog.getLogId(), this);
    }

    private void createLoadingView()
    {
        // Each call adds a fresh overlay on top of the frame. Finished overlays are hidden, not
        // removed.
        this.loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        finalFrame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setTabItems()
    {
        // Rebuilds the toolbar from scratch on every call, so it always matches the current
        // selection and sublog count.
        toolBar.removeAllButtons();

        final Button goSublogs = new Button(getBaseActivity());
        final Button download = new Button(getBaseActivity());
        final Button add = new Button(getBaseActivity());
        final Button rename = new Button(getBaseActivity());

        // The sublogs button is shown only when the VIN list has at least one sublog.
        if (this.vinList.getSublogs().size() > 0)
        {
            toolBar.addButton(goSublogs);
        }

        if (this.selectedIndex != -1)
        {
            toolBar.addButton(download);

            // Compare needs both the custom setting and a log already selected in CarDataModel.
            if (GlobalFunctions.customSettings.CAN_COMPARE_LOGS() && CarDataModel.getSharedInstance().getSelectedLog() != null)
            {
                toolBar.addButton(add);
            }

            toolBar.addButton(rename);
        }

        // All four buttons get text and listeners even when they were not added, which is
        // harmless.
        goSublogs.setText(R.string.sublogs);
        goSublogs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goSublogs();
            }
        });

        download.setText(R.string.download_string);
        download.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                downloadLog();
            }
        });

        add.setText(R.string.compare);
        add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addLog();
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

    //endregion

    //region Adapter Class

    private class GroupAdapter extends BaseExpandableListAdapter
    {
        /**
         * Exposes exactly one group whose children are the entries of logs. Group and child ids
         * are all 0, and hasStableIds reports false.
         */
        private Context ctx;

        public GroupAdapter(Context ctx)
        {
            this.ctx = ctx;
        }


        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver)
        {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
        {
            super.unregisterDataSetObserver(dataSetObserver);
        }

        @Override
        public boolean isEmpty()
        {
            return getGroupCount() == 0;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // An empty list yields 0 children, the same value logs.size() gives.
            if (logs.size() == 0)
            {
                return 0;
            }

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
            // childPosition indexes logs directly, because there is only one group.
            LVLogData thisData = logs.get(childPosition);

            if (convertView == null)
            {
                // A new row is a vertical layout holding a name row and then an attribute row,
                // each wrapping one label. The lookups by child index below depend on this order.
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
                name.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

                TextView attr = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                attr.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                LinearLayout.LayoutParams attrLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                attrLP.setMargins(GlobalFunctions.getDIP(ctx, 0), 0, 0, 0);
                attr.setLayoutParams(attrLP);
                attr.setLineSpacing(8, 1);
                attr.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));

                llAttr.addView(attr);
                llName.addView(name);
                parentView.addView(llName);
                parentView.addView(llAttr);
            }


            LinearLayout LinearLayout = (LinearLayout) convertView;
            LinearLayout llName = (LinearLayout) LinearLayout.getChildAt(0);
            LinearLayout llAttr = (LinearLayout) LinearLayout.getChildAt(1);
            TextView tvAttr = ((TextView) llAttr.getChildAt(0));
            TextView tvName = ((TextView) llName.getChildAt(0));

            // Builds three bold label and value pairs joined by <br>: VIN, date and duration. The
            // duration is truncated to whole units before formatting, and the text is rendered
            // through Html.fromHtml.
            String tvSubjectString = String.format(Locale.getDefault(), "<b>%s:</b> %s<br><b>%s:</b> %s<br><b>%s:</b> %s",
                    getString(R.string.device_connection_vin_found), thisData.getVin(),
                    getString(R.string.lv_log_date_title), thisData.getDateString(),
                    getString(R.string.log_duration_string), GlobalFunctions.timeAsString((int) thisData.getLogDuration()));

            tvName.setText(thisData.getLogName());
            tvAttr.setText(Html.fromHtml(tvSubjectString));

            // The selected row uses the grey background for the row and attributes. Others use
            // greyer for the row and greyest for the attributes. The name label looks the same in
            // both.
            if (childPosition == selectedIndex)
            {
                tvName.setTextColor(GlobalFunctions.colorForText());
                tvName.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                llAttr.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                LinearLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                tvAttr.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            }
            else
            {
                tvName.setTextColor(GlobalFunctions.colorForText());
                tvName.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                llAttr.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                LinearLayout.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                tvAttr.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            }

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return 0;
        }

        @Override
        public int getGroupCount()
        {
            return 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // The single group header is an empty vertical layout, so nothing visible stands
                // above the logs.
                LinearLayout parentView = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = parentView;
                convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int i, int i1)
        {
            // Every child is selectable, which the child click listener needs in order to fire.
            return true;
        }
    }

    //endregion
}
