package com.valvirex.iidcontrolbase.gui.reflash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LiveReflashData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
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
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * This fragment retrieves the available reflashes from the server. The user is able to choose from these files
 * and write the reflash to the ECU.
 * <p>
 * When the fragment is created a request for the available reflashes is sent. If the request fails then an error
 * message is displayed and the fragment returns to its caller.
 * </p>
 * <p>
 * This class handles downloading the list of possible reflashes and displays them. It allows the user to select a reflash from the list,
 * downloads the reflash (and, if needed, the license) and writes it to the STC.
 * </p>
 */
public class ReflashLiveReflashesFragment extends BaseFragment implements WebDataListener, GapProtocolListener, CarDataListener, WebDataDownloadListener, BluetoothDataListener {
    /** 实时刷新的ECU列表 */
    private ArrayList<LiveReflashData> reflashes;
    /** 存放和显示实时刷新的ECU列表 */
    private ReflashLiveReflashesAdapter adapter;
    /** 表视图 */
    private ListView tableView;
    /** 当前选择的实时刷新版本  */
    private LiveReflashData currentReflash;
    /** 正在上传的固件的字节数据 */
    private byte[] fileData;
    /** 工具栏 */
    private ToolBarView toolbar;
    /** 错误提示 */
    private TextView errorLabel;

    /**
     * 上传固件时，区分上传的是固件二进制数据文件还是许可证文件
     */
    private UploadStep reflashType;

    /** 计算当前已上传的数据的累加和 */
    private int sum = 0;
    /** 计算之前已上传的数据的累加和 */
    private int previousSum = 0;
    /** 当前已发送的数据行的字节数 */
    private int currentTotal = 0;
    /** 之前已发送了的数据行的字节数 */
    private int previousTotal = 0;

    /** 当前已发送的数据文件字节数 */
    private int currentOffset;
    /** 当前发送的数据行的字节长度 */
    private int currentBlockSize;

    /** 待发送的数据文件字节数 */
    private int currentFileLength;

