/*
 * Runs a firmware update for the connected tool as a step machine whose state lives in
 * updaterInfo: current step, sub-step, file index and programming task. programFirmware is the
 * single dispatcher. For the current step it sends one GAP query, web command or program block and
 * returns. The callbacks notifyListener, notifyWeb and notifyBluetooth store each reply, move the
 * step and call programFirmware again. onResume starts discovery, which ends by fetching the extra
 * file list and filling the labels. The Update button then runs the programming steps twice: first
 * simulated, only summing bytes, then for real after the user confirms.
 */
package com.valvirex.iidcontrolbase.gui.updater;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataDownloadListener;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Listens for GAP query states, web replies and download progress, car data and Bluetooth events;
 * the car data callback does nothing.
 */
public class UpdaterFragment extends BaseFragment implements GapProtocolListener, WebDataListener, WebDataDownloadListener, CarDataListener, BluetoothDataListener

{
    private TextView nameLabel;
    private TextView statusLabel;
    private TextView firmwareLabel;
    private TextView nextFirmwareLabel;
    private TextView nextFirmwareDescriptionLabel;
    private Button selectFirmwareButton;
    private ToolBarView tab;

    /**
     * The one state object of the whole run; the firmware and flash selection fragments receive
     * this same object, so changes they make to it reach this fragment directly.
     */
    private UpdaterInfo updaterInfo;

    /**
     * Set only when the web validation reply arrives; until then every onResume restarts
     * discovery, and afterwards onResume only refreshes the labels.
     */
    private boolean findDeviceDone = false;
    /**
     * Set by showFailureOutdatedFirmware; it makes the next negative query state also try to leave
     * the screen instead of only reporting done.
     */
    private boolean isAborting = false;
    /**
     * Set when request 74 answers while the step is FIND_REBOOT_TO_BOOTLOADER; while set,
     * backAllowed refuses to leave and starts the reboot to firmware instead.
     */
    private boolean isForcedBootloader = false;

    /**
     * Sub-step values are numbered per step and reuse the same small integers across groups, so
     * currentSubStep only has meaning together with currentStep: 1 is EXT_MEM_PROGRAM_FILE,
     * BOOT_STEP_PROGRAM_FILE, BLE_GET_VERSION or EXTRA_FILE_EXTRACT_DATA depending on the step.
     */
    public final static int EXT_MEM_STEP_SETUP=0;
    public final static int EXT_MEM_PROGRAM_FILE=1;
    public final static int EXT_MEM_ERASE_FILE=2;
    public final static int EXT_MEM_DOWNLOAD_FILE=3;

    public final static int BOOT_STEP_GET_ADDRESS=0;
    public final static int BOOT_STEP_PROGRAM_FILE=1;
    public final static int BOOT_STEP_REBOOT_TOOL=2;
    public final static int BOOT_STEP_NEXT_FILE=3;

    public final static int BLE_GO_DEBUG=0;
    public final static int BLE_GET_VERSION=1;
    public final static int BLE_GET_WEB_VERSION=2;
    public final static int BLE_DOWNLOAD_FILE=3;
    public final static int BLE_PROGRAM_FILE=4;

    public final static int FIRM_STEP_PROGRAM_FILE=0;

    public final static int EXTRA_FILE_FETCH_DATA=0;
    public final static int EXTRA_FILE_EXTRACT_DATA=1;
    public final static int EXTRA_FILE_DOWNLOAD_FILE=2;
    public final static int EXTRA_FILE_PROGRAM_FILE=3;
    public final static int EXTRA_FILE_PROGRAM_FAT=4;
    public final static int EXTRA_FILE_READ_FAT_HEADER=5;

    /**
     * Builds a vertical stack of five labels, the select button, a stretching filler and the tool
     * bar; the labels stay empty until updateLabels runs after discovery.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each new view starts a new run state, so discovery data from an earlier view is not
        // kept; the placeholder flashing id is replaced when request 86 answers.
        updaterInfo=new UpdaterInfo();
        final UpdaterFirmwareInfo firmCurrent=new UpdaterFirmwareInfo();
        updaterInfo.setCurrentFirmware(firmCurrent);
        //default flashing id until the device reports its own
        updaterInfo.getCurrentFirmware().setFirmwareId(0xc5d);
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.updater_title));
        LinearLayout rootLayout= GlobalFunctions.createVerticalLayout(getBaseActivity());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View fillerView=GlobalFunctions.createView(getBaseActivity(), ViewStyle.FILLER);
        nameLabel=GlobalFunctions.createLabel(getBaseActivity(),"",LabelStyle.STANDARD);
        statusLabel=GlobalFunctions.createLabel(getBaseActivity(),"",LabelStyle.STANDARD);
        firmwareLabel=GlobalFunctions.createLabel(getBaseActivity(),"",LabelStyle.STANDARD);
        nextFirmwareLabel=GlobalFunctions.createLabel(getBaseActivity(),"",LabelStyle.STANDARD);
        nextFirmwareDescriptionLabel=GlobalFunctions.createLabel(getBaseActivity(),"",LabelStyle.SMALL);
        selectFirmwareButton=GlobalFunctions.createButton(getBaseActivity(), getBaseActivity().getString(R.string.updater_select_firmware), ButtonStyle.TEXT);
        selectFirmwareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectFirmware();
            }
        });
        // Hidden until updateLabels knows whether any next firmware exists.
        selectFirmwareButton.setVisibility(View.GONE);
        tab=GlobalFunctions.createToolBarView(getBaseActivity());
        rootLayout.addView(nameLabel);
        rootLayout.addView(statusLabel);
        rootLayout.addView(firmwareLabel);
        rootLayout.addView(nextFirmwareLabel);
        rootLayout.addView(nextFirmwareDescriptionLabel);
        rootLayout.addView(selectFirmwareButton);
        rootLayout.addView(fillerView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        rootLayout.addView(tab);
        // Builds the tool bar before any web data exists; updateLabels rebuilds it later so the
        // Extra files button can appear.
        setTabItems();
        return finalizeFragment(rootLayout);
    }

    /**
     * Discovery runs only while findDeviceDone is false; coming back from a selection fragment
     * after that just redraws the labels from updaterInfo.
     */
    public void onResume()
    {
        super.onResume();
        if (findDeviceDone==false)
        {
            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
            GapProtocolModel.singleton.getResponseListener().setTextLine(4, getBaseActivity().getString(R.string.updater_fetching_data));
            // A device whose reported VIN is exactly this padded text only has its bootloader
            // version read; any other device goes through FIND_REBOOT_TO_BOOTLOADER, which also
            // sets the Bluetooth override and special reboot flags before sending the same request
            // 74.
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   "))
                updaterInfo.setCurrentStep(UpdaterSteps.FIND_CHECK_BOOT);
            else updaterInfo.setCurrentStep(UpdaterSteps.FIND_REBOOT_TO_BOOTLOADER);
            programFirmware();
        }
        else updateLabels();

    }

    /**
     * Does nothing; the fragment is added as a car data listener only in selectFirmware.
     */
    public void notifyCar(CarEvent event)
    {

    }

    /**
     * Positive toggles the simulation pass, negative reports done and may leave the screen, done
     * reads the reply from the updater response buffer by request number and moves the step, and
     * failed on request 74 shows the outdated firmware failure.
     */
    public void notifyListener(GapQueryData queryData)
    {
        // State 8 flips simulation mode: the real run starts again at the firmware that the
        // simulated run counted.
        if (queryData.getQueryState()==GapQueryData.QUERY_STATE_POSITIVE) //toggle between the simulated and the real programming run
        {
            // Removes the yes/no buttons shown by PROGRAM_VALIDATE before the next pass starts.
            GapProtocolModel.singleton.getResponseListener().setButtonMode(DialogButtons.NONE);
            if (updaterInfo.isSimulateProgMode()==false)
            {
                updaterInfo.setSimulateProgMode(true);
                programFirmware();
                return;
            }
            else
            {
                updaterInfo.setSimulateProgMode(false);
                // The real pass restarts at firmware programming and reuses the package parsed
                // during the simulated pass, so the GFR is not downloaded again; external files
                // fetched in that pass already have data and skip the download sub-step.
                updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_FIRMWARE);
                updaterInfo.setCurrentSubStep(FIRM_STEP_PROGRAM_FILE);
                programFirmware();
                return;
            }
        }
        else if (queryData.getQueryState()==GapQueryData.QUERY_STATE_NEGATIVE)
        {
            // Tells the response listener the task is done before any navigation happens.
            GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
            // After a failure message, state 9 leaves the screen when back is allowed.
            if (isAborting)
            {
                // backAllowed may itself refuse and start the reboot to firmware when the
                // bootloader was forced, in which case the screen stays.
                if (backAllowed())
                    getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
            }

        }

