/*
 * Builds a screen for editing a group's member list: a name field, a validate button, a status
 * notice, an expandable list of members and a delete button, all created in code. Validating sends
 * an "appGroupMemberCheck" request, and notifyWeb handles the reply by appending the returned user
 * with write access, unless the user name is already listed. A 500 ms timer shows a "validating"
 * notice, but only while a reply is still pending. The user selects a member row by tapping it.
 * The selected row then shows write and mod toggles that flip bits in that member's access flag,
 * and the delete button appears so the member can be removed. Every change is made in place on the
 * list passed to setGroupMembers.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registered as the WebDataListener for its own member-check request, so replies arrive through
 * notifyWeb.
 */
public class EditMembersFragment extends BaseFragment implements WebDataListener {
    private TextView titleLabel;
    private GroupAdapter adapter;
    private ExpandableListView table;
    /**
     * Position in groupMembers of the tapped row, or -1 when no row is selected. The delete button
     * and the write/mod toggles all act on this index.
     */
    private int selectedIndex = -1;
    /**
     * Must be set before the list is laid out, because the adapter reads its size and entries
     * directly.
     */
    private ArrayList<UserData> groupMembers;
    private Button validateButton;
   private Button deleteButton;
    /**
     * Doubles as the "reply still pending" marker: notifyWeb sets it to null, and
     * validateTimerEnded does nothing once it is null.
     */
    private Handler handler = new Handler();
    /**
     * Shared notice line for errors (red), the pending-check message and the success message
     * (green).
     */
    private TextView enterValidValue;

