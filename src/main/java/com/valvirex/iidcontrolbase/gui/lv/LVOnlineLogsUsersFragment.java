/*
 * Lists the users whose online logs can be viewed and fetches the logs of the user picked. On
 * first display it sends an online check through WebDataModel. The reply either leads to a login
 * screen or to a request for the user list. The parsed user list fills fullUsers, and the saved
 * search text filters it into users, which the single-group adapter shows. Tapping a user requests
 * that user's logs, which are grouped by VIN; only then are sublogs requested and attached to
 * those logs. The screen then moves to a log selection screen or to a VIN submenu, so the logs
 * reply must be handled before the sublogs reply.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Passes itself as the listener for each web request, so every reply comes back through notifyWeb.
 * It registers as a car listener in onBeingBorn.
 */
public class LVOnlineLogsUsersFragment extends BaseFragment implements WebDataListener, CarDataListener {
    private TextView noLogsView;
    private CustomSearchBox searchView;
    private ExpandableListView table;
    private GroupAdapter adapter;
    /**
     * users is what the adapter shows: a filtered copy of fullUsers, which holds every user from
     * the last user-list reply.
     */
    private ArrayList<UserData> users;
    private ArrayList<UserData> fullUsers;
    /**
     * Set true when the online-check reply reports internet, or when the login runnable runs.
     * checkInternet reads it to choose between sending the check and acting on the login state.
     */
    private boolean hasDeterminedInternetStatus = false;
    private WebLoginFragment loginScreen;
    /**
     * Set only after a user-list reply is parsed. From then on requestUsers returns at once, so
     * the list is fetched once per instance even though onResume calls it each time.
     */
    private boolean hasRequestedUsers;
    private UserData selectedUser;
    /**
     * vinList keeps one entry per VIN in first-seen order. vinDico maps the unaltered VIN to the
     * same objects, and logDico maps a log id, as a decimal string, to its log.
     */
    private ArrayList<VinLogList> vinList;
    private HashMap<String, VinLogList> vinDico;
    private HashMap<String, LVLogData> logDico;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup the base activity
        this.setBaseActivity((BaseActivity) getActivity());

