/*
 * Shows the signed-in user's licenses for the connected vehicle as a selectable list, and opens an
 * add-on, edit or upgrade screen for the chosen one. onResume asks the web model for the
 * "appUserLicenses" command. notifyWeb parses the XML reply, groups licenses by baseId, keeps
 * those that fit the device's unaltered VIN, and redraws the list. The adapter renders each row
 * with buildLicenseOptionString, and setTabItems rebuilds the toolbar buttons. The tap listener,
 * onResume, notifyWeb and the navigation methods all share licenses, selectedLicense,
 * availableAddOns and selectedPosition, and each of them may replace or reset these values.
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
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseListXMLParser;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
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

public class ReflashOnlineLicensesFragment extends BaseFragment
        implements WebDataListener, CarDataListener {

    /**
     * Public inputs that this class reads but never assigns. baseAccess is sent with each license
     * request. unalteredVin, and the ECU serial looked up by baseId as a decimal string, fill in a
     * license that has an empty VIN or serial before it is handed to another screen.
     */
    public String unalteredVin, baseAccess;
    public HashMap<String, String> ecuSerialForBase;

    /**
     * Filtered licenses, one per list row, so a row position indexes straight into this list. It
     * is cleared and refilled on every valid reply.
     */
    private ArrayList<LicenseObject> licenses;
    /**
     * Add-ons from the latest parsed reply. It stays null until the first valid reply arrives.
     */
    private ArrayList<LicenseAddOnObject> availableAddOns;
    private ReflashOnlineLicenseAdapter adapter;
    private ListView table;
    private ToolBarView tab;
    private TextView errorLabel;
    /**
     * The license last tapped. The same object is handed to the follow-up fragments, and onResume
     * reads its hasBeenValidated and hasBeenUpgraded flags on return. It is not reset when the
     * view is rebuilt.
     */
    private LicenseObject selectedLicense;
    /**
     * Set true only after a valid reply. onCreateView resets it so that the next onResume loads
     * the list again.
     */
    private boolean gotLicenseInfo;
    /**
     * Row drawn with the darker highlight; -1 highlights no row.
     */
    private int selectedPosition = -1;
    /**
     * Kept so that a pending backRunnable post can be removed before a new one is queued.
     */
    private Handler backHandler = null;
    /**
     * Returns to whichever fragment opened this one, with no animation. onResume posts it 100 ms
     * later rather than calling it directly.
     */
    private Runnable backRunnable = new Runnable() {
        @Override public void
        run() {
            getBaseActivity().switchFragment(getThis().getCaller(), getThis().getReturnDestination(),
                    BaseDirection.BACK_NO_ANIM);
        }
    };

    @Override
    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set first, because every helper below reaches the activity through getBaseActivity.
        setBaseActivity((BaseActivity)getActivity());

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getActivity());
        mainLayout.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // Created before the adapter because the adapter's getCount reads it. The table and the
        // error label both use height 0 with weight 0.5, so while the label is GONE the table
        // fills the space.
        licenses = new ArrayList<>();
        adapter = new ReflashOnlineLicenseAdapter(getBaseActivity());
        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);
        LinearLayout.LayoutParams tablelp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
        table.setLayoutParams(tablelp);
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Selects the tapped license, rebuilds the toolbar for it, and records the row to
                // highlight. invalidateViews makes getView repaint the row colours;
                // notifyDataSetChanged reaches no observer, because the adapter ignores
                // registration.
                selectedLicense = licenses.get(position);
                setTabItems();
                selectedPosition = position;
                table.invalidateViews();
                adapter.notifyDataSetChanged();
            }
        });

        // Hidden until a valid reply yields zero licenses.
        errorLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER,
                getBaseActivity().getResources().getString(R.string.no_licenses_available));
        LinearLayout.LayoutParams explp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
        errorLabel.setLayoutParams(explp);
        errorLabel.setVisibility(View.GONE);

        tab = new ToolBarView(getBaseActivity());
        LinearLayout.LayoutParams toolBarLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 44));
        tab.setLayoutParams(toolBarLayoutParams);

        gotLicenseInfo = false;

        // A selection kept from an earlier view loses its upgrade flag here, so onResume does not
        // take the upgrade reload branch for it.
        if( selectedLicense != null) {
            selectedLicense.hasBeenUpgraded = false;
        }

        mainLayout.addView(GlobalFunctions.createTitleBar(getBaseActivity(),
                getBaseActivity().getString(R.string.licenses_title)));
        mainLayout.addView(table);
        mainLayout.addView(errorLabel);
        mainLayout.addView(tab);
        // With no selection, setTabItems leaves the bar empty. A retained selection gets its
        // buttons back.
        setTabItems();

        return finalizeFragment(mainLayout);
    }

    @Override
    public void
    onResume() {

        super.onResume();
        // Listens for car events only while resumed; onPause removes the listener.
        CarDataModel.getSharedInstance().addListener(this);

        if( selectedLicense != null && selectedLicense.hasBeenValidated) { // license already validated, go back to the caller
            // Any earlier post is cancelled so that only one switch back is queued. The return
            // skips the reload below.
            if(backHandler != null) {
                backHandler.removeCallbacks(backRunnable);
            }

            backHandler = new Handler();
            backHandler.postDelayed(backRunnable, 100);
            return;
        }

        // After an upgrade the flag is cleared and the list reloaded. The selection is kept so
        // that notifyWeb can re-link it by objectId.
        if( licenses != null && selectedLicense != null && selectedLicense.hasBeenUpgraded) {
            selectedLicense.hasBeenUpgraded = false;
            requestLicenseList();
            return;
        }

        // Coming back from any other screen drops the selection and empties the toolbar.
        if( selectedLicense != null) {
            selectedLicense = null;
            setTabItems();
        }

        // Redraws the rows so they show any flags changed on the license objects while another
        // screen was open.
        if( adapter != null && table != null) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }

        // Loads only when no valid reply has arrived since the view was created. A failed request
        // therefore retries on the next resume.
        if( !gotLicenseInfo) {
            requestLicenseList();
        }
    }

    @Override
    public void
    onPause() {

        super.onPause();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void
    notifyCar(CarEvent noticeType) {

        // LICENSE_UPGRADED reloads the list at once and clears the upgrade flag, so a later
        // onResume does not reload again.
        if (noticeType == CarEvent.LICENSE_UPGRADED){
            selectedLicense.hasBeenUpgraded = false;
            requestLicenseList();
        }
    }

    @Override
    public void
    notifyWeb(WebRequestData request) {

        // On failure or no connection the spinner is hidden. The list keeps its old rows and
        // gotLicenseInfo stays false.
        if((request.getResponseResult() == WebReply.WEB_REPLY_FAIL
                || request.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET)
                && request.getCommandString().equals("appUserLicenses")) {
            getBaseActivity().hideGlobalProgress();
        }

        // Only a valid reply to this fragment's own command is processed; replies to other
        // commands are ignored here.
        if(request.getResponseResult() == WebReply.WEB_REPLY_VALID
                && request.getCommandString().equals("appUserLicenses")) {
            getBaseActivity().hideGlobalProgress();

            LicenseListXMLParser parser = new LicenseListXMLParser();
            // A parse error is only logged, and the loops below use whatever the parser holds
            // afterwards.
            try {
                parser.parseXML(new String(request.getCurrentFile().getFileData(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String uVin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin();
            // Groups licenses by baseId and stamps each one with the current user's uid.
            HashMap<String, ArrayList<LicenseObject>> map = new HashMap<>();
            for(LicenseObject license : parser.licenses) {
                license.uId = WebDataModel.getSharedInstance().getUser().getUid();
                ArrayList<LicenseObject> arr = map.get(String.valueOf(license.baseId));
                if(arr == null) {
                    arr = new ArrayList<>();
                    map.put(String.valueOf(license.baseId), arr);
                }
                arr.add(license);
            }

            // Per base, licenses are scanned in reply order. One bound to this device's VIN
            // replaces everything collected so far and ends the scan. Unbound ones (empty VIN) are
            // collected, and ones bound to another VIN are dropped. Example: base 7 holds [unbound
            // A, other-VIN B, this-VIN C, unbound D], giving [C], and D is never reached. Bases
            // come out in HashMap order, not reply order.
            licenses.clear();
            for (ArrayList<LicenseObject> list : map.values()) {
                ArrayList<LicenseObject> licsToAdd = new ArrayList<>();
                for(LicenseObject obj : list) {
                    // Re-links the selection to the freshly parsed object with the same objectId
                    // and carries over its requiresRegen flag. This happens only if the scan
                    // reaches that object before a VIN match ends the scan.
                    if(selectedLicense != null && selectedLicense.objectId == obj.objectId) {
                        obj.requiresRegen = selectedLicense.requiresRegen;
                        this.selectedLicense = obj;
                    }
                    if(obj.unalteredVin.equals(uVin)) {
                        licsToAdd.clear();
                        licsToAdd.add(obj);
                        break;
                    } else if(obj.unalteredVin.equals("")) {
                        licsToAdd.add(obj);
                    }
                }
                licenses.addAll(licsToAdd);
            }

            // An empty result swaps the table for the "no licenses" label.
            if(licenses.size() == 0) {
                table.setVisibility(View.GONE);
                errorLabel.setVisibility(View.VISIBLE);
            }

            availableAddOns = parser.addOns;
            gotLicenseInfo = true;
            table.invalidateViews();
            adapter.notifyDataSetChanged();
            setTabItems();
            // A selection flagged requiresRegen goes straight on to the next screen. On phones the
            // row highlight is cleared as well.
            if(selectedLicense != null && selectedLicense.requiresRegen) {
                licenseChosen();
                if(getBaseActivity().getModel() == BaseModel.PHONE) {
                    selectedPosition = -1;
                }
            }
        }
    }

    @Override
    public BaseBackAction
    onBackPressed() {

        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);
        return BaseBackAction.IGNORE;
    }

    private void
    requestLicenseList() {

        // The spinner is hidden in notifyWeb when a valid, failed or no-internet reply for this
        // command arrives. The reply comes back through notifyWeb because this fragment is passed
        // as the listener.
        getBaseActivity().showGlobalProgress();

        HashMap<String, String> dictionary = new HashMap<>();
        int uId = WebDataModel.getSharedInstance().getUser().getUid();
        dictionary.put("uid", String.format(Locale.CANADA, "%d", uId));
        dictionary.put("baseAccess", baseAccess);
        WebDataModel.getSharedInstance().requestCommand("appUserLicenses", WebEvent.WEB_GOT_REGISTRATION, dictionary, this);
    }

    private Spanned
    buildLicenseOptionString(LicenseObject license) {

        // An empty base name or language name falls back to fixed text.
        String licName = license.baseName.length() > 0 ? license.baseName : "License";
        String langName = license.getLanguageName().length() > 0 ? license.getLanguageName() : "Custom License";

        String activatedStatus;
        if( license.hasBeenActivated) {
            activatedStatus = String.format(Locale.CANADA, "<font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForGreen(),
                    getBaseActivity().getString(R.string.activated_string));
        } else {
            activatedStatus = String.format(Locale.CANADA, "<font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForYellow(),
                    getBaseActivity().getString(R.string.not_activated_string));
        }

        // editsLeft -1 shows "editable". A positive count shows it, for example 3 gives "(label:
        // 3)". Zero shows yellow "add-on only" only when add-ons exist for the base and
        // selectedGroup is set; otherwise it shows red "not editable". This mirrors the condition
        // for the use button in setTabItems.
        String editsLeft;
        if(license.editsLeft == -1) {
            editsLeft = String.format(Locale.CANADA, "<font color ='#%s'>(%s)</font>", GlobalFunctions.colorCodeForGreen(),
                    getBaseActivity().getString(R.string.editable_string));
        } else if (license.editsLeft == 0) {
            if(buildAddOnListForLicense(license).size() > 0) {
                if( license.selectedGroup != null) {
                    editsLeft = String.format(Locale.CANADA, "<font color ='#%s'>(%s)</font>", GlobalFunctions.colorCodeForYellow(),
                            getBaseActivity().getString(R.string.addon_only));
                } else {
                    editsLeft = String.format(Locale.CANADA, "<font color ='#%s'>(%s)</font>", GlobalFunctions.colorCodeForRed(),
                            getBaseActivity().getString(R.string.not_editable_string));
                }

            } else {
                editsLeft = String.format(Locale.CANADA, "<font color ='#%s'>(%s)</font>", GlobalFunctions.colorCodeForRed(),
                        getBaseActivity().getString(R.string.not_editable_string));
            }
        } else {
            editsLeft = String.format(Locale.CANADA, "<font color ='#%s'>(%s: %d)</font>", GlobalFunctions.colorCodeForYellow(),
                    getBaseActivity().getString(R.string.edit_left_title), license.editsLeft);
        }


        // Fixed blue for the license name and language lines.
        String fontColorS = "0080FF";

        // Builds three lines: name, language name, then status followed by the edits text. Each
        // line ends with <br />.
        String format = "<font color='#%s'>%s</font><br /><font color ='#%s'>%s</font><br />%s %s<br />";
        String htmStrng;

        // The upgrade notice is appended to the edits text, so it appears directly under that
        // line.
        if( license.hasBeenActivated && license.hasUpgrades) {

            editsLeft += String.format("<br /><font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForYellow(),
                    getBaseActivity().getString(R.string.license_message_upgrade_available));
        }

        htmStrng = String.format(format, fontColorS, licName, fontColorS, langName, activatedStatus, editsLeft);
        if(license.isPending) {
            htmStrng += String.format(Locale.CANADA, "<font color ='#%s'>%s</font><br />", GlobalFunctions.colorCodeForYellow(),
                    getBaseActivity().getString(R.string.license_activation_pending_warning));
        }
        // Adds one line per option already on the license, with the value in green.
        for( LicenseOptionObject o : license.options) {
            format = "%s : <font color ='#%s'>%s</font><br />";
            htmStrng += String.format(Locale.CANADA, format, o.option.getLanguageName(), GlobalFunctions.colorCodeForGreen(),
                    o.value.getLanguageName() );
        }

        if (htmStrng.equals("")) {
            return Html.fromHtml(getBaseActivity().getString(R.string.no_option_string));
        } else {
            // drop the trailing "<br />"
            return Html.fromHtml(htmStrng.substring(0, htmStrng.length() - 6));
        }
    }

    private void
    licenseChosen() {

        // If add-ons are available for this license, it goes to the add-on screen; otherwise it
        // goes to the edit screen with an empty add-on list. Both screens return to LEFT_FULL. If
        // the VIN or ECU serial is empty, both are overwritten with this fragment's VIN and the
        // serial for the license's base, which is null when that base is missing from the map.
        ArrayList<LicenseAddOnObject> addOnObjects = buildAddOnListForLicense(selectedLicense);
        if (addOnObjects.size() > 0) {
            ReflashOnlineLicensesAddOnsFragment addOnFrag = new ReflashOnlineLicensesAddOnsFragment();
            addOnFrag.selectedLicense = selectedLicense;
            addOnFrag.availableAddOns = addOnObjects;
            addOnFrag.setCaller(this);
            addOnFrag.setReturnDestination(BaseDestination.LEFT_FULL);
            if (selectedLicense.unalteredVin.equals("") || selectedLicense.ecuSerial.equals("")) {
                selectedLicense.unalteredVin = unalteredVin;
                selectedLicense.ecuSerial = ecuSerialForBase.get(String.valueOf(selectedLicense.baseId));
            }
            getBaseActivity().switchFragment(addOnFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
        } else {
            ReflashOnlineLicenseEditFragment editFrag = new ReflashOnlineLicenseEditFragment();
            editFrag.selectedLicense = selectedLicense;
            editFrag.availableAddOns = addOnObjects;
            editFrag.setCaller(this);
            editFrag.setReturnDestination(BaseDestination.LEFT_FULL);
            if (selectedLicense.unalteredVin.equals("") || selectedLicense.ecuSerial.equals("")) {
                selectedLicense.unalteredVin = unalteredVin;
                selectedLicense.ecuSerial = ecuSerialForBase.get(String.valueOf(selectedLicense.baseId));
            }
            getBaseActivity().switchFragment(editFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
        }
    }

    private void
    licenseUpgrade() {

        // Opens the upgrade screen in the RIGHT destination, filling in the VIN and serial the
        // same way licenseChosen does.
        ReflashOnlineLicenseUpgradeFragment upgradeFrag = new ReflashOnlineLicenseUpgradeFragment();
        upgradeFrag.selectedLicense = selectedLicense;
        upgradeFrag.setCaller(this);
        upgradeFrag.setReturnDestination(BaseDestination.LEFT_FULL);
        if (selectedLicense.unalteredVin.equals("") || selectedLicense.ecuSerial.equals("")) {
            selectedLicense.unalteredVin = unalteredVin;
            selectedLicense.ecuSerial = ecuSerialForBase.get(String.valueOf(selectedLicense.baseId));
        }
        getBaseActivity().switchFragment(upgradeFrag, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    private void
    setTabItems() {

        // Rebuilds the bar from scratch on every call. The three weight-1 spacers centre the
        // buttons and spread them evenly. Buttons are created each time but added only as the
        // checks below allow.
        tab.removeAllButtons();
        tab.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        View divider = new View(getBaseActivity());
        divider.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        View divider2 = new View(getBaseActivity());
        divider2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        View divider3 = new View(getBaseActivity());
        divider3.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        Button nextButton = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.use_license_action));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licenseChosen();
                // On phones the highlight is cleared before returning; onResume clears the
                // selection itself.
                if( getBaseActivity().getModel() == BaseModel.PHONE) {
                    selectedPosition = -1;
                }
            }
        });

        Button upgradeButton = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.upgrade_license_action));
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licenseUpgrade();
                if( getBaseActivity().getModel() == BaseModel.PHONE) {
                    selectedPosition = -1;
                }
            }
        });

        if( selectedLicense != null) {
            // A pending license gets an empty bar.
            if(selectedLicense.isPending) {
                return;
            }
            tab.addView(divider);
            // Here && binds tighter than ||. The use button shows when editsLeft is not 0, or when
            // add-ons exist and selectedGroup is set. For example, editsLeft 0 with two add-ons
            // but no selectedGroup shows no use button.
            if(selectedLicense.editsLeft != 0 || buildAddOnListForLicense(selectedLicense).size() > 0 && selectedLicense.selectedGroup != null) {
                tab.addView(nextButton);
                tab.addView(divider2);
            }

            // The upgrade button appears only for activated licenses that report upgrades.
            if(selectedLicense.hasBeenActivated && selectedLicense.hasUpgrades) {
                tab.addView(upgradeButton);
                tab.addView(divider3);
            }
        }
    }

    private ArrayList<LicenseAddOnObject>
    buildAddOnListForLicense(LicenseObject license) {

        // Collects the add-ons whose comma-separated base ids contain this license's baseId,
        // comparing each id case-insensitively without trimming. Add-ons for options the license
        // already has are skipped. Entries with the same option and value are merged by counting
        // quantity; for example, three entries for option 5 value 9 become one with quantity 3.
        // Each result is a new object marked unused that shares the option and value references.
        ArrayList<LicenseAddOnObject> newAddOns = new ArrayList<>();
        String bId = String.valueOf(license.baseId);

        for (LicenseAddOnObject addOn : availableAddOns) {
            String allIds = addOn.getBaseIds();
            String[] ids = allIds.split(",");
            boolean matchesBase = false;
            for(String id : ids) {
                if( id.equalsIgnoreCase(bId)) {
                    matchesBase = true;
                }
            }
            if(matchesBase) {
                boolean alreadyHasOption = false;
                for( LicenseOptionObject o : license.options) {
                    if( o.option.objectId == addOn.option.objectId) {
                        alreadyHasOption = true;
                    }
                    if( alreadyHasOption) {
                        break;
                    }
                }

                if(!alreadyHasOption) {
                    boolean foundExistingAddon = false;
                    for( LicenseAddOnObject a : newAddOns) {
                        if(a.option.objectId == addOn.option.objectId && a.value.objectId == addOn.value.objectId) {
                            a.quantity++;
                            foundExistingAddon = true;
                        }
                        if(foundExistingAddon) {
                            break;
                        }
                    }
                    if(!foundExistingAddon) {
                        LicenseAddOnObject obj = new LicenseAddOnObject();
                        obj.objectId = addOn.objectId;
                        obj.option = addOn.option;
                        obj.value = addOn.value;
                        obj.setName(addOn.getLanguageName("en"));
                        obj.setNameFr(addOn.getLanguageName("fr"));
                        obj.setWarning(addOn.getLanguageWarning("en"));
                        obj.setWarningFr(addOn.getLanguageWarning("fr"));
                        obj.quantity = 1;
                        obj.used = false;
                        newAddOns.add(obj);
                    }
                }
            }
        }

        return newAddOns;
    }

    private class
    ReflashOnlineLicenseAdapter extends BaseAdapter {

        private Context ctx;

        private
        ReflashOnlineLicenseAdapter(Context context) {

            ctx = context;
        }

        @Override
        public int
        getCount() {

            return licenses.size();
        }

        @Override
        public Object
        getItem(int position) {

            return null;
        }

        @Override
        public long
        getItemId(int position) {

            return 0;
        }

        @Override
        public boolean
        hasStableIds() {

            return false;
        }

        @Override
        public View
        getView(int position, View convertView, ViewGroup parent) {

            // A new row is a vertical layout holding one label, wrapped by createTableDecorator.
            // Recycled rows skip this and are only refilled below.
            if (convertView == null) {

                LinearLayout lay = GlobalFunctions.createVerticalLayout(getActivity());
                lay.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                TextView id = GlobalFunctions.createLabel(ctx, 20, Gravity.START, "");
                id.setTextColor(GlobalFunctions.colorForText());

                id.setText("");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                id.setLayoutParams(lp);

                lay.addView(id);
                convertView = GlobalFunctions.createTableDecorator(ctx, lay);
            }
            // Runs for recycled rows too, because the decoration depends on the row's position and
            // the total count.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, getCount());
            // Reads child 1 of the decorated row, then that child's first child, as the label.
            // This depends on the structure that createTableDecorator builds.
            TextView txt = (TextView)((LinearLayout) ((LinearLayout)convertView).getChildAt(1)).getChildAt(0);

            // The selected row gets the lighter grey and every other row the greyest background,
            // so recycled views never keep a stale highlight.
            if (position == selectedPosition) {
                txt.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            } else {
                txt.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            }

            LicenseObject license = licenses.get(position);
            txt.setText(buildLicenseOptionString(license));
            txt.setPadding( GlobalFunctions.getDIP(getBaseActivity(),15), 0, 0, 0);

            return convertView;
        }

        @Override
        public int
        getItemViewType(int position) {

            return 0;
        }

        @Override
        public int
        getViewTypeCount() {

            return 1;
        }

        @Override
        public boolean
        isEmpty() {

            return getCount() == 0;
        }

        @Override
        public boolean
        areAllItemsEnabled() {

            return true;
        }

        @Override
        public boolean
        isEnabled(int position) {

            return true;
        }

        /**
         * Observer registration is ignored, so notifyDataSetChanged does not reach the ListView.
         * Every refresh in this class also calls invalidateViews to redraw the rows.
         */
        @Override
        public void
        registerDataSetObserver(DataSetObserver observer) {}

        @Override
        public void
        unregisterDataSetObserver(DataSetObserver observer) {}
    }
}
