/*
 * Shows the reflash information read from each vehicle ECU as an always-expanded list, with one
 * group per ECU and one row per sorted assembly entry, and lets the user reload it, export it by
 * e-mail, upload it with a comment, or open the license screen. On resume it sends a GAP
 * reflash-info request unless the shared CarDataModel already holds ready data. notifyListener
 * then shows the task HUD, and when the task ends it either marks the info ready and refreshes the
 * adapter, or clears the list and returns to the main menu. Alongside this, checkLicenseSupport
 * asks the web service whether the user can be licensed. notifyWeb stores the reply, and
 * validateLicenseAvailability turns it into license identifiers and a map to connected ECU serials
 * once ECU info has been read. Offline mode, set through setOffline before the view is built,
 * swaps the reload button for a logs button, hides the license bar and skips the requests made in
 * onResume.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.MyTagHandler;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens to three sources: CarDataModel events for list refreshes, GAP query progress for the
 * info read, and web replies for the upload and license checks. All callbacks update the flags
 * below, which decide what the buttons do.
 */
public class ReflashEcuInfoFragment extends BaseFragment implements CarDataListener, GapProtocolListener,
        WebDataListener
{
    /**
     * Label in the upload row that shows the upload result text. It is colored green, red or
     * yellow, depending on whether the server accepted the upload, rejected it, or the user
     * cancelled the comment dialog.
     */
    private TextView uploadStateView;

    /**
     * True while a fresh ECU info read is still needed. onResume sets it from CarDataModel's ready
     * flag, and reloadEcuInfo clears it.
     */
    private boolean willLoadEcuInfo;
    /**
     * Row holding the upload result label and the upload button. It is only added to the layout
     * for one app variant, and onResume shows it only when the device has an overridden tuner ID
     * above zero.
     */
    private LinearLayout uploadState;
    /**
     * Gates the automatic upload after a successful read. It starts true in onCreateView, and a
     * DISABLE_AUTO_REFLASH_UPLOAD car event turns it off.
     */
    private boolean autoUploadAllowed;

    /**
     * Localized result word shown after the upload label. It stays null until the first upload
     * reply arrives or the comment dialog is cancelled.
     */
    private String successState;

    private ToolBarView tab;
    private ExpandableListView table;
    private EcuInfoAdapter adapter;

    /**
     * Set once a license answer is final: either the VIN was too short for a request, or
     * validateLicenseAvailability finished parsing the access string. goToLicenses treats false as
     * still pending.
     */
    private boolean hasCheckedLicenseAccess = false;
    /**
     * Becomes true when the reflash task succeeds, when onResume finds the model already ready, or
     * in offline mode. validateLicenseAvailability does nothing until it is set.
     */
    private boolean hasReadEcuInfo = false;
    private boolean hasLicenseAccess = false;
    /**
     * Guards against starting a second GAP request while one is running. It is set in
     * reloadEcuInfo and cleared on task success or failure.
     */
    private boolean isLoadingEcuInfo = false;
    private boolean isRetrying = false;

    /**
     * Sent with each upload. It falls back to a fixed literal the first time sendWithComment runs
     * while it is still null.
     */
    private String sharingCode;

    // license specific
    private String baseAccess = "";
    /**
     * Filled by validateLicenseAvailability and handed to the license fragment. It maps each
     * license identifier from the access string to the serial of a connected ECU of the matching
     * type, or to an empty string when no fitted ECU matches.
     */
    private HashMap<String, String> ecuSerialForBase;
    private ToolBarView tabLicense;

    /**
     * Must be set through setOffline before onCreateView runs, because setTabElements reads it
     * while the toolbar is being built.
     */
    private boolean offlineMode = false;

    public void setOffline()
    {
        offlineMode = true;
    }

    /**
     * Handles both web commands this fragment sends; both come back under WEB_GOT_REGISTRATION, so
     * the command string tells them apart.
     */
    @Override
    public void notifyWeb(WebRequestData wrd)
    {
        if (wrd.getCommand() == WebEvent.WEB_GOT_REGISTRATION)
        {
            // Upload reply: shows a toast and colors the result label, then puts the localized
            // result word after the upload label text.
            if (wrd.getCommandString()!=null && wrd.getCommandString().equalsIgnoreCase("appEcuInfoUpload"))
            {
                if (wrd.getResponseResult() == WebReply.WEB_REPLY_VALID)
                {
                    Toast.makeText(getBaseActivity(), getThis().getBaseActivity().getString(R.string.upload_success_string), Toast.LENGTH_SHORT).show();
                    successState = getThis().getBaseActivity().getString(R.string.successful_string);
                    uploadStateView.setTextColor(GlobalFunctions.colorForGreen());
                    uploadState.setVisibility(View.VISIBLE);
                } else
                {
                    Toast.makeText(getBaseActivity(), getThis().getBaseActivity().getString(R.string.upload_failed_string), Toast.LENGTH_SHORT).show();
                    successState = getThis().getBaseActivity().getString(R.string.failed_string);
                    uploadStateView.setTextColor(GlobalFunctions.colorForRed());
                    uploadState.setVisibility(View.VISIBLE);
                }
                uploadStateView.setText(getThis().getBaseActivity().getString(R.string.upload_string) + " " + successState);
                uploadStateView.setVisibility(View.VISIBLE);
            }
            // License reply: an empty body means no access. Any other body is kept raw in
            // baseAccess as a comma-separated list of entries with two fields separated by a pipe.
            if (wrd.getCommandString()!=null && wrd.getCommandString().equalsIgnoreCase("appUserCanBeLicensed"))
            {
                if (wrd.getResponseResult() == WebReply.WEB_REPLY_VALID)
                {
                    String j = wrd.currentFile.getUTF8();
                    if (j.equalsIgnoreCase(""))
                    {
                        // no
                        hasLicenseAccess = false;
                        baseAccess = "";
                    } else
                    {
                        // yes
                        hasLicenseAccess = true;
                        baseAccess = j;
                    }
                    // For these two variants, clearing the checked flag forces
                    // validateLicenseAvailability to re-parse the new access string. If ECU info
                    // is not read yet, it returns early and runs again from notifyListener once
                    // the read completes.
                    if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") || GlobalFunctions.customSettings.APP().equals("CopiTrail"))
                    {
                        hasCheckedLicenseAccess = false; // invalidate, request validation
                        validateLicenseAvailability();
                    }
                } else
                {
                    hasCheckedLicenseAccess = false;
                    hasLicenseAccess = false;
                }
                // A pending retry is consumed here, so the license screen opens only once per
                // reply.
                if (isRetrying)
                {
                    isRetrying = false;
                    goToLicenses();
                }
            }
        }
    }

    /**
     * Builds the whole view in code, top to bottom: title header, optional upload row, the
     * expandable ECU list filling the free height, the action toolbar, a separator line and the
     * license toolbar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity) getActivity());
        // Reset on every view creation; onResume then decides from the model whether a read is
        // needed.
        willLoadEcuInfo = false;
        autoUploadAllowed = true;
        uploadStateView = new TextView(getBaseActivity());
        Button uploadBtn = new Button(getBaseActivity());
        View lineView = new View(getBaseActivity());
        adapter = new EcuInfoAdapter();
        LinearLayout body = GlobalFunctions.createVerticalLayout(getActivity());
        {
            body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout lay_head = GlobalFunctions.createTitleBar(getBaseActivity(), getString(R.string.general_ecu_infos));

            uploadState = GlobalFunctions.createHorizontalLayout(getBaseActivity());
            {
                uploadState.setVisibility(View.VISIBLE);
                uploadState.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
                uploadBtn.setText(getResources().getString(R.string.upload_string));
                uploadBtn.setTextSize(18);
                uploadBtn.setBackground(null);
                uploadBtn.setVisibility(View.VISIBLE);
                uploadBtn.setTextColor(0xFF007FDD);
                uploadStateView.setTextColor(0xFF00ff00);
                // The label returned by createLabel replaces the TextView created earlier in this
                // method, so this is the label that notifyWeb and the cancel handler later update.
                // It starts hidden until a result exists.
                TextView v = uploadStateView = GlobalFunctions.createLabel(getBaseActivity(), 15, Gravity.CENTER, getString(R.string.upload_string) + " " + successState);
                uploadState.addView(v, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                uploadState.addView(uploadBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

                uploadStateView.setVisibility(View.GONE);

                uploadBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Only opens the comment dialog; nothing is uploaded until the user
                        // confirms.
                        sendDataOnline();
                    }
                });
            }
            lineView.setBackgroundColor(GlobalFunctions.colorForText());
            lineView.setLayoutParams(new ActionBar.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));

            LinearLayout head = GlobalFunctions.createVerticalLayout(getBaseActivity());
            {
                head.setBackgroundColor(Color.TRANSPARENT);
                head.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 40)));
                head.addView(lay_head);
            }
            table = GlobalFunctions.createExpandableListView(getActivity());
            {
                // Zero height with weight 1 lets the list take all the space left between the
                // header and the toolbars.
                table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

                table.setAdapter(adapter);
                table.setGroupIndicator(null);
                // Groups are expanded by the adapter itself in getGroupView, so this listener does
                // nothing.
                table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
                {
                    @Override
                    public void onGroupExpand(int groupPosition)
                    {
                    }
                });
            }
            LinearLayout greyBar = GlobalFunctions.createVerticalLayout(getBaseActivity());
            {
                greyBar.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                greyBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 40)));
            }

            tab = new ToolBarView(getActivity(), true);
            {
                tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
                tab.setGravity(Gravity.CENTER);
            }

            // Requires tab to be created first and reads offlineMode, so setOffline has to be
            // called before the view is created.
            setTabElements();

            body.addView(head);
            // The upload row is only placed in the layout for this variant. In other variants, the
            // visibility changes made in onResume have no visible effect.
            if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
            {
                body.addView(uploadState);
            }
            body.addView(table);
            body.addView(tab);
            // license
            tabLicense = new ToolBarView(getBaseActivity());
            {
                tabLicense.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            }
            // The bar is made visible just before the check, so the license button is always added
            // here. Offline mode hides it later in onResume.
            tabLicense.setVisibility(View.VISIBLE);
            if (tabLicense.getVisibility() == View.VISIBLE)
            {
                tabLicense.setGravity(Gravity.CENTER);

                Button licenseBtn = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.licenses_title));
                {
                    licenseBtn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            goToLicenses();
                        }
                    });
                }
                tabLicense.addView(licenseBtn);
            }
            body.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
            body.addView(tabLicense);
        }
        return finalizeFragment(body);
    }

    /**
     * Each resume re-reads readiness from the shared CarDataModel. Returning from another screen
     * therefore reloads only if something cleared the ready flag in the meantime.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // While the activity is rebooting, nothing is refreshed and no request is sent.
        if (getBaseActivity().isRebooting())
        {
            return;
        }

        if (getView() != null)
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());

        // Both flags come from the same model state: ready data counts as already read, and
        // missing data schedules a reload.
        willLoadEcuInfo = !CarDataModel.getSharedInstance().isEcuInfoReady();
        hasReadEcuInfo = CarDataModel.getSharedInstance().isEcuInfoReady();

        DeviceData dd = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (dd != null && dd.getOverridenTunerID() > 0)
        {
            uploadState.setVisibility(View.VISIBLE);
        } else
        {
            uploadState.setVisibility(View.GONE);
        }

        // Offline, no GAP or web request is made; the stored info is treated as read so that the
        // list and the export can use it.
        if (offlineMode)
        {
            tabLicense.setVisibility(View.GONE);
            hasReadEcuInfo = true;
        } else
        {
            // Skipping the reload while isLoadingEcuInfo is set prevents a second GAP request when
            // the fragment resumes during a running read.
            if (willLoadEcuInfo && !isLoadingEcuInfo)
            {
                reloadEcuInfo();
            }
            // Sent on every online resume, independently of the ECU read. The reply may arrive
            // before or after the read finishes, and validateLicenseAvailability handles both
            // orders.
            checkLicenseSupport();
        }
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled()
    {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public boolean backAllowed()
    {
        return true;
    }

    /**
     * With a caller, this fragment performs the switch back itself and tells the framework to
     * ignore the press. Without one, the framework's default back switch is used.
     */
    @Override
    public BaseBackAction onBackPressed()
    {
        if (getCaller() != null)
        {
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        } else
        {
            return BaseBackAction.SWITCH_BACK;
        }
    }

    /**
     * Without a caller the main menu is the previous screen.
     */
    @Override
    public BaseFragment getPreviousFragment()
    {
        if (getCaller() != null)
        {
            return getCaller();
        } else
        {
            return new MainMenuFragment();
        }
    }

    /**
     * Starts a full re-read. The reflash module is prepared and the ready flag cleared before the
     * request, so that the adapter hides the list until notifyListener sets the flag again.
     */
    private void reloadEcuInfo()
    {
        willLoadEcuInfo = false;
        isLoadingEcuInfo = true;

        CarDataModel.getSharedInstance().prepareReflashModule();

        CarDataModel.getSharedInstance().setEcuInfoReady(false);

        // request 37: ECU info task, 0xff: all ECUs
        GapProtocolModel.ecuRequest(IIDToolConsts.GAP_REQUEST_REFLASH_INFO, 0xff, this);

        // Redraws the list so it reflects the cleared ready flag.
        table.invalidate();
    }


    /**
     * The log screen inherits offline mode so that it reads stored data as well.
     */
    private void showLogs()
    {
        ReflashInfoLogFragment irlf = new ReflashInfoLogFragment();
        if (offlineMode) irlf.setOffline();
        getBaseActivity().switchFragment(irlf, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    /**
     * Returns how many sorted assembly entries the ECU at this reflash index has. The index must
     * lie within getEcusReflash(), otherwise the list lookup throws. It is used for the adapter's
     * child count and before building the e-mail.
     */
    private int setupElementOrderingForSection(int section)
    {
        int newCnt = 0;
        EcuData ed;
        ed = CarDataModel.getSharedInstance().getEcusReflash().get(section);
        newCnt = ed.getSortedAssemblies().size();
        return newCnt;
    }

    /**
     * Car events arrive from CarDataModel while the fragment is registered. Reflash updates redraw
     * the list, a newly found ECU re-prepares the reflash module, and the disable event blocks the
     * automatic upload.
     */
    @Override
    public void notifyCar(CarEvent event)
    {
        if (event == CarEvent.REFLASH_UPDATE || event == CarEvent.REFLASH_LOADED)
        {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
            table.requestLayout();
        }
        if (event == CarEvent.ECU_FOUND)
        {
            CarDataModel.getSharedInstance().prepareReflashModule();
        }
        if (event == CarEvent.DISABLE_AUTO_REFLASH_UPLOAD)
        {
            autoUploadAllowed = false;
        }
    }

    /**
     * Drives the GAP reflash-info request through its two stages: when the query is accepted a
     * task HUD is shown, and when the task ends the result is applied.
     */
    @Override
    public void notifyListener(GapQueryData query)
    {
        // state 3: query in progress
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE)
        {
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_REFLASH_INFO)
            {
                // Registers the task ID before showing the HUD, so that the HUD follows this task.
                GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_REFLASH_INFO);
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
            }
        }
        // state 6: query finished
        if (query.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE)
        {
            // On success every reflash ECU validates its new data first. Only after that are the
            // ready flags set and the license check and upload run, because both read the
            // validated entries.
            if (GapProtocolModel.success())
            {
                // infos are coming up
                for(int i=0; i<CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
                    CarDataModel.getSharedInstance().getEcusReflash().get(i).validateReflash();
                }

                // In pathfinder resolution the full ECU list, not just the reflash list, rebuilds
                // its database data from the fresh info.
                if (CarDataModel.getSharedInstance().isPathfinderResolution())
                {
                    for (EcuData ecu1 : CarDataModel.getSharedInstance().getEcus())
                    {
                        ecu1.revalidateDBFromInfos();
                    }
                }

                CarDataModel.getSharedInstance().setEcuInfoReady(true);
                CarDataModel.getSharedInstance().setShouldWarnEcuInfo(false);
                hasReadEcuInfo = true;
                isLoadingEcuInfo = false;

                // The license check is triggered here as well, because a license reply that
                // arrived before the read could not be parsed yet.
                if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") || GlobalFunctions.customSettings.APP().equals("CopiTrail"))
                {
                    validateLicenseAvailability();
                }
                if (CarDataModel.getSharedInstance().getEcusReflash().size() > 0)
                {
                    DeviceData dd = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    // Auto-upload needs all five conditions: the one variant, no disabling event,
                    // a user whose owner value is not 1, a connected device, and an overridden
                    // tuner ID above zero. Even then sendDataOnline only opens the comment dialog.
                    if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") && autoUploadAllowed && WebDataModel.getSharedInstance().getUser().getOwner() != 1 && dd != null && dd.getOverridenTunerID() > 0)
                    {
                        sendDataOnline();
                    }
                    CarDataModel.getSharedInstance().isEcuInfoReady = true;
                    CarDataModel.getSharedInstance().shouldWarnEcuInfo = false;
                    table.invalidateViews();
                    adapter.notifyDataSetChanged();
                    // Backs up the ECU info only when at least one reflash ECU was read.
                    CarDataModel.getSharedInstance().backupEcuInfo();
                }
                adapter.notifyDataSetChanged();
                table.invalidateViews();
                table.requestLayout();
            } else
            {
                // On failure the partial list is cleared so that no stale data remains, and the
                // user is sent back to the main menu.
                CarDataModel.getSharedInstance().getEcusReflash().clear();
                isLoadingEcuInfo = false;
                // Failed to load info from ECUs
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            }
        }
    }

    /**
     * Builds the upload payload, with a 2 at the start, then one record per reflash ECU and an
     * entry for each ECU info field, and sends it with the user's comment.
     */
    private void sendWithComment(String str)
    {
        EcuData cd;
        String contentString = "2";

        // Each ECU adds $$$uid|||name|||vin|||serial. Missing serials become "-", and a missing
        // VIN falls back to the device's unaltered VIN or to an empty string. For example uid 42,
        // ECU PCM, VIN V and serial S give 2$$$42|||PCM|||V|||S.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++)
        {
            cd = CarDataModel.getSharedInstance().getEcusReflash().get(i);

            VehPartData vpd = cd.getCurrentInfo().get("Serial");
            String ecuSerial = vpd == null ? "-" : vpd.getPartNumber();

            vpd = cd.getCurrentInfo().get("VIN");
            String vin = "";
            if (vpd == null)
            {
                DeviceData d = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                vin = d != null ? (d.getUnalteredVin() != null ? d.getUnalteredVin() : "") : "";
            } else
            {
                vin = vpd.getPartNumber();
            }
            String name = cd.getEcuName();

            // The uid comes from the device owner when offline and from the logged-in web user
            // when online. Locale.CANADA keeps the digits Latin in any device locale.
            contentString += String.format("$$$%s|||%s|||%s|||%s", offlineMode ? String.format(Locale.CANADA, "%d", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOwnerUID())
                    : String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()), name, vin, ecuSerial);

            // These keys are looked up in the ECU's current info in this fixed order, and the four
            // hex digits inside the parentheses become the numeric field code.
            String[] idents = {"Hardware (F111)", "Hardware (F191)",
                    "Assembly (F112)", "Assembly (F113)",
                    "Strategy (F122)", "Strategy (F188)",
                    "Calibration (F124)", "Calibration (F125)", "Calibration (F126)",
                    "Signal (F120)", "Signal (F108)"};

            for (int l = 0; l < idents.length; l++)
            {
                String s = idents[l];
                vpd = cd.getCurrentInfo().get(s);
                if (vpd != null)
                {
                    // The substring takes the four characters before the closing parenthesis. For
                    // example, "Hardware (F111)" has length 15, so substring(10,14) is F111, which
                    // decodes from 0xF111 to 61713 and is sent as |||61713$$partNumber.
                    int code = Integer.decode("0x" + s.substring(s.length() - 5, s.length() - 1));
                    contentString += "|||" + code + "$$" + vpd.getPartNumber();
                }
            }

            // Every info entry is then appended under its own part code, including the ones
            // already sent in the fixed block above. The order follows the map's values()
            // iteration.
            ArrayList<VehPartData> vpdArr = new ArrayList<>(cd.getCurrentInfo().values());
            for (int e = 0; e < vpdArr.size(); e++)
            {
                vpd = vpdArr.get(e);
                contentString += "|||" + vpd.getPartCode() + "$$" + vpd.getPartNumber();
            }
        }

        if (sharingCode == null)
        {
            sharingCode = "<ftuner>";
        }
        HashMap<String, String> argDict = new HashMap<>();
        argDict.put("data", contentString);
        argDict.put("comment", str);
        argDict.put("sharingCode", sharingCode);
        // The reply comes back through notifyWeb under the appEcuInfoUpload command string.
        WebDataModel.getSharedInstance().requestCommand("appEcuInfoUpload", WebEvent.WEB_GOT_REGISTRATION, argDict, this);
    }

    /**
     * Builds an HTML summary of the vehicle and every reflash ECU and offers it to any mail app
     * through a chooser. It uses the current device without a null check, so a device must be
     * connected.
     */
    private void sendMail()
    {
        EcuData ed;
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++)
        {
            setupElementOrderingForSection(i);
        }

        String htmlContent = "";
        // When the user wants the VIN hidden, the VIN line is left out but the paragraph is still
        // opened, so the following lines stay inside it.
        htmlContent += !GlobalFunctions.userWantsVINHidden() ?
                "<p>" + String.format(Locale.getDefault(), "%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()) : "<p>";
        htmlContent += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName());
        htmlContent += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_vehicle), CarDataModel.getSharedInstance().getFaultsDate());
        htmlContent += String.format(Locale.getDefault(), "%s - %s<br />", GlobalFunctions.customSettings.FULL_APP_NAME(), CarDataModel.getSharedInstance().getDeviceFirmName());
        htmlContent += String.format(Locale.getDefault(), "%s - %d<br />", "Dev Serial", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getDevSerial());
        htmlContent += String.format(Locale.getDefault(), "%s - %d</p>", "UID", WebDataModel.getSharedInstance().getUser().getUid());

        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++)
        {
            ed = CarDataModel.getSharedInstance().getEcusReflash().get(i);
            htmlContent += String.format("<p><b>%s</b></p>", ed.getEcuName());

            // An ECU without sorted entries gets a single not-available line, matching the single
            // placeholder row in the list.
            if (ed.getSortedAssemblies().size() == 0)
            {
                htmlContent += String.format("%s <br/>", getResources().getString(R.string.not_available));
            } else
            {
                for (int j = 0; j < ed.getSortedAssemblies().size(); j++)
                {
                    VehPartData vpd = ed.getSortedAssemblies().get(j);
                    String obfuscatedPartNumber = vpd.getPartNumber();
                    // VIN entries follow the same display rules as the list rows. If hidden, the
                    // VIN is replaced by a title string; if masking is requested and the VIN is
                    // valid, the first 11 characters are kept and six zeros appended. For example,
                    // a 17-character VIN keeps characters 1 to 11 and ends in 000000.
                    if (vpd.getPartName().equalsIgnoreCase("VIN"))
                    {
                        boolean isVinHidden = GlobalFunctions.userWantsVINHidden();
                        if (isVinHidden)
                        {
                            obfuscatedPartNumber = getResources().getString(R.string.hidden_vin_title);
                        } else
                        {
                            if (GlobalFunctions.userWantsVINObfuscated() && CarDataModel.getSharedInstance().isValidVin(vpd.getPartNumber()))
                            {
                                obfuscatedPartNumber = String.format("%s%s", vpd.getPartNumber().substring(0, 11), "000000");
                            }
                        }
                    }
                    htmlContent += String.format("%s<br />%s<br /><br />", vpd.getPartName(), obfuscatedPartNumber);

                }
            }
            if (ed.getModuleCode() != null)
            {
                htmlContent += String.format("%s<br />%s<br /><br />", "Module Code", ed.getModuleCode());
            }
            htmlContent += "<br/>";
        }
        // MyTagHandler processes tags that Html.fromHtml does not handle itself before the text
        // becomes the mail body.
        Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        sendIntent.setType("text/html");
        if (!GlobalFunctions.userWantsVINHidden())
        {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.general_ecu_infos), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));

        } else
        {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.general_ecu_infos)));
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlContent, null, new MyTagHandler()));
        // In this variant mail goes to the tuner address stored on the device if present,
        // otherwise to the default address. A CC string is split on commas, so "a,b" becomes two
        // CC recipients.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
        {
            DeviceData dd = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            if (dd != null && dd.getTunerEmail() != null && !dd.getTunerEmail().equals(""))
            {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ dd.getTunerEmail() });
            } else
            {
                sendIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
            }
            if (dd != null && dd.getTunerEmailCC() != null && !dd.getTunerEmailCC().equals(""))
            {
                sendIntent.putExtra(Intent.EXTRA_CC, dd.getTunerEmailCC().split(","));
            }
        } else
        {
            sendIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
        }
        // With no app able to handle the intent, a toast is shown instead of letting the exception
        // crash the fragment.
        try
        {
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex)
        {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asks for an optional comment before uploading, and does so only in the one variant. In other
     * variants neither the button nor the automatic path uploads anything.
     */
    private void sendDataOnline()
    {
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            builder.setTitle(R.string.ecu_upload_string);
            builder.setMessage(getThis().getBaseActivity().getString(R.string.upload_comment_explanation));

            final EditText input = new EditText(getBaseActivity());

            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            builder.setPositiveButton(getThis().getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The text is read and the keyboard closed before the upload starts, so the
                    // keyboard does not stay open after the dialog goes away.
                    String comment = input.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                    sendWithComment(comment);
                }
            });
            builder.setNegativeButton(getThis().getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Toast.makeText(getBaseActivity(), getThis().getBaseActivity().getString(R.string.not_uploaded_string), Toast.LENGTH_SHORT).show();
                    InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                    {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                    // A cancelled dialog is shown in yellow, which sets it apart from a server
                    // rejection shown in red, even though both use the same failed word.
                    successState = getThis().getBaseActivity().getString(R.string.failed_string);
                    uploadStateView.setTextColor(GlobalFunctions.colorForYellow());
                    uploadStateView.setText(getThis().getBaseActivity().getString(R.string.upload_string) + " " + successState);
                    uploadStateView.setVisibility(View.VISIBLE);
                    uploadState.setVisibility(View.VISIBLE);
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }

    /**
     * Opens the license screen only after three checks, each with its own warning dialog: the
     * device must have compile feature 2, the license check must be finished, and the user must
     * have access.
     */
    private void goToLicenses()
    {
        if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().hasCompileFeature(2))
        {
            // can't do licensing update versus the present model.
            final CustomDialog customDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_no_module), null, DialogButtons.CONTINUE);
            customDialog.setContinueOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    customDialog.dismiss();
                }
            });
            customDialog.create();
        }
        else if (!hasCheckedLicenseAccess)
        {
            // still pending
            final CustomDialog customDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_no_internet), null, DialogButtons.CONTINUE);
            customDialog.setContinueOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    customDialog.dismiss();
                }
            });
            customDialog.create();
        } else
        {
            if (!hasLicenseAccess)
            {
                // user can't
                final CustomDialog customDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_wrong_vehicle), null, DialogButtons.CONTINUE);
                customDialog.setContinueOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        customDialog.dismiss();
                    }
                });
                customDialog.create();
            } else
            {
                // user can
                String unaltered = "";
                for (int i=0; i<CarDataModel.getSharedInstance().getEcusReflash().size(); i++)
                {
                    EcuData ed = CarDataModel.getSharedInstance().getEcusReflash().get(i);
                    VehPartData vpd = ed.getCurrentInfo().get("VIN");
                    if (vpd!=null)
                        unaltered = vpd.getPartNumber();
                }
                // The license fragment receives the parsed access identifiers and the serial map
                // from validateLicenseAvailability, and returns here as its caller.
                ReflashOnlineLicensesFragment rolf = new ReflashOnlineLicensesFragment();
                rolf.unalteredVin = unaltered;
                rolf.ecuSerialForBase = ecuSerialForBase;
                rolf.baseAccess = baseAccess;
                rolf.setCaller(this);
                rolf.setReturnDestination(BaseDestination.LEFT);
                // Phones slide the license screen in from this fragment's return destination, and
                // other layouts use the full left destination.
                if (getBaseActivity().getModel() == BaseModel.PHONE)
                    getBaseActivity().switchFragment(rolf, getReturnDestination(), BaseDirection.FORWARD);
                else
                    getBaseActivity().switchFragment(rolf, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }
        }
    }

    /**
     * Turns the raw access string into license identifiers and serials of the matching connected
     * ECUs. It runs at most once per check, and only after ECU info has been read, since it needs
     * the ECU serials.
     */
    private void validateLicenseAvailability()
    {
        if (hasCheckedLicenseAccess)
            return;

        if (!hasReadEcuInfo)
        {
            return;
        }

        // record the serial of each connected ECU.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++)
        {
            EcuData ed = CarDataModel.getSharedInstance().getEcusReflash().get(i);
            VehPartData vpd = ed.getCurrentInfo().get("Serial");
            if (vpd != null)
            {
                ed.setEcuSerial(vpd.getPartNumber());
            } else
            {
                ed.setEcuSerial("");
            }
        }

        // check if inside the access criterias there are serials which are connected.
        if (baseAccess.length() == 0)
        {
            hasCheckedLicenseAccess = true;
            return;
        }
        // Each non-empty entry has a first field, the license identifier, and a second field, an
        // ECU type. For example, A|PCM,B|BCM becomes baseAccess A,B, with A mapped to the serial
        // of the first fitted ECU whose type is PCM (ignoring case), and B mapped likewise, or to
        // an empty string if no such ECU is fitted.
        String[] licenseTab = baseAccess.split(",");
        int offset = CarDataModel.getSharedInstance().getEcuOffset();
        baseAccess = "";
        ecuSerialForBase = new HashMap<>();
        for (String m : licenseTab)
        {
            if (m.length() == 0)
                continue;
            String[] s = m.split("\\|");
            baseAccess += s[0] + ",";
            String ecuSerial = "";

            // Only the getEcuCount() entries starting at getEcuOffset() are searched, which are
            // the same ECUs that checkLicenseSupport reports.
            for (int k = 0; k < CarDataModel.getSharedInstance().getEcuCount(); k++)
            {
                EcuData ed = CarDataModel.getSharedInstance().getEcus().get(k + offset);
                if (!ed.isFitted())
                    continue;
                if (!ed.getEcuType().equalsIgnoreCase(s[1]))
                    continue;
                ecuSerial = ed.getEcuSerial();
                break;
            }

            ecuSerialForBase.put(s[0], ecuSerial);
        }
        // Drops the trailing comma added after the last identifier.
        if (baseAccess.length() > 0)
        {
            baseAccess = baseAccess.substring(0, baseAccess.length() - 1);
        }
        hasCheckedLicenseAccess = true;
    }

    /**
     * Fills the bottom toolbar. Export is always added, logs only offline and reload only online,
     * while listeners are attached to all three buttons regardless.
     */
    private void setTabElements()
    {
        Button btnExport = new Button(getBaseActivity());
        Button btnLogs = new Button(getBaseActivity());
        Button btnReload = new Button(getBaseActivity());

        tab.addButton(btnExport);
        if (offlineMode) tab.addButton(btnLogs);
        // Buttons are added in the order export, logs, reload; logs is only offered offline and reload only online.
        if (!offlineMode) tab.addButton(btnReload);
        tab.setVisibility(View.VISIBLE);

        int mar = GlobalFunctions.getDIP(getBaseActivity(), 10);
        tab.setPadding(mar, 0, mar, 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32),
                GlobalFunctions.getDIP(getBaseActivity(), 32));
        btnExport.setLayoutParams(params);
        // Icon variants follow the app's light or dark display mode.
        if (!GlobalFunctions.useLightDisplayMode())
        {
            btnExport.setBackgroundResource(R.drawable.ic_action_email);
        } else
        {
            btnExport.setBackgroundResource(R.drawable.ic_action_email_light);
        }
        btnExport.setClickable(true);
        btnExport.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
                sendMail();
            }
        });

        // Unlike the icon buttons, the logs button is a text button that stretches to fill the
        // free toolbar width.
        if (offlineMode)
        {
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            btnLogs.setLayoutParams(params1);
            btnLogs.setText(getBaseActivity().getString(R.string.live_value_logs));
            btnLogs.setClickable(true);
            btnLogs.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show Logs");
                    showLogs();
                }
            });
        }

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32),
                GlobalFunctions.getDIP(getBaseActivity(), 32));
        btnReload.setLayoutParams(params2);
        if (!GlobalFunctions.useLightDisplayMode())
        {
            btnReload.setBackgroundResource(R.drawable.ic_action_refresh);
        } else
        {
            btnReload.setBackgroundResource(R.drawable.ic_action_refresh_light);
        }
        btnReload.setClickable(true);
        btnReload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                reloadEcuInfo();
            }
        });
    }

    /**
     * Asks the web service whether this user can license ECUs on the current vehicle. The reply is
     * handled in notifyWeb under the appUserCanBeLicensed command string.
     */
    private void checkLicenseSupport()
    {
        DeviceData dd = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        String vin = dd.getUnalteredVin();
        // Without a full 17-character VIN no request is sent; the check is marked finished with no
        // access, so goToLicenses shows the no-access warning.
        if (vin == null || vin.length() < 17)
        {
            hasLicenseAccess = false;
            hasCheckedLicenseAccess = true;
            return;
        }
        HashMap<String, String> bundle = new HashMap<>();
        bundle.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
        bundle.put("vin", vin);
        bundle.put("platId", String.valueOf(CarDataModel.getSharedInstance().getPlatformID()));

        int offset = CarDataModel.getSharedInstance().getEcuOffset();

        String ecus = "";
        // Lists the types of the fitted ECUs as quoted values, for example 'PCM','BCM'. When none
        // are fitted, -1 is sent instead.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcuCount(); i++)
        {
            EcuData ed = CarDataModel.getSharedInstance().getEcus().get(i + offset);
            if (!ed.isFitted())
                continue;
            ecus += "'" + ed.getEcuType() + "',";
        }
        ecus = ecus.length() > 0 ? ecus.substring(0, ecus.length() - 1) : "-1";

        bundle.put("ecuTypes", ecus);
        bundle.put("owner", String.valueOf(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerID()));
        bundle.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
        WebDataModel.getSharedInstance().requestCommand("appUserCanBeLicensed", WebEvent.WEB_GOT_REGISTRATION, bundle, this);
    }

    /**
     * Adapter over CarDataModel's reflash ECU list. It reads the model directly on every call
     * instead of keeping a copy, so notifyDataSetChanged is enough to reflect new data.
     */
    private class EcuInfoAdapter extends BaseExpandableListAdapter
    {
        private int selectedIndex;

        public int getSelectedIndex()
        {
            return selectedIndex;
        }

        public void setSelectedIndex(int i)
        {
            selectedIndex = i;
        }

        private EcuInfoAdapter()
        {
            super();
            // The selection index starts at -1.
            setSelectedIndex(-1);
        }

        /**
         * Each child row shows one sorted assembly entry as "name: value" in text and green
         * colors, or a not-available line when the ECU has no entries.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent)
        {
            // A new row is built only when there is no view to reuse. The label sits between a
            // 20dp and a 15dp spacer, and the row is wrapped by createTableDecorator.
            if (convertView == null)
            {
                TextView txt;
                LinearLayout lay_top = GlobalFunctions.createVerticalLayout(getBaseActivity());
                lay_top.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                {
                    LinearLayout lay = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                    lay.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    {
                        View v1 = new View(getBaseActivity());
                        v1.setBackgroundColor(Color.TRANSPARENT);
                        v1.setLayoutParams(
                                new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 20),
                                        LinearLayout.LayoutParams.MATCH_PARENT));

                        txt = GlobalFunctions.createLabel(getBaseActivity(), 18, Gravity.CENTER_VERTICAL, "");
                        txt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        txt.setBackgroundColor(Color.TRANSPARENT);

                        View v2 = new View(getBaseActivity());
                        v2.setLayoutParams(
                                new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15),
                                        LinearLayout.LayoutParams.MATCH_PARENT));

                        lay.addView(v1);
                        lay.addView(txt);
                        lay.addView(v2);
                    }

                    lay_top.addView(lay);
                }
                convertView = GlobalFunctions.createTableDecorator(getBaseActivity(), lay_top);
            }
            // The line decorator is updated on every bind, because a recycled row may have held a
            // different position within its group.
            GlobalFunctions.updateLineDecorator(getBaseActivity(), (LinearLayout) convertView, childPosition,
                    getChildrenCount(groupPosition));

            LinearLayout lay_top = (LinearLayout) convertView;

            // The label is found by walking child 1 of the decorated row, then its first child,
            // then index 1 within that, which is the label placed between the two spacers.
            // Changing the row construction above breaks these casts.
            LinearLayout lay1 = (LinearLayout) lay_top.getChildAt(1);
            LinearLayout txt_vlay = (LinearLayout) lay1.getChildAt(0);
            TextView txt_val = (TextView) txt_vlay.getChildAt(1);

            EcuData cd = CarDataModel.getSharedInstance().getEcusReflash().get(groupPosition);

            if (cd.getSortedAssemblies().size() > 0)
            {

                VehPartData vpd = cd.getSortedAssemblies().get(childPosition);

                txt_val.setTextColor(GlobalFunctions.colorForText());
                txt_val.setHighlightColor(GlobalFunctions.colorForBackground());
                String obfuscatedPartNumber = vpd.getPartNumber();
                // VIN masking here matches sendMail, so the screen and the export never show more
                // of the VIN than the user allows.
                if (vpd.getPartName().equalsIgnoreCase("VIN"))
                {
                    boolean isVinHidden = GlobalFunctions.userWantsVINHidden();
                    if (isVinHidden)
                    {
                        obfuscatedPartNumber = getResources().getString(R.string.hidden_vin_title);
                    } else
                    {
                        if (GlobalFunctions.userWantsVINObfuscated() && CarDataModel.getSharedInstance().isValidVin(vpd.getPartNumber()))
                        {
                            obfuscatedPartNumber = String.format("%s%s", vpd.getPartNumber().substring(0, 11), "000000");
                        }
                    }
                }
                txt_val.setText(Html.fromHtml(String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>: <font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForText(), vpd.getPartName(), GlobalFunctions.colorCodeForGreen(), obfuscatedPartNumber)));
            } else
            {
                txt_val.setText(getResources().getString(R.string.not_available));
            }
            return convertView;
        }

        /**
         * Group header showing the ECU name on a grey bar. An empty view is added below the bar as
         * its second child.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent)
        {
            if (convertView == null)
            {
                LinearLayout lay = GlobalFunctions.createVerticalLayout(getBaseActivity());
                lay.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                {
                    LinearLayout lay_h11 = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                    lay_h11.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    {

                        TextView txt_obd = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                        txt_obd.setLayoutParams(
                                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                        txt_obd.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
                        txt_obd.setPadding(GlobalFunctions.getDIP(getActivity(), 10),
                                GlobalFunctions.getDIP(getActivity(), 6), 0, GlobalFunctions.getDIP(getActivity(), 6));
                        txt_obd.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                        txt_obd.setTextColor(GlobalFunctions.colorForText());

                        lay_h11.addView(txt_obd);
                    }

                    View v = new View(getBaseActivity());

                    lay.addView(lay_h11);
                    lay.addView(v);
                }
                convertView = lay;
            }
            LinearLayout lay = (LinearLayout) convertView;
            LinearLayout lay_h11 = (LinearLayout) lay.getChildAt(0);
            TextView txt_obd = (TextView) lay_h11.getChildAt(0);
            txt_obd.setText((String) getGroup(groupPosition));
            txt_obd.setVisibility(View.VISIBLE);

            ((ExpandableListView) parent).expandGroup(groupPosition);
            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return CarDataModel.getSharedInstance().getEcusReflash().get(groupPosition).getEcuName();
        }

        /**
         * Besides returning the ECU count, this hides the list when there are no ECUs, or when
         * online and the info is not ready yet. Offline, the list is shown whenever ECUs exist.
         */
        @Override
        public int getGroupCount()
        {
            int sCount = CarDataModel.getSharedInstance().getEcusReflash().size();
            if (sCount == 0 || !CarDataModel.getSharedInstance().isEcuInfoReady() && !offlineMode)
            {
                table.setVisibility(View.INVISIBLE);
            } else
            {
                table.setVisibility(View.VISIBLE);
            }
            return sCount;
        }

        /**
         * An ECU with no entries still reports one child, so the not-available row is shown under
         * its header.
         */
        @Override
        public int getChildrenCount(int groupPosition)
        {
            int childNum = setupElementOrderingForSection(groupPosition);

            return childNum == 0 ? 1 : childNum;
        }

        /**
         * With hasStableIds false, the list does not rely on these constant IDs.
         */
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
         * Child rows read their data from the model in getChildView, so the returned child object
         * is not used.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return "";
        }
    }
}
