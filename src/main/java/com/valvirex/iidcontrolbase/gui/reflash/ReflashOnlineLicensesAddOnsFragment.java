/*
 * Lets the user tick optional add-ons for the license in selectedLicense, drawn from the
 * availableAddOns list, before moving on to the license edit screen. The creating code must set
 * both public fields before the view is built, because the adapter, the click handler and onResume
 * read them directly. A row tap flips the add-on's used flag and may show a language warning.
 * Continue turns each ticked add-on into a new option on the license and opens
 * ReflashOnlineLicenseEditFragment with this fragment as its caller. When that screen returns,
 * onResume either goes straight back to this fragment's own caller or drops the options that were
 * added.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

import java.util.ArrayList;
import java.util.Locale;

public class ReflashOnlineLicensesAddOnsFragment extends BaseFragment
{
    private ListView table;
    private ToolBarView tab;
    private ReflashLicenseAddOnsAdapter adapter;
    /**
     * Kept so a pending delayed return can be cancelled before another one is posted.
     */
    private Handler backHandler = null;

    /**
     * Goes back to this fragment's caller without animation; onResume posts it once the license
     * has been validated.
     */
    private Runnable backRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            getBaseActivity().switchFragment(getThis().getCaller(), getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM);
        }
    };

    /**
     * Shared by reference with the edit fragment, so changes made there are seen here on resume.
     */
    public LicenseObject selectedLicense;
    public ArrayList<LicenseAddOnObject> availableAddOns;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity)getActivity());

        LinearLayout main = GlobalFunctions.createVerticalLayout(getBaseActivity());
        main.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));

        adapter = new ReflashLicenseAddOnsAdapter(getBaseActivity());

        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);
        // A height of 0 with weight 0.5 lets the list take the space left after the title bar and
        // the 44 dip toolbar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 0.5f);
        table.setLayoutParams(params);
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

        table.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position indexes availableAddOns directly, the same list the adapter draws
                // from, so rows and add-ons line up one to one.
                final LicenseAddOnObject addOn = availableAddOns.get(position);

                addOn.used = !addOn.used;
                adapter.notifyDataSetChanged();
                // The adapter ignores observer registration, so notifyDataSetChanged alone does
                // not reach the list; invalidateViews makes it rebuild the rows and show the new
                // checkbox state.
                table.invalidateViews();

                // A warning shows only when an add-on is switched on and has a non-empty warning
                // text; switching one off shows nothing.
                if (addOn.used)
                {
                    if (addOn.getLanguageWarning() != null && !addOn.getLanguageWarning().equalsIgnoreCase(""))
                    {
                        final CustomDialog dialog = new CustomDialog(getBaseActivity(), "", addOn.getLanguageWarning(), null, DialogButtons.CONTINUE);
                        dialog.setCancelableOnTouchOutside(false);
                        // The only button just closes the dialog; the add-on stays selected.
                        dialog.setContinueOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });

                        dialog.create();
                    }
                }
            }
        });

        tab = new ToolBarView(getBaseActivity());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44));
        tab.setLayoutParams(params2);

        setTabItems();

        main.addView(GlobalFunctions.createTitleBar(getBaseActivity(), getBaseActivity().getString(R.string.addon_title)));
        main.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        main.addView(table);
        main.addView(tab);

        return finalizeFragment(main);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A validated license means the edit screen finished its work, so this screen steps aside
        // and the user lands back on the caller.
        if (selectedLicense != null && selectedLicense.hasBeenValidated)
        {
            // Return to the caller after a short delay.
            if (backHandler != null) backHandler.removeCallbacks(backRunnable);
            backHandler = new Handler();
            backHandler.postDelayed(backRunnable, 100);
        }
        else
        {
            // Options with an objectId of zero or below are removed, which takes away the options
            // licenseChosen added. For example, ids [5, 0, 7]: at i=1 the 0 is removed, i drops
            // back to 0, and the loop then checks 7, which has moved to index 1.
            for (int i = 0; i < selectedLicense.options.size(); i++)
            {
                if (selectedLicense.options.get(i).objectId <= 0)
                {
                    selectedLicense.options.remove(i);
                    i--;
                }
            }
            // Both are null if onResume runs before onCreateView has built the view.
            if (adapter != null && table != null)
            {
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }
        }
    }

    @Override
    public boolean backAllowed()
    {
        // Leaving is blocked while the license needs regeneration, and a dialog explains why.
        if (selectedLicense.requiresRegen)
        {
            final CustomDialog dialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.regen_license_back_forbidden), null, DialogButtons.CONTINUE);
            dialog.setCancelableOnTouchOutside(false);
            dialog.setContinueOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.create();

            return false;
        }

        return true;
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        if (backAllowed())
        {
            // The switch happens here, and IGNORE is returned in both cases, so the default back
            // handling never runs for this screen.
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        }

        return BaseBackAction.IGNORE;
    }

    private Spanned buildAddOnString(final LicenseAddOnObject addOn)
    {
        // Gives the add-on name in green, a line break, then the quantity label and count; a
        // quantity of 3 ends in "<label>: 3". The %d is formatted with a fixed locale, so its
        // digits do not depend on the device settings.
        String str = String.format(Locale.CANADA, "<font color ='#%s'>%s</font><br />%s: %d",
                GlobalFunctions.colorCodeForGreen(),
                addOn.option.getLanguageName(),
                getBaseActivity().getString(R.string.quantity_available),
                addOn.quantity);
        return Html.fromHtml(str);
    }

    private void setTabItems()
    {
        // Clearing first means calling this again does not add a second Continue button.
        tab.removeAllButtons();

        tab.setGravity(Gravity.CENTER);

        Button cont = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.general_continue));
        cont.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                licenseChosen();
            }
        });
        tab.addView(cont);
    }

    private void licenseChosen()
    {
        // Only the add-ons from this pass are kept as unvalidated; earlier selections are dropped
        // before the list is rebuilt.
        selectedLicense.unvalidatedAddOns.clear();
        for (LicenseAddOnObject addOn : availableAddOns)
        {
            if (addOn.used)
            {
                // Each ticked add-on becomes a new option on the license, copying its option and
                // value. These entries are then removed by onResume unless the license comes back
                // validated.
                LicenseOptionObject option = new LicenseOptionObject();
                option.option = addOn.option;
                option.value = addOn.value;
                selectedLicense.options.add(option);
                selectedLicense.unvalidatedAddOns.add(addOn);
            }
        }

        ReflashOnlineLicenseEditFragment frag = new ReflashOnlineLicenseEditFragment();
        frag.selectedLicense = this.selectedLicense;
        frag.availableAddOns = this.availableAddOns;
        // The edit fragment returns here, which triggers onResume and its validated check.
        frag.setCaller(this);
        frag.setReturnDestination(BaseDestination.LEFT);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private class ReflashLicenseAddOnsAdapter extends BaseAdapter
    {
        private Context ctx;

        private ReflashLicenseAddOnsAdapter(Context ctx)
        {
            this.ctx = ctx;
        }

        @Override
        public int getCount()
        {
            // Reads the fragment's list live, so the row count changes as soon as the list does.
            return availableAddOns.size();
        }

        @Override
        public Object getItem(int position)
        {
            // The click handler reads availableAddOns by position, so nothing depends on this
            // method.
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
            // New rows are built only when the list has no recycled row to reuse; the code below
            // fills in both new and reused rows.
            if (convertView == null)
            {
                LinearLayout lay = GlobalFunctions.createHorizontalLayout(getActivity());
                lay.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));

                TextView text = GlobalFunctions.createLabel(ctx, 20, Gravity.START, "");
                text.setMinHeight(GlobalFunctions.getDIP(ctx, 44));
                text.setTextColor(GlobalFunctions.colorForText());
                text.setGravity(Gravity.CENTER_VERTICAL);
                text.setText("");
                text.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);

                CheckBox usedBox = new CheckBox(getBaseActivity());
                // Not clickable and not focusable, so a tap on the row reaches the list's item
                // click listener, which owns the used flag; the box only shows that flag.
                usedBox.setClickable(false);
                usedBox.setFocusable(false);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
                text.setLayoutParams(params);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), LinearLayout.LayoutParams.FILL_PARENT);
                lay.addView(text);
                lay.addView(usedBox, params2);

                // The decorator wraps the row, and getView later reads the row back as the
                // decorator's child at index 1.
                convertView = GlobalFunctions.createTableDecorator(ctx, lay);
            }

            // Given the row's position and the total count, so the separator lines can differ for
            // the first and last rows.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, getCount());
            final LicenseAddOnObject addOn = availableAddOns.get(position);

            // Views are found by child index, so this must match how the row is built above: the
            // text at index 0 and the checkbox at index 1.
            LinearLayout lay = (LinearLayout)((LinearLayout)convertView).getChildAt(1);
            TextView text = (TextView)lay.getChildAt(0);

            text.setText(buildAddOnString(addOn));
            lay.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            text.setTextColor(GlobalFunctions.colorForText());

            CheckBox usedBox = (CheckBox)lay.getChildAt(1);
            // Set on every call, because a recycled row may still show the previous add-on's
            // state.
            usedBox.setChecked(addOn.used);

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
            return getCount() == 0;
        }

        /**
         * No observer is kept, so notifyDataSetChanged cannot update the list; callers pair it
         * with invalidateViews.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            //Do nothing
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            //Do nothing
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        /**
         * Every row can be tapped, including add-ons with a quantity of zero.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }
    }
}
