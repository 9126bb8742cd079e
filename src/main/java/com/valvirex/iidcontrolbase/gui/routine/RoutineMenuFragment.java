package com.valvirex.iidcontrolbase.gui.routine;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXCCFParamGroup;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXJobListData;
import com.valvirex.iidcontrolbase.data.mdxprofile.MDXProfileData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gpmlparser.GPMLFile;
import com.valvirex.iidcontrolbase.gpmlparser.GPMLFileBlock;
import com.valvirex.iidcontrolbase.gpmlparser.GPMLReadMode;

import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class RoutineMenuFragment extends BaseFragment
{
	private ListView tableView;
	
	private boolean isJob = false;

	
	private RoutineJobExecutor jobExecutor;

	private ArrayList<GPMLFileBlock> menuElements;
	
	private RoutineInfo routineInfo;
	
	private GPMLFileBlock menu;

	private void copyAssetFile(String filename)
	{
		/* Copy the named asset out of the assets folder into storage
		 * so it can be read later. */

		try
		{
			InputStream stream = getBaseActivity().getAssets().open(filename);
			byte[] data = new byte[stream.available()];
			int offset = 0;
			int count;
			while (offset < data.length && (count = stream.read(data, offset, data.length - offset)) > 0)
				offset += count;
			stream.close();

			GlobalFunctions.saveFileAsBytes(new ExtraFileData(filename).getFile(), data);
		}
		catch (IOException e)
		{
			// On failure nothing is written for this file and loading carries on with the rest.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setBaseActivity((BaseActivity)getActivity());
		
		// get the routine info
		if (routineInfo == null)
		{
			// grab the string data from the disk
			ExtraFileData textFile = new ExtraFileData("text_L320_200600.gpml");
			// Only the text file is checked. If it exists, the other files are assumed to have
			// been copied already.
			if (textFile.getFile().exists() == false)
			{
				// need to copy the binary data into place
				copyAssetFile("text_L320_200600.gpml");
				copyAssetFile("menu_L320_200600.gpml");
				copyAssetFile("ccf_data_L320_200600.gpml");
				copyAssetFile("ecuMDX_L320_200600.gpml");
				copyAssetFile("mdx_profile_L320_200600.gpml");
				copyAssetFile("message_L320_200600.gpml");
				copyAssetFile("vehicles.gpml");
				copyAssetFile("SALLSAA138A170406.VBF_1.BIN");
			}
			
			// This is read after the copy, so on a first run it comes from the freshly copied
			// asset.
			byte[] ccfData = GlobalFunctions.openFileAsBytes(new ExtraFileData("SALLSAA138A170406.VBF_1.BIN").getFile());
			
			// initialize the routine info
			routineInfo = new RoutineInfo();
			
			// The map must exist before parseCCF, which clears it.
			routineInfo.ccfs = new HashMap<String, MDXCCFParamGroup>();
			routineInfo.rawCCF = ccfData;

			// parseVIN replaces the qualifier map and parseCCF then adds to it, so this order must
			// stay. Swapping them would wipe the CCF qualifiers, and as it stands CCF values
			// overwrite VIN values of the same type.
			this.parseVIN("SALLSAA138A170406");
			this.parseCCF(ccfData);
			
			// load in all the references for routines and mdx
			routineInfo.stringRefs = new GPMLFile(textFile, GPMLReadMode.RAM_ARRAY);
			
			routineInfo.messageRefs = new GPMLFile(new ExtraFileData("message_L320_200600.gpml"), GPMLReadMode.DISK_ARRAY);
			
			routineInfo.mdxEcuRefs = new GPMLFile(new ExtraFileData("ecuMDX_L320_200600.gpml"), GPMLReadMode.DISK_ARRAY);
			
			routineInfo.mdxProfileRefs = new MDXProfileData(new GPMLFile(new ExtraFileData("mdx_profile_L320_200600.gpml"), GPMLReadMode.RAM_ARRAY).getAllBlocks());
		}

		// create the list of buttons that the user can pick from
		if (menu == null)
		{
			// this is the top level menu, load in the menu file and display the top menu
			this.setViewName(this.getBaseActivity().getResources().getString(R.string.routine_title));

			// The top level shows every block in the menu file, with no qualifier filtering.
			menuElements = new GPMLFile(new ExtraFileData("menu_L320_200600.gpml"), GPMLReadMode.RAM_ARRAY).getAllBlocks();			
		}
		else
		{
			// this is a sub menu, we just display whatever this menu says
			this.setViewName(menuName(menu));
			menuElements = new ArrayList<GPMLFileBlock>();
			
			// do we have more levels within this menu?  are checking the item block here
			ArrayList<GPMLFileBlock> elements = menu.getBlocks("item");
			// An item with no child items is a job leaf. The executor is set up here but only runs
			// from a click, and the list shown is empty.
			if (elements.size() != 0)
			{
				for (GPMLFileBlock element : elements)
				{
					// does this menu have any qual elements
					ArrayList<GPMLFileBlock> quals = element.getBlocks("qual");
					// Items without a qual list are always shown.
					if (quals == null)
						menuElements.add(element);
					else
					{
						boolean add = true;
						
						// get the qualifier conditions and validate each one
						for (GPMLFileBlock qual : quals)
						{
							String type = qual.getString("type");
							String value = qual.getString("value");
							String operator = qual.getString("operator");
							if (operator == null)
								operator = "EQ";
							
							// do we have a qualifier type and value
							if (value != null && type != null)
							{
								// get the type that we want to grab
								String ourValue = routineInfo.getQualifiers().get(type);
								// A qualifier the vehicle has no value for does not hide the item;
								// only that one condition is skipped.
								if (ourValue == null)
									continue;
								
								// test the values against each other
								if (value.equalsIgnoreCase(ourValue) == false && operator.equalsIgnoreCase("EQ"))
									add = false;
								
								if (value.equalsIgnoreCase(ourValue) && operator.equalsIgnoreCase("EQ") == false)
									add = false;
							}
						}
						
						// add the element if it was valid
						if (add)
							menuElements.add(element);
					}
				}
			}
			else
			{
				MDXJobListData jobList = new MDXJobListData(this.menu.getFirstBlock("job_list"));
				
				isJob = true;
				jobExecutor = new RoutineJobExecutor();
				jobExecutor.setJobList(jobList);
				jobExecutor.setOwner(getBaseActivity());
				jobExecutor.setRoutineInfo(routineInfo);
			}
		}
		
		// base view for everything
		LinearLayout mainContainer = GlobalFunctions.createVerticalLayout(getActivity());
		mainContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				
		// set the title bar of the fragment
		LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), this.getViewName());

		// create the adapter for the menu items
		adapter = new RoutineMenuAdapter(this.getActivity());

		// create the menu list view
		tableView = GlobalFunctions.createListView(getActivity());
		tableView.setAdapter(adapter);
		tableView.setDrawSelectorOnTop(false);
		tableView.setDivider(null);
		// A zero height with a weight lets the list take all the space left between the title bar
		// and the toolbar.
		tableView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
		tableView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener(){@Override public void onItemClick(AdapterView<?> parent, View view, int index, long id)
		{
			// which element was selected in the menu
			GPMLFileBlock item = menuElements.get(index);
			
			// are there more items
			if (item.getFirstBlock("item") != null)
			{
				// display the next menu
				RoutineMenuFragment fragment = new RoutineMenuFragment(item, routineInfo);
				// Passing routineInfo on means the child skips the file loading, since that only
				// happens when routineInfo is null.
				RoutineMenuFragment.this.getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
			}
			else
			{
				// we are a job
				MDXJobListData jobList = new MDXJobListData(item.getFirstBlock("job_list"));
				
				jobExecutor = new RoutineJobExecutor();
				jobExecutor.setJobList(jobList);
				jobExecutor.setOwner(getBaseActivity());
				jobExecutor.setRoutineInfo(routineInfo);
				jobExecutor.executeJobs();
			}
			
		}});

		// create our toolbar view
		toolbar = new ToolBarView(getActivity());
		toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));	
		toolbar.setVisibility(View.GONE);
		
		mainContainer.addView(titleBar);
		mainContainer.addView(tableView);
		mainContainer.addView(toolbar);

		return finalizeFragment(mainContainer);
	}
	
	@Override
	public void onBeingBorn()
	{
		super.onBeingBorn();
	}
	
	@Override
	public void onBeingKilled()
	{
		super.onBeingKilled();
	}
	
	/**
	 * A null menu selects the top-level menu, and a null routineInfo makes onCreateView load all
	 * data files.
	 */
	public RoutineMenuFragment(GPMLFileBlock newMenu, RoutineInfo newRoutineInfo)
	{
		routineInfo = newRoutineInfo;
		
		menu = newMenu;
	}
	
    private class RoutineMenuAdapter extends BaseAdapter
    {
    	private Context ctx;
    	
    	public RoutineMenuAdapter(Context context)
    	{
    		ctx = context;
    	}
    	
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}
		
		@Override
		public int getCount()
		{
			// menuElements is set in onCreateView before the adapter is created, so it is never
			// read before then.
			return menuElements.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LinearLayout item = GlobalFunctions.createHorizontalLayout(getActivity());
				// Rows have a fixed height of 55 dip.
				item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));

				// setup the cells contents
				TextView itemText = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
				LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				itemLayout.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
				itemText.setLayoutParams(itemLayout);
				
				ImageView itemChevron = new ImageView(getActivity());
				if (GlobalFunctions.useLightDisplayMode() == false)
					itemChevron.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
				else
					itemChevron.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
				
				LinearLayout.LayoutParams chevronLayout = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
				chevronLayout.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 11), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
				itemChevron.setLayoutParams(chevronLayout);
				
				item.addView(itemText);
				item.addView(itemChevron);
				convertView = GlobalFunctions.createTableDecorator(ctx, item);
			}
			
			// create the line below the cell
			GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, this.getCount());
			
			// get the menu element for this row
			GPMLFileBlock item = menuElements.get(position);

	        // redraw the cells contents
	        LinearLayout cell = (LinearLayout)((LinearLayout)convertView).getChildAt(1);
	        TextView itemText = (TextView)cell.getChildAt(0);
	        itemText.setText(menuName(item));
	        itemText.setTextColor(GlobalFunctions.colorForText());
			
			return convertView;	
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public boolean isEmpty()
		{
			if (getCount() == 0)
				return true;
			else
				return false;
		}
    }
    
    RoutineMenuAdapter adapter;
    private ToolBarView toolbar;
    
    // return the description of this menu item
    private String menuName(GPMLFileBlock item)
    {
    	// Once isJob is set, rows are labelled by their "type" value instead of a string
    	// reference.
    	if (isJob)
    		return item.getString("type");
    	
    	// A missing string reference shows an empty label.
    	String menuName = routineInfo.stringForRef(item.getInt("stringRef"));
    	if (menuName == null)
    		return "";
    	else
    		return menuName;
    }
    
    /* Helper Functions */
    
    // parse in the vehicle information based on the VIN that was scanned
    private void parseVIN(String VIN)
    {
    	routineInfo.setQualifiers(new HashMap<String, String>());
        
        ExtraFileData f = new ExtraFileData("vehicles.gpml");
        
        ArrayList<GPMLFileBlock> blocks = new GPMLFile(f, GPMLReadMode.RAM_ARRAY).getAllBlocks();
        
        // grab the vin definitions and apply them
        for (GPMLFileBlock blk : blocks)
        {
        	String dataType = blk.getString("dataType");
        	if (dataType != null && dataType.equalsIgnoreCase("vinDef"))
        	{
        		// which vin definition did we pass
        		String code = null;
        		ArrayList<GPMLFileBlock> codes = blk.getBlocks("vin");
        		// There is no break, so the last matching definition wins. Its id is then used as
        		// the tag name of the child block to read.
        		for (GPMLFileBlock value : codes)
        			if (testVinAgainstDefinition(VIN, value))
        				code = value.getString("id");
        		
        		// did we find the correct code
        		if (code != null)
        		{
        			GPMLFileBlock vinBlock = blk.getFirstBlock(code);
        			if (vinBlock != null)
            			extractVinInfo(VIN, vinBlock);
        		}
        	}
        	
        }
        
        // now grab all the vehicle decoders
        for (GPMLFileBlock blk : blocks)
        {
        	// This pass reads platStr, year and engineStr, which the vinDef pass above sets, so
        	// the two loops must stay in this order.
        	String dataType = blk.getString("dataType");
        	if (dataType != null && dataType.equalsIgnoreCase("vehicleDef"))
        	{
        	   	 
        		GPMLFileBlock variant = null;
        		
        		ArrayList<GPMLFileBlock> variants = blk.getBlocks("variant");
        		// The last variant that applies wins, not the first.
        		for (GPMLFileBlock value : variants)
        			if (checkIfVariantApplies(value))
        				variant = value;
        			 
        		// ok, if we found a decoded variant, then we got some where
        		if (variant != null)
        		{
        			routineInfo.variantStr = variant.getString("id");
        			routineInfo.modelYearStr = variant.getString("year");
        	   		 
        			// execute all the default qualifiers for the variant
        			ArrayList<GPMLFileBlock> quals = variant.getBlocks("qualifier");
        			for (GPMLFileBlock value : quals)
        			{
        				// get the left right values
        				String type = value.getString("type");
        				String valueStr = value.getString("value");
        				
        				if (type != null && valueStr != null)
        					routineInfo.getQualifiers().put(type, valueStr);
        			}
        	   		 
        			// process the variant rules
        			ArrayList<GPMLFileBlock> rules = variant.getBlocks("vinRule");
        			// Rules run after the variant defaults, so a rule's qualifier overwrites a
        			// default of the same type.
        			for (GPMLFileBlock value : rules)
        			{
        				checkVinRules(VIN, value);
        			}
        		}
        	}
        }
        
    }
    
    // test a VIN definition to see if we have the correct VIN
    private boolean testVinAgainstDefinition(String vin, GPMLFileBlock block)
    {
    	if (block == null)
    		return false;
    	
    	ArrayList<GPMLFileBlock> tests = block.getBlocks("test");
    	
    	for (GPMLFileBlock test : tests)
    	{
    		// get the range variables
    		int min = test.getInt("min");
    		int max = test.getInt("max");
    		
    		// do we have invert the response
    		boolean value = (test.getInt("equal") == 1);
    		
    		// get the test string that we are comparing against
    		String description = test.getString("string");
    		
    		// test the vin character by character
    		boolean good = true;
    		// min and max are 1-based, inclusive VIN positions. With min=4 and max=6, VIN indexes
    		// 3..5 are compared with description indexes 0..2.
    		for (int i = 0; i < (max - min + 1); i++)
    			if (vin.charAt(i + min - 1) != description.charAt(i))
    			{
    				good = false;
    				break;
    			}
    		
    		// now xor the results to see if we have found it
    		if ((good ^ value) == true)
    			return false;
    	}
    	
    	return true;
    }
    
    // extract all the info from a vin using a vin def block
    private void extractVinInfo(String vin, GPMLFileBlock block)
    {
    	ArrayList<GPMLFileBlock> attributes = block.getBlocks("attribute");
    	
    	for (GPMLFileBlock attribute : attributes)
    	{
    		// grab the attribute name and value
    		String name = attribute.getString("name");
    		String value = attribute.getString("value");
    		
    		// we couldn't find a value, so we have to try to expand more information
    		if (value == null)
    		{
    			ArrayList<GPMLFileBlock> values = attribute.getBlocks("value");
    			
    			// test each value until we find one that is valid
    			for (GPMLFileBlock testValue : values)
    			{
        			int min = testValue.getInt("min");
    				int max = testValue.getInt("max");
    				String approvedValue = testValue.getString("value");
    				String description = testValue.getString("string");
    				
    				boolean good = true;
    				// Same 1-based, inclusive range as the VIN tests. When several values match,
    				// the last one is kept.
    				for (int i = 0; i < (max - min + 1); i++)
    					if (vin.charAt(i + min - 1) != description.charAt(i))
    					{
    						good = false;
    						break;
    					}

    				// did we find a valid response
    				if (good == true)
    					value = approvedValue;
    			}
    		}
    		
    		if (name.equalsIgnoreCase("Model"))
        		routineInfo.platStr = value;
        	
        	if (name.equalsIgnoreCase("ModelYear"))
        		routineInfo.year = Integer.parseInt(value);
        	
        	if (name.equalsIgnoreCase("Engine"))
        		routineInfo.engineStr = value;
    	}
    	
    }
    
    // checks if the decode section of the decode rule will be true for the input variable
    private boolean checkIfVariantApplies(GPMLFileBlock variant)
    {
    	if (variant == null)
    		return false;
    	
    	// check to see if all the decode values are correct
    	ArrayList<GPMLFileBlock> decoders = variant.getBlocks("decode");
    	for (GPMLFileBlock decode : decoders)
    	{
    		// gather information about the test
    		String test = decode.getString("test");
    		String type = decode.getString("type");
    		String value = decode.getString("value");

    		// the type is model, so we have to verify it
    		if (type.equalsIgnoreCase("Model"))
    		{
    			boolean valid = false;
    			
    			// our value could be multiple values, so check every single one
    			String[] models = value.split(",");
    			for (String s : models)
    				if (s.equalsIgnoreCase(routineInfo.platStr))
    					valid = true;

    			// the model doesn't apply, so this whole decoder is false
    			if (valid == false)
    				return false;
    		}
    		
    		// Decode types other than Model, ModelYear and Engine are ignored, and a variant with
    		// no decode blocks always applies.
    		if (type.equalsIgnoreCase("ModelYear"))
    		{
    			// get the model year decode value
    			int year = Integer.parseInt(value);
    			
    			// For MIN the variant year is a lower bound: a decode year of 2010 rejects a
    			// vehicle from 2009. MAX is the upper bound.
    			if (test.equalsIgnoreCase("MIN") && year > routineInfo.year)
    				return false;
    			
    			if (test.equalsIgnoreCase("MAX") && year < routineInfo.year)
    				return false;
    		}
    		
    		if (type.equalsIgnoreCase("Engine"))
    		{
    			// we have to validate our engine against the dropdown of engines
    			String[] engines = value.split(";");
    			boolean ok = false;
    			for (String s : engines)
    				if (s.equalsIgnoreCase(routineInfo.engineStr))
    					ok = true;
    			
    			if (ok == false)
    				return false;
    		}
    	}
    	
    	return true;
    }
    
    // go through each rule and generate the qualifiers based on the qual_pass and qual_fail blocks
    private void checkVinRules(String vin, GPMLFileBlock rule)
    {
    	if (rule == null)
    		return;
    	
    	// need the rule type to apply the correct response
    	String type = rule.getString("type");
    	
    	// was the vin found in the range or not
		boolean bp = false;
    	
    	// are we a pos type rule
		if (type.equalsIgnoreCase("pos"))
		{
			// pos is 1-based. With pos=8, size=1 and range "A,B", VIN index 7 must equal 'A' or
			// 'B'.
			int pos = rule.getInt("pos") - 1;
			int size = rule.getInt("size");

			String vinChar = rule.getString("range");
			String[] s = vinChar.split(",");
			
			for (String s2 : s)
			{
				// must match the s2 string to be approved
				boolean found = true;
				for (int i = 0; i < size; i++)
					if (vin.charAt(i + pos) != s2.charAt(i))
					{
						found = false;
						break;
					}

				// did we find it
				if (found)
					bp = true;
			}
		}
		
		if (type.equalsIgnoreCase("minmax"))
		{
			// we have to get the substring from our vin starting at 11 to vin-size
			String vinChar = vin.substring(11);
			String min = rule.getString("min");
			String max = rule.getString("max");

			if (vinChar.compareTo(min) > 0 && vinChar.compareTo(max) < 0)
				bp = true;
		}
		
		// to we need to process the pass or fail type rules
		String tag = "qual_fail";
		// A rule type other than pos or minmax leaves bp false, so its qual_fail qualifiers are
		// applied.
		if (bp)
			tag = "qual_pass";
		
		ArrayList<GPMLFileBlock> quals = rule.getBlocks(tag);
		if (quals != null)
		{
			for (GPMLFileBlock qual : quals)
			{
				String sType = qual.getString("type");
				String value = qual.getString("value");
				
				if (sType != null && value != null)
					routineInfo.getQualifiers().put(sType, value);
			}
		}
    }
    
    // parse the ccf information stored in the VBF file
    private void parseCCF(byte[] ccfData)
    {
    	ExtraFileData f = new ExtraFileData("ccf_data_L320_200600.gpml");
        
        ArrayList<GPMLFileBlock> ccfArray = new GPMLFile(f, GPMLReadMode.RAM_ARRAY).getAllBlocks();
        
        // clear any old ccfs out of the list
        routineInfo.ccfs.clear();
        
        // go through each param group and get the parameters it holds
        for (GPMLFileBlock ccfs : ccfArray)
        {
        	int min = ccfs.getInt("min");
        	int max = ccfs.getInt("max");
        	
        	ArrayList<GPMLFileBlock> params = ccfs.getBlocks("parameter");
        	
        	for (GPMLFileBlock param : params)
        	{
        		// get the mask for the parameter
        		int mask = Integer.parseInt(param.getString("mask").substring(2), 16);

        		// do we have a parameter name, then we add it to the global ccf array
        		if (param.getInt("name") != IIDToolConsts.NA)
        		{
        			String key = String.format(Locale.CANADA, "%d", param.getInt("name"));
        			// Each named parameter maps to its own group object built from the whole param
        			// group, keyed by the name as a decimal string.
        			routineInfo.ccfs.put(key, new MDXCCFParamGroup(ccfs));
        		}

        		// now we have to output all the q&s from this parameter
        		// quals that applies
    			ArrayList<GPMLFileBlock> options = param.getBlocks("option");
    			
    			if (options == null)
    				continue;
    			
    			for (GPMLFileBlock option : options)
    			{
    				// are these quals observed
    				int value = Integer.parseInt(option.getString("value").substring(2), 16);
    				
    				// find out if this value is present in the data block
    				if (min == max && (ccfData[min] & mask) == value)
    				{
    					// extract all the qualifiers that exist in this block
    					ArrayList<GPMLFileBlock> quals = option.getBlocks("qual");
    					for (GPMLFileBlock qual : quals)
    					{
    						String type = qual.getString("type");
    						String val = qual.getString("value");
    						
    						if (type != null && val != null)
    							routineInfo.getQualifiers().put(type, val);
    					}
      				}
    			}
        	}
        }
    	
    }
}