    /**
     * Stores the caller's list itself, so additions, removals and flag changes made here are
     * visible to the caller.
     */
    public void setGroupMembers(ArrayList<UserData> groupMembers) {
        this.groupMembers = groupMembers;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout viewContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
        viewContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        final EditText newMemberName = new EditText(getBaseActivity());
        enterValidValue = new TextView(getBaseActivity());
        UserData user = WebDataModel.getSharedInstance().getUser();
        // Overwrites the full name of the shared current user with its user name, so the user
        // object is changed every time this view is built.
        user.setFullName(user.getUserName());
        adapter = new GroupAdapter(getBaseActivity());
        validateButton = new Button(getBaseActivity());
        deleteButton = new Button(getBaseActivity());



        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        table.setAdapter(adapter);
        // The adapter always has exactly one group, so expanding group 0 shows every member row at
        // once.
        table.expandGroup(0);
        table.setClickable(true);
        table.setEnabled(true);
        table.setGroupIndicator(null);
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView adapterView, View view, int groupPosition, int i, long l) {
                deleteButton.setVisibility(View.VISIBLE);
                selectedIndex = i;
                table.invalidate();
                adapter.notifyDataSetChanged();

                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });



        TextView titleView = new TextView(getBaseActivity());


        // The prompt is real text rather than a hint, so it is grey until the first tap on the
        // field clears it.
        newMemberName.setText(GlobalFunctions.getStringRessource(R.string.member_add_field));
        newMemberName.setTextColor(Color.GRAY);
        newMemberName.setGravity(Gravity.CENTER);
        newMemberName.setBackgroundColor(Color.TRANSPARENT);

        newMemberName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                newMemberName.setText("");
                // Uses INVISIBLE rather than GONE, so the delete button keeps its space in the
                // layout.
                deleteButton.setVisibility(View.INVISIBLE);
            }
        });
        // Keeps a reference to the fragment for use inside the anonymous click listener below.
        final EditMembersFragment listener = this;
        enterValidValue.setVisibility(View.INVISIBLE);
        enterValidValue.setGravity(Gravity.CENTER);
        enterValidValue.setTextColor(Color.RED);

        validateButton.setText(GlobalFunctions.getStringRessource(R.string.validate_string));
        validateButton.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        validateButton.setBackgroundColor(Color.TRANSPARENT);
        validateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only an exactly empty field is rejected locally; any other text, whitespace
                // included, is sent to the server.
                if (newMemberName.getText().toString().equalsIgnoreCase("")) {
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setText(R.string.member_error_invalid_name);
                    enterValidValue.setTextColor(Color.RED);
                } else {
                    // ask the server whether the entered name is a valid member
                    HashMap<String, String> args = new HashMap<String, String>();
                    args.put("name", newMemberName.getText().toString());
                    // The request carries the typed name, addFriend set to "NO" and the current
                    // user's uid as decimal text.
                    args.put("addFriend", "NO");
                    args.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
                    // The button stays disabled until notifyWeb receives a reply for this command,
                    // which blocks a second request while one is pending.
                    validateButton.setEnabled(false);
                    // A fresh handler is created on each request, because notifyWeb sets the field
                    // to null once a reply arrives.
                    handler = new Handler();
                    handler.postDelayed(runnable, 500L);
                    WebDataModel.getSharedInstance().requestCommand("appGroupMemberCheck", WebEvent.WEB_GOT_REGISTRATION, args, listener);
                }

            }
        });
        deleteButton.setText(GlobalFunctions.getStringRessource(R.string.delete));
        deleteButton.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        deleteButton.setBackgroundColor(Color.TRANSPARENT);
        // Stays hidden until a member row is tapped.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Selecting the first row, index 0, shows a toast about removing yourself before
                // the confirmation dialog opens.
                if(selectedIndex == 0){
                    Toast.makeText(getBaseActivity(), GlobalFunctions.getStringRessource(R.string.ramove_yourself), Toast.LENGTH_LONG).show();
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getBaseActivity());
                alertDialogBuilder.setTitle(getBaseActivity().getString(R.string.warning_member_delete));
                alertDialogBuilder.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the selected member from the caller's list, then clears the
                        // selection and hides the button, because the old index no longer refers
                        // to the same member.
                        groupMembers.remove(selectedIndex);
                        selectedIndex = -1;
                        deleteButton.setVisibility(View.GONE);
                        table.invalidate();
                        adapter.notifyDataSetChanged();
                    }
                });
                alertDialogBuilder.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                table.invalidate();
                // Runs as soon as the dialog is shown, before the user has chosen OK or Cancel.
                adapter.notifyDataSetInvalidated();
            }
        });


        titleView.setText(GlobalFunctions.getStringRessource(R.string.member_edit_string));
        titleView.setTextColor(GlobalFunctions.colorForText());
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);


        // Stacked from top to bottom: title (50 dp), name field, notice, validate button (44 dp
        // each), member list, delete button.
        viewContainer.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        viewContainer.addView(newMemberName, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        viewContainer.addView(enterValidValue, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        viewContainer.addView(validateButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // Zero height with weight 1 lets the list take all the vertical space the fixed-height
        // rows leave.
        viewContainer.addView(table, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        viewContainer.addView(deleteButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        return finalizeFragment(viewContainer);
    }

    /**
     * Handles replies for the member-check command only. In both branches the button is re-enabled
     * and the pending timer is cancelled, so the "validating" notice cannot appear after a reply.
     */
    @Override
    public void notifyWeb(WebRequestData data) {
        // A failed member check only re-enables the button and clears the notice; other commands
        // are ignored here.
        if (data.getResponseResult() != WebReply.WEB_REPLY_VALID && "appGroupMemberCheck".equalsIgnoreCase(data.getCommandString())) {
            validateButton.setEnabled(true);
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            handler = null;
            // A non-valid reply simply hides the notice, so the user gets no error text in that
            // case.
            enterValidValue.setVisibility(View.INVISIBLE);
        }
        if (data.getResponseResult() == WebReply.WEB_REPLY_VALID && data.getCommandString().equalsIgnoreCase("appGroupMemberCheck")) {
            enterValidValue.setTextColor(Color.RED);
            validateButton.setEnabled(true);
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            handler = null;

            // The reply body is decoded as UTF-8 text. An empty body means the server found no
            // such member.
            String test = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
            if (test.equalsIgnoreCase("")) {
                enterValidValue.setVisibility(View.VISIBLE);
                enterValidValue.setText(R.string.member_error_invalid_name, null);
            } else {
                // reply format: userName||uid||fullName
                String[] comps = test.split("\\|\\|");
                // Example: "alice||42||Alice A" splits into ["alice", "42", "Alice A"], giving
                // user name alice and uid 42. The second part must parse as an int, and at least
                // three parts must be present.
                String userName = comps[0];
                int uid = Integer.parseInt(comps[1]);
                String fullname = comps[2];

                // Compares against every current member by user name, ignoring case, so "Alice"
                // counts as a duplicate of "alice".
                boolean alreadyMember = false;
                for (UserData user : groupMembers) {
                    if (user.getUserName().equalsIgnoreCase(userName)) {
                        alreadyMember = true;
                    }
                }

                if (alreadyMember) {
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setText(R.string.member_error_duplicate_member, null);

                } else {
                    UserData newMember = new UserData();
                    newMember.setUserName(userName);
                    newMember.setUid(uid);
                    newMember.setFullName(fullname);
                    // New members start with the write bit only, which means no read or mod bit
                    // and never owner.
                    newMember.setGroupAccessFlag(ManageGroupsFragment.GROUP_ACCESS_WRITE);

                    groupMembers.add(newMember);
                    table.invalidate();
                    enterValidValue.setText(R.string.add_member_string);
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setTextColor(GlobalFunctions.colorForGreen());
                    // Collapsing and re-expanding the only group makes the list rebuild its rows,
                    // so the appended member appears without a call to notifyDataSetChanged.
                    table.collapseGroup(0);
                    table.expandGroup(0);
                }
            }
        }
    }

    /**
     * Runs 500 ms after a validate tap. If the reply came first, the handler is null and nothing
     * is shown; otherwise the green pending message appears until notifyWeb replaces or hides it.
     */
    private void validateTimerEnded() {
        if (handler == null) {
            return;
        }
        enterValidValue.setVisibility(View.VISIBLE);
        enterValidValue.setText(R.string.validate_member_string);
        enterValidValue.setTextColor(GlobalFunctions.colorForGreen());
    }

    /**
     * A single shared instance, so removeCallbacks in notifyWeb cancels exactly the callback
     * posted by the validate button.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            validateTimerEnded();
        }
    };

    /**
     * Every back press returns SWITCH_EMPTY, regardless of the screen's state.
     */
    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_EMPTY;
    }

    // access flags: 1 = read, 2 = write, 4 = mod, 8 = owner
    private Spanned textForStatus(UserData cData) {
        Spanned dataText;
        // The owner bit takes priority: an owner's cell shows only "OWN" in the text color,
        // whatever other bits are set.
        if ((cData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_OWNER) > 0) {
            dataText = Html.fromHtml(String.format(Locale.CANADA, "<font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForText(), "OWN"));
        } else {
            // Each label is green when its bit is set and grey (808080) otherwise. For example,
            // flag 2 shows grey "r", green "w" and grey "mod".
            dataText = Html.fromHtml(String.format(Locale.CANADA, "<font color ='#%s'>r</font> / <font color ='#%s'>w</font><br /><font color ='#%s'>mod</font>",
                    (cData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_READ) > 0 ? GlobalFunctions.colorCodeForGreen() : "808080",
                    (cData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_WRITE) > 0 ? GlobalFunctions.colorCodeForGreen() : "808080",
                    (cData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_MOD) > 0 ? GlobalFunctions.colorCodeForGreen() : "808080"));
        }
        return dataText;
    }

    /**
     * Adapter with one fixed group, the "members" header, whose children are the entries of
     * groupMembers in list order. Rows are rebuilt from the fragment's fields on every bind.
     */
    private class GroupAdapter extends BaseExpandableListAdapter {
        private Context ctx;
        private boolean isOpen = false;
        private String newGroupName = "";
        private String desc = "";


        public GroupAdapter(Context context) {
            super();
            ctx = context;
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
            // Because the group count is fixed at 1, this never reports empty, even with no
            // members.
            return getGroupCount() == 0;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Reads the fragment's list live, so any add or remove shows up on the next layout
            // pass.
            return groupMembers.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The group object, child objects and ids are fixed placeholders. Rows are bound by
            // position, not through these values.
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
        public int getGroupCount() {
            // A single group holds all members, which is why the fragment refers to group 0 in
            // every expand and collapse call.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Builds the header row once and reuses it. On each bind it resets the title and shows the
         * divider only when there are members.
         */
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout rowContainer;
            // The layout is built only for a new row. The code after this block finds its parts by
            // child index: the header is at 0 and the divider at 1.
            if (convertView == null) {
                rowContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());

                AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                rowContainer.setLayoutParams(p);
                LinearLayout headerContainer = GlobalFunctions.createHorizontalLayout(ctx);
                AbsListView.LayoutParams headerContainerParams = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        GlobalFunctions.getDIP(ctx, 88));

                headerContainer.setLayoutParams(headerContainerParams);
                View spaceView = new View(ctx);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), ViewGroup.LayoutParams.MATCH_PARENT);
                spaceView.setLayoutParams(spaceParams);

                titleLabel = new TextView(getBaseActivity());
                titleLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, getString(R.string.table_title_members));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                titleLabel.setLayoutParams(layout);
                titleLabel.setBackgroundColor(Color.TRANSPARENT);
                titleLabel.setTextSize(22);

                headerContainer.addView(spaceView);
                headerContainer.addView(titleLabel);

                // The 55 dp top padding pushes the title toward the bottom of the 88 dp header.
                titleLabel.setPadding(0, GlobalFunctions.getDIP(ctx, 55), 0, 0);
                titleLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // Clicking the title only resets its background to transparent.
                      titleLabel.setBackgroundColor(Color.TRANSPARENT);
                    }
                });

                View border = new View(getBaseActivity());
                border.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
                if (!GlobalFunctions.useLightDisplayMode()) {
                    border.setBackgroundColor(Color.WHITE);
                } else {
                    border.setBackgroundColor(Color.BLACK);
                }

                rowContainer.addView(headerContainer);
                rowContainer.addView(border);
                convertView = rowContainer;
            }

            // A recycled row has the same child order as a new one, so these index lookups work in
            // both cases.
            rowContainer = (LinearLayout) convertView;
            LinearLayout headerContainer = (LinearLayout) rowContainer.getChildAt(0);
            TextView memberCell = (TextView) headerContainer.getChildAt(1);
            View leftBorder = rowContainer.getChildAt(1);
            if (groupPosition == 0) {
                memberCell.setText(getString(R.string.table_title_members));
            }
            if (getChildrenCount(groupPosition) == 0) {
                leftBorder.setVisibility(View.GONE);

            } else {
                leftBorder.setVisibility(View.VISIBLE);
            }

            // The header row is disabled every time it is bound.
            convertView.setEnabled(false);

            return convertView;
        }

        /**
         * These getters return the initial values of fields that nothing in this class changes: an
         * empty name, an empty description and false.
         */
        public String getNewGroupName() {
            return newGroupName;
        }

        public String getDesc() {
            return desc;
        }

        public boolean getIsOpen() {
            return isOpen;
        }


        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout rowContainer;
            // A row has four children in fixed order: the header (name plus status cell), the
            // write line, the mod line and the divider. The rebind code below relies on these
            // indices.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            // childPosition maps directly to an entry in groupMembers.
            final UserData cGroupUserData = groupMembers.get(childPosition);
            if (convertView == null) {
                rowContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
                rowContainer.setLayoutParams(layoutParams);

                LinearLayout headerContainer = GlobalFunctions.createHorizontalLayout(ctx);
                headerContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
                TextView infoButton = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");

                LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);

                // RW Mod Options
                final LinearLayout modLineLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                final LinearLayout writeLineLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

                infoButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);

                modLineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                CheckBox modCheckBox = new CheckBox(getBaseActivity());
                CheckBox writeCheckBox = new CheckBox(getBaseActivity());

                TextView modLabel = new TextView(getBaseActivity());
                TextView writeLabel = new TextView(getBaseActivity());
                modLabel.setText(R.string.group_member_cell_mod_option);
                modLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                modLabel.setGravity(Gravity.CENTER_VERTICAL);
                writeLabel.setText(R.string.group_member_cell_write_option);
                writeLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                writeLabel.setGravity(Gravity.CENTER_VERTICAL);

                // The check boxes ignore taps themselves, so a tap anywhere on a line reaches the
                // line's listener, which flips the flag and the box together.
                modCheckBox.setClickable(false);
                writeCheckBox.setClickable(false);
                modLineLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // toggle the mod flag and its check box
                        UserData subSelectedData = groupMembers.get(selectedIndex);
                        // The listener uses selectedIndex rather than this row's position. The
                        // lines are visible only on the selected row, so the two match. XOR
                        // toggles one bit: flag 2 becomes 6 after the first tap and 2 after the
                        // second.
                        subSelectedData.setGroupAccessFlag(subSelectedData.getGroupAccessFlag() ^ ManageGroupsFragment.GROUP_ACCESS_MOD);
                        LinearLayout targetLayout = (LinearLayout) view;
                        CheckBox targetBox = (CheckBox) targetLayout.getChildAt(1);
                        targetBox.toggle();

                        table.invalidate();
                        adapter.notifyDataSetChanged();

                    }
                });
                writeLineLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // toggle the write flag and its check box
                        UserData subSelectedData = groupMembers.get(selectedIndex);
                        subSelectedData.setGroupAccessFlag(subSelectedData.getGroupAccessFlag() ^ ManageGroupsFragment.GROUP_ACCESS_WRITE);
                        LinearLayout targetLayout = (LinearLayout) view;

                        CheckBox targetBox = (CheckBox) targetLayout.getChildAt(1);
                        targetBox.toggle();

                        table.invalidate();
                        adapter.notifyDataSetChanged();
                    }
                });

                // status label
                TextView buttonCell = GlobalFunctions.createLabel(ctx, 12, Gravity.CENTER, "");
                cellLayout.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                infoButton.setLayoutParams(cellLayout);
                infoButton.setBackgroundColor(Color.TRANSPARENT);
                infoButton.setTextColor(GlobalFunctions.colorForText());
                LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                buttonLayout.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                infoButton.setTextColor(GlobalFunctions.colorForText());

                LinearLayout buttonContainer = GlobalFunctions.createHorizontalLayout(ctx);
                buttonContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                buttonContainer.addView(infoButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                buttonContainer.addView(buttonCell, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 44), ViewGroup.LayoutParams.MATCH_PARENT));


                headerContainer.addView(buttonContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

                View headerBorder = new View(getBaseActivity());
                if (!GlobalFunctions.useLightDisplayMode()) {
                    headerBorder.setBackgroundColor(Color.WHITE);
                } else {
                    headerBorder.setBackgroundColor(Color.BLACK);
                }
                modLineLayout.addView(modLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                modLineLayout.addView(modCheckBox, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), ViewGroup.LayoutParams.MATCH_PARENT));

                writeLineLayout.addView(writeLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                writeLineLayout.addView(writeCheckBox, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), ViewGroup.LayoutParams.MATCH_PARENT));

                rowContainer.addView(headerContainer);
                rowContainer.addView(writeLineLayout);
                rowContainer.addView(modLineLayout);
                rowContainer.addView(headerBorder);

                convertView = rowContainer;
            }
            table.setClickable(true);


            // Reached for both new and recycled rows. Every value below is re-applied from the
            // member at childPosition, so a reused row shows no stale state.
            rowContainer = (LinearLayout) convertView;
            LinearLayout headerContainer = (LinearLayout) rowContainer.getChildAt(0);
            LinearLayout buttonContainer = (LinearLayout) headerContainer.getChildAt(0);
            TextView infoLabel = (TextView) buttonContainer.getChildAt(0);
            TextView buttonCell = (TextView) buttonContainer.getChildAt(1);
            TextView descLabel = new TextView(getBaseActivity());
            descLabel.setText("");

            LinearLayout writeLineLayout = (LinearLayout) rowContainer.getChildAt(1);
            LinearLayout modLineLayout = (LinearLayout) rowContainer.getChildAt(2);
            CheckBox modCheckBox = (CheckBox) modLineLayout.getChildAt(1);
            CheckBox writeCheckBox = (CheckBox) writeLineLayout.getChildAt(1);

            // The selected row's name uses the selected-text color, and every other row uses the
            // normal text color.
            if (selectedIndex == childPosition) {
                infoLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            } else {
                infoLabel.setTextColor(GlobalFunctions.colorForText());
            }

            // The box states are re-derived from the flag on each bind, which keeps them in sync
            // after a toggle triggers notifyDataSetChanged.
            modCheckBox.setChecked((cGroupUserData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_MOD) > 0);
            writeCheckBox.setChecked((cGroupUserData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_WRITE) > 0);

            infoLabel.setText(cGroupUserData.getUserName());
            buttonCell.setText(textForStatus(cGroupUserData));
            // the owner's rights cannot be edited
            if (selectedIndex == childPosition && ((cGroupUserData.getGroupAccessFlag() & ManageGroupsFragment.GROUP_ACCESS_OWNER) == 0)) {
                // The toggle lines appear only on the selected row and stay hidden for an owner,
                // even when selected. Every other row collapses them with GONE.
                modLineLayout.setVisibility(View.VISIBLE);
                writeLineLayout.setVisibility(View.VISIBLE);
            } else {
                modLineLayout.setVisibility(View.GONE);
                writeLineLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
