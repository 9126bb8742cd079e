/*
 * Runs a screen for managing the user's friends: a name field, a feedback label, a validate
 * button, a one-group expandable list of friends and a delete button. Validating sends an
 * appGroupMemberCheck request through the shared WebDataModel, and deleting the selected row sends
 * appFriendDelete. Both replies come back through notifyWeb, which edits the list and broadcasts a
 * WEB_UPDATED_FRIENDS event. The list is the static ShareSelectionFragment.friends, so changes
 * made here show up wherever that list is read. GroupAdapter draws each friend as a child of group
 * 0 and highlights the row at selectedIndex, and a 500 ms Handler timer shows a pending message
 * only when the check reply is slow.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Acts as its own WebDataListener, so every reply to the commands it sends is routed to notifyWeb
 * on this instance.
 */
public class ManageFriendsFragment extends BaseFragment implements WebDataListener
{
    private GroupAdapter adapter;

    private ExpandableListView table;
    /**
     * Points at the same list object as ShareSelectionFragment.friends once onCreateView runs, so
     * adding here and removing through that static field change one shared list.
     */
    private ArrayList<UserData> members;
    private Button deleteButton;

    private TextView titleLabel;

    private TextView enterValidValue;
    private Button validateButton;

    /**
     * Holds the child position of the highlighted friend, or -1 when nothing is selected;
     * deleteUser() reads the member at this position.
     */
    private int selectedIndex = -1;
    /**
     * Set to a fresh Handler when a check is sent and to null when its reply arrives, so
     * validateTimerEnded can tell whether the reply beat the timer.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable()
    {
        public void run()
        {
            validateTimerEnded();
        }
    };

    /**
     * Remembers which friend an appFriendDelete request was sent for, because the reply carries no
     * member and notifyWeb removes this one.
     */
    private UserData memberToDelete;

    /**
     * Back navigation returns SWITCH_EMPTY whatever the screen state is.
     */
    @Override
    public BaseBackAction onBackPressed()
    {
        return BaseBackAction.SWITCH_EMPTY;
    }