        if (queryData.getQueryState()==GapQueryData.QUERY_STATE_DONE)
        {
            //here call back for the bootloader step and app version
            if (queryData.getRequest()==74)
            {
                // The reply to 74 holds ASCII digits at indexes 1, 3 and 4, with index 2 skipped;
                // for example '1', '4', '1' give 1*100+4*10+1 = 141 as the bootloader version.
                byte[] response=GapProtocolModel.getUpdaterResponseBuffer();
                //take results
                int version=((response[1]-48)*100)+((response[3]-48)*10)+(response[4]-48);
                updaterInfo.getCurrentFirmware().setBootloaderVersion(version);
                if (updaterInfo.getCurrentStep()==UpdaterSteps.FIND_CHECK_BOOT)
                {
                    try
                    {
                        // Blocks the callback thread for one second before the next query; both
                        // step branches then move on to reading the firmware version.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    updaterInfo.setCurrentStep(UpdaterSteps.FIND_CHECK_FIRMWARE_VERSION);
                }
                else if (updaterInfo.getCurrentStep()==UpdaterSteps.FIND_REBOOT_TO_BOOTLOADER)
                {
                    // Records that this run put the tool in the bootloader, so leaving the screen
                    // later first needs the reboot to firmware.
                    isForcedBootloader=true;
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    updaterInfo.setCurrentStep(UpdaterSteps.FIND_CHECK_FIRMWARE_VERSION);
                }
                // In any other step the version is only stored and programFirmware repeats the
                // current step.
                programFirmware();
                return;
            }
            else if (queryData.getRequest()==78)
            {
                // Subtracting 0x30 turns the ASCII digit into its value, so '1' gives address 1;
                // this value decides in PROGRAM_PROGRAM_BOOTLOADER which boot file is skipped.
                byte[] response=GapProtocolModel.getUpdaterResponseBuffer();
                //bootloader address comes back as an ASCII digit
                int addr=(response[0]&0x000000FF)-0x30;
                updaterInfo.setBootloaderAddress(addr);
                programFirmware();
            }
            else if (queryData.getRequest()==71)
            {
                byte[] response=GapProtocolModel.getUpdaterResponseBuffer();
                // Bytes 0 to 2 form a big-endian 24-bit version, masked so each byte counts as
                // unsigned: 0x01 0x02 0x03 give 0x010203 = 66051.
                int version=((response[0]&0x000000FF)<<16)|((response[1]&0x000000FF)<<8)|(response[2]&0x000000FF);
                updaterInfo.getCurrentFirmware().setFirmwareVersion(version);
                // The last byte of the buffer is kept and later sent in the firmware query of
                // FIND_GET_GFI.
                updaterInfo.getCurrentFirmware().setFirstByte(response[response.length-1]);

                // Bytes 9 to 11 are taken as three characters forming the firmware code sent in
                // that same query.
                updaterInfo.getCurrentFirmware().setFirmwareCode(String.format("%c%c%c",response[9],response[10],response[11]));
                // Bytes 12 to 14 give major, minor and patch: 6, 0, 12 give the number 60012 and
                // the text 6.00.12, which the labels and web queries use.
                int package_ver=((response[12]*10000)+(response[13]*100)+(response[14]));
                String packageVersionString=String.format("%d.%02d.%02d",response[12],response[13],response[14]);
                updaterInfo.getCurrentFirmware().setPackageVersion(package_ver);
                updaterInfo.getCurrentFirmware().setPackageVersionStr(packageVersionString);
                // The build is bytes 16 and 17, high byte first: 0x01 0x2C give 300.
                updaterInfo.getCurrentFirmware().setPackageBuild(((response[16]&0x000000FF)<<8)+(response[17]&0x000000FF));
                if (updaterInfo.getCurrentStep()==UpdaterSteps.FIND_CHECK_FIRMWARE_VERSION)
                    updaterInfo.setCurrentStep(UpdaterSteps.FIND_CHECK_FIRMWARE_ID);

                programFirmware();
                return;
            }
            else if (queryData.getRequest()==86)
            {
                // The flashing id is two bytes, low byte first: 0x5D 0x0C give 0x0C5D, the same
                // value as the placeholder set when the view was created.
                byte[] response=GapProtocolModel.getUpdaterResponseBuffer();
                //get the two bytes...
                int flashingId=(response[0]&0x000000FF)+((response[1]&0x000000FF)<<8);
                updaterInfo.getCurrentFirmware().setFirmwareId(flashingId);
                if (updaterInfo.getCurrentStep()==UpdaterSteps.FIND_CHECK_FIRMWARE_ID)
                    updaterInfo.setCurrentStep(UpdaterSteps.FIND_GET_GFI);
                programFirmware();
                return;
            }
            else if (queryData.getRequest()==84)
            {
                // For request 84 a reply starting with 'E' ends the chain: nothing is sent and no
                // step changes, so the run stops where it is.
                byte[] responseData=GapProtocolModel.getUpdaterResponseBuffer();
                String responseString = new String(responseData,  StandardCharsets.ISO_8859_1);
                char[] responseChars = responseString.toCharArray();
                if (responseChars[0] != 'E')
                {
                    programFirmware();
                    return;
                }
            }
            else if (queryData.getRequest()==83)
            {
                // Same rule as for request 84: any first character other than 'E' continues the
                // current step.
                byte[] responseData=GapProtocolModel.getUpdaterResponseBuffer();
                String responseString = new String(responseData,  StandardCharsets.ISO_8859_1);
                char[] responseChars = responseString.toCharArray();
                if (responseChars[0] != 'E')
                {
                    programFirmware();
                    return;
                }
            }
        }

        // Only a failed bootloader query leads to the outdated firmware failure; failed states of
        // other requests are not handled here.
        if (queryData.getQueryState()==GapQueryData.QUERY_STATE_FAILED && queryData.getRequest()==74)
        {
            //update failed!
            showFailureOutdatedFirmware();
        }

    }

    /**
     * All link events are ignored unless the updater has taken over Bluetooth, which
     * programFirmware turns on in both reboot steps.
     */
    public void notifyBluetooth(BluetoothEvent event)
    {
        if (BluetoothControlModel.getSharedInstance().isOverridingBluetooth()==false)
        {
            Log.d("TEST", "NOT OVERRIDE BLUETOOTH");
            return;
        }
        // When the link drops, the HUD shows the rebooting text and any pending queries from this
        // fragment are removed.
        if (event== BluetoothEvent.LOST_CONNECTION)
        {
            //update text on dongle
            GapProtocolModel.singleton.getResponseListener().setTextLine(4,getBaseActivity().getString(R.string.updater_rebooting_device));
            GapProtocolModel.removeQueriesFromListener(this);
        }
        // After reconnecting in the bootloader reboot step, request 74 is sent again; its done
        // reply sets isForcedBootloader and continues with the firmware version check.
        if (event==BluetoothEvent.REGAINED_CONNECTION && updaterInfo.getCurrentStep()==UpdaterSteps.FIND_REBOOT_TO_BOOTLOADER)
        {
            GapProtocolModel.requestUpdaterFor(74,this);
        }
        // A full disconnect or Bluetooth error resets the whole app instead of resuming the
        // update.
        if (event==BluetoothEvent.DISCONNECT || event==BluetoothEvent.BLUETOOTH_ERROR)
        {
            getBaseActivity().resetApp();
        }

        // Clearing the override first means any later link events are dropped by the check at the
        // top of this method.
        if (event== BluetoothEvent.CANNOT_RECOVER_CONNECTION)
        {
            //turn off updater mode and drop the connection
            BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
            CarDataModel.getSharedInstance().clearCurrentData(getBaseActivity());
            BluetoothControlModel.getSharedInstance().disconnect();
        }
    }

