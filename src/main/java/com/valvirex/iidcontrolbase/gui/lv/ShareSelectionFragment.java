/*
 * Lets the user pick who a shared item goes to (themselves only, all or some groups, all or some
 * friends, and tuners) and builds a sharing code from the picks. The code is a string of tokens:
 * "<gN>" for a group, "<fN>" for a friend and "<tN>" for a tuner, with N = 0 meaning "all", and an
 * empty string meaning myself only. setSharingMode must run before the view is created, because it
 * fixes which list sections exist and where they sit. On resume, checkInternet either sends the
 * user to login or starts a request chain of groups, then friends, then tuners. Each reply in
 * notifyWeb fills its list and schedules the next request. The share button hands the finished
 * code to the delegate.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself as the listener on every web request it sends, so all list replies come back
 * through notifyWeb.
 */
public class ShareSelectionFragment extends BaseFragment implements WebDataListener
{
    /**
     * Mode bits are OR-ed together; bits 1, 2 and 4 (mask 7) are the ones that produce rows in the
     * general section, while bit 8 only adds the tuner section.
     */
    public static final int SHARE_MODE_MYSELF = 1;
    public static final int SHARE_MODE_FRIENDS = 4;
    public static final int SHARE_MODE_TUNERS = 8;

    private static final int SHARE_MODE_GROUPS = 2;
    /**
     * All four bits set; getGroupCount uses this value as a shortcut for four sections.
     */
    private static final int SHARE_MODE_ALL = 0x0F;

    private ExpandableListView table;
    private GroupAdapter adapter;

    /**
     * Concatenated tokens such as "<g3><f12><t7>"; the empty string stands for "myself only",
     * which is why the myself row is checked only when this has length 0.
     */
    private String sharingCode = "";

    /**
     * Sent as the "filter" parameter of the friend and tuner requests; the value "ownerFiltered"
     * also greys out and blocks friends whose owner does not match. It is read with
     * equalsIgnoreCase, so it must be set to a non-null value before the friend section is used.
     */
    private String shareFilter;
    /**
     * Zero means no override; otherwise it replaces the user's own owner in the friend filter,
     * seeds the tuner token and is sent as the "owner" request parameter.
     */
    private int overriddenOwner = 0;
    private boolean needReload = false;
    private int sharingMode;

    /**
     * Static lists that onCreateView replaces with empty ones and notifyWeb clears and refills
     * from each reply.
     */
    public static ArrayList<GroupData> groups;
    public static ArrayList<UserData> friends;
    private static ArrayList<UserData> tuners;

    /**
     * List positions of each section as set by setSharingMode, or -1 when the mode leaves that
     * section out.
     */
    private int generalSection;
    private int groupsSection;
    private int friendsSection;
    private int tunersSection;

    private ShareSelectionDelegate sharingDelegate;

    /**
     * False until the first list reply arrives or the login screen has been shown once;
     * checkInternet uses it to tell a first visit without a user (show login) from a return from
     * login still without a user (go back).
     */
    private boolean hasDeterminedInternetStatus = false;

