/*
 * Shows the user's groups as rows under one expandable-list header and lets them create, edit,
 * join, reject or leave a group through web requests. When the fragment is born, checkInternet
 * starts an online check. If there is no connection, the fragment goes back to its caller. If no
 * user is logged in (uid -1), it opens the login screen; otherwise it asks for the group list.
 * Every reply arrives in notifyWeb and is routed by its command string. Tapping a row sets
 * currentGroup and selectedIndex, and setupBars then picks the bottom-bar buttons from that
 * group's access bits.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ManageGroupsFragment extends BaseFragment implements WebDataListener {
    /**
     * Bottom bar that always holds only the create button; editGroupsTab above it holds the
     * buttons for the selected group.
     */
    private ToolBarView createTab;
    private ToolBarView editGroupsTab;
    /**
     * The same list object as ShareSelectionFragment.groups, so the clear and add calls in
     * notifyWeb also change the list that class sees.
     */
    private ArrayList<GroupData> groups;
    private Button createButton;
    private Button editButton;
    private Button joinButton;
    private Button rejectButton;
    private Button leaveButton;
    private TextView titleLabel;
    private ExpandableListView table;
    private GroupAdapter adapter;
    /**
     * Group that the join, reject, leave and edit requests act on; it is null until a row is
     * tapped or setCurrentGroup is called.
     */
    private GroupData currentGroup = null;
    /**
     * Index of the highlighted row in groups; -1 matches no child position, so no row is
     * highlighted.
     */
    private int selectedIndex = -1;
    /**
     * Set once an online check comes back with internet; after that, checkInternet decides from
     * the login state alone and sends no new check.
     */
    private boolean hasDeterminedInternetStatus = false;


    /**
     * Access bits, combined with OR: for example READ|MOD = 1|4 = 5, and READ|OWNER = 1|8 = 9.
     */
    public static final int GROUP_ACCESS_READ = (1 << 0);
    public static final int GROUP_ACCESS_WRITE = (1 << 1);
    public static final int GROUP_ACCESS_MOD = (1 << 2);
    public static final int GROUP_ACCESS_OWNER = (1 << 3);


    public ManageGroupsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first, because every view below is built with getBaseActivity() as its context.
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout result = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new GroupAdapter(getBaseActivity());
        adapter.notifyDataSetChanged();

        // buttons
        createTab = new ToolBarView(getBaseActivity());
        editGroupsTab = new ToolBarView(getBaseActivity());
        createButton = new Button(getBaseActivity());
        joinButton = new Button(getBaseActivity());
        rejectButton = new Button(getBaseActivity());
        leaveButton = new Button(getBaseActivity());
        // Keeps a reference to the shared list rather than a copy; the adapter reads rows straight
        // from it.
        groups = ShareSelectionFragment.groups;
        editButton = new Button(getBaseActivity());

        //table
        table = GlobalFunctions.createExpandableListView(this.getBaseActivity());
        table.setAdapter(adapter);
        // The adapter reports exactly one section, and expanding it is what makes the group rows
        // visible.
        table.expandGroup(0);
        table.setGroupIndicator(null);
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                editButton.setVisibility(View.VISIBLE);
                editGroupsTab.setVisibility(View.VISIBLE);
                // There is only one section, so childPosition indexes groups directly.
                currentGroup = groups.get(childPosition);
                selectedIndex = childPosition;
                table.invalidate();
                adapter.notifyDataSetChanged();
                // Rebuilds the edit bar so its buttons match the newly selected group's access
                // bits.
                setupBars();
                return false;
            }
        });
        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The only section is collapsed and re-expanded, and returning true keeps the
                // list's own header-tap handling from running afterwards.
                table.collapseGroup(0);
                table.expandGroup(0);
                return true;
            }
        });
        groups = ShareSelectionFragment.groups;
        createButton.setText(R.string.create_string);
        createButton.setTextSize(18);
        // Opens the group editor without setOriginalGroup, unlike the edit path that runs through
        // the appGroupInfo reply.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupEditFragment groupEditFragment = new GroupEditFragment();
                groupEditFragment.setCaller(getThis());
                groupEditFragment.setReturnDestination(getScreenDestination());
                getBaseActivity().switchFragment(groupEditFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        editButton.setText(R.string.edit_string);
        editButton.setTextSize(18);
        editButton.setVisibility(View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is not opened here; it opens only when the appGroupInfo reply has
                // filled in currentGroup's details and members.
                requestGroupInfo();
            }
        });
        joinButton.setText(R.string.join_string);
        joinButton.setTextSize(18);
        joinButton.setVisibility(View.VISIBLE);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinGroup();
            }
        });
        rejectButton.setText(R.string.reject_string);
        rejectButton.setTextSize(18);
        rejectButton.setVisibility(View.VISIBLE);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectGroup();
            }
        });
        leaveButton.setText(R.string.leave_string);
        leaveButton.setTextSize(18);
        leaveButton.setVisibility(View.VISIBLE);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leaveGroup();
            }
        });


        createTab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        createTab.setVisibility(View.VISIBLE);
        createTab.setGravity(Gravity.BOTTOM);

        editGroupsTab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // INVISIBLE still reserves the bar's 44 dip until a row is tapped; onResume later sets it
        // to GONE.
        editGroupsTab.setVisibility(View.INVISIBLE);
        editGroupsTab.setGravity(Gravity.BOTTOM);

        // A height of 0 with weight 2 makes the list take all the space left above the two
        // fixed-height bars.
        result.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
        result.addView(editGroupsTab);
        result.addView(createTab);
        // On first build currentGroup is normally null, so only the create button is added.
        setupBars();
        return finalizeFragment(result);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        checkInternet();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again on every resume. The edit bar is hidden and the highlight
        // cleared, but currentGroup keeps its value.
        requestGroupList();
        editGroupsTab.setVisibility(View.GONE);
        selectedIndex = -1;
        // Invalidated, not just changed, so the list rebuilds every row and drops the old
        // highlight colour.
        adapter.notifyDataSetInvalidated();
        table.invalidate();
    }


    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return this.getCaller();
    }


    @Override
    public void notifyWeb(WebRequestData webRequestData) {
        if (webRequestData.getCommand() == WebEvent.WEB_ONLINE_CHECK) {
            if (webRequestData.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
                // Without internet the screen cannot load anything, so it returns to the caller.
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
            } else {
                hasDeterminedInternetStatus = true;
                // A uid of -1 means no logged-in user. The login screen replaces this one, and
                // since this fragment is its caller, the user can come back here after logging in.
                if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
                    WebLoginFragment loginFragment = new WebLoginFragment();
                    loginFragment.setCaller(this);
                    loginFragment.setReturnDestination(BaseDestination.LEFT);
                    getBaseActivity().switchFragment(loginFragment, BaseDestination.LEFT, BaseDirection.REPLACE);
                } else {
                    requestGroupList();
                }
            }
        }
        // Only valid registration-type replies are handled, and any other reply is ignored. The
        // command string sent in the request selects the branch.
        if (webRequestData.getCommand() == WebEvent.WEB_GOT_REGISTRATION && webRequestData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            if (webRequestData.getCommandString().equalsIgnoreCase("appGroupList")) {
                // The reply is records split on "$$$", and a first element of "1" means the list
                // is valid. Each later record is "id||name||description||access". For example,
                // "1$$$7||Team||Notes||5" gives one group with id 7 and access 5 (read plus mod).
                // A non-numeric id or flag makes parseInt throw, and a record with fewer than four
                // fields throws an index error.
                String[] groupsSepareted = (new String(webRequestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8)).split("\\$\\$\\$");
                // The list is emptied before parsing, so a status other than "1" leaves no groups
                // shown.
                groups.clear();
                adapter.notifyDataSetChanged();
                if (groupsSepareted[0].equalsIgnoreCase("1")) {
                    for (int i = 1; i < groupsSepareted.length; i++) {
                        String[] data = groupsSepareted[i].split("\\|\\|");
                        GroupData g = new GroupData();
                        g.setGroupID(Integer.parseInt(data[0]));
                        g.setGroupName(data[1]);
                        g.setGroupDescription(data[2]);
                        g.setGroupAccessFlag(Integer.parseInt(data[3]));
                        groups.add(g);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            if (webRequestData.getCommandString().equalsIgnoreCase("appGroupJoin")) {
                String data = new String(webRequestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                // A reply of "-1" removes the group and clears the selection. Any other reply adds
                // the read bit locally: a flag of 0 becomes 1, so setupBars then offers leave
                // instead of join and reject.
                if (data.equalsIgnoreCase("-1")) {
                    groups.remove(currentGroup);
                    currentGroup.setGroupAccessFlag(-1);
                    currentGroup = null;
                    selectedIndex = -1;
                } else {
                    currentGroup.setGroupAccessFlag(currentGroup.getGroupAccessFlag() | GROUP_ACCESS_READ);

                }
                table.invalidate();
                adapter.notifyDataSetChanged();
                setupBars();
            }
            // The reply is "|||"-separated chunks: name, description, an open flag where 1 means
            // open, and a member list. The member list is split on "$$$", element 0 is skipped,
            // and each member is "username||full name||uid||access". This branch needs
            // currentGroup to be set.
            if (webRequestData.getCommandString().equalsIgnoreCase("appGroupInfo")) {
                String data = new String(webRequestData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                String[] chunks = data.split("\\|\\|\\|");
                currentGroup.setGroupName(chunks[0]);
                currentGroup.setGroupDescription(chunks[1]);
                currentGroup.setOpenGroup(Integer.parseInt(chunks[2]) == 1);
                // A fresh member list is made on each reply, so repeated edits do not pile up
                // duplicate members.
                currentGroup.setGroupMembers(new ArrayList<UserData>());

                String[] groupsSepareted = chunks[3].split("\\$\\$\\$");
                for (int i = 1; i < groupsSepareted.length; i++) {
                    String[] subData = groupsSepareted[i].split("\\|\\|");
                    UserData u = new UserData();
                    u.setUserName(subData[0]);
                    u.setFullName(subData[1]);
                    u.setUid(Integer.parseInt(subData[2]));
                    u.setGroupAccessFlag(Integer.parseInt(subData[3]));
                    currentGroup.getGroupMembers().add(u);

                }


                GroupEditFragment fragment = new GroupEditFragment();
                fragment.setCaller(this);
                fragment.setReturnDestination(getScreenDestination());
                // The editor receives the same GroupData object, now filled with the fetched
                // details.
                fragment.setOriginalGroup(currentGroup);
                getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);

            }

        }
    }


    /**
     * Lets another screen pick which group the next request acts on.
     */
    public void setCurrentGroup(GroupData currentGroup) {
        this.currentGroup = currentGroup;
    }

    private void checkInternet() {
        // The first call sends an online check, and its reply is handled in notifyWeb. Later calls
        // skip the check and use the stored login state.
        if (!hasDeterminedInternetStatus) {
            WebDataModel.getSharedInstance().requestCommand("onlineCheck", WebEvent.WEB_ONLINE_CHECK, new HashMap<String, String>(), this);

        } else if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
            // When the status is already known and no user is logged in, both branches return to
            // the caller the same way, whatever the device model.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
            } else {
                getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
            }

        } else {
            requestGroupList();

        }
    }

    private void requestGroupList() {
        HashMap<String, String> sendStuff = new HashMap<String, String>();
        // Formatting with a fixed locale keeps the uid in plain digits, whatever locale the device
        // uses.
        sendStuff.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        WebDataModel.getSharedInstance().requestCommand("appGroupList", WebEvent.WEB_GOT_REGISTRATION, sendStuff, this);
    }

    /**
     * Needs a non-null currentGroup; the edit button becomes visible only after a row is tapped.
     */
    private void requestGroupInfo() {
        HashMap<String, String> sendStuff = new HashMap<String, String>();
        sendStuff.put("groupId", String.format(Locale.CANADA, "%d", currentGroup.getGroupID()));
        WebDataModel.getSharedInstance().requestCommand("appGroupInfo", WebEvent.WEB_GOT_REGISTRATION, sendStuff, this);
    }

    private void joinGroup() {

        // Asks to join with the group's current bits plus read. For example, a flag of 0 sends
        // choice 1, and a flag of 4 sends choice 5.
        requestJoinGroup(currentGroup.getGroupAccessFlag() | GROUP_ACCESS_READ);
    }

    private void rejectGroup() {

        // A choice of -1 is the request that both reject and leave send.
        requestJoinGroup(-1);
    }


    /**
     * Leaving first asks for confirmation. The positive button sends the same -1 request as
     * reject, and the group leaves the list only when the appGroupJoin reply arrives.
     */
    private void leaveGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(getBaseActivity().getString(R.string.group_leave_text));
        builder.setPositiveButton(getBaseActivity().getString(R.string.leave_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rejectGroup();
                table.invalidate();
                adapter.notifyDataSetChanged();
                table.expandGroup(0);
            }
        });
        builder.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    /**
     * Sends the user id, the group id and the chosen access value. The appGroupJoin reply then
     * updates or removes currentGroup in notifyWeb.
     */
    private void requestJoinGroup(int access) {
        HashMap<String, String> sendStuff = new HashMap<String, String>();
        sendStuff.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        sendStuff.put("groupId", String.format(Locale.CANADA, "%d", currentGroup.getGroupID()));
        sendStuff.put("choice", String.format(Locale.CANADA, "%d", access));
        WebDataModel.getSharedInstance().requestCommand("appGroupJoin", WebEvent.WEB_GOT_REGISTRATION, sendStuff, this);
    }


    /**
     * Both bars are emptied before buttons are added, so repeated calls never add the same button
     * twice.
     */
    private void setupBars() {
        createTab.removeAllButtons();
        editGroupsTab.removeAllButtons();
        createTab.addButton(createButton);
        if (currentGroup != null) {

            // Without the read bit, the only choices are join (green) and reject (red).
            if ((currentGroup.getGroupAccessFlag() & GROUP_ACCESS_READ) == 0) {
                editGroupsTab.addButton(joinButton);
                joinButton.setTextColor(GlobalFunctions.colorForGreen());
                editGroupsTab.addButton(rejectButton);
                rejectButton.setTextColor(Color.RED);
            } else {

                // Edit needs mod or owner, and leave is offered only to non-owners. For example,
                // flag 9 (read plus owner) shows edit only, and flag 3 (read plus write) shows
                // leave only.
                if ((currentGroup.getGroupAccessFlag() & (GROUP_ACCESS_MOD | GROUP_ACCESS_OWNER)) > 0) {
                    editGroupsTab.addButton(editButton);
                }
                if ((currentGroup.getGroupAccessFlag() & GROUP_ACCESS_OWNER) == 0) {
                    editGroupsTab.addButton(leaveButton);
                }
            }
        }
    }

    /**
     * Adapter with one header section whose children are the entries of groups. Child ids are all
     * 0, and rows read their data straight from groups.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {
        private Context ctx;
        TextView statusText;
        private boolean isOpen = false;
        private String newGroupName = "";
        private String desc = "";


        public GroupAdapter(Context c) {
            ctx = c;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }


        /**
         * Always one section, so the adapter is never empty and group position 0 is the only
         * header.
         */
        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // One child row per group, in list order, which lets a child position be used as a
            // groups index.
            return (groups.size());
        }

        @Override
        public Object getGroup(int groupPosition) {
            return 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return null;

        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


            // The header is built only when no view is recycled. It is a vertical layout holding a
            // horizontal row made of a 15 dip spacer and the title label.
            if (convertView == null) {
                convertView = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout textArea = GlobalFunctions.createHorizontalLayout(ctx);
                textArea.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 88)));
                View v = new View(ctx);
                v.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), ViewGroup.LayoutParams.MATCH_PARENT));
                int textSpace = 1;
                titleLabel = new TextView(getBaseActivity());
                titleLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, getString(R.string.table_title_general));
                titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, textSpace));
                titleLabel.setBackgroundColor(Color.TRANSPARENT);
                titleLabel.setTextSize(22);
                textArea.addView(v);
                textArea.addView(titleLabel);
                // With 55 dip of top padding inside an 88 dip row, the title sits toward the
                // bottom of the header.
                titleLabel.setPadding(0, GlobalFunctions.getDIP(ctx, 55), 0, 0);
                titleLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        titleLabel.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
                ((LinearLayout) convertView).addView(textArea);

            }
            //get the next textview

            TextView n = (TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(0)).getChildAt(1);

            // Reached through the header row's second child, the title text is replaced with the
            // groups title for the only section.
            if (groupPosition == 0) {
                n.setText(getString(R.string.table_title_groups));
            }

            convertView.setEnabled(false);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The view to be shown
            LinearLayout result = null;
            // A new row is a horizontal layout: a name label with weight 1 and a 44 dip "!"
            // marker, wrapped by the table decorator.
            if (convertView == null) {
                result = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView t = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(ctx, 44), 1);
                textParam.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                t.setLayoutParams(textParam);
                t.setBackgroundColor(Color.TRANSPARENT);
                t.setTextColor(GlobalFunctions.colorForText());

                textParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                textParam.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                // This field is overwritten each time a new row is built. Each row's own marker is
                // therefore read back from its views below, not through this field.
                statusText = GlobalFunctions.createLabel(ctx, 24, Gravity.CENTER, "!");
                statusText.setVisibility(View.GONE);
                t.setTextColor(GlobalFunctions.colorForText());
                result.addView(t);
                result.addView(statusText, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 44), ViewGroup.LayoutParams.MATCH_PARENT));
                convertView = GlobalFunctions.createTableDecorator(ctx, result);
            }
            table.setClickable(true);
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, childPosition,
                    getChildrenCount(groupPosition));
            //get the next textview
            TextView n = (TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(1)).getChildAt(0);
            // status marker belonging to this row
            TextView rowStatus = (TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(1)).getChildAt(1);

            TextView textLabel = new TextView(getBaseActivity());
            textLabel.setText("");
            n.setText(groups.get(childPosition).getGroupName());
            // Only the row at selectedIndex gets the selected colour, and every other row is reset
            // because views are reused.
            if (selectedIndex == childPosition) {
                n.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            } else {
                n.setTextColor(GlobalFunctions.colorForText());
            }

            // The "!" shows for groups that lack the read bit, the same groups for which setupBars
            // offers join and reject. INVISIBLE keeps the marker's column width, so the names stay
            // aligned.
            if ((groups.get(childPosition).getGroupAccessFlag() & GROUP_ACCESS_READ) == 0) {
                rowStatus.setVisibility(View.VISIBLE);
            } else {
                rowStatus.setVisibility(View.INVISIBLE);
            }


            table.invalidate();

            return (convertView);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return (true);
        }

        @Override
        public boolean isEmpty() {
            // Always false, because getGroupCount returns 1.
            return (getGroupCount() == 0);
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

}