    /** 发送数据失败重试总次数 */
    private int retryCount = 0;
    /** 许可证校验失败重试总次数 */
    private int retryLicenseCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity)getActivity());

        //Create a vertical layout that fills the screen. This layout will act as the root of this view
        LinearLayout root = GlobalFunctions.createVerticalLayout(getActivity());
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //Create a bar to hold the title that is at the top of a fragment
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), "Online ECU Flash");

        //Create a list of the available reflashes
        //Setup the table
        adapter = new ReflashLiveReflashesAdapter(getActivity());
        tableView = GlobalFunctions.createListView(getActivity());
        tableView.setAdapter(adapter);
        tableView.setDrawSelectorOnTop(false);
        tableView.setDivider(null);
        tableView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5F));
        tableView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentReflash = reflashes.get(position);
                for(int i = 0; i < tableView.getChildCount(); i++) {
                    tableView.getChildAt(i).setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                }
                view.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                setToolbarButtons();
            }
        });

        //Create a label that indicates there are no reflashes available.
        errorLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, getBaseActivity().getString(R.string.no_reflashes));
        errorLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5F));
        errorLabel.setVisibility(View.GONE);
        errorLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        errorLabel.setGravity(Gravity.CENTER);
        errorLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 1, 0, 0);

        reflashes = new ArrayList<>();
        currentReflash = null;

        //Create a bar that has the buttons to interact
        toolbar = new ToolBarView(getActivity());
        toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , GlobalFunctions.getDIP(getActivity(), 44)));
        toolbar.setVisibility(View.GONE);

        root.addView(titleBar);
        root.addView(tableView);
        root.addView(errorLabel);
        root.addView(toolbar);

        //Ensure that values are updated
        checkInternet();

        return finalizeFragment(root);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        WebDataModel.getSharedInstance().addDownloadListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        WebDataModel.getSharedInstance().removeDownloadListener(this);
        BluetoothControlModel.getSharedInstance().removeListener(this);
        super.onBeingKilled();
    }

    /**
     * Issue a request to the GAP servers to retrieve the live reflashes that are available for this vehicle.
     * If the request fails, an error message is displayed to the user in {@link #notifyWeb(WebRequestData)}. If the user gives
     * acknowledgement of the error then switch to the return destination.
     */
    private void checkInternet() {
        HashMap<String,String> params = new HashMap<>();
        //Get the important attributes that the device wishes to upload
        params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
        getBaseActivity().showGlobalProgress();
        //Retrieve the reflashes that are available
        WebDataModel.getSharedInstance().requestCommand("appLiveReflashFilesAvailable", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        if( data.getCommandString() != null && data.getCommandString().equalsIgnoreCase("appLiveReflashFilesAvailable")) {
            getBaseActivity().hideGlobalProgress();
        }
        if( data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {

            if( data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                if( data.getCommandString().equalsIgnoreCase("appLiveReflashFilesAvailable")) {
                    //Break the reply into its reflashes
                    String[] info = data.getCurrentFile().getUTF8().split("\\$\\$\\$");
                    //Clear the reflashes array to make room for the newly downloaded reflashes
                    reflashes.clear();
                    //If the server says that the result was valid then populate the reflashes array
                    if( info[0].equalsIgnoreCase("1")) {
                        for( int i = 1; i < info.length; i++ ) {
                            //Break down each reflash from the string
                            String[] fileInfo = info[i].split("\\|\\|");
                            LiveReflashData reflash = new LiveReflashData();
                            //Save the attributes
                            reflash.setTheId(Integer.parseInt(fileInfo[0]));
                            reflash.setFriendlyName(fileInfo[1]);
                            reflash.setFilename(fileInfo[2]);
                            reflash.setReflashType(Integer.parseInt(fileInfo[3]));
                            reflash.setLicenseId(Integer.parseInt(fileInfo[4]));
                            reflash.setLicenseVersion(Integer.parseInt(fileInfo[5]));
                            reflash.setLicenseIndex(Integer.parseInt(fileInfo[6]));
                            //Insert this reflash into the array
                            reflashes.add(reflash);
                        }
                    }
                    //If there are no reflashes then display the error label instead of the table
                    if( reflashes.size() == 0) {
                        errorLabel.setVisibility(View.VISIBLE);
                        tableView.setVisibility(View.GONE);
                    }
                    //Update the view with the new reflashes
                    adapter.notifyDataSetChanged();
                    tableView.invalidateViews();
                    setToolbarButtons();
                }
                if( data.getCommandString().equalsIgnoreCase("appLiveReflashGetFile")) {
                    String result = data.getCurrentFile().getUTF8();
                    if( result.length() == 0) return;
                    String[] elements = result.split("\\|\\|\\|");
                    try {
                        fileData = Base64.decode(elements[1]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //Set the progress to uploading
                    GapProtocolModel.getSingleton().setTitleString(getString(R.string.uploading_string));
                    if( reflashType == UploadStep.LICENSE) {
                        //Save the license file
                        String licenseString = String.format(Locale.CANADA, "license_%d.pak", currentReflash.getLicenseId());
                        ExtraFileData licenseFile = new ExtraFileData(licenseString, "Licenses");
                        //Save the file
                        GlobalFunctions.saveLicenseFile(fileData, licenseFile, currentReflash.getLicenseVersion());
                        //Send the file to the STC
                        writeLicenseFile(licenseFile);
                    } else {
                        currentOffset = 0;
                        currentBlockSize = 0;
                        currentFileLength = fileData.length;
                        writeNextFileBlock();
                    }
                }
            } else if( data.getResponseResult() == WebReply.WEB_REPLY_FAIL) {
                if( data.getCommandString().equalsIgnoreCase("appLiveReflashGetFile")) {
                    //The file is not accessible
                    GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_file_not_available));
                    GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
                    GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                        }
                    });
                }
            } else {
                //If there is a result listener we need to call it so that it removes itself and the spinner
                if( GapProtocolModel.getSingleton().getResponseListener() != null) {
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                }
                //It didn't go well and the user needs to know
                //There is no internet connection, alert the user that this feature requires it
                AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                builder.setTitle(getResources().getString(R.string.warning_string));
                builder.setMessage(getResources().getString(R.string.warning_no_internet));
                builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                        dialog.dismiss();
                        getBaseActivity().switchFragment(getThis().getCaller(),getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Checks that the STC firmware can reflash, then either requests the license version for a license reflash
     * or downloads the reflash file directly.
     * The result of the license request will be asynchronously returned via {@link #notifyListener(GapQueryData)}.
     */
    private void reflashChosen() {
        DeviceSaveData dataForVerification = CarDataModel.getSharedInstance().getCurrentlySavedData();
        if( dataForVerification == null) dataForVerification = CarDataModel.getSharedInstance().getNewerSavedData();
        //Check if this STC can even reflash
        if( dataForVerification.getFirmBuildId() < minReflashVersion()) {
            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
            displayVersionError();
            return;
        }
        //If this is a license reflash then the device must have the capability
        if( currentReflash.getReflashType() == 2) {
            if( !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().hasCompileFeature(2) ) {
                CustomDialog dlg = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.warning_ecu_info_license_no_module) , null, DialogButtons.CONTINUE);
                dlg.setCancelableOnTouchOutside(false);
                final CustomDialog finalDialog = dlg;
                dlg.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finalDialog.dismiss();
                    }
                });
                dlg.create();
                return;
            }
            getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
            GapProtocolModel.requestLicenseVersion(currentReflash.getLicenseIndex(), this);
            return;
        }
        getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
        downloadDiffFile();
    }

    /**
     * Download the reflash data file for the chosen reflash.
     */
    private void downloadDiffFile() {
        reflashType = UploadStep.DIFF;
        retryCount = 0;
        currentOffset = 0;
        //Setup the http call
        HashMap<String, String> params = new HashMap<>();
        //Setup the properties with the required attributes to download the file
        //Filename to download
        params.put("filename", currentReflash.getFilename());
        //The type of reflash to download
        params.put("type", String.valueOf(currentReflash.getReflashType()));
        //The VIN of the vehicle/device
        params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        //The UID of the user so that the reflash can be verified
        params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
        //Download the reflash file
        GapProtocolModel.getSingleton().setTitleString(getString(R.string.downloading_string));
        GapProtocolModel.getSingleton().setTotalProgress(100);
        GapProtocolModel.getSingleton().setProgress(0);
        //Notify the response listener that the progress bar should be used
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
        WebDataModel.getSharedInstance().requestCommand("appLiveReflashGetFile", WebEvent.WEB_GOT_REGISTRATION, params, ReflashLiveReflashesFragment.this);
    }

    /**
     * Download the licensing file for this reflash.
     */
    private void downloadLicenseFile() {
        reflashType = UploadStep.LICENSE;
        //Setup the http call
        HashMap<String, String> params = new HashMap<>();
        //Setup the properties with the required attributes to download the file
        //Filename to download
        params.put("filename", String.format(Locale.CANADA, "%d.pak", currentReflash.getLicenseId()));
        //The type of reflash to download
        params.put("type", "3");
        //The VIN of the vehicle/device
        params.put("vin", BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        //The UID of the user so that the reflash can be verified
        params.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
        //Download the licensing file
        GapProtocolModel.getSingleton().setTitleString(getString(R.string.downloading_string));
        GapProtocolModel.getSingleton().setTotalProgress(100);
        GapProtocolModel.getSingleton().setProgress(0);
        //Notify the response listener that the progress bar should be used
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(5);
        WebDataModel.getSharedInstance().requestCommand("appLiveReflashGetFile", WebEvent.WEB_GOT_REGISTRATION, params, ReflashLiveReflashesFragment.this);
    }

    /**
     * Reads the license file stored on this device and sends it to the STC.
     * @param license Extra file data representing the license file that is written onto this device
     */
    private void writeLicenseFile(ExtraFileData license) {
        //Retrieve the stored license file
        byte[] data = GlobalFunctions.openFileAsBytes(license.getFile());
        //Track the details about the progress of writing the file
        reflashType = UploadStep.LICENSE;
        currentOffset = 0;
        currentBlockSize = 0;
        //Subtracting one byte is required since the first byte containing the version must be ignored.
        currentFileLength = data.length - 1;
        //Copy the remaining data for the file into the file data
        fileData = Arrays.copyOfRange(data, 1, data.length);
        writeNextFileBlock();
    }

    @Override
    public void notifyListener(GapQueryData data) {
        if( data.getRequest() == IIDToolConsts.GAP_REQUEST_STREAM_DATA) {
            //If there was a failed request then resend the block
            if( data.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
                //If the protocol wrote the data then reset the retry counter back to 0 and now write the next block
                if( GapProtocolModel.getSingleton().getLastError() == 1) {
                    retryCount = 0;
                } else {
                    //Resend the block and hope things have blown over
                    currentBlockSize = 0;
                    //Reset the checksum to the previous values
                    sum = previousSum;
                    currentTotal = previousTotal;
                    //Increase the retry count
                    retryCount++;
                }
                writeNextFileBlock();
            } else {
                //Resend the block and hope things have blown over
                currentBlockSize = 0;
                //Reset the checksum to the previous values
                sum = previousSum;
                currentTotal = previousTotal;
                //Increase the retry count
                retryCount++;
                writeNextFileBlock();
            }
        }
        if( data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            //If debugging mode was enabled then now turn logging off and save it
            if( GapProtocolModel.isDebugMode() ) {
                GapProtocolModel.toggleDebugMode(0);
                //Now save the log of the bluetooth data
                BluetoothControlModel.getSharedInstance().saveDebugLog(true, false, true, "Reflash Log");
            }
        }
        //The version information of the STC was requested
        if( data.getRequest() == 57) {
            //If the version information loaded then request the license version
            if( data.getQueryState() == 3) {
                GapProtocolModel.requestLicenseVersion(currentReflash.getLicenseIndex(), this);
            } else {
                displayVersionError();
            }
        }
        if( data.getRequest() == 58) {
            //Check if the licensing is still valid
            if( data.getQueryState() == 3) {
                //Validate the license that is on the system
                validateLicenseVersion();
            } else {
                displayVersionError();
            }
        }
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        if( event == BluetoothEvent.WRITE_PROGRESS) {
            //Only update while a response listener is present
            if( GapProtocolModel.getSingleton().getResponseListener() != null && GapProtocolModel.getSingleton().getProgress() <= 100.0f) {
                GapProtocolModel.getSingleton().setProgress((currentOffset * 100.0F) / (currentFileLength));
                //Also update the response listener with the progress
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
            }
        }
        if( event == BluetoothEvent.NEW_PROCESS) {
            //Since this is a new process, add the details of the reflash being written to the debug log
            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format(Locale.CANADA, "License ID: %d", currentReflash.getLicenseId()));
            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format(Locale.CANADA, "Reflash Name: %s", currentReflash.getFriendlyName()));
            BluetoothControlModel.getSharedInstance().appendDebugLog(String.format(Locale.CANADA, "Reflash ID: %d", currentReflash.getTheId()));
        }
    }

    @Override
    public void notifyCar(CarEvent event) {
        //Blank
    }

    @Override
    public void notifyWebProgress(WebRequestData data) {
        if( data.getExpectedLength() == -1) return;
        //Notify the response listener of the progress
        float progress = data.getProgress();
        //Update the progress listener
        if( GapProtocolModel.getSingleton().getResponseListener() != null) {
            GapProtocolModel.getSingleton().setProgress(progress);
            //Also update the response listener with the progress
            GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
        }
    }

    /**
     * Writes the next block of the file data to the STC.
     */
    private void writeNextFileBlock() {
        //If the retry count is 5 then there were 5 failed requests and it is pointless to continue
        if( retryCount == 5) {
            displayWriteError();
            return;
        }
        //Advance the offset of the file to be uploaded
        currentOffset += currentBlockSize;
        //Update the progress
        GapProtocolModel.getSingleton().setProgress((currentOffset * 100.0F) / (currentFileLength));
        //Update the progress listener
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
        //Update the text
        GapProtocolModel.getSingleton().setTitleString(String.format(Locale.CANADA, "%s", getResources().getString(R.string.uploading_string)));
        //Begin writing the new block if the offset is less than the file length
        if( currentOffset < currentFileLength) {
            //Work out the block size to send
            currentBlockSize = Math.min(currentFileLength - currentOffset - 2, 512);
            byte[] block = Arrays.copyOfRange(fileData, currentOffset, currentBlockSize + currentOffset + 2);
            //Now write the data to the address that has been set
            int address =  currentOffset / 512;
            //Calculate the checksum for the data block
            previousSum = sum;
            previousTotal = currentTotal;
            for(int i = 0; i < currentBlockSize; i++) {
                sum += (block[i] & 0xff);
                currentTotal += 1;
            }
            //Send the data along with proper checksum, whether 2048 has been hit
            if (currentTotal == 2048 || (currentOffset + currentBlockSize + 2) == currentFileLength) {
                int sendSum = (((block[currentBlockSize + 1] & 0xff) << 8) | block[currentBlockSize] & 0xff);
                //Calculation of the checksum
                sum &= 0xffff;
                int calcSum = sum;
                if ((calcSum & 0xffff) != sendSum) {
                    if (reflashType == UploadStep.LICENSE) {
                        String licenseString = String.format(Locale.CANADA, "license_%d.pak", currentReflash.getLicenseId());
                        ExtraFileData licenseFile = new ExtraFileData(licenseString, "Licenses");
                        licenseFile.getFile().delete();
                        GapProtocolModel.requestLicenseVersion(currentReflash.getLicenseIndex(), this);
                        return;
                    }
                    //Ask the user what to do if there is a mismatch
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(8);
                    return;
                }
                //Write the data
                GapProtocolModel.sendSDData(block, currentBlockSize, address, reflashType == UploadStep.DIFF ? 41 : 43 , this);
                currentBlockSize += 2;
                //Reset the checksum calculation for the next block
                sum = 0;
                currentTotal = 0;
            } else {
                //Send the block without the checksum bytes
                GapProtocolModel.sendSDData(block, currentBlockSize, address, reflashType == UploadStep.DIFF ? 41 : 43, this);
            }
        } else {
            //Log this event, turn on debugging
            if( reflashType == UploadStep.DIFF) {
                //First notify the response listener so that it removes the spinner and its progress bar
                if( GapProtocolModel.getStaticResponseListener() != null) {
                    GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                }
                BluetoothControlModel.getSharedInstance().clearDebugLog();
                //To ensure the vehicle information gets added correctly and to differentiate between processes then notify the bluetooth control of a new process
                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEW_PROCESS);
                //Start the actual logging process
                GapProtocolModel.toggleDebugMode(1);
                //Display the HUD while the task runs
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                //Now begin the actual task
                GapProtocolModel.executeTask('\u00e5', '\u00ff', false, this);
            } else {
                //Send the license version to the STC
                GapProtocolModel.sendLicenseVersion(currentReflash.getLicenseVersion(), currentReflash.getLicenseIndex(), this);
            }
        }
    }

    /**
     * Changes the buttons to represent the possible options that may be acted with respect to the type of value that is selected.
     */
    private void setToolbarButtons() {
        //Clear the existing buttons
        toolbar.removeAllButtons();
        toolbar.setVisibility(View.VISIBLE);
        //Make spacers for the buttons
        View space1, space2, space3;
        space1 = new View(getBaseActivity());
        space2 = new View(getBaseActivity());
        space3 = new View(getBaseActivity());
        //Give each spacer the same weight
        space1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, .5F));
        space2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, .5F));
        space3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, .5F));

        //Make a reload button
        Button buttonReload = new Button(getActivity());

        //Add the reload button to the toolbar
        toolbar.addView(space1);
        toolbar.addImageButton(buttonReload, GlobalFunctions.getDIP(getBaseActivity(), 32),GlobalFunctions.getDIP(getBaseActivity(), 32));
        toolbar.addView(space2);

        //Setup the reload button
        if( !GlobalFunctions.useLightDisplayMode() )
            buttonReload.setBackgroundResource(R.drawable.ic_action_refresh);
        else
            buttonReload.setBackgroundResource(R.drawable.ic_action_refresh_light);
        buttonReload.setClickable(true);
        buttonReload.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));
        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                checkInternet();
            }
        });

        if( currentReflash != null) {
            //Add just one button, the start flash button that performs the flashing process
            Button logsButton = new Button(getActivity());
            logsButton.setText(getResources().getString(R.string.reflash_action));
            logsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed reflash");
                    reflashChosen();
                }
            });
            toolbar.addButton(logsButton);
            toolbar.addView(space3);
        }
    }

    /**
     * Dispalys an error dialog that indicates that there was issue of writing the reflash to the STC.
     */
    private void displayWriteError() {
        GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_write_error_warning));
        GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
        GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
            }
        });
    }

    /**
     * Displays an error dialog that indicates that this STC cannot be reflashed.
     */
    private void displayVersionError() {
        GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_bad_version_warning));
        GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
        GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
            }
        });
    }

    /**
     * Displays an error dialog that indicates that the STC has invalid licensing.
     */
    private void displayLicenseError() {
        retryLicenseCount = 0;
        GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.reflash_invalid_license_warning));
        GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
        GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
            }
        });
    }

    /**
     * Ensures that this licensing file is valid.
     */
    private void validateLicenseVersion() {
        if( CarDataModel.getSharedInstance().currentReflashLicenseVersion != currentReflash.getLicenseVersion()) {
            retryLicenseCount++;
            if( retryLicenseCount >= 5) {
                displayLicenseError();
                return;
            }
            String licenseString = String.format(Locale.CANADA, "license_%d.pak", currentReflash.getLicenseId());
            ExtraFileData licenseFile = new ExtraFileData(licenseString, "Licenses");
            //Use the stored license file if it exists, otherwise download it
            if( licenseFile.getFile().exists() ) {
                byte[] licenseData = GlobalFunctions.openFileAsBytes(licenseFile.getFile());
                int licenseVersion = (int)(licenseData[0] & 0xff);
                //If the stored version differs from the one desired, then download the license again
                if( licenseVersion != currentReflash.getLicenseVersion()) {
                    downloadLicenseFile();
                    return;
                }
                writeLicenseFile(licenseFile);
            } else {
                downloadLicenseFile();
            }
        } else {
            //Negotiation success
            retryCount = 0;
            downloadDiffFile();
        }
    }

    /**
     * Provides the minimum STC firmware version that is necessary to write a reflash onto an STC.
     * @return Minimum firmware build ID
     */
    private int minReflashVersion() {
        if( GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
            return 588;
        return 0;
    }

    /**
     * Descrbies which type of file is being uploaded, these being the file containing the reflash data and the licensing file.
     */
    private enum UploadStep {
        DIFF, LICENSE
    }

    /**
     * 实时刷新列表的数据适配器。
     * 每行显示刷新的名称
     */
    private class ReflashLiveReflashesAdapter extends BaseAdapter {
        /** Context to make the views for the rows */
        private Context ctx;

        public ReflashLiveReflashesAdapter(Context ctxt) {
            ctx = ctxt;

            reflashes = new ArrayList<>();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            //Blank
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            //Blank
        }

        @Override
        public int getCount() {
            return reflashes.size();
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
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if( convertView == null) {
                LinearLayout row = GlobalFunctions.createHorizontalLayout(getActivity());
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));

                TextView title = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams layoutMargin = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                layoutMargin.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                title.setLayoutParams(layoutMargin);

                //Generate the next item arrow in the view
                ImageView arrowView = new ImageView(getActivity());

                //Use the icon that matches the display mode
                if( !GlobalFunctions.useLightDisplayMode() )
                    arrowView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                else
                    arrowView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));

                LinearLayout.LayoutParams prms = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                prms.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 11), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                arrowView.setLayoutParams(prms);

                row.addView(title);

                convertView = GlobalFunctions.createTableDecorator(ctx, row);
            }
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)convertView, position, getCount());
            //Get the line of data to display
            LiveReflashData currentRef = reflashes.get(position);
            LinearLayout row = (LinearLayout)convertView;

            //Update the title
            LinearLayout title = (LinearLayout)row.getChildAt(1);

            TextView txtView = (TextView)title.getChildAt(0);
            txtView.setText(currentRef.getFriendlyName());
            txtView.setTextColor(GlobalFunctions.colorForText());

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
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
