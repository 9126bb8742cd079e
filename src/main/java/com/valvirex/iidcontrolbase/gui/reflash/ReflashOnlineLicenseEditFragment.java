/*
 * Lets the user edit the option choices of an online license as a list of rows, then hands the
 * result to the validation fragment. Once the view exists, onResume asks the web model for the
 * license info. notifyWeb parses the reply into a group tree, merges all options into
 * currentOptions, and walks the tree to fill choiceStack up to choiceStackPosition. Tapping an
 * editable row opens an ElementSelectorFragment with this fragment as its delegate;
 * notifyNewElementSelected and notifyClose then cut the stack after that row and rebuild it from
 * the tree. checkIfFormIsValid marks the row after a completed branch with objectId -2 so the
 * adapter draws it as the validate row.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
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
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseGroupObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseGroupTreeNode;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseGroupTreeOption;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionXMLParser;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.OptionObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.OptionValueObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorFragment;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ReflashOnlineLicenseEditFragment extends BaseFragment implements ElementSelectorDelegate, WebDataListener
{
    /**
     * Toolbar holding a validate button; it is created hidden, and checkIfFormIsValid only ever
     * sets it to GONE.
     */
    private ToolBarView tab;

    /**
     * Reads choiceStack and choiceStackPosition directly. Its observer methods discard observers,
     * so every data change here is followed by table.invalidateViews() to redraw the rows.
     */
    private ReflashLicenseEditAdapter adapter;
    private ListView table;

    /**
     * Must be set by the caller before the view is created: onCreateView copies its options and
     * requestLicenseOptions reads its ids.
     */
    public LicenseObject selectedLicense;
    /**
     * Read only by backAllowed, and only when the license requires a regen.
     */
    public ArrayList<LicenseAddOnObject> availableAddOns;

    /**
     * One entry per list row: entries below choiceStackPosition are options on the current tree
     * path, an entry with objectId -2 is the validate row, and the others are placeholders with a
     * null option.
     */
    private ArrayList<LicenseOptionObject> choiceStack;
    /**
     * Options the license already has, plus every option in allOptions once the info reply is
     * merged in.
     */
    private ArrayList<LicenseOptionObject> currentOptions;
    /**
     * Number of filled rows, which is also the index of the first unfilled row; the adapter shows
     * one row beyond it.
     */
    private int choiceStackPosition;
    /**
     * Set only after a successful info reply, so onResume keeps requesting until one arrives.
     */
    private boolean gotLicenseInfo;

    private ElementSelectorFragment selectorView;
    /**
     * Parallel to the selector's element strings, so the index the selector returns maps straight
     * back to a value object.
     */
    private ArrayList<OptionValueObject> valueList;
    /**
     * Row drawn with the grey highlight; set when a row is opened for editing.
     */
    private int selectedPosition = -1;
    /**
     * Row being edited. notifyNewElementSelected and notifyClose locate it again with
     * choiceStack.indexOf, so it must stay the same object that sits in the stack.
     */
    private LicenseOptionObject selectedOption;
    /**
     * Leaf group reached by the current choices. It is copied onto selectedLicense just before
     * each switch to validation.
     */
    private LicenseGroupObject selectedGroup;
    /**
     * Choices matched in order against the comma-separated ids of the activation reply.
     */
    private ArrayList<LicenseOptionObject> finalChoices;

    private Handler backHandler = null;
    /**
     * Returns to the caller without animation; posted with a 100 ms delay from onResume rather
     * than run inside it.
     */
    private Runnable backRunnable = new Runnable() {
        public void run() {
            getBaseActivity().switchFragment( getThis().getCaller(), getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM );
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity)getActivity());
        LinearLayout outsideView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        outsideView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

        // Recreating the view starts over: the flag goes back to false, so the next onResume
        // requests the license info again, and the stack starts empty.
        gotLicenseInfo = false;
        selectedOption = null;
        selectedGroup = null;

        adapter = new ReflashLicenseEditAdapter(getBaseActivity());
        choiceStack = new ArrayList<LicenseOptionObject>();
        // A new list, so options appended in notifyWeb do not enter selectedLicense.options. The
        // element objects are shared, though, and their flags are updated in place.
        currentOptions = new ArrayList<LicenseOptionObject>(selectedLicense.options);

        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,0.5f));
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int i;

                // Rows map one to one onto choiceStack indices, because the adapter draws stack
                // entries in order.
                selectedOption = choiceStack.get(position);

                // The row that checkIfFormIsValid marked as the end of a completed branch; tapping
                // it does the same as the toolbar button.
                if( selectedOption.objectId == -2 )
                {
                    AppLogging.log(16, 1, "Pressed Activate/Validate");

                    ReflashOnlineLicenseValidationFragment validation = new ReflashOnlineLicenseValidationFragment();
                    selectedLicense.selectedGroup = selectedGroup;
                    validation.selectedLicense = selectedLicense;
                    validation.choiceStack = choiceStack;
                    validation.setCaller( getThis() );
                    validation.setReturnDestination( BaseDestination.LEFT );
                    getBaseActivity().switchFragment(validation, BaseDestination.RIGHT, BaseDirection.FORWARD);

                }
                else
                {
                    // Same test that getView uses to draw a row in the normal text colour. A row
                    // is editable only if it lies above the frontier, is mutable, does not have
                    // exactly one value, and the license has edits left.
                    if (position < choiceStackPosition &&
                            !selectedOption.option.immutableOption &&
                            selectedOption.option.values.size() != 1 &&
                            selectedLicense.editsLeft != 0) {
                        selectorView = new ElementSelectorFragment();
                        selectorView.setTitleString(selectedOption.option.getLanguageName());
                        selectorView.setDelegate((ReflashOnlineLicenseEditFragment) getThis());
                        selectorView.setReturnDestination(BaseDestination.LEFT);

                        selectedPosition = position;
                        ArrayList<String> elements = new ArrayList<String>();
                        valueList = new ArrayList<OptionValueObject>();

                        // Stays 0 when the current value is null or is not among the option's
                        // values, so the selector then starts on the first entry.
                        int selectedIndex = 0;
                        for( i=0; i<selectedOption.option.values.size(); i++ ) {
                            OptionValueObject value = selectedOption.option.values.get(i);
                            valueList.add( value );
                            elements.add( value.getLanguageName() );

                            if( selectedOption.value != null &&
                                value.objectId == selectedOption.value.objectId) {
                                selectedIndex = i;
                            }
                        }

                        selectorView.setElements( elements );
                        selectorView.showTab();

                        selectorView.selectedIndex = selectedIndex;

                        // On a phone the selector takes the left pane, replacing this list;
                        // otherwise it opens in the right pane beside it.
                        if( getBaseActivity().getModel() == BaseModel.PHONE ) {
                            getBaseActivity().switchFragment(selectorView, BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                        }
                        else
                        {
                            getBaseActivity().switchFragment(selectorView, BaseDestination.RIGHT, BaseDirection.FORWARD_NO_ANIM);
                        }

                        adapter.notifyDataSetChanged();
                        table.invalidateViews();
                    }
                }
            }
        });

        tab = new ToolBarView( getBaseActivity() );
        // 44 dp high, the same minimum height getView gives each row label.
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));
        tab.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
        tab.setVisibility(View.GONE);

        // Validate button
        Button button = new Button( getBaseActivity() );
        button.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
        button.setText(getResources().getString(R.string.validate_string));
        button.setGravity( Gravity.CENTER);
        button.setBackground(null);
        button.setTextSize(18);
        button.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        // Same path as tapping the validate row: the chosen group and the stack are handed to a
        // new validation fragment.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log( 16, 1, "Pressed Activate/Validate");

                ReflashOnlineLicenseValidationFragment validation = new ReflashOnlineLicenseValidationFragment();
                selectedLicense.selectedGroup = selectedGroup;
                validation.selectedLicense = selectedLicense;
                validation.choiceStack = choiceStack;
                validation.setCaller( getThis() );
                validation.setReturnDestination( BaseDestination.LEFT );
                getBaseActivity().switchFragment( validation, BaseDestination.RIGHT, BaseDirection.FORWARD );
            }
        });
        tab.addButton(button);

        outsideView.addView( GlobalFunctions.createTitleBar(getBaseActivity(), getBaseActivity().getString(R.string.edit_license_title)) );
        outsideView.addView( GlobalFunctions.createSpaceLine( getBaseActivity() ) );

        outsideView.addView(table);
        outsideView.addView(tab);

        return finalizeFragment(outsideView);
    }

    /**
     * Blocks leaving when the license needs a regen and has no add-ons; the dialog only explains
     * the block and dismisses itself.
     */
    public boolean backAllowed()
    {
        if (selectedLicense.requiresRegen && availableAddOns.size() == 0) {
            final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.regen_license_back_forbidden), null, DialogButtons.CONTINUE);
            newDialog.setCancelableOnTouchOutside(false);
            newDialog.setContinueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newDialog.dismiss();
                }
            });
            newDialog.create();
            return false;
        }

        return true;
    }

    /**
     * Switches back to the caller itself when allowed and returns IGNORE in every case, so the
     * activity does no further back handling.
     */
    public BaseBackAction onBackPressed()
    {
        if( backAllowed() )
        {
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);
            } else {
                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);
            }
        }
        return BaseBackAction.IGNORE;
    }

    public void onResume()
    {
        super.onResume();

        // After validation succeeds, this editor is skipped on the way back: the delayed runnable
        // returns straight to the caller.
        if( selectedLicense != null && selectedLicense.hasBeenValidated )
        {
            // Removing any pending runnable first keeps a second resume from queuing a second
            // switch.
            if ( backHandler != null) backHandler.removeCallbacks(backRunnable);
            backHandler = new Handler();
            backHandler.postDelayed(backRunnable, 100);
        }
        else
        {
            if (adapter != null && table != null) {
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }

            // Marks the validate row again after a return from the selector, since that marker is
            // placed only by this check.
            checkIfFormIsValid();

            if( !gotLicenseInfo )
            {
                requestLicenseOptions();
            }
            else if (selectedLicense.editsLeft == 0) {
                // The info is already loaded but nothing can be edited, so the editor returns to
                // the caller as it does after validation.
                if ( backHandler != null) backHandler.removeCallbacks(backRunnable);
                backHandler = new Handler();
                backHandler.postDelayed(backRunnable, 100);
            }
        }
    }

    /**
     * Handles only valid replies; each branch is chosen by the command string of the request.
     */
    public void notifyWeb(WebRequestData rd)
    {
        int i;

        if( rd.getResponseResult() == WebReply.WEB_REPLY_VALID )
        {
            if( rd.getCommandString().equals("appLicenseInfo") )
            {
                LicenseOptionXMLParser xml = new LicenseOptionXMLParser();

                // Parsed groups are bound to the selected license before parsing starts.
                xml.boundLicense = selectedLicense;

                try {
                    // On a parse failure the method returns before gotLicenseInfo is set, so the
                    // next onResume asks for the info again.
                    xml.parseXML( new String( rd.getCurrentFile().getFileData(), StandardCharsets.UTF_8) );
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                selectedLicense.setGroups( xml.groups );

                // Options the license already has take the immutable and paid flags from the
                // server's list; options it lacks are appended, so each option id appears once.
                for( LicenseOptionObject allOption : selectedLicense.allOptions )
                {
                    boolean found = false;

                    for( LicenseOptionObject licenseOption : currentOptions )
                    {
                        if( allOption.option.objectId == licenseOption.option.objectId )
                        {
                            found = true;
                            licenseOption.option.immutableOption = allOption.option.immutableOption;
                            licenseOption.option.paidOption = allOption.option.paidOption;
                            break;
                        }
                    }

                    if( !found )
                    {
                        currentOptions.add( allOption );
                    }
                }

                int depth;

                depth = selectedLicense.groupTree.treeDepth();
                // The stack is empty after onCreateView, so option rows start at index 0.
                choiceStackPosition = choiceStack.size();

                // Adds treeDepth()+1 placeholder rows for the walk below to overwrite; for a depth
                // of 2 that is 3 rows.
                for( i=0; i<depth+1; i++ ) {
                    LicenseOptionObject opt = new LicenseOptionObject();
                    opt.option = null;
                    opt.value = null;
                    choiceStack.add(opt);
                }

                // Ensure all the current existing selections are progressed to. Don't worry
                // about non-matches, since by default, they are invalid and can "pop out"
                ArrayList<LicenseOptionObject> simple = new ArrayList<LicenseOptionObject>();
                // Works on copies, so the values cleared below do not change the objects in
                // currentOptions.
                for( LicenseOptionObject existing : currentOptions )
                {
                    LicenseOptionObject copy = new LicenseOptionObject();
                    copy.value = existing.value;
                    copy.option = existing.option;
                    simple.add( copy );
                }

                LicenseGroupTreeNode currentNode = selectedLicense.groupTree;
                // Descends from the root one node per pass; findNextMatchingNode picks the child
                // that the selections in simple lead to, until it returns null.
                while( currentNode != null ) {
                    if (currentNode != null) {
                        ArrayList<LicenseOptionObject> options = nextOptionsForNode(currentNode);

                        for (LicenseOptionObject option2 : options) {
                            for (LicenseOptionObject existing : simple) {
                                // An existing choice is kept only if its value is still one of the
                                // values this node offers for that option; otherwise the copy's
                                // value is cleared, so that branch cannot be followed.
                                if (existing.option.objectId == option2.option.objectId) {
                                    boolean valid = false;

                                    for (OptionValueObject value2 : option2.option.values) {
                                        if (existing.value != null &&
                                                value2.objectId == existing.value.objectId) {
                                            option2.value = existing.value;
                                            valid = true;
                                        }
                                    }

                                    if( !valid ) existing.value = null;

                                    // A free option with exactly one value is filled in even when
                                    // the license had nothing for it, so the walk can follow that
                                    // branch.
                                    if( option2.option.values.size() == 1 &&
                                            !existing.option.paidOption &&
                                            !existing.option.immutableOption ) {
                                        option2.value = option2.option.values.get(0);
                                        if( existing.value == null ) existing.value = option2.value;
                                    }
                                }
                            }

                            // Overwrites the placeholder at the frontier and advances it, so rows
                            // appear in the order the tree is walked.
                            choiceStack.set(choiceStackPosition, option2);

                            choiceStackPosition += 1;

                            // A free option with a single value decides the branch, so the rest of
                            // this node's options are not shown.
                            if (option2.option.values.size() == 1 && !option2.option.paidOption  && !option2.option.immutableOption ) {
                                OptionValueObject theOnly = option2.option.values.get(0);

                                option2.value = theOnly;
                                break;
                            }
                        }
                    }

                    currentNode = currentNode.findNextMatchingNode( simple );
                }

                checkIfFormIsValid();

                gotLicenseInfo = true;

                // With no edits left the user is sent straight to validation with the group and
                // choices as loaded, instead of being shown the list.
                if( selectedLicense.editsLeft == 0 )
                {
                    selectedGroup = selectedLicense.selectedGroup;
                    goToValidationWith((ReflashOnlineLicenseEditFragment)getThis());
                }
                else
                {
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }
            }

            if( rd.getCommandString().equals("appActivatedLicense") )
            {
                // The reply is a comma-separated list of ids, read in step with each choice that
                // matches an entry of allOptions. For example, with choices A and B both matched,
                // list[0] goes to A and list[1] to B.
                String message = new String( rd.getCurrentFile().getFileData() );
                String list[] = message.split(",");
                int count = 0;

                for( LicenseOptionObject choice : finalChoices )
                {
                    for( LicenseOptionObject previous : selectedLicense.allOptions )
                    {
                        if( previous.option.objectId == choice.option.objectId )
                        {
                            boolean found = false;
                            previous.objectId = Integer.parseInt(list[count]);

                            // The license's own entry takes the new id and value; an entry left
                            // without a value is removed, and the loop breaks so it does not keep
                            // running over the list it just changed.
                            for( LicenseOptionObject orig : selectedLicense.options ) {
                                if( orig.option.objectId == choice.option.objectId )
                                {
                                    orig.objectId = Integer.parseInt(list[count]);
                                    orig.value = choice.value;

                                    found = true;

                                    if( orig.value == null ) {
                                        selectedLicense.options.remove(orig);
                                        break;
                                    }
                                }
                            }

                            // A choice with a value that the license did not have becomes a new
                            // license option under the id returned for it.
                            if (!found && choice.value != null ) {
                                // Adding a new one!
                                LicenseOptionObject newOption = new LicenseOptionObject();
                                newOption.objectId = Integer.parseInt(list[count]);
                                newOption.option = previous.option;
                                newOption.value = choice.value;
                                selectedLicense.options.add(newOption);
                            }

                            count++;
                        }
                    }
                }
            }
        }
    }

    private class ReflashLicenseEditAdapter extends BaseAdapter
    {
        private Context ctx;

        private ReflashLicenseEditAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public boolean areAllItemsEnabled() { return true; }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() { return 1; }

        @Override
        public boolean isEnabled(int position) { return true; }

        /**
         * Observers are dropped, so notifyDataSetChanged reaches no list; callers rely on
         * invalidateViews instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {}
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {}

        @Override
        public int getCount()
        {
            // An empty stack shows nothing; otherwise one row beyond the filled ones. With
            // choiceStackPosition at 3, rows 0 to 2 are options and row 3 is either "..." or the
            // validate row.
            if( choiceStack.size() == 0 ) return 0;
            return choiceStackPosition+1;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position) {return 0;}

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() { return getCount()==0; }

        public View getView(int position, View child, ViewGroup parent)
        {
            LinearLayout top;
            LinearLayout second;
            TextView lab;

            // New rows are a vertical layout holding one label, wrapped by createTableDecorator;
            // recycled rows skip this.
            if( null == child ) {
                top = GlobalFunctions.createVerticalLayout(getActivity());
                top.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT));

                lab = GlobalFunctions.createLabel(ctx, 20, Gravity.START,"");
                lab.setMinHeight(GlobalFunctions.getDIP(ctx, 44));
                lab.setTextColor( GlobalFunctions.colorForText() );
                lab.setText("");
                lab.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
                top.addView( lab );

                child = GlobalFunctions.createTableDecorator(ctx, top);
            }

            top = (LinearLayout)child;
            GlobalFunctions.updateLineDecorator(ctx, top, position, getCount() );
            // The label is expected as the first child of the decorated row's second child, the
            // same layout for new and recycled rows.
            second = (LinearLayout)top.getChildAt(1);

            lab = (TextView)second.getChildAt(0);

            LicenseOptionObject opt = choiceStack.get(position);

            if( opt.objectId == -2 )
            {
                lab.setText( R.string.validate_string );
                lab.setTextColor( GlobalFunctions.customSettings.TEXT_BUTTON_COLOR() );
                lab.setGravity(Gravity.CENTER);
            }
            else {
                // Rows at or past the frontier show "..." and are greyed. The colour test below
                // checks the position first, so opt.option, which is null on placeholders, is only
                // read for filled rows.
                if (position >= choiceStackPosition) {
                    lab.setText("...");
                    lab.setGravity(Gravity.CENTER);
                } else {
                    lab.setText(buildOptionString(opt));
                    lab.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }

                // The line is greyed-out if it's at the end of the list, immutable, has only one value,
                // or no edits are left.
                if (position < choiceStackPosition &&
                        !opt.option.immutableOption &&
                        opt.option.values.size() != 1 &&
                        selectedLicense.editsLeft != 0) {
                    lab.setTextColor(GlobalFunctions.colorForText());
                } else {
                    lab.setTextColor(Color.GRAY);
                }
            }

            // Only the row opened for editing gets the grey highlight; all other rows are redrawn
            // with the default background.
            if( position == selectedPosition )
            {
                second.setBackgroundColor( GlobalFunctions.colorForGreyBackground());
            }
            else
            {
                second.setBackgroundColor( GlobalFunctions.colorForGreyestBackground());
            }

            return top;
        }
    }

    /**
     * Formats "name : value". A missing value reads "Not purchased" for paid options and "---" for
     * others.
     */
    private String buildOptionString( LicenseOptionObject option )
    {
        if( option.option == null ) return "OH NO";
        if( option.value == null )
        {
            if( option.option.isPaidOption() )
            {
                return String.format("%s : Not purchased", option.option.getLanguageName() );
            }
            else
            {
                return String.format("%s : ---", option.option.getLanguageName() );
            }
        }
        else
        {
            return String.format("%s : %s", option.option.getLanguageName(), option.value.getLanguageName() );
        }
    }

    /**
     * An index of -1 is handled as a close. Otherwise, with the edited option at index 1 of a
     * 5-entry stack, choiceStackPosition becomes 2, entries 2 to 4 lose their values, and entry 1
     * takes valueList[index].
     */
    public void notifyNewElementSelected(BaseActivity act, BaseDestination returnDst, String element, int index )
    {
        int i;

        if( index == -1 )
        {
            notifyClose( act, returnDst );
            return;
        }

        i = choiceStack.indexOf(selectedOption);
        choiceStackPosition = i+1;

        // The loop starts at the edited entry, but only entries after it are cleared because
        // choiceStackPosition is already one past it.
        for( ; i<choiceStack.size(); i++ )
        {
            LicenseOptionObject opt = choiceStack.get(i);
            if( i >= choiceStackPosition )
            {
                opt.value = null;
            }
        }

        selectedOption.value = valueList.get(index);
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }
    public void notifyClose(BaseActivity act, BaseDestination returnDst)
    {
        int i;
        boolean done;

        if( (selectedOption.value == null || selectedOption.value.objectId == -1) &&
                selectedOption.option.values.size()>0 )
        { // Edge case of a "bad" current value. Assign the default.
            // Going through notifyNewElementSelected with index 0 also clears every value below
            // the edited row.
            notifyNewElementSelected(act, returnDst, selectedOption.option.values.get(0).getLanguageName(),0);
        }

        i = choiceStack.indexOf(selectedOption);
        choiceStackPosition = i+1;

        // Rows after the edited one lose both option and value, ready to be replaced by the
        // rebuild below.
        for( i=0; i<choiceStack.size(); i++ )
        {
            LicenseOptionObject opt = choiceStack.get(i);
            if( i >= choiceStackPosition )
            {
                opt.option = null;
                opt.value = null;
            }
        }

        done = false;
        // Rebuilds rows below the edited one from the tree. It repeats only while a node yields an
        // option that fills itself (single value or immutable), since that fixed choice may lead
        // deeper.
        while( !done )
        {
            // The last node of the deepest path that the current stack matches, starting from the
            // edited option's node.
            ArrayList<LicenseGroupTreeNode> deepList = selectedOption.relatedNode.findDeepestMatchingTree( choiceStack );
            LicenseGroupTreeNode node = deepList.get(deepList.size()-1);
            boolean taken = false;

            // If the path ends at the edited option's own node, taken stays false and the rebuild
            // stops.
            if( node != selectedOption.relatedNode ) {

                // A node with a group and no options is a leaf: its group is the result and
                // nothing more is added.
                if( node.group != null && node.options.size() == 0 )
                {
                    selectedGroup = node.group;
                    break;
                }

                ArrayList<LicenseOptionObject> options = nextOptionsForNode(node);

                for( LicenseOptionObject option : options ) {
                    choiceStack.set(choiceStackPosition, option);

                    choiceStackPosition += 1;

                    // A mutable option with one value is filled in, and an immutable option keeps
                    // whatever nextOptionsForNode gave it; either one ends this node's rows.
                    if( !option.option.immutableOption ) {
                        if( option.option.values.size() == 1 ) {
                            option.value = option.option.values.get(0);
                            taken = true;
                            break;
                        }
                    }
                    else
                    {
                        taken = true;
                        break;
                    }
                }

                // Not yet at a leaf, so any earlier group no longer applies.
                selectedGroup = null;

            }

            done = !taken;
        }

        adapter.notifyDataSetChanged();
        table.invalidateViews();

        // Assign defaults
        for( i=0; i<choiceStack.size()-1; i++ )
        {
            boolean canChange = true;
            LicenseOptionObject opt = choiceStack.get(i+1);

            if( obeysConstraints() )
            {
                canChange = false;
            }

            if( canChange )
            {
                if( opt.option != null && opt.option.values.size() > 0 )
                {
                    opt.value = opt.option.values.get(0);
                }
            }
            else
            {
                break;
            }
        }

        // Only off a phone is the validate row marked here; onResume runs the same check whenever
        // this fragment resumes.
        if( getBaseActivity().getModel() != BaseModel.PHONE )
        {
            checkIfFormIsValid();
        }
        // Replaces the selector's right pane with an empty fragment.
        getBaseActivity().switchFragment( new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK_NO_ANIM );
    }

    private void requestLicenseOptions()
    {
        HashMap<String,String> map = new HashMap<String, String>();
        WebDataModel webModel = WebDataModel.getSharedInstance();

        // Ids are formatted under a fixed locale, so the device language does not change how the
        // numbers are written.
        map.put( "baseId", String.format( Locale.CANADA, "%d", selectedLicense.baseId ) );
        map.put( "licenseId", String.format( Locale.CANADA, "%d", selectedLicense.objectId ) );
        // The reply comes back to notifyWeb under the command string "appLicenseInfo".
        webModel.requestCommand( "appLicenseInfo", WebEvent.WEB_GOT_REGISTRATION, map, this );
    }

    /**
     * The fragment passed in becomes the validation fragment's caller. On a phone, validation
     * opens where this fragment was shown; otherwise it opens in the right pane.
     */
    private void goToValidationWith(ReflashOnlineLicenseEditFragment fragmenter)
    {
        ReflashOnlineLicenseValidationFragment validation = new ReflashOnlineLicenseValidationFragment();
        selectedLicense.selectedGroup = selectedGroup;
        validation.selectedLicense = selectedLicense;
        validation.choiceStack = choiceStack;
        validation.setCaller( fragmenter );
        validation.setReturnDestination( BaseDestination.LEFT );
        if( getBaseActivity().getModel() == BaseModel.PHONE ) {
            getBaseActivity().switchFragment(validation, getReturnDestination(), BaseDirection.FORWARD);
        }
        else
        {
            getBaseActivity().switchFragment(validation, BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
    }

    private void checkIfFormIsValid()
    {
        int i;
        boolean found;

        // Starts at the frontier row, clamped to the last index. An empty stack gives -1 and
        // returns at once.
        i = choiceStackPosition;
        if( i >= choiceStack.size() ) i = choiceStack.size()-1;

        if( i < 0 ) return;

        // Clears any earlier marker, so at most the one row found below shows as the validate row.
        for( LicenseOptionObject lic : choiceStack )
        {
            if( lic.objectId == -2 )
            {
                lic.objectId = 0;
            }
        }

        found = false;

        // Scans upward for the deepest filled row whose option and value match an edge of its node
        // leading to a leaf: a node with a group and no options.
        for( ; i>=0; i-- ) {
            LicenseOptionObject opt = choiceStack.get(i);

            if( opt != null &&
                    opt.option != null &&
                    opt.relatedNode != null ) {
                for( LicenseGroupTreeOption addition : opt.relatedNode.options )
                {
                    if( opt.option.objectId == addition.choice.option.objectId &&
                            opt.value != null &&
                        opt.value.objectId == addition.choice.value.objectId )
                    {
                        LicenseGroupTreeNode nextNode = addition.nextNode;
                        if( nextNode != null )
                        {
                            if( nextNode.group != null )
                            {
                                if( nextNode.options.size() == 0 )
                                {
                                    found = true;
                                    selectedGroup = nextNode.group;

                                    // The row just after the completing choice becomes the
                                    // validate row. With choiceStackPosition 3 and row 2
                                    // completing, row 3, the extra row getCount shows, is marked
                                    // -2.
                                    i += 1;

                                    choiceStack.get(i).objectId = -2;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if( found )
            {
                break;
            }
        }

        // Nothing is redrawn when no leaf is found, and selectedGroup keeps whatever value it had.
        if( found )
        {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
        else {
            tab.setVisibility(View.GONE);
        }
    }

    // No group constraints are enforced.
    private boolean obeysConstraints()
    {
        return true;
    }

    /**
     * Turns a node's option/value edges into one row object per option id, each holding a new
     * OptionObject with only the values this node offers, in edge order.
     */
    private ArrayList<LicenseOptionObject> nextOptionsForNode( LicenseGroupTreeNode node )
    {
        boolean found;

        ArrayList<LicenseOptionObject> options = new ArrayList<LicenseOptionObject>();

        for( LicenseGroupTreeOption opt : node.options )
        {
            OptionObject option = opt.choice.option;

            found = false;
            for( LicenseOptionObject existing : options )
            {
                if( existing.option.objectId == option.objectId )
                {
                    found = true;
                    // Adds to the fresh copy made below, never to the tree's own OptionObject.
                    existing.option.values.add( opt.choice.value );
                    break;
                }
            }

            if( !found )
            {
                LicenseOptionObject newOption = new LicenseOptionObject();

                newOption.option = new OptionObject();
                newOption.objectId = opt.choice.objectId;
                // The node is kept on the row so that checkIfFormIsValid and notifyClose can walk
                // on from it.
                newOption.relatedNode = node;

                newOption.option.objectId = option.objectId;
                newOption.option.setName( option.getLanguageName("en" ) );
                newOption.option.setNameFr( option.getLanguageName("fr") );

                newOption.option.immutableOption = option.immutableOption;
                newOption.option.paidOption = option.paidOption;
                newOption.option.defaultValue = option.defaultValue;
                newOption.value = null;

                // An immutable option shows the value the license already has; if several license
                // options match, the last one wins.
                if( option.immutableOption )
                {
                    for( LicenseOptionObject selectedOption : selectedLicense.options )
                    {
                        if( selectedOption.option.objectId == option.objectId )
                        {
                            newOption.value = selectedOption.value;
                        }
                    }
                }

                newOption.option.values.add( opt.choice.value );
                options.add( newOption );
            }
        }

        for( int i=0; i<options.size(); i++ )
        {
            LicenseOptionObject entry = options.get(i);
            int id = entry.option.objectId;
        }

        return options;
    }
}
