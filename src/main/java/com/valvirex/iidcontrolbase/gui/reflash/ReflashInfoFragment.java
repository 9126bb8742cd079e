/*
 * Shows the reflash details of the ECU selected in the shared CarDataModel as an expandable list
 * whose groups always stay open, above two toolbars. The groups are the ECU's current info, its
 * matched assembly, and one group for each matching assembly. refreshTableData gives group
 * positions only to sections that have data, and the adapter derives every group count, child
 * count and row kind from those positions and the ECU data. Before building a group's rows, the
 * adapter refills the shared elements list and currentAssembly for that group, so part rows come
 * first and rule rows follow. Button presses change the ECU's reflash settings and broadcast
 * REFLASH_UPDATE, and while resumed the fragment handles that event by rebuilding its indices,
 * toolbar and list.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuReflashState;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

public class ReflashInfoFragment extends BaseFragment implements CarDataListener, GapProtocolListener
{
	//groups: ECU info, matched assembly, then one group per possible assembly
	private class ReflashInfoAdapter extends BaseExpandableListAdapter
	{
		private int selectedIndex;

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		public ReflashInfoAdapter()
		{
			// The constructor puts -1 here; nothing else in the shown code reads or changes the
			// value.
			setSelectedIndex(-1);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return "";
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// elements and currentAssembly are shared by every group and hold whatever group was
			// set up last, so they must be rebuilt for this group first or the child indexes below
			// would read another group's parts.
			setupElementOrderingForSection(groupPosition);

			View ret = null;
			if(groupPosition == infoIndex)
				ret = createInfoCellInTable(childPosition, convertView);
			else if(groupPosition == matchedIndex)
			{
				// A matched group lists elements.size() part rows and then one row per rule of the
				// matched assembly. createRuleCellInTable subtracts elements.size() from
				// childPosition to find the rule.
				if(childPosition < elements.size())
					ret = createVersionCellInTable(childPosition, convertView);
				else
				{
					// createRuleCellInTable reads currentAssembly, so it is pointed at the matched
					// assembly before the rule row is built.
					currentAssembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchedAssembly();
					ret = createRuleCellInTable(childPosition, convertView);
				}
			}
			else if(groupPosition >= assembliesIndex)
			{
				// In a possible-assembly group the children run parts, then rules, then one choose
				// button. Example: 3 parts and rulesets of 2 and 1 rules give parts at 0-2, rules
				// at 3-5 and the button at 6, which exists only if getChildrenCount counted it.
				int ruleCount = 0;
				currentAssembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().get(groupPosition - assembliesIndex);
				for(RulesetData ruleset : currentAssembly.getUsefulRules())
				{
					ruleCount += ruleset.getRules().size();
				}

				if(childPosition < elements.size())
					ret =  createAssemblyCellInTable(childPosition, convertView);
				else if(childPosition - elements.size() < ruleCount)
					ret = createRuleCellInTable(childPosition, convertView);
				else
					ret = createButtonCellInTable(groupPosition - assembliesIndex, convertView);
			}
		    
		    return ret;
		}

		@Override
		public int getChildrenCount(final int groupPosition)
		{
			// Elements are set up here as well because the list may ask for counts before it asks
			// for any child views.
			setupElementOrderingForSection(groupPosition);
			if(groupPosition == infoIndex)
				return elements.size();

			int ruleCount = 0;

			if(groupPosition == matchedIndex)
				currentAssembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchedAssembly();
			else
				currentAssembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().get(groupPosition - assembliesIndex);

			for(RulesetData ruleset : currentAssembly.getUsefulRules())
				ruleCount += ruleset.getRules().size();

			if(groupPosition == matchedIndex)
				return elements.size() + ruleCount;
			else {
				int notReflashingCount = 0;
				// The extra choose-button row needs all three conditions: the user has the
				// "bigReflash" flag, the model is not in pathfinder resolution, and the ECU's
				// reflash state is CHOICE.
				if(WebDataModel.getSharedInstance().getUser().boolForFlag("bigReflash") == true
						&& CarDataModel.getSharedInstance().isPathfinderResolution() == false)
					notReflashingCount = 1;
				return elements.size() + ruleCount + ((CarDataModel.getSharedInstance().getSelectedEcu().getReflashState().getVal() == EcuReflashState.CHOICE.getVal()) && (notReflashingCount > 0) ? 1 : 0);
			}
		}

		@Override
		public Object getGroup(final int groupPosition)
		{
			if(groupPosition == infoIndex)
				return getResources().getString(R.string.reflash_ecu_info);

			if(groupPosition == matchedIndex)
				return getResources().getString(R.string.reflash_matched_assembly);

			// The number shown is the raw group position, not a count of assemblies. With info and
			// matched groups present, the first possible assembly sits at position 2 and is titled
			// "#2".
			return String.format("%s #%d", getResources().getString(R.string.reflash_possible_assembly), groupPosition);
		}

		@Override
		public int getGroupCount() {
			// With no possible-assembly group (index unset) or one at position 0, the count comes
			// from the other indexes. Example: info at 0 and matched at 1 gives matchedIndex + 1 =
			// 2 groups. Otherwise the count is the possible-assembly start position plus the
			// number of matching assemblies.
			if((assembliesIndex == Integer.MAX_VALUE) || (assembliesIndex == 0))
			{
				if(matchedIndex != Integer.MAX_VALUE)
					return matchedIndex + 1;
				else if(infoIndex != Integer.MAX_VALUE)
					return 1;

				// With no section set at all, the list is hidden and reports no groups.
				table.setVisibility(View.INVISIBLE);
				return 0;
			}
			else
				return assembliesIndex + CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// The header tree is built only when no view is recycled. A 15dip coloured strip and
			// the title share one horizontal row inside a vertical wrapper, and the text is set
			// below on every call.
			View ret = convertView;
			if(convertView == null)
			{
				LinearLayout linearLayout2 = GlobalFunctions.createVerticalLayout(getBaseActivity());
				AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				linearLayout2.setLayoutParams(listParams);

				LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				linearLayout2.addView(linearLayout);

				View viewDec = new View(getBaseActivity());
				viewDec.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), LayoutParams.MATCH_PARENT));
				viewDec.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
				linearLayout.addView(viewDec);

				TextView titleLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
				titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				titleLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
				linearLayout.addView(titleLabel);

				ret = GlobalFunctions.createTableDecorator(getBaseActivity(), linearLayout2);
			}

			//do this every time
			LinearLayout linearLayout2 = (LinearLayout) ret;

			GlobalFunctions.updateLineDecorator(getBaseActivity(), linearLayout2, groupPosition, 0);

			// These lookups expect the table decorator to hold the vertical wrapper at child index
			// 1. The wrapper's first child is the row, and the title sits at index 1 after the
			// strip.
			LinearLayout myview = (LinearLayout) linearLayout2.getChildAt(1);
			LinearLayout myview2 = (LinearLayout) myview.getChildAt(0);

			TextView titleLabel = (TextView) myview2.getChildAt(1);

			titleLabel.setText((String)getGroup(groupPosition));
			titleLabel.setVisibility(View.VISIBLE);

			// After colouring, the header forces its own group open every time it is drawn, which
			// keeps every group permanently expanded.
			titleLabel.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

			((ExpandableListView)parent).expandGroup(groupPosition);
			return ret;
		}
	}

	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_BACK;
	}

	/**
	 * Holds the reflash Update/Cancel button. setTabElements empties and refills it.
	 */
	private ToolBarView tab;
	private ExpandableListView table;
	/**
	 * Scratch list of the parts in the group being drawn. It is rebuilt by
	 * setupElementOrderingForSection on each adapter call.
	 */
	private ArrayList<VehPartData> elements;
	/**
	 * Assembly whose rules the next rule rows read. It is set by the adapter just before rule rows
	 * are built or counted.
	 */
	private AssemblyData currentAssembly;
	/**
	 * Group positions of the three section kinds. Integer.MAX_VALUE means the section is absent,
	 * so equality checks against real positions never match it.
	 */
	private int infoIndex, matchedIndex, assembliesIndex;
	private ReflashInfoAdapter adapter;
	private Button button;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base activity must be set first because almost every GlobalFunctions helper below is
		// given getBaseActivity().
		this.setBaseActivity((BaseActivity) getActivity());
		
		// elements must exist before the adapter's first call, since every section setup clears
		// and refills it.
		this.init();
		
		LinearLayout ll = GlobalFunctions.createVerticalLayout(getActivity());
		ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();
		LinearLayout titleLayout = GlobalFunctions.createTitleBar(this.getBaseActivity(), ecu.getEcuName());

		View thinLine = new View(getBaseActivity());
		thinLine.setBackgroundColor(GlobalFunctions.colorForText());
		thinLine.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
		
		LinearLayout ll1 = GlobalFunctions.createVerticalLayout(getBaseActivity());
		ll1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 40)));
		ll1.addView(titleLayout);
		ll1.addView(thinLine);

		// tab must exist before setTabElements runs below, because that method starts by removing
		// its buttons.
		tab = new ToolBarView(this.getActivity(), true);
		tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 44)));

		ToolBarView tab2 = new ToolBarView(this.getActivity(), true);
		tab2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 44)));
		button = new Button(getBaseActivity());
		button.setText(this.getBaseActivity().getString(R.string.resolve_string));
		button.setTextSize(22);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Resolve");
				ahoy();
			}
		});
		tab2.addButton(button);

		// Indices are computed before the adapter is attached so the first getGroupCount sees real
		// section positions instead of default zeros.
		refreshTableData();
		setTabElements();

		adapter = new ReflashInfoAdapter();
		
		table = GlobalFunctions.createExpandableListView(this.getActivity());
		// Height 0 with weight 1 makes the list fill whatever is left between the 40dip title
		// block and the two 44dip toolbars.
		table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		
		table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		table.setAdapter(adapter);
		table.setGroupIndicator(null);
		table.setDivider(null);

		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Tapping a row reveals the reflash toolbar again, rebuilds its button and forces
				// the list to redraw.
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedEcu().getMatchedAssembly());
				tab.setVisibility(View.VISIBLE);
				setTabElements();

				getBaseActivity().getModel();
				BaseModel model = BaseModel.PHONE;
				adapter.notifyDataSetChanged();
				table.invalidateViews();
			}
		});
		
		table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{

			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id)
			{
				// Returning true consumes group clicks, so the list never runs its default
				// collapse or expand on a header tap.
				return true;
			}


		});
		
		ll.addView(ll1);
		ll.addView(table);
		ll.addView(tab);
		ll.addView(tab2);

		return finalizeFragment(ll);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The fragment is registered only between onResume and onPause, so REFLASH_UPDATE reaches
		// notifyCar only while the fragment is in the foreground.
		CarDataModel.getSharedInstance().addListener(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		CarDataModel.getSharedInstance().removeListener(this);
	}

	private void init()
	{
		elements = new ArrayList<>();
	}
	
	private void ahoy()
	{
		EcuData.getToggleMode();

		buttonText();

		table.invalidate();
	}

	/**
	 * A toggle mode of 0 shows the not-resolved label, and any other value shows the resolved
	 * label.
	 */
	private void buttonText()
	{
		if(EcuData.getToggleMode() == 0)
		{
			button.setText(getBaseActivity().getString(R.string.not_resolved_string));
		}
		else
		{
			button.setText(getBaseActivity().getString(R.string.resolved_string));
		}
	}
	
	@Override
	public void notifyCar(CarEvent event)
	{
		// Only REFLASH_UPDATE is handled. Indices are recomputed before notifyDataSetChanged so
		// the adapter counts groups against the new ECU state.
		if(event == CarEvent.REFLASH_UPDATE)
		{
			setTabElements();
			refreshTableData();
			adapter.notifyDataSetChanged();
			if(getView() != null)
			{
				getView().invalidate();
			}
		}
	}

	/**
	 * Flips the ECU's to-reflash flag and, in the CHOICE state, asks the ECU to validate the
	 * reflash. The broadcast then comes back through notifyCar, which redraws the toolbar and the
	 * list.
	 */
	private void updatePressed()
	{
		CarDataModel.getSharedInstance().getSelectedEcu().setToReflash(!CarDataModel.getSharedInstance().getSelectedEcu().isToReflash());
		if(CarDataModel.getSharedInstance().getSelectedEcu().getReflashState().getVal() == EcuReflashState.CHOICE.getVal())
		 CarDataModel.getSharedInstance().getSelectedEcu().validateReflash();
		
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
	}
	
	private void activateReflash(View v)
	{
		// The button's tag is the assembly's index in the matching list plus one, as set by
		// createButtonCellInTable. Example: tag 3 selects assembly 2.
		AssemblyData assembly = CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().get(((int)v.getTag()) - 1);
		CarDataModel.getSharedInstance().getSelectedEcu().selectSingleAssembly(assembly, null);

		// The chosen assembly becomes the ECU's only selection and is marked for reflash at once;
		// listeners then rebuild from the new state.
		CarDataModel.getSharedInstance().getSelectedEcu().setToReflash(true);
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
	}
	
	/**
	 * Gives each non-empty section the next free group position, in the order info, matched,
	 * possible assemblies. Example: no info but current and matching assemblies present gives
	 * matched 0 and possible assemblies starting at 1, with info left at MAX_VALUE.
	 */
	private void refreshTableData()
	{
		infoIndex = Integer.MAX_VALUE;
		matchedIndex = Integer.MAX_VALUE;
		assembliesIndex = Integer.MAX_VALUE;

		int index = 0;

		if(CarDataModel.getSharedInstance().getSelectedEcu().getCurrentInfo().size() > 0)
			infoIndex = index++;

		if(CarDataModel.getSharedInstance().getSelectedEcu().getCurrentAssemblies().size() > 0)
			matchedIndex = index++;

		if(CarDataModel.getSharedInstance().getSelectedEcu().getMatchingAssemblies().size() > 0)
			assembliesIndex = index;
	}
	
	/**
	 * Segment selectors for the two labelStringForEcu overloads: values 0-2 apply to parts and 3-4
	 * to rules. Any other value yields an empty label.
	 */
	private int REFLASH_INFO_DISPLAY_TYPE = 0, REFLASH_INFO_DISPLAY_NEW_VALUE = 1, REFLASH_INFO_DISPLAY_OLD_VALUE = 2, REFLASH_INFO_DISPLAY_RULE_TYPE = 3, REFLASH_INFO_DISPLAY_RULE_VALUE = 4;
	
	/**
	 * Colours a part's text by comparing it with part.getMatch(). A missing match shows the "none"
	 * text in red, a similar match shows the up-to-date text in green, and any other match shows
	 * the match's part number in yellow.
	 */
	private Spanned labelStringForEcu(VehPartData part, int segment)
	{
		String ret = "";
		int matchSegment = -1; //there's no match
		String matchRet = "";
		VehPartData match = part.getMatch();
		
		if(match == null)
		{
			matchRet = getResources().getString(R.string.general_none);
			matchSegment = 0; //red
		}
		else if(match.isSimilarTo(part, 0))
		{
			matchRet = getResources().getString(R.string.reflash_up_to_date);
			matchSegment = 1;
		}
		else
		{
			matchRet = match.getPartNumber();
			matchSegment = 2; //yellow
		}
		
		// The type segment always shows the part name in green, whatever the match state.
		if(segment == REFLASH_INFO_DISPLAY_TYPE)
		{
			String colorHex = GlobalFunctions.colorCodeForGreen();
			ret = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", colorHex, part.getPartName());
		}
		else if(segment == REFLASH_INFO_DISPLAY_NEW_VALUE)
		{
			String colorHex;
			if(matchSegment == 0)
				colorHex = "FF0000";
			else if(matchSegment == 1)
				colorHex = GlobalFunctions.colorCodeForGreen();
			else
				colorHex = GlobalFunctions.colorCodeForYellow();
			ret = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", colorHex, matchRet);
		}
		else if(segment == REFLASH_INFO_DISPLAY_OLD_VALUE)
		{
			// The old value prefers the alternate part number and falls back to the main one when
			// the alternate is empty. This segment gets no font colour.
			if(part.getPartNumberAlt().equals("") == false)
				ret = part.getPartNumberAlt();
			else
				ret = part.getPartNumber();
		}
		
		// Even plain segments pass through Html.fromHtml, so all three segments are returned as
		// Spanned.
		return Html.fromHtml(ret);
	}

	/**
	 * Builds a rule label and colours it by the rule interpreter's verdict. The type segment shows
	 * "type / subtype" unless the interpreter has its own description, and the value segment shows
	 * the rule value unless the rule has a description.
	 */
	private Spanned labelStringForEcu(RuleData rule, int segment)
	{
		String ret = "";

		if(segment == REFLASH_INFO_DISPLAY_RULE_TYPE)
			ret = String.format("%s / %s", rule.getType(), rule.getSubtype());
		else if(segment == REFLASH_INFO_DISPLAY_RULE_VALUE)
			ret = rule.getValue();

		int matchState = 0;
		String colorHex = GlobalFunctions.colorCodeForText();

		RuleInterpreter interpreter = RuleInterpreter.getInterpreter(rule);
		if(interpreter != null)
		{
			if((interpreter.getRuleDescription() != null) && (segment == REFLASH_INFO_DISPLAY_RULE_TYPE))
				ret = interpreter.getRuleDescription();

			// The rule's own description replaces the value only when an interpreter exists.
			// Without an interpreter the state is forced to 2.
			matchState = interpreter.interpretRule(rule);

			if((rule.getDescription() != null) && (segment == REFLASH_INFO_DISPLAY_RULE_VALUE))
				ret = rule.getDescription();
		}
		else
			matchState = 2;

		// Interpreter states 0, 1 and 2 map to red, green and yellow. Any other number keeps the
		// normal text colour set above.
		if(matchState == 0)
			colorHex = "FF0000"; //red
		else if(matchState == 1)
			colorHex = GlobalFunctions.colorCodeForGreen();
		else if(matchState == 2)
			colorHex = GlobalFunctions.colorCodeForYellow();

		ret = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", colorHex, ret);

		return Html.fromHtml(ret);
	}

	/**
	 * For the info section, elements becomes the ECU's sorted assemblies as given. For the matched
	 * section it starts from the ECU's current assemblies, and for any other section from section
	 * - assembliesIndex in the matching list.
	 */
	private void setupElementOrderingForSection(int section)
	{
		EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();
		ArrayList<VehPartData> unsorted;

		if(section == infoIndex)
		{
			elements.clear();
			elements.addAll(ecu.getSortedAssemblies());
			return;
		}

		if(section == matchedIndex)
			unsorted = ecu.getCurrentAssemblies();
		else
		{
			AssemblyData assembly = ecu.getMatchingAssemblies().get(section - assembliesIndex);
			// A possible assembly's parts are its file part numbers followed by its assembly and
			// hardware part numbers. They are copied into a new list so the adds do not change the
			// assembly's own list.
			unsorted = new ArrayList<>(assembly.getFilesPN());
			unsorted.add(assembly.getAssemPN());
			unsorted.add(assembly.getHardPN());
		}

		elements.clear();

		//order the parts by type: 2 first, then 1, then 3
		if((section == matchedIndex) || (section >= assembliesIndex))
		{
			// The three passes keep the original order within each type. A part whose type is none
			// of the three is left out.
			for(VehPartData part : unsorted)
			{
				if(part.getPartType() == VehPartData.VEHPART_ASSEMBLY)
					elements.add(part);
			}

			for(VehPartData part : unsorted)
			{
				if(part.getPartType() == VehPartData.VEHPART_HARWARE)
					elements.add(part);
			}

			for(VehPartData part : unsorted)
			{
				if(part.getPartType() == VehPartData.VEHPART_FILE)
					elements.add(part);
			}
		}
	}
	
	/**
	 * Rebuilds the reflash toolbar. When there is no matched assembly it stays empty, and
	 * otherwise it gets one centred Update or Cancel button.
	 */
	private void setTabElements()
	{
		EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();
		tab.removeAllButtons();

		if(ecu.getMatchedAssembly() == null)
			return; //do not add buttons if there is no matched assembly

		boolean active = false;

		//the update button is only offered when reflash is enabled
		if(WebDataModel.getSharedInstance().getUser().boolForFlag("bigReflash") == true && CarDataModel.getSharedInstance().isPathfinderResolution() == false)
			active = true;

		View viewLeft = new View(getBaseActivity());
		View viewRight = new View(getBaseActivity());

		// Spacer weights of 0.2 on each side of a weight-1 button give the button 1 / 1.4, about
		// 71%, of the toolbar width.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f);

		Button update = new Button(this.getBaseActivity());

		// While the ECU is marked for reflash the button reads Cancel and is shown even if the
		// user flag or pathfinder check would hide Update.
		if(CarDataModel.getSharedInstance().getSelectedEcu().isToReflash())
		{
			update.setText(getResources().getString(R.string.cancel));
			active = true; //cancel is always offered
		}
		else
		{
			update.setText(getResources().getString(R.string.reflash_update));
		}

		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Update");
				updatePressed();
			}
		});

		update.setLayoutParams(params);

		viewLeft.setLayoutParams(secondParams);
		viewRight.setLayoutParams(secondParams);

		if(active == true)
		{
			tab.addView(viewLeft);
			tab.addButton(update);
			tab.addView(viewRight);
		}
	}
	
	@Override
	public boolean backAllowed()
	{
		return true;
	}

	/**
	 * Builds or recycles a part row for the matched group: the part name, then a "current" line
	 * with the old part number and a "new" line with the colour-coded match.
	 */
	private View createVersionCellInTable(final int position, final View inputView)
	{
		View ret;

		// Each row kind tags its root view (0 version, 1 info, 2 assembly, 3 rule, 4 button). A
		// recycled view is reused only when its tag matches, and otherwise a fresh tree is built.
		if((inputView == null) || (((int)inputView.getTag()) != 0))
		{
			LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(listParams);

			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			LinearLayout.LayoutParams llParamsWrap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			llParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			TextView titleLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");
			TextView leftOne = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.END, "");
			TextView rightOne = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");
			TextView rightTwo = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.END, "");
			TextView leftTwo = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

			titleLabel.setLayoutParams(llParams);
			titleLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			rightTwo.setLayoutParams(llParamsWrap);
			rightTwo.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			leftTwo.setLayoutParams(labelParams);
			leftTwo.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			leftOne.setLayoutParams(llParamsWrap);
			leftOne.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			rightOne.setLayoutParams(labelParams);
			rightOne.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			// The vertical block holds the title at index 0 and two horizontal sub-rows at indexes
			// 1 and 2. The update step below finds the labels by these positions.
			LinearLayout green = GlobalFunctions.createVerticalLayout(getBaseActivity());
			LinearLayout green2 = GlobalFunctions.createHorizontalLayout(getBaseActivity());
			LinearLayout green3 = GlobalFunctions.createHorizontalLayout(getBaseActivity());

			LinearLayout.LayoutParams llTwoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llTwoParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			green2.addView(rightTwo);
			green2.addView(leftTwo);
			green2.setLayoutParams(llTwoParams);

			green3.addView(leftOne);
			green3.addView(rightOne);
			green3.setLayoutParams(llTwoParams);

			green.addView(titleLabel);
			green.addView(green2);
			green.addView(green3);

			View greenSide = new View(getBaseActivity());
			if(GlobalFunctions.useLightDisplayMode() == false)
			{
				greenSide.setBackgroundColor(0xFFFFFFFF);
			}
			else
			{
				greenSide.setBackgroundColor(0xFF000000);
			}

			linearLayout.addView(green);

			ret = GlobalFunctions.createTableDecorator(getBaseActivity(), linearLayout);
			ret.setTag(0);
		}
		else
			ret = inputView;

		//do this every time
		LinearLayout linearLayout2 = (LinearLayout) ret;

		GlobalFunctions.updateLineDecorator(getBaseActivity(), linearLayout2, position, 0);

		LinearLayout myview = (LinearLayout) linearLayout2.getChildAt(1);
		LinearLayout myview2 = (LinearLayout) myview.getChildAt(0);

		// The names in this lookup follow child positions, not the variables used to build the
		// tree. The first sub-row gets the "current" caption and old value, and the second gets
		// the "new" caption and match value.
		TextView titleLabel = (TextView) myview2.getChildAt(0);

		LinearLayout myview3 = (LinearLayout) myview2.getChildAt(1);
		TextView rightOne = (TextView) myview3.getChildAt(0);
		TextView leftOne = (TextView) myview3.getChildAt(1);

		LinearLayout myview4 = (LinearLayout) myview2.getChildAt(2);
		TextView rightTwo = (TextView) myview4.getChildAt(0);
		TextView leftTwo = (TextView) myview4.getChildAt(1);

		VehPartData element = elements.get(position);

		titleLabel.setTextColor(GlobalFunctions.colorForText());
		titleLabel.setText(labelStringForEcu(element, REFLASH_INFO_DISPLAY_TYPE));

		rightOne.setTextColor(GlobalFunctions.colorForText());
		rightOne.setText(String.format("%s: ", getResources().getString(R.string.car_configs_current_label)));

		leftOne.setTextColor(GlobalFunctions.colorForText());
		leftOne.setText(labelStringForEcu(element, REFLASH_INFO_DISPLAY_OLD_VALUE));

		rightTwo.setTextColor(GlobalFunctions.colorForText());
		rightTwo.setText(String.format("%s: ", getResources().getString(R.string.car_configs_new_label)));

		leftTwo.setTextColor(GlobalFunctions.colorForText());
		leftTwo.setText(labelStringForEcu(element, REFLASH_INFO_DISPLAY_NEW_VALUE));

		return ret;
	}

	/**
	 * Builds or recycles an info row showing a part's name and part number.
	 */
	private View createInfoCellInTable(final int position, final View inputView)
	{
		View ret;

		if((inputView == null) || (((int)inputView.getTag()) != 1))
		{
			LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(listParams);

			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			llParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			TextView titleLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");
			TextView pnLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

			titleLabel.setLayoutParams(llParams);
			titleLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			pnLabel.setLayoutParams(llParams);
			pnLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			LinearLayout green = GlobalFunctions.createVerticalLayout(getBaseActivity());

			green.addView(titleLabel);
			green.addView(pnLabel);

			View greenSide = new View(getBaseActivity());
			if(GlobalFunctions.useLightDisplayMode() == false)
			{
				greenSide.setBackgroundColor(0xFFFFFFFF);
			}
			else
			{
				greenSide.setBackgroundColor(0xFF000000);
			}

			linearLayout.addView(green);

			ret = GlobalFunctions.createTableDecorator(getBaseActivity(), linearLayout);
			ret.setTag(1);
		}
		else
			ret = inputView;

		//do this every time
		LinearLayout linearLayout2 = (LinearLayout) ret;
		LinearLayout myview = (LinearLayout) linearLayout2.getChildAt(1);
		LinearLayout myview2 = (LinearLayout) myview.getChildAt(0);

		TextView titleLabel = (TextView) myview2.getChildAt(0);
		TextView partNumberLabel = (TextView) myview2.getChildAt(1);

		VehPartData element = elements.get(position);

		titleLabel.setTextColor(GlobalFunctions.colorForText());
		titleLabel.setText(element.getPartName());

		partNumberLabel.setTextColor(GlobalFunctions.colorForText());
		partNumberLabel.setText(element.getPartNumber());

		// The alternate number is appended only when both numbers are non-blank. Example: "A1"
		// with alternate "B2" shows "A1 = B2".
		if(((String)partNumberLabel.getText()).trim().equals("") == false)
			if(element.getPartNumberAlt().trim().equals("") == false)
				partNumberLabel.setText(partNumberLabel.getText().toString().concat(String.format(" = %s", element.getPartNumberAlt())));

		return ret;
	}

	/**
	 * Builds or recycles the part row of a possible-assembly group, with the name and part number
	 * both in green.
	 */
	private View createAssemblyCellInTable(final int position, final View inputView)
	{
		View ret;

		if((inputView == null) || (((int)inputView.getTag()) != 2))
		{
			LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(listParams);

			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			llParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			TextView titleLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");
			TextView pnLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

			titleLabel.setLayoutParams(llParams);
			titleLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			pnLabel.setLayoutParams(llParams);
			pnLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			LinearLayout green = GlobalFunctions.createVerticalLayout(getBaseActivity());

			green.addView(titleLabel);
			green.addView(pnLabel);

			View greenSide = new View(getBaseActivity());
			if(GlobalFunctions.useLightDisplayMode() == false)
			{
				greenSide.setBackgroundColor(0xFFFFFFFF);
			}
			else
			{
				greenSide.setBackgroundColor(0xFF000000);
			}

			linearLayout.addView(green);

			ret = GlobalFunctions.createTableDecorator(getBaseActivity(), linearLayout);
			ret.setTag(2);
		}
		else
			ret = inputView;

		//do this every time
		LinearLayout linearLayout2 = (LinearLayout) ret;
		LinearLayout myview = (LinearLayout) linearLayout2.getChildAt(1);
		LinearLayout myview2 = (LinearLayout) myview.getChildAt(0);

		TextView titleLabel = (TextView) myview2.getChildAt(0);
		TextView pnLabel = (TextView) myview2.getChildAt(1);

		VehPartData element = elements.get(position);
		String assemName = element.getPartName();
		String assemNum = element.getPartNumber();

		titleLabel.setTextColor(GlobalFunctions.colorForGreen());
		titleLabel.setText(assemName);

		pnLabel.setTextColor(GlobalFunctions.colorForGreen());
		pnLabel.setText(assemNum);

		return ret;
	}

	/**
	 * Builds or recycles a rule row. Its position counts from the start of the group, so
	 * elements.size() is subtracted to index the flattened rules of currentAssembly.
	 */
	private View createRuleCellInTable(final int position, final View inputView)
	{
		View ret;

		if((inputView == null) || (((int)inputView.getTag()) != 3))
		{
			LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(listParams);

			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			LinearLayout.LayoutParams llParamsWrap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			llParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			TextView typeLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");
			TextView valueLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.END, "");
			TextView descLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

			typeLabel.setLayoutParams(llParams);
			typeLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			valueLabel.setLayoutParams(llParamsWrap);
			valueLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			descLabel.setLayoutParams(labelParams);
			descLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

			LinearLayout green = GlobalFunctions.createVerticalLayout(getBaseActivity());
			LinearLayout green2 = GlobalFunctions.createHorizontalLayout(getBaseActivity());

			LinearLayout.LayoutParams llTwoParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			llTwoParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			green2.addView(valueLabel);
			green2.addView(descLabel);
			green2.setLayoutParams(llTwoParams);

			green.addView(typeLabel);
			green.addView(green2);

			View greenSide = new View(getBaseActivity());
			if(GlobalFunctions.useLightDisplayMode() == false)
			{
				greenSide.setBackgroundColor(0xFFFFFFFF);
			}
			else
			{
				greenSide.setBackgroundColor(0xFF000000);
			}

			linearLayout.addView(green);

			ret = GlobalFunctions.createTableDecorator(getBaseActivity(), linearLayout);
			ret.setTag(3);
		}
		else
			ret = inputView;

		//do this every time
		LinearLayout linearLayout2 = (LinearLayout) ret;
		LinearLayout myview = (LinearLayout) linearLayout2.getChildAt(1);
		LinearLayout myview2 = (LinearLayout) myview.getChildAt(0);

		TextView titleLabel = (TextView) myview2.getChildAt(0);

		LinearLayout myview3 = (LinearLayout) myview2.getChildAt(1);
		TextView valueLabel = (TextView) myview3.getChildAt(0);
		TextView descLabel = (TextView) myview3.getChildAt(1);

		// currentAssembly must already point at this group's assembly, which the adapter sets just
		// before calling this method.
		RuleData rule = ruleForAssembly(currentAssembly, position - elements.size());

		titleLabel.setTextColor(GlobalFunctions.colorForText());
		titleLabel.setText(labelStringForEcu(rule, REFLASH_INFO_DISPLAY_RULE_TYPE));

		valueLabel.setTextColor(GlobalFunctions.colorForText());
		valueLabel.setText(String.format("%s: ", getResources().getString(R.string.general_value)));

		descLabel.setTextColor(GlobalFunctions.colorForText());
		descLabel.setText(labelStringForEcu(rule, REFLASH_INFO_DISPLAY_RULE_VALUE));

		return ret;
	}

	/**
	 * The button row is a bare horizontal layout without the table decorator. position is the
	 * assembly's index within the matching assemblies.
	 */
	private View createButtonCellInTable(final int position, final View inputView)
	{
		View ret;

		if((inputView == null) || (((int)inputView.getTag()) != 4))
		{
			LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
			ret = linearLayout;
			AbsListView.LayoutParams listParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearLayout.setLayoutParams(listParams);

			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			llParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

			final Button choiceButton = new Button(getBaseActivity());
			choiceButton.setText(getResources().getString(R.string.choose_title));
			choiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Choose");
					activateReflash(v);
				}
			});
			choiceButton.setTag(position + 1);
			linearLayout.addView(choiceButton);

			ret.setTag(4);
		}
		else
			ret = inputView;

		LinearLayout linearLayout = (LinearLayout) ret;
		Button available = (Button) linearLayout.getChildAt(0);
		// The tag is rewritten on every call because a recycled button row may now belong to a
		// different assembly group.
		available.setTag(position + 1);

		return ret;
	}

	/**
	 * Walks the useful rulesets in order as one flat list of rules. Example: rulesets of 2 and 3
	 * rules with position 3 return the second rule of the second ruleset; a position past the end
	 * returns null.
	 */
	private RuleData ruleForAssembly(AssemblyData assembly, int position)
	{
		RuleData ret = null;
		int index = 0;

		for(RulesetData ruleset : assembly.getUsefulRules())
		{
			for(RuleData rule : ruleset.getRules())
			{
				if(index++ == position)
					return rule;
			}
		}

		return ret;
	}

	@Override
	public void notifyListener(GapQueryData data)
	{
		
	}
}