    /**
     * Builds every view in code and wires the listeners; members must be bound before the adapter
     * is first asked for its children.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity) getActivity());

        final LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final EditText newMemberName = new EditText(getBaseActivity());

        enterValidValue = new TextView(getBaseActivity());

        // Shares the list rather than copying it; getChildrenCount and getChildView read members
        // on every layout pass.
        members = ShareSelectionFragment.friends;

        adapter = new GroupAdapter(getBaseActivity());
        table = GlobalFunctions.createExpandableListView(getBaseActivity());
        validateButton = new Button(getBaseActivity());
        deleteButton = new Button(getBaseActivity());

        table.setAdapter(adapter);
        // Opens the only group at once, since friends are shown as its children and the group is
        // never left collapsed.
        table.expandGroup(0);
        table.setClickable(true);
        table.setEnabled(true);
        table.setGroupIndicator(null);

        // A tap on a friend selects it and shows the delete button; notifyDataSetChanged makes
        // getChildView redraw the rows so only the new selection uses the selected text colour.
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id)
            {
                deleteButton.setVisibility(View.VISIBLE);
                selectedIndex = childPos;
                table.invalidate();
                adapter.notifyDataSetChanged();

                return false;
            }
        });

        // Returning true consumes the tap, so the group does not toggle closed; collapsing and
        // re-expanding group 0 just rebuilds its rows.
        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPos, long id)
            {
                table.collapseGroup(0);
                table.expandGroup(0);

                return true;
            }
        });

        newMemberName.setHint(R.string.member_add_field);
        newMemberName.setTextColor(Color.GRAY);
        newMemberName.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        // Tapping the name field empties it and hides the delete button with INVISIBLE, which
        // keeps its space in the layout, unlike the GONE used elsewhere.
        newMemberName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                newMemberName.setText("");
                deleteButton.setVisibility(View.INVISIBLE);
            }
        });

        enterValidValue.setVisibility(View.VISIBLE);
        enterValidValue.setGravity(Gravity.CENTER);
        enterValidValue.setText("");
        enterValidValue.setTextSize(16);
        enterValidValue.setTypeface(GlobalFunctions.getRobotoFont(getBaseActivity(), Typeface.BOLD));

        validateButton.setText(GlobalFunctions.getStringRessource(R.string.validate_string));
        validateButton.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        validateButton.setTextSize(18);
        validateButton.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        final ManageFriendsFragment that = this;
        validateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty field is rejected locally with a red error and no request is sent; any
                // other text, even spaces only, goes to the server.
                if (newMemberName.getText().toString().equals(""))
                {
                    enterValidValue.setVisibility(View.VISIBLE);
                    enterValidValue.setText(R.string.member_error_invalid_name);
                    enterValidValue.setTextColor(Color.RED);
                }
                else
                {
                    HashMap<String, String> parameters = new HashMap<String, String>();

                    parameters.put("name", newMemberName.getText().toString());
                    parameters.put("addFriend", "YES");
                    // Formats the numbers with a fixed locale so the digits do not depend on the
                    // device's default locale.
                    parameters.put("uid", String.format(Locale.CANADA,"%d", WebDataModel.getSharedInstance().getUser().getUid()));
                    parameters.put("owner", String.format(Locale.CANADA,"%d", WebDataModel.getSharedInstance().getUser().getOwner()));
                    parameters.put("userSet", String.format(Locale.CANADA,"%d", GlobalFunctions.customSettings.APP_USERSET()));

                    // The button stays disabled until an appGroupMemberCheck reply re-enables
                    // it. The 500 ms timer shows the pending message only if no reply arrives
                    // first.
                    validateButton.setEnabled(false);
                    // The Runnable field is reused; removeCallbacks in notifyWeb needs this same
                    // instance to cancel the pending post.
                    handler = new Handler();
                    handler.postDelayed(runnable, 500);

                    // The reply arrives later in notifyWeb; this listener is passed so that the
                    // reply comes back to this fragment.
                    WebDataModel.getSharedInstance().requestCommand("appGroupMemberCheck", WebEvent.WEB_GOT_REGISTRATION, parameters, that);
                }
            }
        });

        deleteButton.setText(GlobalFunctions.getStringRessource(R.string.delete));
        deleteButton.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        deleteButton.setTextSize(18);
        deleteButton.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        // Starts hidden and takes no space until a friend is tapped.
        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deleteUser();
            }
        });

        // compose screen with title, content to show and buttons
        layout.addView(GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.friend_management)), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        layout.addView(newMemberName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(enterValidValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(validateButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        // Height 0 with weight 1 lets the list fill whatever height the fixed 44 dp rows leave
        // free.
        layout.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        layout.addView(deleteButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        // finalizeFragment receives the finished layout and its result is what the fragment shows.
        return finalizeFragment(layout);
    }

    /**
     * Handles replies to both commands this screen sends, telling them apart by command string; a
     * failed appFriendDelete reply matches no branch and changes nothing.
     */
    @Override
    public void notifyWeb(WebRequestData data)
    {
        // only process valid replies; a failed check reply only re-enables validation
        if (data.getResponseResult() == WebReply.WEB_REPLY_VALID)
        {
            // A valid check reply re-enables validateButton here; a failed one does so below.
            if(data.getCommandString().equalsIgnoreCase("appGroupMemberCheck"))
            {
                // Error red is set first so the empty and duplicate messages below show in red;
                // only a successful add switches the colour to green.
                enterValidValue.setTextColor(Color.RED);
                validateButton.setEnabled(true);

                // Cancelling the post and nulling the handler both stop the pending message: the
                // first removes the Runnable, the second makes validateTimerEnded return early if
                // it already ran.
                if (handler != null)
                {
                    handler.removeCallbacks(runnable);
                }
                handler = null;

                // process user check
                String response = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);

                // An empty reply body means the server found no such member, so the invalid-name
                // message is shown.
                if (response.equalsIgnoreCase(""))
                {
                    enterValidValue.setText(R.string.member_error_invalid_name, null);
                }
                else
                {
                    // split the response on ||
                    String[] pieces = response.split("\\|\\|");
                    // first value is the member name
                    String userName = pieces[0];
                    // next value is the member uid
                    int uid = Integer.parseInt(pieces[1]);
                    // finally the fullname
                    String fullName = pieces[2];

                    boolean userFound = false;

                    // Matches on the user name ignoring case, so "User1" counts as a duplicate of
                    // an existing "user1"; full names and uids are not compared.
                    for (UserData user : members)
                    {
                        if (user.getUserName().equalsIgnoreCase(userName))
                        {
                            userFound = true;
                        }
                    }

                    if (userFound)
                    {
                        enterValidValue.setVisibility(View.VISIBLE);
                        enterValidValue.setText(R.string.member_error_duplicate_member, null);
                    }
                    else
                    {
                        // create member and add to members list, update table and update enterValidValue to show feedback
                        UserData newMember = new UserData();
                        newMember.setUserName(userName);
                        newMember.setUid(uid);
                        newMember.setFullName(fullName);
                        // New friends are always given the write access flag from
                        // ManageGroupsFragment.
                        newMember.setGroupAccessFlag(ManageGroupsFragment.GROUP_ACCESS_WRITE);

                        // Adds to the shared static list as well, since members is that same
                        // object.
                        members.add(newMember);
                        table.invalidate();

                        enterValidValue.setText(R.string.add_friend_string);
                        enterValidValue.setTextColor(GlobalFunctions.colorForGreen());
                        // Collapsing and re-expanding group 0 makes the list re-read
                        // getChildrenCount, so the new row appears.
                        table.collapseGroup(0);
                        table.expandGroup(0);

                        // The event carries no payload; parseRequest is empty because listeners
                        // only need to know the friends list changed.
                        WebRequestData updatedFriends = new WebRequestData(WebEvent.WEB_UPDATED_FRIENDS)
                        {
                            @Override
                            public void parseRequest(String inputParameters)
                            {
                                // nothing to do here
                            }
                        };

                        // notify listeners that friends have been updated
                        WebDataModel.getSharedInstance().notifyListeners(updatedFriends);
                    }
                }
            }
            // Separate from the check branch above; each reply carries one command string, so at
            // most one of the two runs.
            if(data.getCommandString().equalsIgnoreCase("appFriendDelete"))
            {
                // Removes the member remembered when the request was sent, not the one selected
                // now, in case the selection moved while waiting.
                deleteUser(memberToDelete);
                deleteButton.setVisibility(View.GONE);
                // Clears the highlight so no row keeps the selected colour after the list shrinks.
                selectedIndex = -1;

                WebRequestData updatedFriends = new WebRequestData(WebEvent.WEB_UPDATED_FRIENDS)
                {
                    @Override
                    public void parseRequest(String inputParameters)
                    {
                        // nothing to do here
                    }
                };

                // notify listeners that friends have been updated
                WebDataModel.getSharedInstance().notifyListeners(updatedFriends);
            }
        }
        else if (data.getCommandString().equalsIgnoreCase("appGroupMemberCheck"))
        {
            // A failed check only unlocks the button and cancels the pending message; the label is
            // blanked rather than showing an error.
            validateButton.setEnabled(true);
            if (handler != null)
            {
                handler.removeCallbacks(runnable);
            }
            handler = null;
            enterValidValue.setText("");
        }
    }

    /**
     * Runs 500 ms after a check is sent; the green pending message appears only if no reply has
     * set handler to null by then.
     */
    private void validateTimerEnded()
    {
        if (handler == null)
        {
            return;
        }
        enterValidValue.setVisibility(View.VISIBLE);
        enterValidValue.setText(R.string.validate_member_string);
        enterValidValue.setTextColor(GlobalFunctions.colorForGreen());
    }

    /**
     * Sends the delete request for the highlighted friend; the list itself changes only when
     * notifyWeb receives a valid reply.
     */
    private void deleteUser()
    {
        // Needs selectedIndex to be a valid child position, which the child-click listener sets
        // before it shows the delete button.
        memberToDelete = members.get(selectedIndex);

        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("uid", String.format(Locale.CANADA,"%d", WebDataModel.getSharedInstance().getUser().getUid()));
        // The request names the current user's uid and the friend's uid; the server reply is
        // matched back through memberToDelete.
        parameters.put("friendUid", String.format(Locale.CANADA,"%d", memberToDelete.getUid()));

        // request deletion of the selected friend
        ManageFriendsFragment that = this;
        WebDataModel.getSharedInstance().requestCommand("appFriendDelete", WebEvent.WEB_GOT_REGISTRATION, parameters, that);

    }

    /**
     * Removes the given friend from the shared list and refreshes the view; called only after the
     * server has confirmed the delete.
     */
    private void deleteUser(UserData user)
    {
        // Removes by object equality, so it must be the same UserData instance taken from the list
        // in deleteUser().
        ShareSelectionFragment.friends.remove(user);
        adapter.notifyDataSetChanged();
        table.invalidate();
        // The collapse and expand pair makes the list rebuild its rows with the smaller child
        // count.
        table.collapseGroup(0);
        table.expandGroup(0);
    }

    /**
     * Presents the shared members list as the children of one fixed group; getChild returns null
     * and every id is 0, so rows are drawn only from members by position.
     */
    private class GroupAdapter extends BaseExpandableListAdapter
    {
        private Context ctx;
        private boolean isOpen = false;
        private String newGroupName = "";
        private String desc = "";

        public GroupAdapter(Context ctx)
        {
            super();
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

        /**
         * Exactly one group, always; every friend is a child of group 0.
         */
        @Override
        public int getGroupCount()
        {
            return 1;
        }

        /**
         * The child count follows the shared list at call time, so the view must be told to
         * refresh after members changes.
         */
        @Override
        public int getChildrenCount(int groupPosition)
        {
            return members.size();
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return 0;
        }

        /**
         * No child object is supplied; callers must read members.get(childPosition) instead.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return null;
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

        /**
         * Because getGroupCount is always 1, the adapter never reports itself empty, even with no
         * friends.
         */
        @Override
        public boolean isEmpty()
        {
            return getGroupCount() == 0;
        }

        /**
         * False because ids are all 0 and rows shift when friends are added or removed.
         */
        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }

        /**
         * Builds a row once (outer vertical layout, horizontal row, inner vertical layout holding
         * the name label, then a 1 dp divider) and on reuse only rebinds the label.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // build view if necessary, otherwise use existing
            if (convertView == null)
            {
                final LinearLayout outerLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = outerLayout;
                outerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0, 1));

                // create expansion view
                final LinearLayout innerLayout = GlobalFunctions.createHorizontalLayout(ctx);
                innerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));

                // This label is what the getChildAt(0) chain below fetches; changing the nesting
                // order here breaks that lookup.
                TextView capView = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams capLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                capLayoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
                capView.setLayoutParams(capLayoutParams);
                capView.setTextColor(GlobalFunctions.colorForText());

                LinearLayout.LayoutParams participantLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
                participantLayoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 5),0,0,0);
                capView.setTextColor(GlobalFunctions.colorForText());

                LinearLayout infoLayout = GlobalFunctions.createVerticalLayout(ctx);
                infoLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                infoLayout.addView(capView);

                innerLayout.addView(infoLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

                View vline = new View(getBaseActivity());
                vline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
                // The divider uses the background colour in dark mode and black in light mode.
                if(!GlobalFunctions.useLightDisplayMode())
                {
                    vline.setBackgroundColor(GlobalFunctions.colorForBackground());
                }
                else
                {
                    vline.setBackgroundColor(Color.BLACK);
                }
                outerLayout.addView(innerLayout);
                outerLayout.addView(vline);
            }
            table.setClickable(true);

            // Walks outer layout, then row, then info layout, then label, all at index 0, matching
            // the order in which the views were added above.
            LinearLayout child = (LinearLayout) convertView;
            LinearLayout childLayout = (LinearLayout) child.getChildAt(0);
            LinearLayout viewLayout = (LinearLayout) childLayout.getChildAt(0);
            TextView viewLabel = (TextView) viewLayout.getChildAt(0);

            TextView dummyView = new TextView(getBaseActivity());
            dummyView.setText("");

            // Reads by position from the shared list, so childPosition must be below
            // members.size(), which getChildrenCount guarantees.
            UserData member = members.get(childPosition);

            viewLabel.setText(member.getFullName());

            // mark selected index, if it is -1 than nothing is selected (views are reused for optimization)
            if (selectedIndex == childPosition)
            {
                // A reused view may have been the selected row before, so both branches set the
                // colour explicitly.
                viewLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            }
            else
            {
                viewLabel.setTextColor(GlobalFunctions.colorForText());
            }

            table.invalidate();

            return convertView;
        }

        /**
         * Builds the group header once (spacer at index 0 and title label at index 1, then a
         * divider) and on every bind restyles the title and shows or hides the divider.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {

            if (convertView == null)
            {
                final LinearLayout outerLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = outerLayout;
                outerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                // create expander view
                final LinearLayout innerLayout = GlobalFunctions.createHorizontalLayout(ctx);
                innerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 35)));

                View dummyView = new View(ctx);
                dummyView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), LinearLayout.LayoutParams.MATCH_PARENT));

                titleLabel = new TextView(getBaseActivity());
                // Each time a header view is built, the titleLabel field is replaced by the new
                // label, so the field always refers to the latest header built.
                titleLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, getString(R.string.table_title_general));
                titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                titleLabel.setBackgroundColor(Color.TRANSPARENT);
                titleLabel.setTextSize(22);
                titleLabel.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        titleLabel.setBackgroundColor(Color.TRANSPARENT);
                    }
                });

                innerLayout.addView(dummyView);
                innerLayout.addView(titleLabel);
                // This padding and the text size 22 above are overwritten on every bind (padding 6
                // dp, size 17), so only the bind values show.
                titleLabel.setPadding(0, GlobalFunctions.getDIP(ctx, 55), 0, 0);

                View vline = new View(getBaseActivity());
                vline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),1)));
                if(!GlobalFunctions.useLightDisplayMode())
                {
                    vline.setBackgroundColor(GlobalFunctions.colorForBackground());
                }
                else
                {
                    vline.setBackgroundColor(Color.BLACK);
                }

                outerLayout.addView(innerLayout);
                outerLayout.addView(vline);
            }

            LinearLayout outerLayout = (LinearLayout) convertView;
            LinearLayout titleLayout = (LinearLayout) outerLayout.getChildAt(0);
            // Index 1 is the title label because the 15 dp spacer was added first.
            TextView titleView = (TextView) titleLayout.getChildAt(1);

            titleView.setTextSize(17);

            titleView.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
            titleView.setPadding(0, GlobalFunctions.getDIP(ctx, 6), 0, 0);
            titleLayout.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
            titleView.setTextColor(GlobalFunctions.colorForText());

            // Group 0 is the only group, so the header always reads the friends title, replacing
            // the general title given at creation.
            switch (groupPosition)
            {
                case 0:
                    titleView.setText(getString(R.string.table_title_friends));
                    break;
            }

            View cv = outerLayout.getChildAt(1);

            // The divider under the header is hidden while the friends list is empty and shown
            // once it has at least one entry.
            int childCount = getChildrenCount(groupPosition);
            if (childCount == 0)
            {
                cv.setVisibility(View.GONE);
            }
            else
            {
                cv.setVisibility(View.VISIBLE);
            }

            // Disabling the header view goes with onGroupClick consuming taps, so the header does
            // not act as a toggle.
            convertView.setEnabled(false);
            return convertView;
        }

        /**
         * Returns the empty string the adapter was built with; nothing in this adapter changes
         * newGroupName, desc or isOpen.
         */
        public String getNewGroupName()
        {
            return newGroupName;
        }

        public String getDesc()
        {
            return desc;
        }

        public boolean getIsOpen()
        {
            return isOpen;
        }
    }

}
