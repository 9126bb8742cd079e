/*
 * Shows the upgrades that can be applied to one license and sends the chosen upgrade to the
 * server. The flow starts in onResume, which asks WebDataModel for the upgrade list of
 * selectedLicense. notifyWeb parses the XML reply and groups entries by upgradeId into
 * availableUpgrades, which the inner adapter draws as rows with a count and a check box. Tapping a
 * row selects at most one upgrade and shows the Apply button. Apply asks for confirmation, then
 * sends appUpgradeLicense, and notifyWeb handles that reply with a success or failure dialog.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseListXMLParser;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseUpgradeObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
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

@SuppressLint("DefaultLocale")
public class ReflashOnlineLicenseUpgradeFragment extends BaseFragment implements WebDataListener {
    private ToolBarView tab;
    private ReflashOnlineLicenseUpgradeAdapter adapter;
    private ListView table;
    private TextView errorLabel;
    /**
     * Grouped entries, one per upgradeId, replaced wholesale by buildUpgradeListForUpgrades; the
     * adapter and click listener read this field directly, so they always see the current list.
     */
    private ArrayList<LicenseUpgradeObject> availableUpgrades;
    /**
     * Set by the opening screen before this fragment resumes; requestUpgradeList and
     * upgradeLicense both read its objectId without a null check.
     */
    public LicenseObject selectedLicense;
    /**
     * Becomes true once a valid list reply is handled, so later onResume calls do not request the
     * list again.
     */
    private boolean gotUpgradeInfo;
    /**
     * 1 while some row is marked used, 0 otherwise; setTabItems shows Apply only when it is 1.
     */
    private int selectedUpdate = 0;

    /**
     * Row adapter over availableUpgrades; getItem and getItemId return placeholders because the
     * click listener indexes the list by position instead.
     */
    private class ReflashOnlineLicenseUpgradeAdapter extends BaseAdapter {
        private ReflashOnlineLicenseUpgradeAdapter(Context context) {
            this.ctx = context;
        }
        private Context ctx;
        @Override
        public int getCount() {
            return availableUpgrades.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout decorator;
            if (convertView == null) {
                LinearLayout layout = GlobalFunctions.createHorizontalLayout(getActivity());
                layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                layout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                TextView accountButton = GlobalFunctions.createLabel(ctx, 20, Gravity.START, "");
                accountButton.setTextColor(GlobalFunctions.colorForText());
                accountButton.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(),44));
                accountButton.setGravity(Gravity.CENTER_VERTICAL);
                accountButton.setText("");
                accountButton.setTextColor(GlobalFunctions.colorForText());
                CheckBox selButton = new CheckBox(getBaseActivity());
                // The check box cannot take clicks or focus, so a tap anywhere on the row reaches
                // the ListView item click listener, which owns the selection.
                selButton.setClickable(false);
                selButton.setFocusable(false);
                accountButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
                layout.addView(accountButton);
                layout.addView(selButton,new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),44), LinearLayout.LayoutParams.MATCH_PARENT));

                convertView = GlobalFunctions.createTableDecorator(ctx, layout);
            }
            // createTableDecorator wraps the row, and the row sits at child index 1 of the
            // wrapper, which the lookup below depends on.
            decorator = (LinearLayout)convertView;
            // Passes position and count so the decorator can style the row for its place in the
            // list.
            GlobalFunctions.updateLineDecorator(ctx, decorator,position,getCount());

            LicenseUpgradeObject object = availableUpgrades.get(position);
            LinearLayout child = (LinearLayout)decorator.getChildAt(1);
            TextView button1 = (TextView)child.getChildAt(0);
            button1.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            button1.setText(buildDisplayUpgradeString(object));
            button1.setTextColor(GlobalFunctions.colorForText());
            button1.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button1.setPadding(GlobalFunctions.getDIP(getBaseActivity(),15),0,0,0);

            CheckBox button2 = (CheckBox)child.getChildAt(1);
            button2.setChecked(object.used);
            return convertView;
        }


        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return (getCount() == 0);
        }

        /**
         * No observer is kept, so notifyDataSetChanged does not reach the ListView; redraws come
         * from the invalidateViews calls made alongside it.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }


        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout base = GlobalFunctions.createVerticalLayout(getBaseActivity());
        base.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        availableUpgrades = new ArrayList<>();
        adapter = new ReflashOnlineLicenseUpgradeAdapter(getBaseActivity());
        errorLabel = GlobalFunctions.createLabel(getBaseActivity(),20, Gravity.START, getBaseActivity().getString(R.string.no_upgrade_label));
        errorLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        errorLabel.setVisibility(View.GONE);
        errorLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        errorLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(),15),1,0,0);

        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setClickable(true);
        table.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(),44));
        // Single-choice toggle: tapping an unmarked row clears every mark and marks it; tapping
        // the marked row unmarks it. For example, with A marked, tapping B leaves only B marked
        // and selectedUpdate 1; tapping B again leaves nothing marked and selectedUpdate 0, which
        // removes Apply.
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LicenseUpgradeObject object = availableUpgrades.get(position);
                if (object.used == false) {
                    for (LicenseUpgradeObject obj: availableUpgrades) {
                        obj.used = false;
                    }
                }
                object.used = !object.used;
                selectedUpdate = object.used ? 1 : 0;
                table.invalidateViews();
                adapter.notifyDataSetChanged();
                setTabItems();
            }
        });

        tab = new ToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));
        // Called before any list arrives; selectedUpdate is still 0, so the toolbar starts with no
        // button.
        setTabItems();

        gotUpgradeInfo = false;
        availableUpgrades = new ArrayList<>();

        base.addView(GlobalFunctions.createTitleBar(getBaseActivity(), getBaseActivity().getString(R.string.upgrades_title)));
        if (errorLabel.getVisibility() == View.VISIBLE) {
            base.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        }
        base.addView(table);
        base.addView(errorLabel);
        base.addView(tab);

        base.setGravity(Gravity.CENTER_VERTICAL);
        return finalizeFragment(base);

    }

    @Override
    public BaseBackAction onBackPressed() {
        BaseFragment caller = getCaller();
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            getBaseActivity().switchFragment(caller, getReturnDestination(), BaseDirection.BACK_NO_ANIM);
            return BaseBackAction.IGNORE;
        }

        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A validated license skips both the refresh and the list request.
        if (selectedLicense != null && selectedLicense.hasBeenValidated) {
            return;
        }
        if (adapter != null && table != null) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
        // Runs again on each resume until a valid list reply arrives, so a failed or lost list
        // request is retried the next time the fragment resumes.
        if (!gotUpgradeInfo) {
            requestUpgradeList();
        }
    }

    @Override
    public void notifyWeb(final WebRequestData data) {

        if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            if (data.getCommandString().equals("appLicenseUpgradesList")) {

                LicenseListXMLParser xmlParser = new LicenseListXMLParser();
                String fileString;
                // A failed decode or parse is only logged; grouping below still runs on the
                // parser's upgrades list.
                try {
                    fileString = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    xmlParser.parseXML(fileString);
                } catch (Exception ex) {
                    Log.d("Exception", "fail");
                }
                buildUpgradeListForUpgrades(xmlParser.upgrades);

                // With no upgrades the list is hidden and the message shown; setTabItems then adds
                // no button, because it checks that the message is gone.
                if (availableUpgrades.size() == 0) {
                    table.setVisibility(View.GONE);
                    errorLabel.setVisibility(View.VISIBLE);
                }
                gotUpgradeInfo = true;
                setTabItems();
                table.invalidateViews();
                adapter.notifyDataSetChanged();
            }

            // Success path: the license is flagged right away, and the dialog's Continue copies
            // the regen need and leaves the screen.
            if (data.getCommandString().equals("appUpgradeLicense")) {
                selectedLicense.hasBeenUpgraded = true;
                final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.upgrade_license_success_warning), null, DialogButtons.CONTINUE);
                newDialog.setCancelableOnTouchOutside(false);
                newDialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedLicense.hasBeenUpgraded = true;

                        // Any marked upgrade with requiresRegen makes the whole license require
                        // regeneration.
                        for (LicenseUpgradeObject obj : availableUpgrades) {
                            if (obj.used && obj.requiresRegen) {
                                selectedLicense.requiresRegen = true;
                            }
                        }

                        // On layouts other than phone an empty BaseFragment first fills the right
                        // pane, then the caller is restored and listeners hear LICENSE_UPGRADED.
                        if (getBaseActivity().getModel() != BaseModel.PHONE)
                            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK_NO_ANIM);

                        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);
                        CarDataModel.getSharedInstance().notifyListeners(CarEvent.LICENSE_UPGRADED);

                        newDialog.dismiss();
                    }
                });
                newDialog.create();
            }
        }

        // Only the upgrade request gets a failure dialog; a failed list request shows nothing and
        // leaves gotUpgradeInfo false.
        if ((data.getResponseResult() == WebReply.WEB_REPLY_FAIL || data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) && data.getCommandString().equals("appUpgradeLicense")) {
            final CustomDialog newDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.upgrade_license_failure_warning), null, DialogButtons.CONTINUE);
            newDialog.setCancelableOnTouchOutside(false);
            newDialog.setContinueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newDialog.dismiss();
                }
            });
            newDialog.create();
        }
    }

    /**
     * Two lines of HTML: the localized name in green, where each literal backslash-n sequence
     * becomes a line break, then the quantity label and count. A name "Stage 1\nKit" with quantity
     * 2 shows as "Stage 1", "Kit", then the label and 2.
     */
    private Spanned buildDisplayUpgradeString(LicenseUpgradeObject object) {
        return Html.fromHtml(String.format(Locale.CANADA, "<font color ='#%s'>%s</font><br />%s: %d", GlobalFunctions.colorCodeForGreen(), object.getLanguageName().replace("\\n", "<br />"), getBaseActivity().getString(R.string.quantity_available), object.quantity));
    }

    /**
     * Joins each marked upgrade as "objectId|upgradeType" with commas, then drops the trailing
     * comma. Marked entries 12 with type 3 and 15 with type 1 give "12|3,15|1," and then
     * "12|3,15|1"; an empty list or no marks gives "".
     */
    private String buildUpgradeString() {
        String string = "";
        int size = availableUpgrades.size();

        if (size == 0) {
            return "";
        }

        for (LicenseUpgradeObject obj: availableUpgrades) {
            if (obj.used) {
                string += String.format(Locale.CANADA, "%d|%d,", obj.objectId, obj.upgradeType);
            }
        }

        if (string.length() == 0)
            return string;

        return string.substring(0, string.length() - 1);
    }

    /**
     * Merges entries that share an upgradeId, counting them in quantity and keeping objectId, type
     * and regen flag from the first one seen. Input ids 7, 7, 9 give two rows: id 7 with quantity
     * 2 and id 9 with quantity 1. Each pass searches the new list linearly, and every row starts
     * unmarked.
     */
    private void buildUpgradeListForUpgrades(final ArrayList<LicenseUpgradeObject> upgrades) {
        ArrayList<LicenseUpgradeObject> quantityUpgrades = new ArrayList<>();

        for (LicenseUpgradeObject obj : upgrades) {
            boolean matchFound = false;

            for (LicenseUpgradeObject newUpgrade : quantityUpgrades) {
                if (newUpgrade.upgradeId == obj.upgradeId) {
                    newUpgrade.quantity++;
                    matchFound = true;
                    break;
                }
            }

            if (!matchFound) {
                LicenseUpgradeObject newUpgrade = new LicenseUpgradeObject();
                newUpgrade.objectId = obj.objectId;
                newUpgrade.setName(obj.getLanguageName("en"));
                newUpgrade.setNameFr(obj.getLanguageName("fr"));
                newUpgrade.upgradeId = obj.upgradeId;
                newUpgrade.upgradeType = obj.upgradeType;
                newUpgrade.requiresRegen = obj.requiresRegen;
                newUpgrade.quantity = 1;
                newUpgrade.used = false;
                quantityUpgrades.add(newUpgrade);
            }
        }
        availableUpgrades = quantityUpgrades;
    }

    private void setTabItems() {
        // The toolbar is rebuilt from scratch on each call, so calling it after every selection
        // change or reply leaves at most one Apply button.
        tab.removeAllButtons();
        tab.setGravity(Gravity.CENTER);

        Button button;
        button = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.apply_string));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryUpgradeLicense();
            }
        });
        if (errorLabel.getVisibility() == View.GONE) {
            if (selectedUpdate == 1) {
                tab.addView(button);
            }
        }
    }

    private void tryUpgradeLicense() {
        // Nothing is sent unless the user confirms; abort only closes the dialog.
        final CustomDialog newDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.upgrade_license_confirmation_warning), null, DialogButtons.CONTINUE_ABORT);
        newDialog.setCancelableOnTouchOutside(false);
        newDialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before the dialog closes; its reply arrives later through
                // notifyWeb.
                upgradeLicense();
                newDialog.dismiss();
            }
        });

        newDialog.setAbortOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDialog.dismiss();
            }
        });
        newDialog.create();
    }

    private void upgradeLicense() {
        HashMap<String, String> urlParams = new HashMap<>();
        // licenseId and uid come from selectedLicense here, while the list request takes uid from
        // the logged-in user.
        urlParams.put("licenseId", String.format(Locale.CANADA, "%d", selectedLicense.objectId));
        urlParams.put("usedUpgrades", String.format(Locale.CANADA, "%s", buildUpgradeString()));
        urlParams.put("uid", String.format(Locale.CANADA, "%d", selectedLicense.uId));
        WebDataModel.getSharedInstance().requestCommand("appUpgradeLicense", WebEvent.WEB_GOT_REGISTRATION, urlParams ,this);
    }

    private void requestUpgradeList() {
        HashMap<String, String> urlParams = new HashMap<>();
        // Asks for the upgrades of selectedLicense for the current user; the reply goes to
        // notifyWeb as appLicenseUpgradesList.
        int uId = WebDataModel.getSharedInstance().getUser().getUid();
        urlParams.put("uid", String.format(Locale.CANADA, "%d", uId));
        urlParams.put("licenseId", String.format(Locale.CANADA, "%d", selectedLicense.objectId));
        WebDataModel.getSharedInstance().requestCommand("appLicenseUpgradesList", WebEvent.WEB_GOT_REGISTRATION, urlParams ,this);
    }
}