        // set the title
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.users_string));

        // setup the main view
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        ////////// User View /////////

        adapter = new GroupAdapter(this.getBaseActivity());
        // The table holds one group whose children are user rows. noLogsView takes its place when
        // there are no users.
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        users = new ArrayList<>();
        fullUsers = new ArrayList<>();

        // no logs View
        noLogsView = new TextView(this.getBaseActivity());
        noLogsView.setVisibility(View.GONE);
        // Starts with the loading text. notifyWeb changes it to the no-user message once a reply
        // leaves the list empty.
        noLogsView.setText(R.string.loading);
        noLogsView.setGravity(Gravity.CENTER);
        noLogsView.setTextSize(27);
        noLogsView.setClickable(false);

        searchView = setSearchBox();
        searchView.label.setText(getResources().getString(R.string.search_users));


        // Reset here so that the checkInternet call in onBeingBorn sends a fresh online check.
        this.hasDeterminedInternetStatus = false;
        table.setAdapter(adapter);
        table.invalidate();

        // The adapter reports exactly one group. It is expanded at once so the user rows are
        // visible without a tap.
        table.expandGroup(0);
        table.setGroupIndicator(null);

        // setup the expandable table
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // childPosition indexes the filtered users list, the same index getChildView uses for
            // the row text. Returning false leaves the default click handling in place.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                requestOnlineLogs(users.get(childPosition));
                return false;
            }
        });
        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the click, so the user cannot collapse the only group. The
            // collapse and expand pair rebuilds the child rows after the refresh.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                adapter.notifyDataSetChanged();
                table.collapseGroup(0);
                table.expandGroup(0);
                return true;
            }
        });
        table.setClickable(true);


        mainView.addView(titleBar);
        mainView.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        mainView.addView(searchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mainView.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mainView.addView(noLogsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        ////////////////////


        // return the final fragment
        return finalizeFragment(mainView);
    }

    /**
     * Refreshes the table only for ECU_FOUND and FAULT_CHANGED events from the car model.
     */
    public void notifyCar(CarEvent command) {
        // we have new values
        if (command == CarEvent.ECU_FOUND || command == CarEvent.FAULT_CHANGED) {
            this.table.invalidate();
            this.adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * On the first call it sends onlineCheck, and notifyWeb handles the reply. On later calls a
     * uid of -1 means no one is logged in. A tablet then goes back to the caller, and other models
     * show the login screen through the handler. Any pending post is removed first so only one
     * switch is queued, and it runs 100 ms later. A logged-in user leads to requestUsers.
     */
    private void checkInternet() {
        if (!this.hasDeterminedInternetStatus) {
            // we have to determine the internet status
            WebDataModel.getSharedInstance().requestCommand("onlineCheck", WebEvent.WEB_ONLINE_CHECK, new HashMap<String, String>(), this);

        } else {
            if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
                if (this.getBaseActivity().getModel() == BaseModel.TABLET) {
                    this.getBaseActivity().switchFragment(this.getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                } else {
                    // show the login fragment
                    if (loginHandler != null) loginHandler.removeCallbacks(showLoginRunnable);
                    loginHandler = new Handler();
                    loginHandler.postDelayed(showLoginRunnable, 100);

                }

            } else {
                requestUsers();
            }
        }
    }

    private Handler loginHandler = new Handler();
    /**
     * Marks the status as known so the next checkInternet does not re-check. It then replaces this
     * fragment with a new login fragment that returns here, on the left.
     */
    private Runnable showLoginRunnable = new Runnable() {
        @Override
        public void run() {
            hasDeterminedInternetStatus = true;
            WebLoginFragment f = new WebLoginFragment();
            f.setCaller(LVOnlineLogsUsersFragment.this.getThis());
            f.setReturnDestination(BaseDestination.LEFT);
            AppLogging.log(AppLogging.LOG_GUI, 1, "HO NO");
            LVOnlineLogsUsersFragment.this.getBaseActivity().switchFragment(f, BaseDestination.LEFT, BaseDirection.REPLACE);
        }
    };

    /**
     * Prepares the login fragment flagged for online logs, which notifyWeb shows when not logged
     * in. It then starts the internet check, sets the LV view mode to viewing logs and registers
     * for car events.
     */
    public void onBeingBorn() {
        super.onBeingBorn();
        this.loginScreen = new WebLoginFragment();
        this.loginScreen.setOnlineLog(true);
        this.checkInternet();
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        CarDataModel.getSharedInstance().addListener(this);
    }


    /**
     * Refreshes the list on each resume; requestUsers does nothing once a list has been parsed.
     * The search box leaves edit mode only when the saved onlineUsers filter is empty.
     */
    public void onResume() {
        super.onResume();
        this.adapter.notifyDataSetInvalidated();
        this.table.invalidate();
        this.requestUsers();
        if (CarDataModel.getSharedInstance().getFilter().getFilter("onlineUsers").equals(""))
            this.searchView.setEditMode(false);
    }

    /**
     * Does the back navigation itself through onBackPressed and returns false.
     */
    public boolean backAllowed() {
        this.onBackPressed();
        return false;
    }

    /**
     * Always switches a new SettingsMainFragment into the left pane first. On a non-phone model
     * with a caller, a DeviceConnectionFragment caller gets a new instance in the right pane. A
     * SettingsMainFragment caller is restored on the left, and a LogVINSubMenuFragment caller on
     * the full left. Those three cases return IGNORE; every other path returns SWITCH_BACK.
     */
    public BaseBackAction onBackPressed() {
        this.getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        if (this.getCaller() != null && this.getBaseActivity().getModel() != BaseModel.PHONE) {
            if (this.getCaller() instanceof DeviceConnectionFragment) {
                DeviceConnectionFragment dcnf = new DeviceConnectionFragment();
                this.getBaseActivity().switchFragment(dcnf, BaseDestination.RIGHT, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }else if (this.getCaller() instanceof SettingsMainFragment) {
                this.getBaseActivity().switchFragment(this.getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }else if (this.getCaller() instanceof LogVINSubMenuFragment) {
                this.getBaseActivity().switchFragment(this.getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
                return BaseBackAction.IGNORE;
            }
        } else {
            // check for back
            return BaseBackAction.SWITCH_BACK;
        }
        return BaseBackAction.SWITCH_BACK;
    }

    public BaseFragment getPreviousFragment() {
        return this.getCaller();
    }

    /**
     * Handles two event kinds. WEB_ONLINE_CHECK drives the login decision. WEB_GOT_REGISTRATION
     * carries the user-list, logs and sublogs replies, told apart by the command string that was
     * sent.
     */
    public void notifyWeb(WebRequestData data) {
        if (data.getCommand() == WebEvent.WEB_ONLINE_CHECK) {
            // check the result
            if (data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
                // With no internet, a dialog offers Continue, which dismisses it and goes back to
                // the caller.
                final CustomDialog dialog = new CustomDialog(this.getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                dialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                        dialog.dismiss();
                        LVOnlineLogsUsersFragment.this.getBaseActivity().switchFragment(LVOnlineLogsUsersFragment.this.getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
                    }
                });
                // A touch outside can dismiss the dialog, which leaves this fragment showing, but
                // the back key cannot.
                dialog.setCancelableOnTouchOutside(true);
                dialog.setCancelableOnBack(false);
                dialog.create();
            } else {
                // it means internet is available
                this.hasDeterminedInternetStatus = true;
                // A uid of -1 means not logged in, so the prepared login fragment replaces this
                // one and returns here.
                if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
                    // we are not logged in online
                    loginScreen.setCaller(this);
                    loginScreen.setReturnDestination(BaseDestination.LEFT);
                    this.getBaseActivity().switchFragment(this.loginScreen, BaseDestination.LEFT, BaseDirection.REPLACE);
                } else {
                    // we need to get users first
                    requestUsers();
                }
            }
        }
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {

                // Handles the reply to requestOnlineLogs. Entries are separated by a literal
                // "$$$", and a first token of "1" means success.
                if (data.getCommandString().equalsIgnoreCase("appOnlineLogsList")) {
                    String results = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    // The dollar signs are escaped because split takes a regex, where $ is an
                    // anchor.
                    String[] splits = results.split("\\$\\$\\$");
                    // New collections for each reply, so logs from an earlier user are not merged
                    // with the current one.
                    this.vinList = new ArrayList<>();
                    this.vinDico = new HashMap<>();
                    this.logDico = new HashMap<>();
                    // each entry: logId||uid||name||timestamp (seconds)||duration||vin
                    if (splits[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < splits.length; i++) {
                            String[] components = splits[i].split("\\|\\|");
                            LVLogData onlineLog = new LVLogData();

                            // An entry with too few fields or a non-number throws and is skipped
                            // by the empty catch. For example, "12||5||Trip||100||300||ABC" gives
                            // log id 12, uid 5, date "100000", a duration of 300 and the VIN ABC.
                            try {
                                onlineLog.setLogId(Integer.parseInt(components[0]));
                                onlineLog.setUid(Integer.parseInt(components[1]));
                                onlineLog.setLogName(components[2]);
                                // The reply's seconds become milliseconds, stored as a decimal
                                // string.
                                onlineLog.setDate(String.valueOf(Long.parseLong(components[3]) * 1000));
                                onlineLog.setLogDuration(Integer.parseInt(components[4]));
                                onlineLog.setVin(components[5]);
                                onlineLog.setOnlineLog(true);


                                // Groups logs by unaltered VIN. A VIN seen for the first time gets
                                // a new list with a latest timestamp of 0, added both to vinList
                                // and to vinDico.
                                VinLogList logList = this.vinDico.get(onlineLog.getUnalteredVin());
                                if (logList == null) {
                                    logList = new VinLogList();
                                    logList.setLatestTimestamp(0);
                                    logList.setVin(onlineLog.getUnalteredVin());
                                    this.vinList.add(logList);
                                    this.vinDico.put(onlineLog.getUnalteredVin(), logList);
                                }

                                logList.getLogs().add(onlineLog);
                                // Keeps the list's latest timestamp at the largest log time in
                                // milliseconds; for example, logs at 100 s and 250 s leave 250000.
                                if (logList.getLatestTimestamp() < Long.parseLong(components[3]) * 1000) {
                                    logList.setLatestTimestamp(Long.parseLong(components[3]) * 1000);

                                }
                                // The key uses the same "%d" format as the lookup in the sublog
                                // handler, so the two must stay alike.
                                this.logDico.put(String.format(Locale.CANADA, "%d", onlineLog.getLogId()), onlineLog);
                            } catch (
                                    Exception e) {

                            }
                        }
                    }
                    // we need to get the sublogs now
                    requestOnlineSubLogs(this.selectedUser);


                }

                // Handles the sublog reply. Each sublog is attached to the VIN list of the log it
                // belongs to.
                if (data.getCommandString().equalsIgnoreCase("appOnlineSublogsList")) {
                    String results = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] splits = results.split("\\$\\$\\$");
                    if (splits[0].equalsIgnoreCase("1")) {
                        // each entry: ID||logID||start||end||name
                        for (int i = 1; i < splits.length; i++) {
                            String[] components = splits[i].split("\\|\\|");
                            LVSubLogData subLog = new LVSubLogData();
                            subLog.setID(Integer.parseInt(components[0]));
                            subLog.setLogID(Integer.parseInt(components[1]));
                            subLog.setStartTime(Integer.parseInt(components[2]));
                            subLog.setEndTime(Integer.parseInt(components[3]));
                            // The name field is optional; an entry with four fields gets an empty
                            // name.
                            subLog.setName(components.length > 4 ? components[4] : "");
                            // A sublog whose log id matches no parsed log gets a null reference
                            // and is not attached to any VIN list.
                            subLog.setLogRef(this.logDico.get(String.format(Locale.CANADA, "%d", subLog.getLogID())));
                            if (subLog.getLogRef() != null)
                                this.vinDico.get(subLog.getLogRef().getUnalteredVin()).getSublogs().add(subLog);


                        }

                    }
                    // With exactly one VIN the log selection screen opens at once for that list.
                    // Any other count, zero included, opens the VIN submenu with every list and
                    // the selected user's uid.
                    if (this.vinList.size() == 1) {
                        // we can directly go
                        CarDataModel.getSharedInstance().setCurrentVinList(vinList.get(0));
                        LVOnlineLogsSelectionFragment lvf = new LVOnlineLogsSelectionFragment();
                        lvf.setVinList(vinList.get(0));
                        lvf.setCaller(this);
                        lvf.setReturnDestination(this.getScreenDestination());
                        this.getBaseActivity().switchFragment(lvf, BaseDestination.LEFT, BaseDirection.FORWARD);
                    } else {
                        LogVINSubMenuFragment lv = new LogVINSubMenuFragment();
                        lv.setCaller(this);
                        lv.setReturnDestination(BaseDestination.LEFT);
                        lv.setVinArray(vinList);
                        lv.setCurrentOnlineUserUid(this.selectedUser.getUid());
                        this.getBaseActivity().switchFragment(lv, BaseDestination.LEFT, BaseDirection.FORWARD);

                    }

                }


                // Handles the reply to requestUsers, where each entry is "uid||full name".
                // fullUsers is cleared first, so a reply whose status is not "1" leaves it empty.
                if (data.getCommandString().equalsIgnoreCase("appOnlineLogsUserList")) {
                    String results = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] splits = results.split("\\$\\$\\$");
                    this.fullUsers.clear();
                    if (splits[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < splits.length; i++) {
                            String[] components = splits[i].split("\\|\\|");
                            UserData user = new UserData();
                            user.setUid(Integer.parseInt(components[0]));
                            // An entry with only a uid gets an empty full name.
                            if (components.length > 1)
                                user.setFullName(components[1]);
                            else
                                user.setFullName("");
                            this.fullUsers.add(user);
                        }
                    }
                    // users becomes a full copy, and the saved search text then filters it again,
                    // replacing users a second time.
                    this.users = new ArrayList<UserData>(this.fullUsers);
                    this.hasRequestedUsers = true;
                    this.searchViewTextChanged(CarDataModel.getSharedInstance().getFilter().getFilter("onlineUsers"));
                }


                // Runs for every valid registration reply, whichever command it answers.
                this.table.invalidate();
                this.adapter.notifyDataSetInvalidated();
            }
            // Checked after any registration reply, valid or not, so an empty list shows the
            // no-user message instead of the loading text.
            if (this.users.size() == 0) this.noLogsView.setText(R.string.no_user_available);

        }
    }

    /**
     * Saves the filter under "onlineUsers", which onResume reads back, and rebuilds users from
     * fullUsers. Empty text restores every user. Otherwise a user is kept if the user name or the
     * full name contains the text, ignoring case, and each user is added at most once. For
     * example, "an" keeps "Anna", since "anna" contains "an".
     */
    public void searchViewTextChanged(String text) {

        // fullUsers is null only before onCreateView has run.
        if (this.fullUsers == null) return;


        // save the search filter
        CarDataModel.getSharedInstance().getFilter().setFilter("onlineUsers", text);
        this.searchView.setLayoutItems();

        if (text.equalsIgnoreCase("")) {
            // no filter
            this.users = new ArrayList<>(this.fullUsers);
            this.table.invalidate();
            this.adapter.notifyDataSetInvalidated();
            return;

        }
        String lowerText = text.toLowerCase();


        this.users = new ArrayList<>();
        for (UserData user : this.fullUsers) {
            if (user.getUserName().toLowerCase().contains(lowerText)) {
                this.users.add(user);

            } else {
                // no match on the user name, try the full name
                if (user.getFullName().toLowerCase().contains(lowerText)) {
                    this.users.add(user);

                }

            }
        }

        this.table.invalidate();
        this.adapter.notifyDataSetInvalidated();

    }

    /**
     * Sends the logged-in user's uid. The reply reaches notifyWeb under the command name
     * appOnlineLogsUserList.
     */
    private void requestUsers() {
        if (this.hasRequestedUsers) return;
        HashMap<String, String> postParamValues = new HashMap<>();
        postParamValues.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsUserList", WebEvent.WEB_GOT_REGISTRATION, postParamValues, this);
    }

    /**
     * Stores the chosen user; the sublog request and the VIN submenu read selectedUser later. uid
     * is the chosen user's and myUid the logged-in user's.
     */
    private void requestOnlineLogs(UserData user) {
        this.selectedUser = user;
        HashMap<String, String> postParamValues = new HashMap<>();
        postParamValues.put("uid", String.format(Locale.CANADA, "%s", user.getUid()));
        postParamValues.put("myUid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appOnlineLogsList", WebEvent.WEB_GOT_REGISTRATION, postParamValues, this);
    }

    /**
     * Sends the same uid and myUid as the logs request, so the sublogs match the logs just parsed.
     */
    private void requestOnlineSubLogs(UserData user) {
        this.selectedUser = user;
        HashMap<String, String> postParamValues = new HashMap<>();
        postParamValues.put("uid", String.format(Locale.CANADA, "%s", user.getUid()));
        postParamValues.put("myUid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appOnlineSublogsList", WebEvent.WEB_GOT_REGISTRATION, postParamValues, this);
    }

    /**
     * Backs the expandable list with one fixed group. Its children are the users rows, or a single
     * placeholder row when users is empty.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {
        /**
         * Starts at -1 from the constructor and is only read or written through its getter and
         * setter.
         */
        private int selectedIndex;
        private Context ctx;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        private GroupAdapter(Context ctx) {
            // constructor
            this.ctx = ctx;
            this.setSelectedIndex(-1);
        }


        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }


        /**
         * getGroupCount returns 1, so this never reports empty.
         */
        public boolean isEmpty() {
            return this.getGroupCount() == 0;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFaults().get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Builds each row only once: a vertical container holding a 55 dip horizontal row and a
         * spacer. The row holds a vertical layout, and that layout holds the label. Recycled views
         * are reused, and the label is found again by following child 0 three levels down, so the
         * build order and this lookup must match.
         */
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View spacer;
            if (convertView == null) {
                convertView = GlobalFunctions.createVerticalLayout(getBaseActivity());
                ((LinearLayout) convertView).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0, 1));
                LinearLayout horizontalLayout = GlobalFunctions.createHorizontalLayout(ctx);
                horizontalLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));
                TextView vinLabel = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                lp.setMargins(GlobalFunctions.getDIP(LVOnlineLogsUsersFragment.this.getBaseActivity(), 15), 0, 0, 0);
                vinLabel.setLayoutParams(lp);

                vinLabel.setTextColor(GlobalFunctions.colorForText());

                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                lp.setMargins(GlobalFunctions.getDIP(LVOnlineLogsUsersFragment.this.getBaseActivity(), 5), 0, 0, 0);

                vinLabel.setTextColor(GlobalFunctions.colorForText());

                LinearLayout vinLayout = GlobalFunctions.createVerticalLayout(ctx);
                vinLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                vinLayout.addView(vinLabel);

                horizontalLayout.addView(vinLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                spacer = new View(LVOnlineLogsUsersFragment.this.getBaseActivity());
                // The spacer color follows the display mode: white in dark mode and black in light
                // mode.
                if (!GlobalFunctions.useLightDisplayMode()) spacer.setBackgroundColor(Color.WHITE);
                else spacer.setBackgroundColor(Color.BLACK);


                ((LinearLayout) convertView).addView(horizontalLayout);
                ((LinearLayout) convertView).addView(spacer);
            }
            TextView vinLabel = (TextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) convertView).getChildAt(0)).getChildAt(0)).getChildAt(0);

            // With no users, the single placeholder row shows the no-user message in place of a
            // name.
            if (LVOnlineLogsUsersFragment.this.users.size() != 0) {
                vinLabel.setText(LVOnlineLogsUsersFragment.this.users.get(childPosition).getFullName());
            }else{
                vinLabel.setText(R.string.no_user_available);
            }

            TextView descriptionText = new TextView(getBaseActivity());
            descriptionText.setText("");


            return convertView;
        }

        /**
         * Also switches visibility as it counts: a non-empty users list shows the table, and an
         * empty one shows noLogsView. In the empty case it returns 1 for the placeholder row.
         */
        public int getChildrenCount(int groupPosition) {
            // a single placeholder row is counted when there are no users
            if (LVOnlineLogsUsersFragment.this.users.size() != 0) {
                table.setVisibility(View.VISIBLE);
                noLogsView.setVisibility(View.GONE);
                return LVOnlineLogsUsersFragment.this.users.size();
            } else {
                table.setVisibility(View.GONE);
                noLogsView.setVisibility(View.VISIBLE);
                return 1;
            }
        }

        public Object getGroup(int groupPosition) {
            return 0;
        }

        /**
         * Exactly one group, which onCreateView expands and the group click listener keeps
         * expanded.
         */
        public int getGroupCount() {
            return 1;
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * The group header is an empty vertical layout, so the group has no visible title.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = GlobalFunctions.createVerticalLayout(getBaseActivity());
                ((LinearLayout) convertView).setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            }

            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Every child is selectable, so the child click listener fires for the user rows.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