    public void setShareFilter(String AShareFilter)
    {
        shareFilter = AShareFilter;
    }
    public void setOverriddenOwner(int AOverriddenOwner)
    {
        overriddenOwner = AOverriddenOwner;
    }
    public void setSharingDelegate(ShareSelectionDelegate sharingDelegate) {
        this.sharingDelegate = sharingDelegate;
    }
    /**
     * Assigns section indices in the fixed order general, groups, friends, tuners, skipping any
     * section the mode leaves out. For example, mode 5 (MYSELF | FRIENDS) gives general = 0,
     * friends = 1, groups = -1 and tuners = -1, and mode 8 alone gives tuners = 0.
     */
    public void setSharingMode(int AMode)
    {
        sharingMode = AMode;

        generalSection = -1;
        groupsSection = -1;
        friendsSection = -1;
        tunersSection = -1;

        int idx = 0;

        // Any of the myself, groups or friends bits gives the general section its "myself", "all
        // groups" or "all friends" rows.
        if ((sharingMode & 7) > 0)
        {
            generalSection = idx++;
        }
        if ((sharingMode & SHARE_MODE_GROUPS) > 0)
        {
            groupsSection = idx++;
        }
        if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
        {
            friendsSection = idx++;
        }
        if ((sharingMode & SHARE_MODE_TUNERS) > 0)
        {
            tunersSection = idx++;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        adapter = new GroupAdapter(getBaseActivity());

        table = GlobalFunctions.createExpandableListView(getBaseActivity());

        // Starts from empty lists, so the screen shows placeholders until the replies in notifyWeb
        // fill them.
        groups = new ArrayList<GroupData>();
        friends = new ArrayList<UserData>();
        tuners = new ArrayList<UserData>();

        sharingCode = "";

        // With the user's auto-sharing flag set and an owner override of 42, the code starts as
        // "<t42>", so that tuner is pre-checked and "myself only" is not.
        if (WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner"))
        {
            if (overriddenOwner != 0)
            {
                sharingCode = String.format(Locale.CANADA, "<t%d>", overriddenOwner);
            }
        }

        // Cleared only when a user is already logged in; without one, the previous value is kept,
        // so a return from the login screen still counts as determined.
        if (WebDataModel.getSharedInstance().getUser().getUid() != -1)
        {
            hasDeterminedInternetStatus = false;
        }

        table.setAdapter(adapter);
        table.invalidate();

        // The general section is opened at once; the other sections are opened in notifyWeb when
        // their data arrives.
        if (generalSection != -1)
        {
            table.expandGroup(generalSection);
        }

        table.setGroupIndicator(null);

        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Row positions in the general section depend on which of bits 1, 2 and 4 are set,
                // and they must match the same tests in getChildView. For example, in mode 7 the
                // rows are myself (0), all groups (1) and all friends (2), while in mode 6 all
                // groups is row 0 and all friends is row 1.
                if (groupPosition == generalSection)
                {
                    // Myself
                    if (childPosition == 0 && (sharingMode & SHARE_MODE_MYSELF) > 0)
                    {
                        // Picking "myself only" drops every group, friend and tuner token.
                        sharingCode = "";
                    }

                    // All groups
                    if ((childPosition == 1 && ((sharingMode & 3) == 3)) ||
                            (childPosition == 0 && ((sharingMode & 3) == 2)))
                    {
                        // The flag is true when "<g0>" was absent. Every group token is removed,
                        // and "<g0>" is appended only if it was absent, so the row toggles. For
                        // example, "<g3><f5>" becomes "<f5><g0>" and then "<f5>" on a second tap.
                        boolean isExisting = !sharingCode.contains("<g0>");
                        sharingCode = sharingCode.replaceAll("<g[0-9]+>", "");

                        if (isExisting)
                        {
                            sharingCode = sharingCode.concat("<g0>");
                        }
                    }

                    // All friends
                    if ((childPosition == 2 && ((sharingMode & 7) == 7)) ||
                            (childPosition == 1 && ((sharingMode & 7) == 5)) ||
                            (childPosition == 1 && ((sharingMode & 7) == 6)) ||
                            (childPosition == 0 && ((sharingMode & 7) == 4)))
                    {
                        // Same toggle as for groups. "All friends" replaces any single friend
                        // picks, and a second tap removes every friend token.
                        boolean isExisting = !sharingCode.contains("<f0>");
                        sharingCode = sharingCode.replaceAll("<f[0-9]+>", "");

                        if (isExisting)
                        {
                            sharingCode = sharingCode.concat("<f0>");
                        }
                    }

                    needReload = true;
                }
                else if (groupPosition == groupsSection)
                {
                    // An empty list shows one placeholder row, so tapping it opens group
                    // management instead of picking.
                    if (groups.size() == 0)
                    {
                        // Jump to group management directly
                        getBaseActivity().switchFragment(new ManageGroupsFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
                    }
                    else
                    {
                        // Each token is wrapped in angle brackets, so contains("<g1>") cannot
                        // match inside "<g12>".
                        GroupData sel = groups.get(childPosition);
                        String gc = String.format(Locale.CANADA, "<g%d>", sel.getGroupID());

                        // A single group pick cancels "all groups" before the group's own token is
                        // toggled.
                        sharingCode = sharingCode.replace("<g0>", ""); // Remove "All groups"

                        if (sharingCode.contains(gc))
                        {
                            sharingCode = sharingCode.replace(gc, "");
                        }
                        else
                        {
                            sharingCode = sharingCode.concat(gc);
                        }

                        needReload = true;
                    }
                }
                else if (groupPosition == friendsSection)
                {
                    if (friends.size() == 0)
                    {
                        // Jump to friend management directly
                        getBaseActivity().switchFragment(new ManageFriendsFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                    }
                    else
                    {
                        UserData sel = friends.get(childPosition);

                        // Under "ownerFiltered" a friend must have the same owner as the override,
                        // or the user's own owner when no override is set. For any other friend, a
                        // warning is shown and the code is left unchanged.
                        if (shareFilter.equalsIgnoreCase("ownerFiltered")) {
                            int myTuner = WebDataModel.getSharedInstance().getUser().getOwner();
                            int filter = (overriddenOwner != 0) ? overriddenOwner : myTuner;

                            if (sel.getOwner() != filter) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                                builder.setTitle(getResources().getString(R.string.warning_string));
                                builder.setMessage(getResources().getString(R.string.sharing_friend_bad_owner));
                                builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                                        dialog.dismiss();
                                    }
                                });

                                AppLogging.log(AppLogging.LOG_GUI, 1, "Warning invalid selection");
                                AlertDialog alert = builder.create();
                                alert.show();
                                // Reports the click as handled, so nothing further is done for
                                // this rejected pick.
                                return true;
                            }
                        }

                        String fc = String.format(Locale.CANADA, "<f%d>", sel.getUid());

                        sharingCode = sharingCode.replace("<f0>", ""); // Remove "All friends"

                        if (sharingCode.contains(fc))
                        {
                            sharingCode = sharingCode.replace(fc, "");
                        }
                        else
                        {
                            sharingCode = sharingCode.concat(fc);
                        }

                        needReload = true;
                    }
                }
                else if (groupPosition == tunersSection)
                {
                    // The tuner section has no placeholder row, because getChildrenCount returns
                    // the raw list size.
                    UserData sel = tuners.get(childPosition);
                    String tc = String.format(Locale.CANADA, "<t%d>", sel.getUid());

                    if (sharingCode.contains(tc))
                    {
                        sharingCode = sharingCode.replace(tc, "");
                    }
                    else
                    {
                        sharingCode = sharingCode.concat(tc);
                    }

                    needReload = true;
                }

                // Redraws the list so every checkmark is recomputed from the new sharing code.
                if (needReload)
                {
                    table.invalidate();
                    adapter.notifyDataSetChanged();
                }

                return false;
            }

        });
        table.setClickable(true);

        ToolBarView tbt = new ToolBarView(getBaseActivity());
        ToolBarView tbb = new ToolBarView(getBaseActivity());

        Button shareButton = new Button(getBaseActivity());
        Button manageFriendsButton = new Button(getBaseActivity());
        Button manageGroupsButton = new Button(getBaseActivity());

        shareButton.setText(R.string.share_title);
        manageFriendsButton.setText(R.string.manage_friends);
        manageGroupsButton.setText(R.string.manage_groups);

        tbt.addButton(shareButton);
        shareButton.setTextSize(18);
        tbt.setVisibility(View.VISIBLE);
        tbt.setGravity(Gravity.END);

        // The friend and group management buttons are added only when their mode bit is set; both
        // are still sized and styled.
        if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
        {
            tbb.addButton(manageFriendsButton);
        }
        if ((sharingMode & SHARE_MODE_GROUPS) > 0)
        {
            tbb.addButton(manageGroupsButton);
        }
        manageFriendsButton.setTextSize(18);
        manageGroupsButton.setTextSize(18);
        tbb.setVisibility(View.VISIBLE);
        tbb.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));

        tbb.setGravity(Gravity.END);
        tbt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tbb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delegate receives the current code as is, so it must be set before the user
                // can press share.
                sharingDelegate.generatedSharingCode(sharingCode);
            }
        });

        manageFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().switchFragment(new ManageFriendsFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });

        manageGroupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ManageGroupsFragment manageGroupsFragment = new ManageGroupsFragment();
                // The management screen is given this fragment as its caller, so it can return
                // here, and onResume then reloads the lists.
                manageGroupsFragment.setCaller(getThis());
                manageGroupsFragment.setReturnDestination(BaseDestination.LEFT);
                getBaseActivity().switchFragment(manageGroupsFragment, BaseDestination.LEFT, BaseDirection.FORWARD);

            }
        });

        // A zero height with weight 1 lets the list take all the space left over by the two
        // toolbars.
        mainLayout.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        mainLayout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        mainLayout.addView(tbt);

        mainLayout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        mainLayout.addView(tbb);

        return finalizeFragment(mainLayout);
    }

    /**
     * Posted when the login screen was already shown once and there is still no user; it returns
     * to this fragment's caller.
     */
    private Handler goBackHandler = new Handler();
    private Runnable goBackRunnable = new Runnable()
    {
        public void run()
        {
            // Go back!
            getBaseActivity().switchFragment(getThis().getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
        }
    };

    private Handler loginHandler = new Handler();
    private Runnable showLoginRunnable = new Runnable()
    {
        public void run()
        {
            // Set before leaving, so that on return onResume's checkInternet takes the go-back
            // branch if login failed.
            hasDeterminedInternetStatus = true;

            WebLoginFragment webLoginFragment = new WebLoginFragment();
            webLoginFragment.setCaller(getThis());
            webLoginFragment.setReturnDestination(BaseDestination.LEFT);
            webLoginFragment.setOnlineLog(false);
            AppLogging.log(AppLogging.LOG_GUI, 1, "HO NO");

            // The login screen replaces this one and gets this fragment as caller with LEFT as its
            // return destination.
            getBaseActivity().switchFragment(webLoginFragment, BaseDestination.LEFT, BaseDirection.REPLACE);
        }
    };

    /**
     * Chooses between login, going back and loading data, based on whether a user exists (uid -1
     * means none) and whether login was already tried. Loading starts with the first list the mode
     * includes, in the order groups, friends, tuners. notifyWeb then chains the later requests.
     */
    private void checkInternet()
    {
        if (!hasDeterminedInternetStatus)
        {
            if (WebDataModel.getSharedInstance().getUser().getUid() == -1)
            {
                // Any pending login switch is cancelled first, so repeated resumes within the 100
                // ms delay do not queue several.
                if (loginHandler != null) loginHandler.removeCallbacks(showLoginRunnable);
                loginHandler = new Handler();
                loginHandler.postDelayed(showLoginRunnable, 100);
            }
            else
            {
                // Do requests
                if ((sharingMode & SHARE_MODE_GROUPS) > 0)
                {
                    // Only the first request of the chain is sent here; the group reply schedules
                    // the friend request, and the friend reply schedules the tuner request.
                    requestGroupList();
                }
                else if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
                {
                    requestFriendList();
                }
                else if ((sharingMode & SHARE_MODE_TUNERS) > 0)
                {
                    requestTunerList();
                }
            }
        }
        else
        {
            if (WebDataModel.getSharedInstance().getUser().getUid() == -1)
            {
                // Cancels a pending go-back before posting a new one, for the same reason as the
                // login runnable.
                if (goBackHandler != null) goBackHandler.removeCallbacks(goBackRunnable);
                goBackHandler = new Handler();
                goBackHandler.postDelayed(goBackRunnable, 100);
            }
            else
            {
                // Do requests
                if ((sharingMode & SHARE_MODE_GROUPS) > 0)
                {
                    requestGroupList();
                }
                else if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
                {
                    requestFriendList();
                }
                else if ((sharingMode & SHARE_MODE_TUNERS) > 0)
                {
                    requestTunerList();
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every return to this screen, including from the login and management screens, so
        // the lists are fetched again each time.
        checkInternet();

        // Makes the list rebuild its rows from the current lists and sharing code.
        adapter.notifyDataSetInvalidated();
        table.invalidate();
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        // Navigates to the caller itself and returns IGNORE.
        getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        return getCaller();
    }

    /**
     * Builds section headers and rows from the section indices, the three lists and the sharing
     * code. Group and child ids are all 0.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {

        private Context ctx;

        private boolean isOpen = false;

        private int selectedIndex;

        private String newGroupName = "";
        private String desc = "";

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public GroupAdapter(Context context) {
            this.ctx = context;
            // -1 means no row is selected.
            setSelectedIndex(-1);
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean isEmpty() {
            // Empty only when the mode yields no sections at all, for example mode 0.
            return getGroupCount() == 0;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * A new header is a vertical layout holding a 5 dp spacer at index 0 and a row at index 1,
         * and the row holds a left gap and then the title label. The code below depends on this
         * nesting when it reuses a header.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null)
            {
                LinearLayout theLayout;

                theLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                theLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout rowLayout = GlobalFunctions.createHorizontalLayout(ctx);
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 35)));

                View leftSpace = new View(ctx);
                leftSpace.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), ViewGroup.LayoutParams.MATCH_PARENT));

                TextView tv = new TextView(getBaseActivity());

                TextView title = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, getString(R.string.table_title_general));
                title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                title.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                title.setPadding(0, GlobalFunctions.getDIP(ctx, 6), 0, 0);

                rowLayout.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                title.setTextColor(GlobalFunctions.colorForText());

                rowLayout.addView(leftSpace);
                rowLayout.addView(title);

                View SpaceLine = new View(getBaseActivity());
                SpaceLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));

                if (!GlobalFunctions.useLightDisplayMode())
                {
                    SpaceLine.setBackgroundColor(Color.BLACK);
                }
                else
                {
                    SpaceLine.setBackgroundColor(Color.WHITE);
                }

                theLayout.addView(SpaceLine);
                theLayout.addView(rowLayout);

                convertView = theLayout;
            }

            // A reused header is read back through the fixed nesting: child 1 is the row, and the
            // row's child 1 is the title.
            LinearLayout theContent = (LinearLayout)((LinearLayout)convertView).getChildAt(1);
            TextView gTitleView = (TextView)theContent.getChildAt(1);

            if (groupPosition == generalSection)
            {
                gTitleView.setText(getString(R.string.table_title_general));
                gTitleView.setText(gTitleView.getText().toString().toUpperCase());
            }
            else if (groupPosition == groupsSection)
            {
                gTitleView.setText(getString(R.string.table_title_groups));
                gTitleView.setText(gTitleView.getText().toString().toUpperCase());
            }
            else if (groupPosition == friendsSection)
            {
                gTitleView.setText(getString(R.string.table_title_friends));
                gTitleView.setText(gTitleView.getText().toString().toUpperCase());
            }
            else if (groupPosition == tunersSection)
            {
                // on demand Text for all modes
                if(GlobalFunctions.customSettings.APP().equals("IIDControl"))
                    gTitleView.setText(getString(R.string.table_title_service_providers));
                else
                    gTitleView.setText(getString(R.string.table_title_tuners));
                gTitleView.setText(gTitleView.getText().toString().toUpperCase());
            }

            // The whole title row is hidden when the section has no rows. Groups and friends
            // always have at least a placeholder, and the general section has at least one row
            // whenever it exists, so in practice only an empty tuner section loses its header.
            View spl = ((LinearLayout)convertView).getChildAt(1);

            if (getChildrenCount(groupPosition) == 0)
            {
                spl.setVisibility(View.GONE);
            }
            else
            {
                spl.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * A new row is a vertical layout holding a horizontal row and then a separator. The
         * horizontal row holds a title box (with the label inside) and a 50 dp checkmark image.
         * The reuse code below reads views back through this same nesting.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View theView;

            if (convertView == null) {

                LinearLayout theLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                theLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

                LinearLayout rowLayout = GlobalFunctions.createHorizontalLayout(ctx);
                rowLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));

                TextView title = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");

                LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F);
                paramsTitle.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                title.setLayoutParams(paramsTitle);
                title.setBackgroundColor(Color.TRANSPARENT);
                title.setTextColor(GlobalFunctions.colorForText());

                ImageView imageView = new ImageView(ctx);
                imageView.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.checkmark));
                imageView.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
                LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F);
                paramsImage.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                title.setTextColor(GlobalFunctions.colorForText());

                LinearLayout titleLayout = GlobalFunctions.createVerticalLayout(ctx);
                titleLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));

                titleLayout.addView(title);

                rowLayout.addView(titleLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1F));
                rowLayout.addView(imageView, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50), ViewGroup.LayoutParams.MATCH_PARENT));

                View SpaceLine = new View(getBaseActivity());
                if (!GlobalFunctions.useLightDisplayMode())
                {
                    SpaceLine.setBackgroundColor(Color.WHITE);
                }
                else
                {
                    SpaceLine.setBackgroundColor(Color.BLACK);
                }

                theLayout.addView(rowLayout);
                theLayout.addView(SpaceLine);

                theView = theLayout;
            }
            else
            {
                theView = convertView;
            }

            // Child 0 is the horizontal row: its child 0 is the title box wrapping the label, and
            // its child 1 is the checkmark.
            LinearLayout theButton = (LinearLayout)((LinearLayout)theView).getChildAt(0);

            TextView mainLabel = (TextView)((LinearLayout)theButton.getChildAt(0)).getChildAt(0);
            ImageView imageView = (ImageView)theButton.getChildAt(1);

            TextView tv = new TextView(getBaseActivity());
            tv.setText("");

            mainLabel.setTextSize(18);
            // Recycled rows may still carry the grey colour of a filtered friend
            mainLabel.setTextColor(GlobalFunctions.colorForText());

            // Uses the same row-to-item mapping as the click listener, so each label and its
            // toggle act on the same token.
            if (groupPosition == generalSection)
            {
                // Myself
                if (childPosition == 0 && (sharingMode & SHARE_MODE_MYSELF) > 0)
                {
                    mainLabel.setText(R.string.myself_only);
                    // The checkmark is kept INVISIBLE rather than GONE, so the row layout stays
                    // the same whether or not an item is picked.
                    imageView.setVisibility((sharingCode.length() == 0) ? View.VISIBLE : View.INVISIBLE);
                }

                // All groups
                if ((childPosition == 1 && ((sharingMode & 3) == 3)) ||
                        (childPosition == 0 && ((sharingMode & 3) == 2)))
                {
                    mainLabel.setText(R.string.all_my_groups);
                    imageView.setVisibility((sharingCode.contains("<g0>")) ? View.VISIBLE : View.INVISIBLE);
                }

                // All friends
                if ((childPosition == 2 && ((sharingMode & 7) == 7)) ||
                        (childPosition == 1 && ((sharingMode & 7) == 5)) ||
                        (childPosition == 1 && ((sharingMode & 7) == 6)) ||
                        (childPosition == 0 && ((sharingMode & 7) == 4)))
                {
                    mainLabel.setText(R.string.all_my_friends);
                    imageView.setVisibility((sharingCode.contains("<f0>")) ? View.VISIBLE : View.INVISIBLE);
                }
            }
            else if (groupPosition == groupsSection)
            {
                // Placeholder row for an empty list; the checkmark is removed because tapping this
                // row navigates instead of picking.
                if (groups.size() == 0)
                {
                    mainLabel.setText(R.string.manage_groups);
                    imageView.setVisibility(View.GONE);
                }
                else
                {
                    mainLabel.setText(groups.get(childPosition).getGroupName());
                    imageView.setVisibility(View.VISIBLE);
                    // The first call to setVisibility is overridden at once by the second, which
                    // shows the checkmark only when this group's "<gN>" token is present.
                    imageView.setVisibility((sharingCode.contains(String.format(Locale.CANADA, "<g%d>", groups.get(childPosition).getGroupID()))) ? View.VISIBLE : View.INVISIBLE);
                }
            }
            else if (groupPosition == friendsSection)
            {
                if (friends.size() == 0)
                {
                    mainLabel.setText(R.string.manage_friends);
                    imageView.setVisibility(View.GONE);
                }
                else
                {
                    mainLabel.setText(friends.get(childPosition).getFullName());
                    imageView.setVisibility((sharingCode.contains(String.format(Locale.CANADA, "<f%d>", friends.get(childPosition).getUid()))) ? View.VISIBLE : View.INVISIBLE);

                    // Greys out the friends that the click listener would reject under the same
                    // owner test.
                    if (shareFilter.equalsIgnoreCase("ownerFiltered"))
                    {
                        int myTuner = WebDataModel.getSharedInstance().getUser().getOwner();
                        int filter = (overriddenOwner != 0) ? overriddenOwner : myTuner;

                        if (friends.get(childPosition).getOwner() != filter)
                        {
                            mainLabel.setTextColor(0xFF808080);
                        }
                    }
                }
            }
            else if (groupPosition == tunersSection)
            {
                // Checked when the tuner's "<tN>" token is in the code, including one pre-filled
                // by auto-sharing.
                mainLabel.setText(tuners.get(childPosition).getFullName());
                imageView.setVisibility((sharingCode.contains(String.format(Locale.CANADA, "<t%d>", tuners.get(childPosition).getUid()))) ? View.VISIBLE : View.INVISIBLE);
            }

            return theView;
        }

        /**
         * The count must equal the number of section indices that setSharingMode assigned. For
         * example, mode 6 gives general, groups and friends, which is 3; mode 8 gives 1.
         */
        public int getGroupCount() {

            // 0x0F sets all four bits, and the general branch below would also give 4.
            if (sharingMode == SHARE_MODE_ALL)
            {
                return 4;
            }
            else
            {
                // Starts at 1 to count the general section when it exists.
                int numGroups = ((sharingMode & 7) > 0) ? 1 : 0;

                // The general section is already counted above, and each remaining set bit adds
                // one section.
                if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
                {
                    numGroups++;
                }
                if ((sharingMode & SHARE_MODE_GROUPS) > 0)
                {
                    numGroups++;
                }
                if ((sharingMode & SHARE_MODE_TUNERS) > 0)
                {
                    numGroups++;
                }

                return numGroups;
            }
        }

        /**
         * Groups and friends report at least one row, so their placeholder shows while the list is
         * empty; tuners report the plain size.
         */
        public int getChildrenCount(int groupPosition) {

            if (groupPosition == generalSection)
            {
                int numRows = 0;

                // One row per set bit among myself, groups and friends; for example, mode 5 gives
                // two rows: myself and all friends.
                if ((sharingMode & SHARE_MODE_MYSELF) > 0)
                {
                    numRows++;
                }
                if ((sharingMode & SHARE_MODE_GROUPS) > 0)
                {
                    numRows++;
                }
                if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
                {
                    numRows++;
                }

                return numRows;
            }
            else if (groupPosition == groupsSection)
            {
                return Math.max(groups.size(), 1);
            }
            else if (groupPosition == friendsSection)
            {
                return Math.max(friends.size(), 1);
            }
            else if (groupPosition == tunersSection)
            {
                return tuners.size();
            }

            return 0;
        }

        public Object getGroup(int groupPosition) {
            return 0;
        }

        public Object getChild(int groupPosition, int childPosition) {
            // return items inside Group, in our case it is faults
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFaults().get(childPosition);
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        public String getNewGroupName() {
            return newGroupName;
        }

        public String getDesc() {
            return desc;
        }

        public boolean getIsOpen() {
            return isOpen;
        }
    }

    /**
     * A titled cell bound to one token key. It reads and toggles that key directly in the
     * fragment's sharing code.
     */
    private class ShareCellData
    {
        public String title;
        public String key;
        public int type;
        private boolean selected;

        public ShareCellData(String title, String key, int type)
        {
            this.title = title;
            this.key = key;
            this.type = type;
        }

        public boolean getSelected()
        {
            Log.d("KEYS", key);
            Log.d("KEYS", sharingCode);

            // A non-empty key is selected when its token is in the code. The empty key stands for
            // "myself only" and is selected only when the code is empty.
            if (!key.equalsIgnoreCase(""))
            {
                return sharingCode.contains(key);
            }
            else
            {
                return sharingCode.length() == 0;
            }
        }

        /**
         * Adds the key when it is absent and removes it when present.
         */
        public void toggleKey()
        {
            if (sharingCode.contains(key))
            {
                sharingCode = sharingCode.replace(key, "");
            }
            else
            {
                sharingCode = sharingCode.concat(key);
            }
        }
    }

    /**
     * A titled list of cells.
     */
    private class ShareCellGroupData
    {
        public String title;
        public ArrayList<ShareCellData> elements;

        public ShareCellGroupData(String title, ArrayList<ShareCellData> elements)
        {
            this.title = title;
            this.elements = elements;
        }
    }

    // Handler definitions
    private Handler friendListHandler = new Handler();
    /**
     * Used by the group reply to ask for friends 100 ms later.
     */
    private Runnable requestFriendListRunnable = new Runnable()
    {
        public void run()
        {
            requestFriendList();
        }
    };

    /**
     * Used by the friend reply to ask for tuners 100 ms later.
     */
    private Handler tunerListHandler = new Handler();
    private Runnable requestTunerListRunnable = new Runnable()
    {
        public void run()
        {
            requestTunerList();
        }
    };

    // Network functions
    @Override
    public void notifyWeb(WebRequestData requestData) {
        // A friends-updated event refetches only the friend list, which then chains to tuners. Any
        // other event is handled only when the reply is valid, and it is then dispatched by
        // command name.
        if (requestData.getCommand() == WebEvent.WEB_UPDATED_FRIENDS)
        {
            requestFriendList();
        }
        else
        {
            if (requestData.getResponseResult() == WebReply.WEB_REPLY_VALID)
            {
                if (requestData.getCommandString().equalsIgnoreCase("appGroupList")) {
                    String theData = new String(requestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    // The reply is a status field followed by records separated by "$$$", and
                    // fields inside a record are separated by "||". A group record holds id, name,
                    // description and access flag, and the ids are parsed with Integer.parseInt.
                    String[] theOtherGroups = theData.split("\\$\\$\\$");

                    // Cleared before the status check, so a reply whose status is not "1" leaves
                    // an empty list, and the placeholder row shows.
                    groups.clear();

                    // Only a leading "1" lets the records after it be read.
                    if (theOtherGroups[0].equalsIgnoreCase("1")) {
                        for (int i = 1; i < theOtherGroups.length; i++) {
                            String[] theStrings = theOtherGroups[i].split("\\|\\|");
                            GroupData tg = new GroupData();
                            tg.setGroupID(Integer.parseInt(theStrings[0]));
                            tg.setGroupName(theStrings[1]);
                            tg.setGroupDescription(theStrings[2]);
                            tg.setGroupAccessFlag(Integer.parseInt(theStrings[3]));
                            groups.add(tg);
                        }
                    }

                    // Any valid list reply marks the status as determined, so a later resume
                    // without a user goes back instead of showing login again.
                    hasDeterminedInternetStatus = true;

                    adapter.notifyDataSetChanged();

                    // Expands the groups section only when the mode includes groups, since
                    // groupsSection is -1 otherwise.
                    if ((sharingMode & SHARE_MODE_GROUPS) > 0) {
                        table.expandGroup(groupsSection);
                    }

                    // Schedules the next link of the chain after cancelling any pending friend
                    // request, so one group reply triggers at most one friend fetch.
                    if (friendListHandler != null) friendListHandler.removeCallbacks(requestFriendListRunnable);
                    friendListHandler = new Handler();
                    friendListHandler.postDelayed(requestFriendListRunnable, 100);
                }

                if (requestData.getCommandString().equalsIgnoreCase("appFriendList")) {

                    String theData = new String(requestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] theOtherFriends = theData.split("\\$\\$\\$");
                    // Friend records carry uid, user name, full name, access flag and owner; the
                    // owner field drives the "ownerFiltered" check.
                    friends.clear();

                    // A status other than "1" leaves the friend list empty.
                    if (theOtherFriends[0].equalsIgnoreCase("1")) {

                        for (int i = 1; i < theOtherFriends.length; i++) {

                            String[] theStrings = theOtherFriends[i].split("\\|\\|");
                            UserData tu = new UserData();
                            tu.setUid(Integer.parseInt(theStrings[0]));
                            tu.setUserName(theStrings[1]);
                            tu.setFullName(theStrings[2]);
                            tu.setGroupAccessFlag(Integer.parseInt(theStrings[3]));
                            tu.setOwner(Integer.parseInt(theStrings[4]));
                            friends.add(tu);
                        }
                    }

                    hasDeterminedInternetStatus = true;

                    adapter.notifyDataSetChanged();

                    if ((sharingMode & SHARE_MODE_FRIENDS) > 0)
                    {
                        table.expandGroup(friendsSection);
                    }

                    // The friend reply always schedules the tuner fetch, even when the mode has no
                    // tuner section.
                    if (tunerListHandler != null) tunerListHandler.removeCallbacks(requestTunerListRunnable);
                    tunerListHandler = new Handler();
                    tunerListHandler.postDelayed(requestTunerListRunnable, 100);

                }

                if (requestData.getCommandString().equalsIgnoreCase("appTunerList")) {

                    String theData = new String(requestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] theOtherTuners = theData.split("\\$\\$\\$");
                    // Tuner records carry uid, user name and full name, and only those fields are
                    // read.
                    tuners.clear();

                    if (theOtherTuners[0].equalsIgnoreCase("1")) {

                        for (int i = 1; i < theOtherTuners.length; i++) {
                            String[] theStrings = theOtherTuners[i].split("\\|\\|");
                            UserData tu = new UserData();
                            tu.setUid(Integer.parseInt(theStrings[0]));
                            tu.setUserName(theStrings[1]);
                            tu.setFullName(theStrings[2]);
                            tuners.add(tu);
                        }
                    }

                    // The list is stored even when the mode has no tuner section; only the redraw
                    // below depends on the mode.
                    hasDeterminedInternetStatus = true;

                    // This last reply in the chain also notifies the adapter.
                    if ((sharingMode & SHARE_MODE_TUNERS) > 0)
                    {
                        table.expandGroup(tunersSection);
                        table.invalidate();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sends only the current uid; the reply arrives in notifyWeb under the command name
     * "appGroupList".
     */
    private void requestGroupList() {
        HashMap<String, String> postParams = new HashMap<String, String>();
        // The uid is formatted with a fixed locale, so the digits sent do not depend on the
        // device's locale settings.
        postParams.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));

        WebDataModel.getSharedInstance().requestCommand("appGroupList", WebEvent.WEB_GOT_REGISTRATION, postParams, this);
    }

    /**
     * Sends the uid and the share filter, which are both needed for the server-side owner
     * filtering that matches the client check.
     */
    private void requestFriendList() {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        postParams.put("filter", shareFilter);

        // The owner parameter is added only when an override is set; otherwise the request carries
        // just uid and filter.
        if (overriddenOwner != 0)
        {
            postParams.put("owner", String.format(Locale.CANADA, "%d", overriddenOwner));
        }

        WebDataModel.getSharedInstance().requestCommand("appFriendList", WebEvent.WEB_GOT_REGISTRATION, postParams, this);
    }

    /**
     * Built the same way as the friend request; its reply is the last link of the chain and the
     * only one that does not schedule another request.
     */
    private void requestTunerList() {
        HashMap<String, String> postParams = new HashMap<String, String>();
        postParams.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        postParams.put("filter", shareFilter);

        if (overriddenOwner != 0)
        {
            postParams.put("owner", String.format(Locale.CANADA, "%d", overriddenOwner));
        }

        WebDataModel.getSharedInstance().requestCommand("appTunerList", WebEvent.WEB_GOT_REGISTRATION, postParams, this);
    }
}
