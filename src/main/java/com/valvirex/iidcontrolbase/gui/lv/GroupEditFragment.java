/*
 * Screen for creating or editing a group: an expandable list with an info section (name,
 * description) and a membership section (open toggle, members), above a toolbar with a submit
 * button. onCreateView builds a working copy, group, from originalGroup, or a fresh group owned by
 * the current user. The list rows write edits into that copy, and submit sends it to the shared
 * WebDataModel as an appGroupEdit command with this fragment as listener. notifyWeb handles the
 * reply, while onBackPressed compares the copy with originalGroup to decide whether to ask before
 * leaving. To edit an existing group, setOriginalGroup must be called before the view is created.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.HashMap;
import java.util.Locale;

public class GroupEditFragment extends BaseFragment implements WebDataListener{
	private TextView titleLabel;
	private GroupData group;
	private GroupAdapter adapter;
	private ExpandableListView table;
	/**
	 * Baseline for change detection; null until setOriginalGroup or onResume sets it.
	 */
	private GroupData originalGroup;
	/**
	 * Set only by the submit button's validation.
	 */
	private boolean hasErrors;

	
	public GroupEditFragment(){
		super();
		hasErrors=false;
	}
	
	/**
	 * No copy is made here; onCreateView copies it, so this object stays as the unedited baseline.
	 */
	public void setOriginalGroup(GroupData toSet){
		originalGroup=toSet;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		
		LinearLayout rootLayout=GlobalFunctions.createVerticalLayout(getBaseActivity());
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		
		adapter = new GroupAdapter(getBaseActivity());
		table=GlobalFunctions.createExpandableListView(getBaseActivity());
		if(originalGroup!=null){
			group=GroupData.copyGroup(originalGroup);
		}else{
			// A new group is owned by the current user, who becomes its only member. Flag 15 is
			// written both to the group and to the shared model's user object, and that user
			// object itself is placed in the member list.
			group=new GroupData();
			group.setOwnerUid(WebDataModel.getSharedInstance().getUser().getUid());
			group.setGroupAccessFlag(15);
			WebDataModel.getSharedInstance().getUser().setGroupAccessFlag(15);
			group.getGroupMembers().add(WebDataModel.getSharedInstance().getUser());
		}
		
		// Returning false lets the list still do its normal expand or collapse after the refresh.
		table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				table.invalidate();
				adapter.notifyDataSetChanged();
				return false;
			}
		});
		table.setAdapter(adapter);
		// Both sections start expanded, with the expand arrow hidden.
		table.expandGroup(0);
		table.expandGroup(1);
		table.setGroupIndicator(null);
		
		ToolBarView tbv=new ToolBarView(getBaseActivity());
		Button btn=new Button(getBaseActivity());
		btn.setText(R.string.submit_string);
		btn.setTextSize(18);
		final GroupEditFragment that=this;
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The name reaches group only through the field's focus-change listener. Focus is
				// cleared first so the field being edited commits its value before this check.
				table.clearFocus();
				// Reset on every press, so an earlier failed attempt does not block a corrected
				// one.
				hasErrors=false;
				// Only an empty name is rejected; a name made of spaces passes.
				if(group.getGroupName().equalsIgnoreCase("")){
					Toast.makeText(getBaseActivity(), R.string.group_error_name_empty, Toast.LENGTH_LONG).show();
					hasErrors=true;
				}
				if(hasErrors){
					return;
				}
				// Numbers go as plain decimals, the open flag as YES or NO, and members in
				// membersToString's "1||uid,flag" form. A new group sends id 0, the GroupData
				// constructor default.
				HashMap<String,String> toSend=new HashMap<String,String>();
				toSend.put("id", String.format(Locale.CANADA,"%d",group.getGroupID()));
				toSend.put("owner", String.format(Locale.CANADA,"%d",group.getOwnerUid()));
				toSend.put("name", group.getGroupName());
				toSend.put("description",group.getGroupDescription());
				toSend.put("isOpen",group.getOpenGroup()?"YES":"NO");
				toSend.put("members",group.membersToString());
				// Passing this fragment as listener routes the reply to notifyWeb.
				WebDataModel.getSharedInstance().requestCommand("appGroupEdit", WebEvent.WEB_GOT_REGISTRATION, toSend, that);
			}
		});
		tbv.addButton(btn);
		tbv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tbv.setVisibility(View.VISIBLE);
		tbv.setGravity(Gravity.BOTTOM);
		
		// Height 0 with weight 1 lets the list take all the height the 44dp toolbar leaves.
		rootLayout.addView(table,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,0,1));
		rootLayout.addView(tbv);
		
		
		
		return finalizeFragment(rootLayout);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// A new group has no baseline, so an empty GroupData becomes it. That baseline always
		// differs from the new working copy, which already has an owner and one member, so
		// onBackPressed also checks whether the new group is untouched.
		if(originalGroup==null){
			originalGroup=new GroupData();
		}
	}
	
	@Override
	public boolean backAllowed(){
		// Delegates to onBackPressed, so asking whether back is allowed can itself open the
		// confirmation dialog.
		return onBackPressed()==BaseBackAction.SWITCH_BACK;
	}
	
	@Override
	public BaseBackAction onBackPressed(){
		// Groups that still match the baseline leave at once.
		if(!originalGroup.isEqualToGroup(group)){
			// an untouched new group (only the owner, no name, no description, closed) leaves without asking
			if((group.getGroupMembers().size()!=1)||(!group.getGroupName().equalsIgnoreCase(""))||(!group.getGroupDescription().equalsIgnoreCase(""))||(group.getOpenGroup())){
				AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
 
				// Set title
				builder.setTitle("");
 
				//Set the message
				String message=getBaseActivity().getString(R.string.warning_group_edit_quit);
				builder.setMessage(message);
	 
				//Set positive button
				String ok=getBaseActivity().getString(R.string.ok_string);
				builder.setPositiveButton(ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,int which) {
						// Pointing group at originalGroup makes them the same object, so the
						// repeated back press below finds them equal and leaves without asking
						// again; the unsaved edits are dropped.
						group=originalGroup;
						getBaseActivity().onBackPressed();
					}
				});
	 
				//Set negative button
				String cancel=getBaseActivity().getString(R.string.cancel_string);
				builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					}
				});
				builder.show();
				// CONTINUE keeps this screen in place while the dialog waits for an answer.
				return BaseBackAction.CONTINUE;
			}else{
				return BaseBackAction.SWITCH_BACK;
			}
		}else{
			return BaseBackAction.SWITCH_BACK;
		}
	}
	
	@Override
	public BaseFragment getPreviousFragment(){
		return getCaller();
	}

	@Override
	public void notifyWeb(WebRequestData data) {
		// Only a valid appGroupEdit reply acts; other commands and failed replies are ignored, and
		// the user stays on this screen.
		if(data.getCommandString().equalsIgnoreCase("appGroupEdit")){
			if(data.getResponseResult()==WebReply.WEB_REPLY_VALID){
				// Making the submitted copy the baseline means any later back check sees no
				// unsaved changes.
				originalGroup=group;
				getBaseActivity().switchFragment(new ManageGroupsFragment(), BaseDestination.LEFT, BaseDirection.BACK);
			}
		}
	}
	
	/**
	 * Fixed layout of two sections with two rows each: (0,0) name, (0,1) description, (1,0) open
	 * toggle, (1,1) members link. Rows read from and write to the fragment's group field.
	 */
	private class GroupAdapter extends BaseExpandableListAdapter{
		private Context ctx;
		
		public GroupAdapter(Context in_ctx){
			ctx=in_ctx;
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
		public int getGroupCount() {
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 2;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFaults().get(childPosition);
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
			
			// A header is built only when no view is recycled: a vertical layout holding a
			// horizontal title row (a zero-width spacer, then the label) and a 1dp divider whose
			// color follows the light or dark display mode.
			if(convertView==null){
			
				LinearLayout ret = GlobalFunctions.createVerticalLayout(getBaseActivity());
				ret.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				
				
				LinearLayout title = GlobalFunctions.createHorizontalLayout(ctx);
				title.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				
				View topSpacer=new View(ctx);
				topSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 0),LayoutParams.MATCH_PARENT));
				
				titleLabel =new TextView(getBaseActivity());
				if(groupPosition==0){
					titleLabel=GlobalFunctions.createLabel(ctx,20,Gravity.CENTER_VERTICAL,getString(R.string.table_title_group_info));
				}else if(groupPosition==1){
					titleLabel=GlobalFunctions.createLabel(ctx,20,Gravity.CENTER_VERTICAL,getString(R.string.table_title_membership));
				}
				titleLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
				titleLabel.setLayoutParams(params);
				titleLabel.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
				titleLabel.setTextSize(20);
				titleLabel.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						titleLabel.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
					} 
				});
				title.addView(topSpacer);
				title.addView(titleLabel);
				
				View aView=new View(getBaseActivity());
				aView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getBaseActivity(), 1)));
				if(!GlobalFunctions.useLightDisplayMode()){
					aView.setBackgroundColor(Color.WHITE);
				}else{
					aView.setBackgroundColor(Color.BLACK);
				}
				ret.addView(title);
				ret.addView(aView);
				convertView=ret;
			}
			// A recycled header may have been built for the other section, so the title is set on
			// every call. The path child 0 then child 1 depends on the layout order built above.
			TextView headerLabel=(TextView)((LinearLayout)((LinearLayout)convertView).getChildAt(0)).getChildAt(1);
			if(groupPosition==0){
				headerLabel.setText(R.string.table_title_group_info);
			}else if(groupPosition==1){
				headerLabel.setText(R.string.table_title_membership);
			}
			View tempView=((LinearLayout)convertView).getChildAt(1);
			if(getChildrenCount(groupPosition)==0){
				tempView.setVisibility(View.GONE);
			}else{
				tempView.setVisibility(View.VISIBLE);
			}
			convertView.setEnabled(false);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Each row is built once with every possible piece: a text column (title, EditText,
			// subtitle), then a checkbox and an arrow image. The position-specific code below
			// shows only the pieces that row needs.
			if(convertView==null){
				LinearLayout ret=GlobalFunctions.createVerticalLayout(getBaseActivity());
				ret.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0,1));
				
				LinearLayout gridItem=GlobalFunctions.createHorizontalLayout(ctx);
				gridItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(ctx,80)));
				
				
				TextView titleV=GlobalFunctions.createLabel(ctx,20,Gravity.CENTER_VERTICAL,"");
				LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
				params.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
				titleV.setLayoutParams(params);
				titleV.setBackgroundColor(Color.TRANSPARENT);
				titleV.setTextColor(GlobalFunctions.colorForText());
				
				EditText descriptionV=new EditText(ctx);
				TextView subtitleV=new TextView(ctx);
				CheckBox switchIsOpen=new CheckBox(ctx);
				ImageView Image=new ImageView(ctx);
				switchIsOpen.setText("");
				// One LayoutParams object is shared by the EditText and the subtitle, giving both
				// the same weight and left margin.
				LayoutParams dscParms=new LayoutParams(LayoutParams.MATCH_PARENT,0,1);
				dscParms.setMargins(GlobalFunctions.getDIP(getBaseActivity(),5), 0,0,0);
				descriptionV.setLayoutParams(dscParms);
				subtitleV.setLayoutParams(dscParms);
				
				descriptionV.setBackgroundColor(Color.TRANSPARENT);
				descriptionV.setInputType(InputType.TYPE_CLASS_TEXT);	
				subtitleV.setBackgroundColor(Color.TRANSPARENT);
				descriptionV.setTextColor(Color.GRAY);
				subtitleV.setTextColor(Color.GRAY);
				subtitleV.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
				subtitleV.setTextSize(16);
				titleV.setTextColor(GlobalFunctions.colorForText());
				
				LinearLayout subSectionLayout=GlobalFunctions.createVerticalLayout(ctx);
				subSectionLayout.setLayoutParams(new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1));
				subSectionLayout.addView(titleV);
				subSectionLayout.addView(descriptionV);
				subSectionLayout.addView(subtitleV);
				
				switchIsOpen.setVisibility(View.GONE);
				Image.setVisibility(View.GONE);
				
				gridItem.addView(subSectionLayout,new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1));
				gridItem.addView(switchIsOpen,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50),LayoutParams.MATCH_PARENT));
				gridItem.addView(Image,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 50),LayoutParams.MATCH_PARENT));
				
				View aView=new View(getBaseActivity());
				if(!GlobalFunctions.useLightDisplayMode()){
					aView.setBackgroundColor(Color.WHITE);
				}else{
					aView.setBackgroundColor(Color.BLACK);
				}
				
				
				ret.addView(gridItem);
				ret.addView(aView);
				convertView=ret;
			}
			
			// Children are looked up by index, so these indexes must follow the order the views
			// were added above.
			LinearLayout ret=(LinearLayout)convertView;
			LinearLayout gridItem=(LinearLayout)ret.getChildAt(0);
			LinearLayout subSectionLayout=(LinearLayout)gridItem.getChildAt(0);
			TextView titleV=(TextView)subSectionLayout.getChildAt(0);
			TextView subtitleV=(TextView)subSectionLayout.getChildAt(2);
			EditText descriptionV=(EditText)subSectionLayout.getChildAt(1);
			CheckBox switchIsOpen=(CheckBox)gridItem.getChildAt(1);
			ImageView Image=(ImageView)gridItem.getChildAt(2);
			final TextView origTextView=new TextView(getBaseActivity());
			origTextView.setText("");

			// With two rows per section, count-2 is row 0 and count-1 is row 1. Views are recycled
			// across positions, so each branch sets every visibility and listener it relies on.
			if(groupPosition==0 && childPosition==getChildrenCount(groupPosition)-2){
				titleV.setText(R.string.name_string);
				descriptionV.setVisibility(View.VISIBLE);
				subtitleV.setVisibility(View.GONE);
				switchIsOpen.setVisibility(View.GONE);
				Image.setVisibility(View.GONE);
				gridItem.setClickable(false);
				descriptionV.setHint(R.string.table_placeholder_name);
				descriptionV.setText(group.getGroupName());
				// Fires on both gaining and losing focus and copies the text into group each time.
				descriptionV.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						EditText toInspect=(EditText)v;
						group.setGroupName(toInspect.getText().toString());
					}
				});
			}
			if(groupPosition==0 && childPosition==getChildrenCount(groupPosition)-1){
				titleV.setText(R.string.description_string);
				descriptionV.setVisibility(View.VISIBLE);
				subtitleV.setVisibility(View.GONE);
				switchIsOpen.setVisibility(View.GONE);
				Image.setVisibility(View.GONE);
				descriptionV.setHint(R.string.table_placeholder_description);
				descriptionV.setText(group.getGroupDescription());
				descriptionV.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						EditText toInspect=(EditText)v;
						// Same focus-driven path as the name: typed text reaches group only when
						// focus changes.
						group.setGroupDescription(toInspect.getText().toString());
					}
				});
			}
			if(groupPosition==1 && childPosition==getChildrenCount(groupPosition)-2){
				titleV.setText(R.string.table_title_open_group);
				descriptionV.setVisibility(View.GONE);
				subtitleV.setVisibility(View.VISIBLE);
				switchIsOpen.setVisibility(View.VISIBLE);
				Image.setVisibility(View.GONE);
				final CheckBox switchIsOpen_final=switchIsOpen;
				// The whole row toggles the flag and the checkbox only mirrors it, because the
				// checkbox is made non-clickable, so group alone holds the value.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						group.setOpenGroup(!group.getOpenGroup());
						switchIsOpen_final.setChecked(group.getOpenGroup());
					}
				});
				switchIsOpen.setClickable(false);
				switchIsOpen.setChecked(group.getOpenGroup());
				subtitleV.setText(R.string.table_description_open_group);
			}else{
				// Clearing the listener stops a recycled toggle row from flipping the flag when it
				// is shown at another position.
				convertView.setOnClickListener(null);
			}
			if(groupPosition==1 && childPosition==getChildrenCount(groupPosition)-1){
				titleV.setText(R.string.table_title_members);
				gridItem.setClickable(true);
				descriptionV.setVisibility(View.GONE);
				switchIsOpen.setVisibility(View.GONE);
				Image.setVisibility(View.VISIBLE);
				subtitleV.setVisibility(View.VISIBLE);
				if(!GlobalFunctions.useLightDisplayMode()){
					Image.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
				}else{
					Image.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
				}
				LayoutParams tmpParms=new LayoutParams(GlobalFunctions.getDIP(ctx, 32),GlobalFunctions.getDIP(ctx,32));
				tmpParms.setMargins(GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 25), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 25));
				Image.setLayoutParams(tmpParms);
				subtitleV.setText(R.string.table_description_members);
				// Hands the group's member list to the members screen and slides forward to it.
				gridItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EditMembersFragment tmp=new EditMembersFragment();
						tmp.setGroupMembers(group.getGroupMembers());
						getBaseActivity().switchFragment(tmp,BaseDestination.RIGHT,BaseDirection.FORWARD);
					}
				});
			}else{
				// Reset for a recycled view that was last the members row, so other rows do not
				// navigate.
				gridItem.setOnClickListener(null);
				gridItem.setClickable(false);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return (getGroupCount()==0);
		}
		
		/**
		 * Returns the fragment's working copy; unrelated to the getGroup(int) override above,
		 * which returns 0.
		 */
		public GroupData getGroup(){
			return group;
		}
		
	}

}