    /**
     * The body is decoded as ISO-8859-1, so each byte maps to exactly one char and the string
     * length used for the download header equals the byte offset in fileData.
     */
    public void notifyWeb(WebRequestData requestData)
    {
        if (requestData.getCommandString().equalsIgnoreCase("requestUpdater") || requestData.getCommandString().equalsIgnoreCase("requestWebConnect"))
        {
            String responseData=new String(requestData.getCurrentFile().fileData, StandardCharsets.ISO_8859_1);
            // Fields are separated by '|'; the first field selects valid, download or fileList
            // handling, and any other reply is ignored.
            String[] pieces=responseData.split("\\|");
            if (pieces[0].equalsIgnoreCase("valid") && pieces[1].equalsIgnoreCase("SUCCESS"))
            {
                //"valid|SUCCESS|user|status|platform|year|uid|name|firmware_list|first_year"
                updaterInfo.setUsername(pieces[2]);
                updaterInfo.setWebStatus(pieces[3]);
                updaterInfo.setVehPlatform(pieces[4]);
                try {
                    // A year that does not parse falls back to 2010 instead of failing the whole
                    // reply.
                    updaterInfo.setVehYear(Integer.parseInt(pieces[5]));
                } catch (Exception e) {
                    updaterInfo.setVehYear(2010);
                }
                updaterInfo.setUid(Integer.parseInt(pieces[6]));
                updaterInfo.setVehName(pieces[7]);
                // pieces[8] is the '#' separated firmware list read by parserFirmwareIds, and the
                // first entry is chosen by default.
                ArrayList<UpdaterFirmwareInfo> fwl = parserFirmwareIds(pieces[8]);
                updaterInfo.setNextFirmwares(fwl);
                updaterInfo.setChosenFirmwareIndex(0);
                updaterInfo.setFirstYear(pieces[9]);
                // Discovery ends here; the extra file list is fetched next, starting at
                // EXTRA_FILE_FETCH_DATA.
                updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_EXTRA_FILES);
                updaterInfo.setCurrentSubStep(EXTRA_FILE_FETCH_DATA);

                // From now on onResume only refreshes the labels.
                findDeviceDone = true;
                programFirmware();
                return;
            }
            else if (pieces[0].equalsIgnoreCase("download"))
            {
                // The download listener is removed once the full body has arrived, so progress
                // updates stop for this download.
                WebDataModel.getSharedInstance().removeDownloadListener(this);
                // The payload starts after a header of 18 bytes plus the length of the CRC text in
                // pieces[2] and excludes the last 9 bytes; a 10-digit CRC text puts the payload
                // start at byte 28.
                int byteStart=pieces[2].length()+18;
                byte[] subRange=Arrays.copyOfRange(requestData.getCurrentFile().fileData, byteStart, requestData.getCurrentFile().fileData.length-9);
                CRC32 crc=new CRC32();
                crc.update(subRange);
                // The CRC32 of the payload must equal the decimal number in pieces[2]; on a
                // mismatch no step changes and programFirmware is not called from here.
                if (crc.getValue()==Long.parseLong(pieces[2]))
                {
                    if (updaterInfo.getCurrentStep()==UpdaterSteps.PROGRAM_GET_GFR)
                    {
                        //parse/reencrypt the package!
                        getNextFirmware().encryptIt(subRange);

                        // encryptIt and parsePackage both work on the same subRange array; the
                        // programming steps later read getFirmBlock and getExtMemBlocks from this
                        // same firmware object.
                        getNextFirmware().parsePackage(subRange,subRange.length);
                        updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_FIRMWARE);
                        updaterInfo.setCurrentSubStep(FIRM_STEP_PROGRAM_FILE);
                        // Address -1 marks the bootloader address as unknown, so the bootloader
                        // step asks for it with request 78 before using it.
                        updaterInfo.setBootloaderAddress(-1);
                    }
                    else if (updaterInfo.getCurrentStep()==UpdaterSteps.FIND_GET_GFI)
                    {
                        // The GFI goes into the current firmware object, whose ext mem blocks the
                        // ext mem step later compares with the new package to skip unchanged
                        // files.
                        updaterInfo.getCurrentFirmware().parseGFI(subRange,subRange.length);
                        updaterInfo.setCurrentStep(UpdaterSteps.FIND_VALID_FIRMWARE);
                    }
                    else if (updaterInfo.getCurrentStep()==UpdaterSteps.PROGRAM_PROGRAM_EXTMEM)
                    {
                        // External files go through the chosen firmware's encryptIt and are
                        // uncompressed only when the current file block is marked compressed; the
                        // result becomes that block's file data.
                        updaterInfo.getNextFirmwares().get(updaterInfo.getChosenFirmwareIndex()).encryptIt(subRange);
                        byte[] isCompressed = subRange;
                        if (updaterInfo.getCurrentFileBlock().isCompressed())
                        {
                            isCompressed = updaterInfo.getCurrentFirmware().uncompressIt(subRange);
                        }
                        // Staying in the download sub-step is enough: the next programFirmware
                        // call sees non-null file data and moves on to programming.
                        updaterInfo.setCurrentSubStep(EXT_MEM_DOWNLOAD_FILE);
                        updaterInfo.getCurrentFileBlock().setFileData(isCompressed);

                    }
                    // Every download whose checksum matches continues the step machine, whichever
                    // step requested it.
                    programFirmware();
                    return;
                }


            }
            else if (pieces[0].equalsIgnoreCase("fileList") || pieces[0].equalsIgnoreCase("fileList2"))
            {
                //getting the file list...put in a table in memory
                if (!parseDBFormat(responseData))
                {
                    // If the table cannot be built, the labels show what discovery found and the
                    // HUD is told the task is done; the extra files stay off.
                    updateLabels();
                    GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                    return;
                }
                // The sub-step is still EXTRA_FILE_FETCH_DATA, but with the database now set
                // programFirmware goes on to extracting the rows.
                programFirmware();
                return;
            }
        }

    }

    /**
     * Only downloads started after addDownloadListener report here; received over expected bytes
     * is shown, so 51200 of 204800 appears as 25.0%.
     */
    public void notifyWebProgress(WebRequestData requestData)
    {
        //set the percentage on the label
        if (GapProtocolModel.singleton.getResponseListener()!=null)
        {
            GapProtocolModel.singleton.setProgress(requestData.getProgress());
            GapProtocolModel.singleton.getResponseListener().setTextLine(2, String.format(Locale.CANADA,"%.1f%%",requestData.getReceivedBytes()*100.0f/(float)requestData.getExpectedLength()));
            GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
        }
    }



    /**
     * Closes the in-memory database as a side effect when leaving is allowed; after a forced
     * bootloader it starts the reboot to firmware and returns false, keeping the screen.
     */
    public boolean backAllowed()
    {
        if (isForcedBootloader==true)
        {
            updaterInfo.setCurrentStep(UpdaterSteps.FIND_REBOOT_TO_FIRMWARE);
            programFirmware();
            return false;
        }
        // Closing the in-memory database drops the file list table built for the extra files.
        if (updaterInfo.getDbRef()!=null)
            updaterInfo.getDbRef().close();
        return true;
    }

    /**
     * Maps backAllowed onto the framework's back action, so the back key can also trigger the
     * reboot to firmware.
     */
    public BaseBackAction onBackPressed()
    {

        if (backAllowed())
            return BaseBackAction.SWITCH_BACK;
        else
        {
            return BaseBackAction.IGNORE;
        }

    }



    /**
     * Prepares a fresh run: resets the simulation flag and byte total and sets the step to the GFR
     * download, then asks for confirmation; nothing is sent until the user answers yes.
     */
    private void tryProgram()
    {
        updaterInfo.setSimulateProgMode(false);
        updaterInfo.setBytesToProgram(0);
        updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_GET_GFR);
        UpdaterFirmwareInfo newFirm=updaterInfo.getNextFirmwares().get(updaterInfo.getChosenFirmwareIndex());
        UpdaterFirmwareInfo oldFirm=updaterInfo.getCurrentFirmware();
        String message=getBaseActivity().getString(R.string.updater_update_firmware_message);
        // The old version appears as, for example, '6.00.12 Build 300' in place of %OLD%, and the
        // chosen firmware's name replaces %NEW%.
        String oldVersion=String.format("%s Build %d",oldFirm.getPackageVersionStr(),oldFirm.getPackageBuild());
        message=message.replace("%OLD%",oldVersion);
        message=message.replace("%NEW%",newFirm.getName());
        // The same flashing id means the chosen firmware replaces itself, so the replace message
        // is used with only its name.
        if (newFirm.getFirmwareId()==oldFirm.getFirmwareId())
        {
            message=getBaseActivity().getString(R.string.updater_replace_firmware_message);
            message=message.replace("%OLD%",newFirm.getName());

        }
        CustomDialog dialog = new CustomDialog(getBaseActivity(), "", message,
                (EditText) null, DialogButtons.YES_NO);
        dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Yes starts the simulated pass, which downloads the GFR for real but only counts
                // bytes while programming.
                updaterInfo.setSimulateProgMode(true);
                getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, UpdaterFragment.this);
                programFirmware();
            }
        });
        // No only logs; the step stays at PROGRAM_GET_GFR, and the next Update press sets it again
        // anyway.
        dialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
            }
        });
        dialog.create();

    }


    /**
     * Passes the same updaterInfo, which holds the file list database and the FAT buffer built in
     * PROGRAM_PROGRAM_EXTRA_FILES.
     */
    private void goExtraFiles()
    {
        UpdaterFlashSelectionFragment fsf=new UpdaterFlashSelectionFragment(updaterInfo);
        getBaseActivity().switchFragment(fsf, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    /**
     * Most branches send one request and return, leaving the matching callback to advance the
     * step; branches that only change state call programFirmware again directly, so a run of such
     * steps recurses within one call.
     */
    private void programFirmware()
    {
        UpdaterFirmwareInfo toWork=updaterInfo.getCurrentFirmware();
        // This can be null during discovery, before any firmware list exists; only the programming
        // steps use it.
        UpdaterFirmwareInfo newFirm=getNextFirmware();
        int requetted=0;
        switch (updaterInfo.getCurrentStep())
        {
            // The bootloader is already active, so only its version is read.
            case FIND_CHECK_BOOT:
                GapProtocolModel.requestUpdaterFor(74,this);
                break;
            // Turns on the Bluetooth override and the special reboot flag before asking for the
            // version, so the link loss and reconnect reach notifyBluetooth.
            case FIND_REBOOT_TO_BOOTLOADER:
                BluetoothControlModel.getSharedInstance().addListener(this);
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
                BluetoothControlModel.getSharedInstance().setSpecialUpdaterReboot(true);
                GapProtocolModel.requestUpdaterFor(74, this);
                break;
            // Sends request 88 with the override on but the special reboot flag off; backAllowed
            // enters this step after a forced bootloader.
            case FIND_REBOOT_TO_FIRMWARE:
                getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
                GapProtocolModel.singleton.getResponseListener().setTextLine(4, getBaseActivity().getString(R.string.updater_rebooting_device));
                GapProtocolModel.singleton.getResponseListener().setButtonMode(DialogButtons.NONE);
                BluetoothControlModel.getSharedInstance().addListener(this);
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
                BluetoothControlModel.getSharedInstance().setSpecialUpdaterReboot(false);
                GapProtocolModel.requestUpdaterFor(88, this);
                break;
            case FIND_CHECK_FIRMWARE_VERSION:
                //ask gap for firmware version
                GapProtocolModel.requestUpdaterFor(71,this);
                break;
            case FIND_CHECK_FIRMWARE_ID:
                //ask for the flashing firmware id
                GapProtocolModel.requestUpdaterFor(86,this);
                break;
            case FIND_GET_GFI:
                //call web to get last GFI
                if (toWork.getFirmwareId()<=0 || toWork.getFirmwareId()==0x2020)
                {
                    // With a flashing id of zero or less, or 0x2020, the firmware code, package
                    // version text and first byte are sent instead of downloading a GFI by id.
                    String dataString=String.format(Locale.CANADA,"firmware|%s|%s|%d",toWork.getFirmwareCode(),toWork.getPackageVersionStr(),toWork.getFirstByte());
                    HashMap myMap = new HashMap(Collections.singletonMap("data", dataString));
                    WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, myMap, this);
                }
                else
                {
                    //ask for the old firmware
                    String dataString=String.format(Locale.CANADA,"download|firmwares/%d.gfi",toWork.getFirmwareId());
                    // For id 3165 the data is download|firmwares/3165.gfi, and the reply comes
                    // back through notifyWeb as a download in FIND_GET_GFI.
                    HashMap myMap = new HashMap(Collections.singletonMap("data", dataString));
                    WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, myMap, this);
                }
                break;

            case FIND_VALID_FIRMWARE:
                //take the user/dev ids from app...
                DeviceData dev=BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                // Sends the car and device serials, the package version text and the flashing id;
                // a reply starting with valid|SUCCESS ends discovery.
                String dataString=String.format(Locale.CANADA,"valid|%d|%d|%s|%d|%s|%d|%d",dev.getCarSerial(),dev.getDevSerial(),updaterInfo.getCurrentFirmware().getPackageVersionStr(),updaterInfo.getCurrentFirmware().getFirmwareId(), "6.0 (IOS)",1,1);
                HashMap myMap = new HashMap(Collections.singletonMap("data",dataString));
                WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, myMap, this);
                break;
            // Clears the status line, shows the download title and starts the progress display
            // before asking for firmwares/<id>.gfr of the chosen firmware.
            case PROGRAM_GET_GFR:
                GapProtocolModel.singleton.getResponseListener().setTextLine(4, "");
                GapProtocolModel.singleton.getResponseListener().setTextLine(1, getBaseActivity().getString(R.string.updater_downloading_firmware));
                GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
                newFirm=updaterInfo.getNextFirmwares().get(updaterInfo.getChosenFirmwareIndex());
                String dataStringGFR=String.format(Locale.CANADA,"download|firmwares/%d.gfr",newFirm.getFirmwareId());
                // The download listener makes notifyWebProgress update the percentage, and
                // notifyWeb removes it when the body arrives.
                WebDataModel.getSharedInstance().addDownloadListener(this);
                HashMap myMap2 = new HashMap(Collections.singletonMap("data", dataStringGFR));
                WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, myMap2, this);
                break;
            // Programs the main firmware file; each call sends one chunk, and the next chunk goes
            // out when programFirmware runs again for this step.
            case PROGRAM_PROGRAM_FIRMWARE:
                if (updaterInfo.getCurrentSubStep()==FIRM_STEP_PROGRAM_FILE)
                {
                    // The task is created once and kept in updaterInfo across calls, carrying the
                    // offset and address of the next chunk.
                    if (updaterInfo.getCurrentProgrammingTask()==null)
                    {
                        //create the task
                        UpdaterFileBlock fb=newFirm.getFirmBlock().getFileBlock();
                        updaterInfo.setCurrentProgrammingTask(new UpdaterProgrammingTask(fb,384,true,0,false,false,0,0));
                    }

                    // programFile clears the task only once the offset reaches the file end, so in
                    // the real pass this is first true on the call after the last chunk was sent;
                    // ext mem programming then starts from its setup sub-step.
                    if (programFile() && updaterInfo.getCurrentProgrammingTask()==null)//it's done, go to the ext mem files
                    {
                        GapProtocolModel.singleton.getResponseListener().setTextLine(4, "");
                        updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_EXTMEM);
                        updaterInfo.setCurrentSubStep(EXT_MEM_STEP_SETUP);
                        programFirmware();
                    }
                }
                break;
            // Works through boot files by index: get the bootloader address, program the file,
            // reboot, then move to the next index.
            case PROGRAM_PROGRAM_BOOTLOADER:
                if (updaterInfo.getCurrentSubStep()==BOOT_STEP_GET_ADDRESS)
                {
                    // -1 means unknown; the reply to 78 stores the address and calls back into
                    // this sub-step.
                    if (updaterInfo.getBootloaderAddress()==-1)
                    {
                        //ask for it
                        GapProtocolModel.requestUpdaterFor(78, this);
                    }
                    else
                    {
                        updaterInfo.setCurrentSubStep(BOOT_STEP_PROGRAM_FILE);
                        programFirmware();
                    }
                }
                else if (updaterInfo.getCurrentSubStep()==BOOT_STEP_PROGRAM_FILE)
                {
                    updaterInfo.getCurrentFirmware().setBootloaderVersion(141);
                    // With address 1 and a bootloader version at least that of the second boot
                    // block, no boot file is programmed and the run goes straight to the firmware.
                    if (updaterInfo.getBootloaderAddress()==1 && updaterInfo.getCurrentFirmware().getBootloaderVersion()>=newFirm.getBootBlocks().get(1).getVersion())
                    {
                        //go to the firmware
                        updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_FIRMWARE);
                        updaterInfo.setCurrentSubStep(FIRM_STEP_PROGRAM_FILE);
                        programFirmware();
                        return;
                    }
                    // The boot file whose index equals the reported address is skipped; for
                    // address 0, file 0 is skipped.
                    if (updaterInfo.getBootloaderAddress()==updaterInfo.getCurrentFileIndex())
                    {
                        updaterInfo.setCurrentSubStep(BOOT_STEP_NEXT_FILE);
                        programFirmware();
                        return;
                    }
                    // The task programs the first boot block's file whatever the current file
                    // index.
                    if (updaterInfo.getCurrentProgrammingTask()==null)
                    {
                        //create the task
                        UpdaterFileBlock fb=newFirm.getBootBlocks().get(0).getFileBlock();
                        updaterInfo.setCurrentProgrammingTask(new UpdaterProgrammingTask(fb,0x180,true,0,false,false,0,0));
                    }
                    // After the last chunk, the next call finds the offset at the end, clears the
                    // task and moves on to the reboot sub-step.
                    if (programFile())
                    {
                        if (updaterInfo.getCurrentProgrammingTask()==null)//it's done
                        {
                            //send reboot
                            updaterInfo.setCurrentSubStep(BOOT_STEP_REBOOT_TOOL);
                            programFirmware();
                            return;

                        }
                    }
                }
                else if (updaterInfo.getCurrentSubStep()==BOOT_STEP_REBOOT_TOOL)
                {
                    // The reboot sub-step sends nothing here and goes straight on to the next
                    // file.
                    updaterInfo.setCurrentSubStep(BOOT_STEP_NEXT_FILE);
                    programFirmware();
                }
                else if (updaterInfo.getCurrentSubStep()==BOOT_STEP_NEXT_FILE)
                {
                    //either go to firmware or the boot again
                    updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex()+1);
                    // While boot files remain, the next index starts again with the address query;
                    // after the last one the firmware is programmed.
                    if (updaterInfo.getCurrentFileIndex()<updaterInfo.getCurrentFileCount())
                    {
                        updaterInfo.setCurrentSubStep(BOOT_STEP_GET_ADDRESS);
                        programFirmware();
                    }
                    else
                    {
                        //go to firmware step
                        updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_PROGRAM_FIRMWARE);
                        updaterInfo.setCurrentSubStep(FIRM_STEP_PROGRAM_FILE);
                        programFirmware();
                    }


                }
                break;
            // Walks the new package's ext mem blocks by index, erasing, downloading and
            // programming each one that differs from the block at the same index on the tool.
            case PROGRAM_PROGRAM_EXTMEM:
                // Setup runs once per pass: index 0, count taken from the new package, then the
                // erase sub-step.
                if (updaterInfo.getCurrentSubStep()==EXT_MEM_STEP_SETUP)
                {
                    updaterInfo.setCurrentFileIndex(0);
                    updaterInfo.setCurrentFileCount(newFirm.getExtMemBlocks().size());
                    updaterInfo.setCurrentSubStep(EXT_MEM_ERASE_FILE);
                }
                // An index equal to the count means every block was handled; an empty block list
                // goes straight to validation.
                if (updaterInfo.getCurrentFileIndex()==updaterInfo.getCurrentFileCount())
                {
                    //all blocks handled
                    updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_VALIDATE);
                    programFirmware();
                    return;
                }
                //get the current version and new version
                UpdaterExtMemBlock oldBlock=toWork.getExtMemBlocks().get(updaterInfo.getCurrentFileIndex());
                UpdaterExtMemBlock newBlock=newFirm.getExtMemBlocks().get(updaterInfo.getCurrentFileIndex());
                boolean doFile=true;
                String fType=newBlock.getFeature().trim();
                if (fType.equals("CPAK"))
                {
                    //always programmed
                }
                else if (newBlock!=null && newBlock.getFeature()!=null && newBlock.getFeature().length()>0 &&
                        oldBlock!=null && oldBlock.getFeature()!=null && oldBlock.getFeature().length()>0 &&
                        oldBlock.getFeature().equals(newBlock.getFeature()) && newBlock.getNumBlock()==oldBlock.getNumBlock()
                        && newBlock.getStartBlock()>0 && newBlock.getStartBlock()==oldBlock.getStartBlock()
                        && newBlock.getBuildId()==oldBlock.getBuildId()
                        && newBlock.getFileId()==oldBlock.getFileId())
                {
                    // A block counts as already on the tool only when its feature, block count,
                    // start block above 0, build id and file id all match; the status line then
                    // shows the index over the count, such as 2/5.
                    doFile=false; //same file already on the device
                    GapProtocolModel.singleton.getResponseListener().setTextLine(1,String.format(Locale.CANADA,"%s %d/%d",getBaseActivity().getString(R.string.updater_memory_file),updaterInfo.getCurrentFileIndex(),updaterInfo.getCurrentFileCount()));
                    GapProtocolModel.singleton.getResponseListener().setTextLine(2,getBaseActivity().getString(R.string.updater_already_programmed));
                }
                if (doFile)
                {
                    // Blocks with no memory blocks and an order of 1 or less are treated as filler
                    // and skipped.
                    if (newBlock.getNumBlock()>0 || newBlock.getOrder()>1)
                    {
                        //do a file!
                        if (updaterInfo.getCurrentSubStep()==EXT_MEM_ERASE_FILE)
                        {
                            // Erasing happens only for order 1 blocks that carry a file or are
                            // CPAK; the sub-step is set to download before the erase request, so
                            // the next call for this block continues with the download.
                            if (newBlock.getOrder()==1 && (newBlock.getFileBlock()!=null || fType.equals("CPAK")))
                            {
                                GapProtocolModel.singleton.getResponseListener().setTextLine(1, String.format(Locale.CANADA,"%s %d",getBaseActivity().getString(R.string.updater_erasing_memory),updaterInfo.getCurrentFileIndex()));
                                GapProtocolModel.singleton.getResponseListener().setTextLine(2,"");
                                GapProtocolModel.singleton.setProgress(0);
                                updaterInfo.setCurrentSubStep(EXT_MEM_DOWNLOAD_FILE);
                                // Erases the block's numBlock blocks starting at its start block,
                                // then returns to wait for the reply.
                                GapProtocolModel.requesUpdaterForEraseBlocks(newBlock.getStartBlock(),newBlock.getNumBlock(),this);
                                return;
                            }
                            else
                                updaterInfo.setCurrentSubStep(EXT_MEM_DOWNLOAD_FILE);
                        }
                        if (newBlock.getFileBlock()!=null)
                        {
                            if (updaterInfo.getCurrentSubStep()==EXT_MEM_DOWNLOAD_FILE)
                            {

                                // Only external blocks of an order other than 1 that have no data
                                // yet are downloaded; after the simulated pass their data is
                                // already set, so the real pass goes straight to programming.
                                if (newBlock.getOrder()!=1 && newBlock.getFileBlock().isExternal() && newBlock.getFileBlock().getFileData()==null)
                                {
                                    updaterInfo.setCurrentFileBlock(newBlock.getFileBlock());
                                    updaterInfo.setCurrentSubStep(EXT_MEM_DOWNLOAD_FILE);
                                    GapProtocolModel.singleton.getResponseListener().setTextLine(1, getBaseActivity().getString(R.string.updater_download_file));
                                    GapProtocolModel.singleton.getResponseListener().setTextLine(2, "");
                                    GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
                                    // The request data is download| followed by the block's own
                                    // download path.
                                    String fakeDataString = "download|" + newBlock.getFileBlock().getDownloadPath();
                                    WebDataModel.getSharedInstance().addDownloadListener(this);
                                    HashMap myMapWeb = new HashMap(Collections.singletonMap("data", fakeDataString));
                                    WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, myMapWeb, this);
                                    return;
                                }
                                else updaterInfo.setCurrentSubStep(EXT_MEM_PROGRAM_FILE);
                            }
                            if (updaterInfo.getCurrentSubStep()==EXT_MEM_PROGRAM_FILE)
                            {
                                // The task and the progress display are set up once per file; each
                                // later call sends the next chunk.
                                if (updaterInfo.getCurrentProgrammingTask()==null)
                                {
                                    //create the task
                                    updaterInfo.setCurrentProgrammingTask(new UpdaterProgrammingTask(newBlock.getFileBlock(),384,true,0,false,false,0,0));
                                    GapProtocolModel.singleton.getResponseListener().setTextLine(1, getBaseActivity().getString(R.string.updater_program_memory_file));
                                    GapProtocolModel.singleton.getResponseListener().setTextLine(2, "");
                                    GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
                                }
                                // The index moves on only after the task is cleared, and the next
                                // block starts again at the erase sub-step.
                                if (programFile() && updaterInfo.getCurrentProgrammingTask()==null) //done with it, do the next file!
                                {
                                    updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex() + 1);
                                    updaterInfo.setCurrentSubStep(EXT_MEM_ERASE_FILE);
                                    programFirmware();
                                }
                            }
                        }
                        else
                        {
                            //if no file block, go to the next one!
                            updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex()+1);
                            // A block that has memory blocks but no file advances to the next
                            // index without programming.
                            updaterInfo.setCurrentSubStep(EXT_MEM_ERASE_FILE);
                            programFirmware();
                        }

                    }
                    else   //no blocks and no higher order, must be filler, go to next one
                    {
                        updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex()+1);
                        updaterInfo.setCurrentSubStep(EXT_MEM_ERASE_FILE);
                        programFirmware();
                    }
                }
                else   //already programmed, go to next one
                {
                    // Blocks already on the tool are skipped the same way, by moving the index and
                    // recursing.
                    updaterInfo.setCurrentFileIndex(updaterInfo.getCurrentFileIndex()+1);
                    updaterInfo.setCurrentSubStep(EXT_MEM_ERASE_FILE);
                    programFirmware();
                }
                break;
            // Builds the list of extra files as an in-memory SQLite table from a web file list,
            // then counts the entries that are active.
            case PROGRAM_PROGRAM_EXTRA_FILES:
                if (updaterInfo.getCurrentSubStep()==EXTRA_FILE_FETCH_DATA) //put them into db
                {
                    if (updaterInfo.getDbRef()==null)
                    {
                        // create(null) opens an in-memory database, so the table is gone once
                        // backAllowed closes it.
                        SQLiteDatabase db=SQLiteDatabase.create(null);
                        // Without a CPAK block on the tool there is nothing to list: the labels
                        // are shown and the HUD is told the task is done.
                        if (db==null || toWork.getCPak()==null)
                        {
                            if (db!=null)
                                db.close();
                            updateLabels();
                            GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                            return;
                        }
                        String dataStrinlg;
                        // For a CPAK block with an order other than 1 the FAT table is reset and
                        // the request gets a |0|0 suffix; order 1 sends no suffix.
                        if (toWork.getCPak().getOrder()!=1)
                        {
                            updaterInfo.setExtraMemFatTable(new ArrayList<>());
                            dataStrinlg="|0|0";
                        }
                        else dataStrinlg="";
                        // Two specific app names from the custom settings use fileList2 with a
                        // fixed |0|0|1 suffix and ignore the suffix chosen above; for uid 42 other
                        // apps send fileList|42 or fileList|42|0|0.
                        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") || GlobalFunctions.customSettings.APP().equalsIgnoreCase("CoPiTrail"))
                        {
                            dataStrinlg = String.format(Locale.CANADA, "fileList2|%d%s", WebDataModel.getSharedInstance().getUser().getUid(), "|0|0|1");
                        }
                        else
                        {
                            dataStrinlg = String.format(Locale.CANADA, "fileList|%d%s", WebDataModel.getSharedInstance().getUser().getUid(), dataStrinlg);
                        }
                        updaterInfo.setExtraMemType(toWork.getCPak().getOrder());
                        //start at the right place...
                        updaterInfo.setExtraMemPos(toWork.getCPak().getStartBlock());
                        // Order 1 starts the memory position at 128 times the start block: start
                        // block 10 gives 1280 instead of 10.
                        if (toWork.getCPak().getOrder()==1)
                            updaterInfo.setExtraMemPos(toWork.getCPak().getStartBlock()*128);
                        // Storing the database here is what lets the next programFirmware call in
                        // this step go on to extraction instead of fetching again.
                        updaterInfo.setDbRef(db);
                        // parseDBFormat creates its table under this name; without a name it only
                        // checks the reply for SUCCESS.
                        updaterInfo.setPendingTableName("fileList");
                        //set the download label
                        GapProtocolModel.singleton.getResponseListener().setTextLine(1,getBaseActivity().getString(R.string.updater_download_file));
                        GapProtocolModel.singleton.getResponseListener().setTextLine(2,"");
                        GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
                        WebDataModel.getSharedInstance().addDownloadListener(this);
                        HashMap myMapWeb=new HashMap(Collections.singletonMap("data", dataStrinlg));
                        // Uses requestWebConnect; notifyWeb passes its fileList or fileList2 reply
                        // to parseDBFormat.
                        WebDataModel.getSharedInstance().requestCommand("requestWebConnect", WebEvent.WEB_GOT_REGISTRATION, myMapWeb, this);
                    }
                    else
                        updaterInfo.setCurrentSubStep(EXTRA_FILE_EXTRACT_DATA);
                }
                if (updaterInfo.getCurrentSubStep()==EXTRA_FILE_EXTRACT_DATA) //read lines from the table and set up the FAT block
                {
                    // Reads every row of the file list table and sizes a FAT buffer for 4 bytes
                    // per row plus a 4-byte count.
                    Cursor mCursor=updaterInfo.getDbRef().query("fileList",null,null,null,null,null, null);
                    int lines=mCursor.getCount();
                    updaterInfo.setCurrentFileIndex(0);
                    updaterInfo.setCurrentFileCount(lines);
                    requetted=0;
                    if (lines>0)
                    {
                        // The count is rounded up to 2048-byte units and then multiplied by 4: 10
                        // rows give (40+3)/2048 = 0, plus 1, times 4 = 4 units (8192 bytes), and
                        // 600 rows give 8 units (16384 bytes).
                        int fileNumber=(((lines*4)+4-1)/2048+1)*4;
                        // The first memory block after the FAT is the start position plus the unit
                        // count: 1280 plus 4 gives 1284.
                        int extra=fileNumber+updaterInfo.getExtraMemPos();
                        byte[] tempFat=new byte[fileNumber*2048];
                        //First block is the size
                        tempFat[0]=(byte)((lines  )&0xFF);
                        // The row count is stored little-endian in the first four bytes: 600
                        // (0x258) gives 0x58, 0x02, 0, 0, and the FAT offset then starts at 4.
                        tempFat[1]=(byte)((lines>>8)&0xFF);
                        tempFat[2]=(byte)((lines>>16)&0xFF);
                        tempFat[3]=(byte)((lines>>24)&0xFF);
                        updaterInfo.setCurrentFAT(tempFat);
                        updaterInfo.setCurrentFATOffset(4);
                        updaterInfo.setCurrentMemBlock(extra);
                        updaterInfo.setDbStmt(mCursor);
                        // Every row counts for an order 1 CPAK; otherwise only rows whose active
                        // column is 1.
                        while (mCursor.moveToNext())
                        {
                            //i only care here about the extra mem files
                            if (toWork.getCPak().getOrder()==1 || mCursor.getInt(mCursor.getColumnIndex("active"))==1)
                              requetted++;

                        }
                        mCursor.close();
                    }
                    else mCursor.close();
                    // At least one counted row turns on the Extra files button through setTabItems
                    // in updateLabels.
                    if (requetted>0) updaterInfo.setExtraFilesActive(true);
                    updateLabels();
                    GapProtocolModel.singleton.getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                    return;
                }
                break;
            // In simulation the estimated time is the byte total divided by 100000 plus 1, so
            // 250000 bytes show 3, with yes/no buttons; the positive answer starts the real pass
            // in notifyListener.
            case PROGRAM_VALIDATE:
                if (updaterInfo.isSimulateProgMode())
                {
                    GapProtocolModel.singleton.getResponseListener().setButtonMode(DialogButtons.YES_NO);
                    String finalString=getBaseActivity().getString(R.string.updater_programming_time);
                    finalString=finalString.replace("%s",String.valueOf((updaterInfo.getBytesToProgram()/100000)+1));
                    GapProtocolModel.singleton.getResponseListener().setTextLine(4, finalString);
                }
                else
                {
                    //programmed: read back the firmware the tool now reports
                    updaterInfo.setCurrentStep(UpdaterSteps.FIND_CHECK_FIRMWARE_VERSION);
                    // After the real pass, discovery runs again from the firmware version query
                    // through id, GFI and validation, which refreshes the labels with what the
                    // tool now reports.
                    programFirmware();
                }
                break;
            // Each BLE sub-step sends a single GAP or web request, except the download sub-step,
            // which jumps to validation.
            case PROGRAM_PROGRAM_BLE:
                if (updaterInfo.getCurrentSubStep()==BLE_GO_DEBUG)
                {
                    GapProtocolModel.requestUpdaterFor(80, this);
                }
                else if (updaterInfo.getCurrentSubStep()==BLE_GET_VERSION)
                {
                    GapProtocolModel.requestUpdaterFor(81, this);

                }
                else if (updaterInfo.getCurrentSubStep()==BLE_GET_WEB_VERSION)
                {
                    WebDataModel.getSharedInstance().requestCommand("requestUpdater", WebEvent.WEB_GOT_REGISTRATION, new HashMap(Collections.singletonMap("data", "download|IID_BLEVersion.txt")), this);

                }
                else if (updaterInfo.getCurrentSubStep() == BLE_DOWNLOAD_FILE)
                {
                    updaterInfo.setCurrentStep(UpdaterSteps.PROGRAM_VALIDATE);
                    programFirmware();
                }
                else if (updaterInfo.getCurrentSubStep()==BLE_PROGRAM_FILE)
                {
                    if (updaterInfo.getCurrentProgrammingTask()==null)
                    {
                        //create the task!
                        updaterInfo.setCurrentFileBlock(new UpdaterFileBlock());
                        updaterInfo.setCurrentProgrammingTask(new UpdaterProgrammingTask(updaterInfo.getCurrentFileBlock(),256,true,0,false,true,0,19));
                    }
                    programFile();
                }
                break;
        }
    }

    /**
     * Switches the HUD to a single abort button with the outdated firmware text, and isAborting
     * makes the next negative state try to leave the screen.
     */
    private void showFailureOutdatedFirmware()
    {
        GapProtocolModel.singleton.getResponseListener().setButtonMode(DialogButtons.ABORT);
        final String failedOutidated=getBaseActivity().getString(R.string.updater_failed_outdated);
        GapProtocolModel.singleton.getResponseListener().setTextLine(4, failedOutidated);
        isAborting=true;
    }

    /**
     * Sends the next chunk of the current task, or clears the task once the file is finished;
     * every path returns true, so callers test the task for null to know whether the file is done.
     */
    private boolean programFile()
    {
        // In simulation the whole file length is added to the byte total and the task is cleared
        // at once, so each file takes one call and nothing reaches the tool.
        if (updaterInfo.isSimulateProgMode())
        {
            UpdaterProgrammingTask task=updaterInfo.getCurrentProgrammingTask();
            UpdaterFileBlock currentFile=task.getFileToProgram();
            byte[] array;
            array = currentFile.getFileData();
            updaterInfo.setBytesToProgram(updaterInfo.getBytesToProgram()+array.length);
            updaterInfo.setCurrentProgrammingTask(null); //only counting bytes in simulation
            return true;
        }
        UpdaterProgrammingTask task=updaterInfo.getCurrentProgrammingTask();
        int currentAddress=0;
        boolean writeStart=false;
        // The first call sets up the task: start address, write function and chunk size.
        if (task.isStartedProgramming()==false)
        {
            // The address is the start block times 0x10000, so block 2 gives 0x20000 with write
            // function 4; hack2 uses the block times 0x200 and function 0x10 instead.
            currentAddress=task.getBlockStart()*0x10000;
            int writeFunction=4;
            if (task.isHack2())
            {
                currentAddress=task.getBlockStart()*0x200;
                writeFunction=0x10;
            }
            // A non-zero special type overrides whichever write function was chosen above.
            if (task.getSpecialType()!=0)
                writeFunction=task.getSpecialType();
            int chunkSize=task.getBlockSize();
            // Encrypted chunks read 6 bytes beyond the block size, so 384 becomes 390; unencrypted
            // chunks with checksum type 1 read 2 more bytes.
            if (task.isEncrypted())
                chunkSize+=6;
            else if (task.getChecksum()==1) chunkSize+=2; //room for the trailing checksum bytes
            task.setChunkSize(chunkSize);
            task.setWriteFunction(writeFunction);
            task.setCurrentAddress(currentAddress);
            task.setCurrentFileOffset(0);
            task.setStartedProgramming(true);
            writeStart=true;
        }
        else
        {
            //update it to next one; later chunks are sent with address 0
            task.setCurrentFileOffset(task.getCurrentFileOffset()+task.getChunkSize());
            // The offset moves by the chunk size and the address by the block size, so for
            // encrypted files the offset grows faster than the address: 390 against 384 per chunk.
            task.setCurrentAddress(task.getCurrentAddress()+task.getBlockSize());
        }
        int chunkSize=task.getChunkSize();
        int fileOffset=task.getCurrentFileOffset();
        int writeFunction=task.getWriteFunction();
        UpdaterFileBlock file=task.getFileToProgram();
        // The task ends once the offset reaches or passes the file length. A zero-length file
        // ends on the first call without sending anything.
        if (fileOffset>=file.getFileData().length)
        {
            //done with file
            updaterInfo.setCurrentProgrammingTask(null);
            return true;
        }
        // The last chunk is shorter: a 1000-byte file with 390-byte chunks reads 0-389, 390-779,
        // then 220 bytes, and the fourth call sees offset 1170 and ends the task.
        if (file.getFileData().length-fileOffset<chunkSize)
            chunkSize=file.getFileData().length-fileOffset;
        byte[] fileData=Arrays.copyOfRange(file.getFileData(),fileOffset,fileOffset+chunkSize);

        if (writeStart==true)
        {
            // With the hack option, the first chunk is replaced by a 260-byte array whose first
            // byte is 0x31 and the rest zero.
            if (task.isHack())
            {
                fileData=new byte[260];
                fileData[0]=(byte)0x31;
            }
        }
        byte[] realData=fileData;
        int readSize=realData.length;
        // Stays -1 unless checksum type 1; then trailing bytes 0x34, 0x12 give 0x1234.
        int checksum=-1;
        if (task.getChecksum()==1)
        {
            //the last two bytes of the chunk hold the checksum, low byte first; trim them off
            checksum=((realData[readSize-1]&0x000000FF)<<8)+(realData[readSize-2]&0x000000FF);
            realData=Arrays.copyOf(realData,readSize-2);
            readSize-=2;
        }
        //make it the right size if needed
        if (readSize<task.getBlockSize())
        {
            // Short data is zero-padded up to the block size, so a 220-byte last chunk is sent as
            // 384 bytes; encrypted chunks longer than the block size are sent as read.
            realData= Arrays.copyOf(realData, task.getBlockSize());
            for (int i=readSize+1;i<=task.getBlockSize();i++)
                realData[i-1]=0;
        }

        int writeOffset=currentAddress;
        // Write function 16 takes a block number, not a byte address: a hack2 address of 5*0x200 =
        // 2560 is sent as 5.
        if (writeFunction==16)
            writeOffset=currentAddress/512;
        // One block request per call; the next chunk goes out when programFirmware runs again for
        // this step.
        GapProtocolModel.requestUpdaterForProgramBlock(realData, writeFunction,writeOffset,task.isEncrypted(),checksum,this);
        return true;

    }
    //find the next firmware data
    private UpdaterFirmwareInfo getNextFirmware()
    {
        // Returns null instead of throwing when no list exists yet or the chosen index is past its
        // end.
        if (updaterInfo.getNextFirmwares()==null)
            return null;
        if (updaterInfo.getNextFirmwares().size()<=updaterInfo.getChosenFirmwareIndex())
            return null;
        return updaterInfo.getNextFirmwares().get(updaterInfo.getChosenFirmwareIndex());
    }

    /**
     * Parses '#' separated entries of the form name:id:type with an optional description, so
     * 'Main:3165:R:Latest#' gives one entry with id 3165, type R and description Latest.
     */
    private ArrayList<UpdaterFirmwareInfo> parserFirmwareIds(String appInfo)
    {
        ArrayList<UpdaterFirmwareInfo> results=new ArrayList<>();
        String[] pieces=appInfo.split("#");
        for (String s:pieces)
        {
            // Empty entries, as from a trailing '#', are skipped; an entry with fewer than three
            // fields throws.
            if (s.isEmpty()) continue;
            String[] parts=s.split(":");
            String name=parts[0];
            String firmwareId=parts[1];
            String packageType=parts[2];
            String descrip="";
            if (parts.length>=4)
                descrip=parts[3];
            UpdaterFirmwareInfo uf=new UpdaterFirmwareInfo();
            uf.setName(name);
            uf.setFirmDescription(descrip);
            // The id is parsed as a decimal number, so a hex text or a non-numeric id throws.
            uf.setFirmwareId(Integer.parseInt(firmwareId));
            uf.setPackageType(packageType);
            results.add(uf);
        }
        return results;
    }

    /**
     * Fills the labels from the discovery results and rebuilds the tool bar; the web status and
     * firmware list are set by the valid reply, which comes first.
     */
    private void updateLabels()
    {
        nameLabel.setText(String.format(Locale.CANADA,"%s : %s",getBaseActivity().getString(R.string.name_string),updaterInfo.getUsername()));
        UpdaterFirmwareInfo firmNow=updaterInfo.getCurrentFirmware();
        firmwareLabel.setText(String.format(Locale.CANADA,"%s: V%s Build %d",getBaseActivity().getString(R.string.updater_current_firmware),firmNow.getPackageVersionStr(),firmNow.getPackageBuild()));
        // Both branches show active in the positive color; any status other than REG only adds
        // (BETA).
        if (updaterInfo.getWebStatus().equals("REG"))
        {
            statusLabel.setText(String.format(Locale.CANADA, "%s: %s", getBaseActivity().getString(R.string.updater_status),getBaseActivity().getString(R.string.updater_active)));
            GlobalFunctions.setLabelColor(statusLabel, LabelColor.POSITIVE);
        }
        else
        {
            statusLabel.setText(String.format(Locale.CANADA, "%s: %s (BETA)", getBaseActivity().getString(R.string.updater_status), getBaseActivity().getString(R.string.updater_active)));
            GlobalFunctions.setLabelColor(statusLabel, LabelColor.POSITIVE);
        }


        // With no next firmware the button is made invisible but still takes its space, unlike
        // GONE at creation.
        if (updaterInfo.getNextFirmwares().size()==0)
        {
            nextFirmwareLabel.setText(getBaseActivity().getText(R.string.updater_no_firmware_title));
            nextFirmwareDescriptionLabel.setText(R.string.updater_no_firmware_message);
            selectFirmwareButton.setVisibility(View.INVISIBLE);
        }

        else
        {
            // The chosen index is read from updaterInfo each time, so a new choice stored there
            // shows after returning to this screen.
            int index = updaterInfo.getChosenFirmwareIndex();
            nextFirmwareLabel.setText(String.format(Locale.CANADA, "%s: %s%s", getBaseActivity().getString(R.string.updater_next_firmware), updaterInfo.getNextFirmwares().get(index).getName(),updaterInfo.getNextFirmwares().get(index).typeString()));
            nextFirmwareDescriptionLabel.setText(updaterInfo.getNextFirmwares().get(index).getFirmDescription());
            selectFirmwareButton.setVisibility(View.VISIBLE);
        }
        setTabItems();
    }

    /**
     * Opens the firmware selection screen on the same updaterInfo; coming back runs onResume,
     * which only redraws the labels because discovery is done.
     */
    private void selectFirmware()
    {
        CarDataModel.getSharedInstance().addListener(this);
        UpdaterFirmwareSelectionFragment fsf=new UpdaterFirmwareSelectionFragment(updaterInfo);
        getBaseActivity().switchFragment(fsf, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    /**
     * Buttons are created anew on each call and the bar is cleared first, so repeated calls do not
     * stack buttons.
     */
    private void setTabItems()
    {
        Button updateFirmware=GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.reflash_update),ButtonStyle.TEXT);
        updateFirmware.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Update");
                tryProgram();
            }
        });
        Button extraFiles=GlobalFunctions.createButton(getBaseActivity(),getResources().getString(R.string.updater_extra_files),ButtonStyle.TEXT);
        extraFiles.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Extra");
                goExtraFiles();
            }
        });
        tab.removeAllButtons();
        tab.addButton(updateFirmware);
        if (updaterInfo.isExtraFilesActive())
            tab.addButton(extraFiles);
    }



    /**
     * Trims the name, doubles any inner double quote and wraps it in double quotes, so a"b becomes
     * "a""b" and any text can be used as a column name.
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.trim().replace("\"", "\"\"") + "\"";
    }

    /**
     * Turns a '|||' separated web reply into an SQLite table named by pendingTableName; it returns
     * true only when field 1 is SUCCESS and every CREATE and INSERT ran, and the first SQL error
     * stops the import, leaving rows already inserted.
     */
    private boolean parseDBFormat(String fString)
    {
        String tableName=updaterInfo.getPendingTableName();
        boolean success=false;
        String[] fstring_split = fString.split("\\|\\|\\|");
        StringBuilder sql;
        if (tableName!=null)
        {
            SQLiteDatabase db = updaterInfo.getDbRef();
            if (fstring_split.length>=2 && fstring_split[1].equals("SUCCESS"))
            {
                //there is something there; turn it into the db table!

                //fstring_split[0] is the request & id
                int numSamples = Integer.parseInt(fstring_split[2]);
                // Fields are 0 request and id, 2 row count, 3 column count, 4 comma separated
                // column names, 5 rows split by '$$' with values split by '##'; in each of these
                // lists entry 0 is skipped and reading starts at 1.
                int numCols = Integer.parseInt(fstring_split[3]);
                String colStr = fstring_split[4];
                String cmdStr = fstring_split[5];

                //sqlite cmd from colStr
                sql = new StringBuilder("CREATE TABLE " + tableName + "(");
                String[] colSplit = colStr.split(",");
                // With 2 columns and names 'x,name,active' this builds CREATE TABLE
                // fileList("name" TEXT,"active" TEXT); every column is TEXT.
                for (int col = 1; col < numCols + 1; col++)
                {
                    sql.append(quoteIdentifier(colSplit[col])).append(" TEXT");
                    if ((col+1) <numCols+1)
                        sql.append(",");
                }
                sql.append(");");
                try
                {
                    // CREATE fails on a table that already exists, so a second import into the
                    // same database returns false.
                    db.execSQL(sql.toString());
                }
                catch (Exception e)
                {
                    AppLogging.log(0, 0, String.format("SQL ERROR creating table: %s", e.getMessage()));
                    return false;
                }

                //build insert command
                StringBuilder colList = new StringBuilder();
                for (int col = 1; col < numCols+1; col++)
                {
                    colList.append(quoteIdentifier(colSplit[col]));
                    if ((col+1) <numCols+1)
                        colList.append(",");
                }
                // A row 'x##a.bin##1' gives the values a.bin and 1, bound to the two placeholders,
                // so values are never placed into the SQL text itself.
                String[] rowSplit = cmdStr.split("\\$\\$");
                for (int row=1; row<numSamples+1; row++)
                {
                    String rowString = rowSplit[row];
                    StringBuilder valueList = new StringBuilder();
                    String[] values = new String[numCols];

                    String[] valSplit = rowString.split("##");
                    for (int val=1; val<numCols+1; val++)
                    {
                        values[val-1] = valSplit[val];
                        valueList.append("?");
                        if ((val+1)<numCols+1)
                            valueList.append(",");
                    }
                    sql = new StringBuilder("INSERT INTO " + tableName + " (" + colList + ") VALUES (" + valueList + ");");
                    try
                    {
                        db.execSQL(sql.toString(), values);
                    }
                    catch (Exception e)
                    {
                        AppLogging.log(0, 0, String.format("SQL ERROR inserting row: %s", e.getMessage()));
                        return false;
                    }
                }
                success=true;
            }
        }
        else
        {
            // Without a pending table name only the SUCCESS marker is checked and nothing is
            // stored.
            if (fstring_split.length>=2 && fstring_split[1].equals("SUCCESS"))
                success=true;
        }
        return success;
    }

}
