/*
 * Fragment that lists the sublogs of one VIN's log list and lets the user view, compare, rename,
 * delete, share or upload them. Tapping a row makes it the static currentLog and fills a bottom
 * toolbar. A long press or the More button starts an action mode where rows get checkboxes and
 * selectedLogs collects the checked sublogs. Uploading is a chain: upload() resets filesSent,
 * uploadLogs() sends one web request for selectedLogs[filesSent], and each reply in notifyWeb
 * advances filesSent and calls uploadLogs() again until the list is done. Sharing first opens
 * ShareSelectionFragment; its generatedSharingCode callback stamps the code and sets
 * isReadyToUpload, so onResume starts the chain. setVinList must run before onCreateView, because
 * the view reads elements.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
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
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.lv.LVDisplayFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVEventViewController;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.gui.lv.ShareSelectionDelegate;
import com.valvirex.iidcontrolbase.gui.lv.ShareSelectionFragment;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LVSublogsSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener, WebDataListener, ShareSelectionDelegate {
    /**
     * Static, so it is shared by every instance of this fragment. It is set by a tap, by a single
     * checked row in edit mode, and by uploadLogs to the sublog being sent. The cloudLogUpload and
     * sublogUpload reply handlers write server ids into it, so it must still point at the sublog
     * in flight when the reply arrives.
     */
    private static LVSubLogData currentLog;
    /**
     * Sublog whose rename request is in flight. The appOnlineSubLogsUpdateName reply writes the
     * server-returned name into it.
     */
    private LVSubLogData renamingLog;

    private ListView table;
    private LVSubLogSelectionAdapter adapter;
    private VinLogList vinList;
    /**
     * Working copy of the VIN's sublogs. Adapter rows index into it by position, and deletion
     * removes entries from it and from the saved sublog list.
     */
    private ArrayList<LVSubLogData> elements;
    private FrameLayout finalFrame;
    private TextView noLogSelecetedLabel;
    private Button deleteButton;
    private Button renameButton;
    private Button shareButton;
    /**
     * These point at the icons of the row most recently bound in getView. setCloudImage and the
     * setShareImage* helpers act on whatever row these fields hold at that moment.
     */
    private ImageView cloudImage;
    private ImageView shareImage;
    private Button moreButton;
    private ToolBarView tab;
    private boolean isQuitting;
    private TextView warningLabel;
    private FrameLayout loadingView;
    /**
     * Either the rows checked in edit mode or the single tapped sublog. It is also the upload
     * queue that filesSent indexes into.
     */
    private ArrayList<LVSubLogData> selectedLogs = new ArrayList<>();
    /**
     * Index of the next sublog in selectedLogs to upload, and the progress value shown in the HUD.
     * For example, with three selected logs it goes 0, 1, 2, 3, and 3 ends the chain.
     */
    private int filesSent = 0;
    /**
     * Row highlighted by the last tap; -1 means no row is highlighted.
     */
    private int selectedPosition = -1;
    /**
     * User saved by exportLog before it swaps in loadMainUserData(-1); null when nothing is
     * pending restore.
     */
    private UserData backupUser = null;
    /**
     * True while the action mode is active. getView shows checkboxes and wires row click handlers
     * only when this is set.
     */
    private boolean isEditing = false;
    /**
     * Set by generatedSharingCode so that onResume starts the upload. The upload Continue handler
     * also sets it, so the next task-done report in notifyListener only clears it instead of
     * opening the email chooser.
     */
    private boolean isReadyToUpload = false;
    /**
     * Prevents a second upload chain from starting while one runs. onResume and uploadOnly check
     * it, and it is cleared only by the Continue handler at the end of uploadLogs.
     */
    private boolean isUploading = false;
    private boolean hideVin;
    /**
     * Non-null while the multi-select action mode is shown; a long press or More does nothing
     * then.
     */
    private ActionMode mActionMode;

    /**
     * Must be called before onCreateView, which reads elements. The sublogs are copied into a new
     * list, so removing rows here does not change the list held by vinList.
     */
    public void setVinList(VinLogList vinList) {
        this.vinList = vinList;
        this.elements = new ArrayList<>(vinList.getSublogs());
    }

    /**
     * Starts edit mode unless it is already active. Returning false while active leaves the press
     * unconsumed; returning true marks it handled.
     */
    private AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Long Pressed ???");
            if (mActionMode != null){
                return false;
            }

            initToolBarView();

            view.setSelected(true);
            return true;
        }
    };

    /**
     * onDestroyActionMode undoes what initToolBarView set. It clears the selection, restores the
     * More button look, re-attaches the long-press listener and invalidates the rows so they drop
     * their checkboxes. onCreateActionMode returns true so the mode starts. onPrepareActionMode
     * returns false because the menu is never changed; the buttons live in the custom view.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback(){
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            isEditing = false;
            mActionMode = null;
            selectedLogs.clear();
            if (moreButton != null){
                moreButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                moreButton.setBackgroundColor(Color.TRANSPARENT);
            }
            table.setOnItemLongClickListener(longClick);
            table.invalidate();
            adapter.notifyDataSetInvalidated();
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item){
            return true;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu){
            return false;
        }
    };

    /**
     * Builds every row in code rather than inflating it. getView later finds its parts by child
     * index, so the order of addView calls in the build branch is part of the contract.
     */
    private class LVSubLogSelectionAdapter extends BaseAdapter {
        private Context ctx;

        private LVSubLogSelectionAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            // getCount also toggles visibility. When elements is empty it shows the warning label
            // and hides the list and bottom toolbar; otherwise it shows the list. Because getCount
            // runs on every notify and from getView, a deletion that empties the list hides the
            // table automatically. The toolbar is not re-shown here.
            if (elements.size() == 0) {
                warningLabel.setVisibility(View.VISIBLE);

                table.setVisibility(View.GONE);

                if (tab != null) {
                    tab.setVisibility(View.GONE);
                }
            }
            else {
                warningLabel.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);
            }

            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the sublog's name rather than the LVSubLogData; click handlers read elements
            // directly instead.
            return elements.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list cannot track rows by id across data changes.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // The row is built only when there is no recycled view. infoLayout holds
            // backupHorLayout first (name label, share icon, spacer, cloud icon, spacer) and
            // upgHorLayout second (details label, checkbox). createTableDecorator then wraps
            // infoLayout.
            if (rowView == null) {
                LinearLayout infoLayout = GlobalFunctions.createVerticalLayout(ctx);
                infoLayout.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout upgHorLayout = GlobalFunctions.createHorizontalLayout(ctx);
                upgHorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                LinearLayout backupHorLayout = GlobalFunctions.createHorizontalLayout(ctx);
                backupHorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                if (GlobalFunctions.useLightDisplayMode()) {
                    backupHorLayout.setBackgroundColor(0xffC9C9C9);
                }
                else {
                    backupHorLayout.setBackgroundColor(GlobalFunctions.customSettings.BGCOLOR_GREY_DARKER());
                }

                TextView bkLabel = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, "");
                bkLabel.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, GlobalFunctions.getDIP(ctx, 5));
                // p has zero width with weight 1, so the name label takes whatever width the icons
                // and spacers leave in the top strip.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(),35), 1);
                LinearLayout.LayoutParams pHalf = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                pHalf.setMargins(GlobalFunctions.getDIP(ctx,0), 0, 0, 0);
                bkLabel.setLayoutParams(p);
                bkLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                CheckBox box = new CheckBox(getBaseActivity());
                ImageView cloudImage = new ImageView(getBaseActivity());
                ImageView shareImage = new ImageView(getBaseActivity());

                // This listener goes on the row's own cloud icon, not the fragment field. Each row
                // keeps its explanation dialog for as long as the view is recycled.
                cloudImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.log_sharing_cloud_explanation), null, DialogButtons.CONTINUE);

                        dialog.setContinueOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                                dialog.dismiss();
                            }
                        });

                        dialog.setCancelableOnTouchOutside(true);
                        dialog.setCancelableOnBack(false);
                        dialog.create();
                    }
                });

                TextView label = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                label.setBackgroundColor(Color.TRANSPARENT);
                label.setLayoutParams(pHalf);
                label.setLineSpacing(8, 1);
                label.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));

                upgHorLayout.addView(label);
                upgHorLayout.addView(box, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), LinearLayout.LayoutParams.MATCH_PARENT));
                backupHorLayout.addView(bkLabel);
                backupHorLayout.addView(shareImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 29), GlobalFunctions.getDIP(getBaseActivity(), 29)));
                backupHorLayout.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 24)));
                backupHorLayout.addView(cloudImage, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 29), GlobalFunctions.getDIP(getBaseActivity(), 29)));
                backupHorLayout.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 24)));
                backupHorLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(),5), 0, GlobalFunctions.getDIP(getBaseActivity(),5), 0);
                backupHorLayout.setGravity(Gravity.CENTER_VERTICAL);

                infoLayout.addView(backupHorLayout);
                infoLayout.addView(upgHorLayout);

                rowView = GlobalFunctions.createTableDecorator(ctx, infoLayout);
            }

            // Called with the position and the total count. Calling getCount here also repeats the
            // empty-list visibility checks.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) rowView, position, getCount());

            final LVSubLogData sub = elements.get(position);
            final LVLogData element = sub.getLogRef();
            // Child 1 of the decorator is infoLayout. Here upgHorizLayout is the top strip built
            // as backupHorLayout, and boxLayout is the lower strip built as upgHorLayout. As a
            // result, name is the details label and label is the sublog-name label.
            LinearLayout lineLayout = (LinearLayout) ((LinearLayout) rowView).getChildAt(1);
            LinearLayout upgHorizLayout = (LinearLayout) lineLayout.getChildAt(0);
            final LinearLayout boxLayout = (LinearLayout) lineLayout.getChildAt(1);
            TextView name = (TextView) boxLayout.getChildAt(0);
            final CheckBox box = (CheckBox) boxLayout.getChildAt(1);
            final TextView label = (TextView) upgHorizLayout.getChildAt(0);

            // Top strip children are 0 name, 1 share icon, 2 spacer, 3 cloud icon, 4 spacer.
            // Assigning the fragment fields here is what lets the helper methods further down
            // style this row.
            cloudImage = (ImageView) upgHorizLayout.getChildAt(3);
            shareImage = (ImageView)upgHorizLayout.getChildAt(1);

            // Three bold-titled lines (VIN, log date and sublog duration), rendered by
            // Html.fromHtml into the details label.
            String content = String.format(Locale.getDefault(), "<b>%s:</b> %s<br><b>%s:</b> %s<br><b>%s:</b> %s", getString(R.string.device_connection_vin_found), element.getVin(), getString(R.string.lv_log_date_title), element.getDateString(), getString(R.string.log_duration_string), sub.logDurationAsString());

            label.setText(sub.getName());
            name.setText(Html.fromHtml(content));

            // The highlighted row and the others differ only in the lower strip's background.
            if (position == selectedPosition) {
                label.setTextColor(GlobalFunctions.colorForText());
                label.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                boxLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                upgHorizLayout.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
            }
            else {
                label.setTextColor(GlobalFunctions.colorForText());
                label.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                boxLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                upgHorizLayout.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
            }

            // The checkbox is shown but not clickable, so taps reach the strip's listener, which
            // toggles membership and then the box itself.
            if (isEditing) {
                box.setVisibility(View.VISIBLE);
                box.setClickable(false);

                boxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the final value captured at this bind. Recycled rows get a
                        // new listener on each bind, so it always matches the row shown.
                        final LVSubLogData la = elements.get(position);

                        if (selectedLogs.contains(la)) {
                            LVSublogsSelectionFragment.this.selectedLogs.remove(la);
                        }
                        else {
                            LVSublogsSelectionFragment.this.selectedLogs.add(la);
                        }

                        // Classifies the selection. uid -1 marks a log not yet tied to any user,
                        // which the code treats as unuploaded. A uid different from the current
                        // user marks another user's log. If two selected logs have different
                        // owners, the selection also counts as another user's. For example, two
                        // own logs with owners 5 and 7 make the second pass set
                        // containsOtherUserLog, and that flag never clears.
                        boolean shouldHide = false;
                        boolean containsUnuploadedLog = false;
                        boolean containsOtherUserLog = false;
                        boolean containsThisUserLog = false;
                        int carOwner = -1;
                        for (LVSubLogData elem : selectedLogs) {
                            LVLogData logElement = elem.getLogRef();
                            if ((logElement.getUid() != WebDataModel.getSharedInstance().getUser().getUid()) && (logElement.getUid() != -1)) {
                                containsOtherUserLog = true;
                            }
                            else {
                                containsThisUserLog = true;
                            }
                            if (logElement.getUid() == -1) {
                                containsUnuploadedLog = true;
                            }
                            if (carOwner != -1) {
                                if (carOwner != logElement.getOwner()) {
                                    containsThisUserLog = false;
                                    containsOtherUserLog = true;
                                }
                            }
                            else {
                                carOwner = logElement.getOwner();
                            }
                        }

                        // Share is offered only when every log is the user's own and no other-user
                        // condition was hit; otherwise the button offers Upload.
                        if (containsThisUserLog && (!containsOtherUserLog)) {
                            setShareButton(true);
                        }
                        else {
                            setShareButton(false);
                        }

                        // shouldHide ends up false only when the selection holds an unuploaded log
                        // and also another user's or a mixed-owner log. Inside the else branch
                        // containsUnuploadedLog is true, so the XOR is true exactly when
                        // containsOtherUserLog is false. Passing false to setNoLogSelected hides
                        // the share button.
                        if (!containsUnuploadedLog) {
                            shouldHide = true;
                        }
                        else if (containsUnuploadedLog) {
                            if (containsUnuploadedLog ^ containsOtherUserLog) {
                                shouldHide = true;
                            }
                        }

                        // With exactly one checked row, rename is wired and that row becomes
                        // currentLog. Otherwise currentLog is null, so rename and view handlers
                        // that test it do nothing.
                        if (LVSublogsSelectionFragment.this.selectedLogs.size() == 1) {
                            setRenameButton();
                            currentLog = selectedLogs.get(0);
                        }
                        else {
                            currentLog = null;
                        }

                        // currentLog must be set before this call, because setNoLogSelected reads
                        // it for a one-row selection and recomputes the share mode from its uid.
                        LVSublogsSelectionFragment.this.setDeleteButton();
                        LVSublogsSelectionFragment.this.setNoLogSelected(shouldHide);

                        // The box is toggled after the list change so that its state mirrors
                        // selectedLogs membership.
                        box.toggle();

                        if (box.isChecked()) {
                            boxLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                        }
                        else {
                            boxLayout.setBackgroundColor(GlobalFunctions.colorForBackground());
                        }
                    }
                });
            }
            else {
                // Outside edit mode the listener is removed, so taps reach the ListView's item
                // click handler instead.
                box.setVisibility(View.GONE);
                boxLayout.setOnClickListener(null);
                boxLayout.setClickable(false);
            }

            // Restores the checked state from selectedLogs, because a recycled row may carry
            // another row's state.
            box.setChecked(LVSublogsSelectionFragment.this.selectedLogs.contains(sub));

            if (box.isChecked()) {
                boxLayout.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            }

            // Both icons start hidden for each bind; the state checks below decide what this row
            // shows.
            LVSublogsSelectionFragment.this.cloudImage.setVisibility(View.GONE);
            shareImage.setVisibility(View.GONE);


            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
                LVSublogsSelectionFragment.this.cloudImage.setVisibility(View.VISIBLE);
            }

            // Share icon states: green for the user's own uploaded log, red for uid -1 (not
            // uploaded), and the red variant with its own explanation for another user's log.
            if (((element.getUid() == WebDataModel.getSharedInstance().getUser().getUid()) && (element.getUid() != -1))) {
                setShareImageGreen();
            }

            else {
                if (element.getUid() == -1) {
                    setShareImageRed();
                } else {
                    setShareImageGreenRed();
                }
            }

            // The final cloud decision: the icon is visible only for uploaded logs, using the
            // drawable that matches the display mode.
            if (element.isUploadedLog()) {
                setCloudImage();
            }
            else {
                LVSublogsSelectionFragment.this.cloudImage.setVisibility(View.GONE);
            }


            return rowView;
        }
    }

    /**
     * Layout top to bottom: title bar with More, the list with weight 1, a spacer line, the bottom
     * toolbar, and the empty-list label. The adapter is created before the list so the list can
     * bind immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setBaseActivity((BaseActivity)getActivity());

        finalFrame = new FrameLayout(getBaseActivity());

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        moreButton = new Button(getBaseActivity());
        moreButton.setText(R.string.more_string);
        // Clears any tap highlight, then enters edit mode. Nothing happens if the action mode is
        // already active.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "More Button Pressed");
                if (mActionMode == null){
                    selectedPosition = -1;

                    table.invalidateViews();
                    adapter.notifyDataSetChanged();

                    initToolBarView();

                    v.setSelected(true);
                }
            }
        });

        LinearLayout mainTabBar = GlobalFunctions.createTitleBarWithButtonRight(getBaseActivity(), getResources().getString(R.string.logs), moreButton, false);

        warningLabel = new TextView(getBaseActivity());
        warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        warningLabel.setGravity(Gravity.CENTER);
        warningLabel.setText(getString(R.string.lv_no_logs));
        warningLabel.setTextSize(30);
        warningLabel.setTextColor(GlobalFunctions.colorForText());

        adapter = new LVSubLogSelectionAdapter(getBaseActivity());
        table = GlobalFunctions.createListView(getBaseActivity());
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // A tap makes this sublog current, highlights it, asks the car model to refresh the graph
        // view, and replaces the selection with this one log so delete and share act on it. It
        // then rebuilds the bottom toolbar.
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View v, int position, long id) {
                isQuitting = false;

                currentLog = elements.get(position);

                table.invalidate();
                LVSublogsSelectionFragment.this.adapter.notifyDataSetChanged();

                selectedPosition = position;

                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    LVSublogsSelectionFragment.this.adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }

                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.REQUEST_REFRESH_GRAPH_VIEW);

                tab.setVisibility(View.VISIBLE);

                // Clearing first ensures that checks left over from an earlier edit session are
                // not uploaded or deleted with the tapped log.
                selectedLogs.clear();
                selectedLogs.add(currentLog);

                setTabItems();
            }
        });

        table.setOnItemLongClickListener(longClick);

        layout.addView(mainTabBar);
        layout.addView(table);

        tab = new ToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.BOTTOM);

        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        layout.addView(tab);
        layout.addView(warningLabel);

        // Reads elements, so setVinList must have been called before the view is created.
        warningLabel.setVisibility(elements.isEmpty() ? View.VISIBLE : View.GONE);

        finalFrame.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        finalFrame.addView(layout);

        return finalizeFragment(finalFrame);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the share screen with a sharing code: the selected logs are uploaded with it.
        if (isReadyToUpload && !isUploading) {
            // isUploading is set before the chain starts, so a further resume during the upload
            // cannot start a second chain.
            isUploading = true;
            upload();
        }
        else if (!isUploading && backupUser != null) {
            WebDataModel.getSharedInstance().setUser(backupUser);
            backupUser = null;
        }
    }

    /**
     * Clears the selected live values and currentLog. On non-phone layouts with a caller, it
     * switches to the caller itself and returns IGNORE. Otherwise it lets the framework switch
     * back.
     */
    @Override
    public BaseBackAction onBackPressed() {
        getBaseActivity().bottomOnScreen(false);
        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
        currentLog = null;
        table.invalidateViews();
        adapter.notifyDataSetChanged();

        if ((getCaller() != null) && (getBaseActivity().getModel() != BaseModel.PHONE)) {
            getBaseActivity().switchFragment(this.getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        }

        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Enters edit mode. It highlights More, hides the bottom toolbar, and starts an action mode
     * whose custom view holds a hint label and new delete, rename and share buttons. Those buttons
     * replace the fields on each call. setNoLogSelected(true) hides all three when nothing is
     * selected; a selection left by an earlier tap keeps its buttons.
     */
    private void initToolBarView(){
        moreButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
        moreButton.setTextColor(Color.WHITE);

        tab.setVisibility(View.GONE);
        isEditing = true;
        selectedPosition = -1;
        mActionMode = getActivity().startActionMode(mActionModeCallback);

        noLogSelecetedLabel = new TextView(getBaseActivity());
        noLogSelecetedLabel.setText(getResources().getString(R.string.select_log_options));
        noLogSelecetedLabel.setTextSize(14);

        deleteButton = new Button(getBaseActivity());
        renameButton = new Button(getBaseActivity());
        shareButton = new Button(getBaseActivity());

        ToolBarView topTabBar = new ToolBarView(getBaseActivity());
        topTabBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topTabBar.addView(noLogSelecetedLabel);
        topTabBar.addButton(deleteButton);
        topTabBar.addButton(renameButton);
        topTabBar.addButton(shareButton);

        topTabBar.setBackground(null);

        topTabBar.setGravity(Gravity.CENTER_VERTICAL);

        mActionMode.setCustomView(topTabBar);

        setNoLogSelected(true);

        adapter.notifyDataSetInvalidated();
        table.invalidate();
    }

    /**
     * Runs when the HUD task reports done. Unless an upload just finished, it emails the log
     * chosen in LVLogSelectionFragment, attaching graphImage.pdf when that file exists.
     */
    @Override
    public void notifyListener(GapQueryData data) {
        if (data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            if (!isReadyToUpload) {
                // This local shadows the static sublog field and is the parent log from the log
                // selection screen.
                LVLogData currentLog = LVLogSelectionFragment.getLog();

                String header = "";
                // The VIN is replaced by a hidden-VIN notice when the user setting or hideVin asks
                // for it. The same test also keeps the VIN out of the subject line.
                if (GlobalFunctions.userWantsVINHidden() || hideVin) {
                    header += String.format(Locale.getDefault(), "%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), getResources().getString(R.string.email_vin_hidden_user_settings));
                }
                else {
                    header += String.format(Locale.getDefault(), "%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), currentLog.getVin());
                }

                VinData vin = VinData.createVin(currentLog.getVin());
                header += String.format(Locale.getDefault(), "%s: %s <br/>", getResources().getString(R.string.email_content_model), vin.vehicleDisplayName());

                String content = "<p>" + header;
                content += String.format(Locale.getDefault(), "%s %s %s %s<br/>", getResources().getString(R.string.email_content_singular_log), currentLog.getLogName(), getResources().getString(R.string.email_content_log), currentLog.getDateString());
                DeviceSaveData savedData = CarDataModel.getSharedInstance().getCurrentlySavedData();
                // Falls back to the newer saved data. If both are null, the tool name stands in
                // for the device firmware name in the footer.
                if (savedData == null) {
                    savedData = CarDataModel.getSharedInstance().getNewerSavedData();
                }
                content += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), savedData == null ? GlobalFunctions.customSettings.TOOLNAME() : savedData.getDeviceFirmName());

                TextView contentTopField = new TextView(getBaseActivity());
                contentTopField.setText(Html.fromHtml(content));

                // Starts as plain text. The type switches to application/pdf only when the PDF is
                // attached.
                Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                String subject = getResources().getString(R.string.email_subject_log_pdf);
                if (!(GlobalFunctions.userWantsVINHidden() || hideVin)) {
                    subject += String.format(Locale.getDefault(), " on %s", currentLog.getVin());
                }

                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(contentTopField.getText().toString()));
                intent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));

                File fileInMain = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "graphImage.pdf");

                if( fileInMain.exists()) {
                    GlobalFunctions.makeFileWorldReadable(fileInMain);
                    // Read permission lets the chosen mail app open the content URI from
                    // FileProvider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setType("application/pdf");
                    // The authority is the package name plus ".provider"; it must match the
                    // provider declared for the app, or getUriForFile throws.
                    Uri path = FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", fileInMain);
                    intent.putExtra(Intent.EXTRA_STREAM, path);
                }

                // If no app can handle the send, a toast is shown instead of the chooser.
                try {
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_chooser)));
                }
                catch (ActivityNotFoundException ex) {
                    Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                isReadyToUpload = false;
            }
        }
    }

    /**
     * Redraws the rows for ECU, fault and new-sublog events so their content is rebuilt.
     */
    @Override
    public void notifyCar(CarEvent event) {
        if ((event == CarEvent.ECU_FOUND) || (event == CarEvent.FAULT_CHANGED)) {
            table.invalidateViews();
            adapter.notifyDataSetChanged();
        }
        if (event == CarEvent.NEW_SUBLOG_CREATED) {
            table.invalidateViews();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // The response body is the new server id of the parent log. It is stored on the log and
        // copied into the sublog's log id, and both lists are saved. filesSent is not advanced, so
        // uploadLogs processes the same sublog again, now carrying that id. A body that does not
        // parse is logged and the chain goes on.
        if (data.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String response = data.getCurrentFile().getUTF8();
                try {
                    int id = Integer.parseInt(response);
                    LVSublogsSelectionFragment.currentLog.getLogRef().setLogId(id);
                    currentLog.setLogID(id);
                    CarDataModel.getSharedInstance().saveLogList();
                    CarDataModel.getSharedInstance().saveSublogList();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                uploadLogs();
            }
            else if (data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
                Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
                filesSent++;
                uploadLogs();
            }
        }

        // The body is the sublog's own server id, stored on currentLog. Then the chain moves to
        // the next sublog.
        if (data.getCommandString().equalsIgnoreCase("sublogUpload")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String response = data.getCurrentFile().getUTF8();
                try {
                    int id = Integer.parseInt(response);
                    LVSublogsSelectionFragment.currentLog.setID(id);
                    CarDataModel.getSharedInstance().saveSublogList();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                filesSent++;
                uploadLogs();
            }
            else if (data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
                Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
                filesSent++;
                uploadLogs();
            }
        }

        // Valid and failed final replies both advance the chain; the result is not checked.
        if (data.getCommandString().equalsIgnoreCase("appSubLogNewSharing")) {
            if (data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
                filesSent++;
                uploadLogs();
            }
        }

        // The body is the name the server stored, applied to the sublog remembered in renamingLog
        // and then saved. A failed reply only shows a connection warning, and the local name is
        // unchanged.
        if (data.getCommandString().equalsIgnoreCase("appOnlineSubLogsUpdateName")) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String response = data.getCurrentFile().getUTF8();
                renamingLog.setName(response);
                CarDataModel.getSharedInstance().saveSublogList();
                table.invalidate();
                adapter.notifyDataSetInvalidated();
            }
            else if (data.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
                final CustomDialog newDialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);

                newDialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        newDialog.dismiss();
                    }
                });

                newDialog.create();
            }
        }
    }

    /**
     * Callback from the share screen. It stamps the generated code on every selected sublog, flags
     * the upload, and switches back, so onResume starts the chain.
     */
    @Override
    public void generatedSharingCode(String sharedCode) {
        for (LVSubLogData elem : this.selectedLogs) {
            elem.setSharingCode(sharedCode);
        }

        isReadyToUpload = true;
        getBaseActivity().switchFragment(this, BaseDestination.LEFT_FULL, BaseDirection.BACK);
    }


    /**
     * Rewires the button on each selection change; the listener always renames currentLog.
     */
    private void setRenameButton() {
        renameButton.setText(R.string.rename);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameLog();
            }
        });
    }

    private void setDeleteButton() {
        deleteButton.setText(R.string.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryDeleteLogs();
            }
        });
    }

    /**
     * Acts on the row last bound in getView via the cloudImage field, choosing the dark or light
     * drawable.
     */
    private void setCloudImage() {
        if (!GlobalFunctions.useLightDisplayMode()) {
            cloudImage.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.cloud_upload));
        }
        else {
            cloudImage.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.cloud_upload_light));
        }

        cloudImage.setVisibility(View.VISIBLE);
    }

    /**
     * Marks a log with uid -1 and wires a dialog that explains it. As in the other share-icon
     * helpers, the dialog closes on an outside touch but not on Back.
     */
    private void setShareImageRed() {
        shareImage.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.multi_user_red_red));
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.log_sharing_unknown_share_explanation), null, DialogButtons.CONTINUE);

                dialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                        dialog.dismiss();
                    }
                });

                dialog.setCancelableOnTouchOutside(true);
                dialog.setCancelableOnBack(false);
                dialog.create();
            }
        });

        shareImage.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the user's own uploaded log, with the can-share explanation.
     */
    private void setShareImageGreen() {
        shareImage.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.multi_user_green));
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.log_sharing_can_share_explanation), null, DialogButtons.CONTINUE);

                dialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                        dialog.dismiss();
                    }
                });

                dialog.setCancelableOnTouchOutside(true);
                dialog.setCancelableOnBack(false);
                dialog.create();
            }
        });
        shareImage.setVisibility(View.VISIBLE);
    }

    /**
     * Marks another user's log, with the cannot-share explanation.
     */
    private void setShareImageGreenRed() {
        shareImage.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.multi_user_red));
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.log_sharing_cannot_share_explanation), null, DialogButtons.CONTINUE);

                dialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                        dialog.dismiss();
                    }
                });

                dialog.setCancelableOnTouchOutside(true);
                dialog.setCancelableOnBack(false);
                dialog.create();
            }
        });
        shareImage.setVisibility(View.VISIBLE);
    }

    /**
     * Share leads to exportLog, where recipients are chosen before uploading; otherwise Upload
     * leads to uploadOnly. The button is visible after this call, but setNoLogSelected may hide it
     * again. shareButton must already exist, created in initToolBarView or setTabItems.
     */
    private void setShareButton(boolean canShare) {
        shareButton.setText(R.string.share_title);
        shareButton.setVisibility(View.VISIBLE);

        if (canShare) {
            shareButton.setText(getResources().getString(R.string.share_title));
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportLog();
                }
            });
        }
        else {
            shareButton.setText(getResources().getString(R.string.upload_string));
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadOnly();
                }
            });
        }
    }

    /**
     * Resets the counter, shows the HUD with the total set to the selection size, and sends the
     * first request. For three logs the progress runs 0 to 3.
     */
    private void upload() {
        filesSent = 0;

        getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
        GapProtocolModel.getSingleton().setTitleString(getString(R.string.upload_string));
        GapProtocolModel.getSingleton().setTotalProgress(selectedLogs.size());
        GapProtocolModel.getSingleton().setProgress(0);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);
        uploadLogs();
    }

    /**
     * Shows the demo-mode notice; skipped when the fragment is no longer attached.
     */
    private void alertMessage() {
        if(getActivity() != null) {
            String demo = getBaseActivity().getString(R.string.demo_mode_feature_not_available);

            final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", demo, null, DialogButtons.CONTINUE);
            newDialog.setCancelableOnTouchOutside(false);
            newDialog.setContinueOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    newDialog.dismiss();//dismiss the dialog
                }
            });

            newDialog.create();
        }
    }

    /**
     * Used when both the log and the sublog already have server ids, so only the sharing code is
     * sent for the sublog at filesSent. Locale.CANADA keeps the digits ASCII whatever the device
     * locale.
     */
    private void refreshLogStatus() {
        LVSubLogData log = selectedLogs.get(filesSent);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", String.format(Locale.CANADA, "%d", log.getID()));
        params.put("sharingCode", log.getSharingCode());

        WebDataModel.getSharedInstance().requestCommand("appSubLogNewSharing", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Stores the sublog in renamingLog before sending, so the reply handler knows which sublog to
     * rename.
     */
    private void requestLogUpdateForLog(LVSubLogData element, String newName) {
        HashMap<String, String> params = new HashMap<>();

        params.put("id", String.format(Locale.CANADA, "%d", element.getID()));
        params.put("name", newName);
        renamingLog = element;

        WebDataModel.getSharedInstance().requestCommand("appOnlineSubLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Blocked in demo mode. It clears every selected sublog's sharing code and its log's. If the
     * user has the autoSharingWithTuner flag and the log has a nonzero owner, the code becomes
     * "<t" + owner + ">"; for example, owner 42 gives "<t42>". The chain starts only if none is
     * running.
     */
    private void uploadOnly() {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            alertMessage();
            return;
        }

        if (!isUploading) {
            for (LVSubLogData elem : this.selectedLogs) {
                elem.getLogRef().setSharingCode("");
                elem.setSharingCode("");

                if ((WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner")) && (elem.getLogRef().getOwner() != 0)) {
                    elem.getLogRef().setSharingCode(String.format(Locale.CANADA, "<t%d>", elem.getLogRef().getOwner()));
                    elem.setSharingCode(String.format(Locale.CANADA, "<t%d>", elem.getLogRef().getOwner()));
                }
            }
            isUploading = true;
            upload();
        }
    }

    /**
     * One step of the upload chain. A log with uid -1 is first assigned to the current user.
     * currentLog is set so the reply handlers write into this sublog, and the parent's server id
     * is copied into the sublog before saving. A log not yet uploaded goes through uploadNewLog. A
     * sublog with id -1 goes through uploadNewSubLog. Otherwise only refreshLogStatus runs.
     */
    private void uploadLogs() {
        GapProtocolModel.getSingleton().setProgress(filesSent);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
        if (filesSent < selectedLogs.size()) {
            LVSubLogData element = selectedLogs.get(filesSent);

            if (element.getLogRef().getUid() == -1) {
                element.getLogRef().setUid(WebDataModel.getSharedInstance().getUser().getUid());
            }
            currentLog = element;
            element.setLogID(element.getLogRef().getLogId());
            CarDataModel.getSharedInstance().saveSublogList();
            if (!element.getLogRef().isUploadedLog()) {
                uploadNewLog();
            }
            else {
                if (element.getID() == -1) {
                    uploadNewSubLog();
                }
                else {
                    refreshLogStatus();
                }
            }
        }
        else {
            // Past the last log, the HUD shows success with a Continue button. Its handler ends
            // the chain, restores any backed-up user, and redraws the list so the new icons show.
            GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
            GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.upload_success_string));
            GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isReadyToUpload = true;
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                    isUploading = false;
                    if (backupUser != null) {
                        WebDataModel.getSharedInstance().setUser(backupUser);
                        backupUser = null;
                    }
                    table.invalidate();
                    adapter.notifyDataSetInvalidated();
                }
            });
        }
    }

    /**
     * Zips the log file and the sublog's metadata and sends them with the log's details. With no
     * currentLog it returns without sending a request or advancing filesSent.
     */
    private void uploadNewLog() {
        LVSubLogData la = currentLog;

        if (la == null) {
            return;
        }

        // The zip holds two entries: data.plist, a byte copy of the log file, and metadata.plist,
        // the serialized sublog. On IOException the log counts as failed and the request below
        // is not sent.
        ExtraFileData logFile = new ExtraFileData(la.getLogRef().getFileName());
        byte[] logFileRawData = GlobalFunctions.openFileAsBytes(logFile.getFile());
        ExtraFileData dataPlist = new ExtraFileData("data.plist");
        GlobalFunctions.saveFileAsBytes(dataPlist.getFile(), logFileRawData);

        ExtraFileData metadataPlist = new ExtraFileData("metadata.plist");
        GlobalFunctions.saveFileAsSerializableData(metadataPlist.getFile(), la);

        ExtraFileData uploadZip = new ExtraFileData(String.format(Locale.CANADA, "%s.zip", la.getLogRef().getFileName()));
        File compressedFile = uploadZip.getFile();

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(compressedFile));

            ZipEntry entry;
            entry = new ZipEntry("data.plist");
            zos.putNextEntry(entry);
            zos.write(GlobalFunctions.openFileAsBytes(dataPlist.getFile()));
            zos.closeEntry();

            entry = new ZipEntry("metadata.plist");
            zos.putNextEntry(entry);
            zos.write(GlobalFunctions.openFileAsBytes(metadataPlist.getFile()));
            zos.closeEntry();

            zos.flush();
            zos.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            if (zos != null) {
                try {
                    zos.close();
                }
                catch (IOException ignored) {
                }
            }
            Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
            filesSent++;
            uploadLogs();
            return;
        }

        // The log date is a millisecond count in a string, converted to seconds. For example,
        // "5000" becomes "5". The fallback string is sent when parsing fails.
        String timeStamp = "1000000000";

        try {
            timeStamp = String.valueOf((int)(Long.parseLong(la.getLogRef().getDate()) / 1000));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "cloudLogUpload");
        params.put("time", timeStamp);
        params.put("uid", String.format(Locale.CANADA, "%d", la.getLogRef().getUid()));
        // The duration is cast to int, so any fraction is dropped.
        params.put("duration", String.format(Locale.CANADA, "%d", (int)la.getLogRef().getLogDuration()));
        params.put("logName", la.getLogRef().getLogName());
        params.put("vin", la.getLogRef().getVin());
        params.put("sharingCode", la.getSharingCode());
        params.put("owner", String.format(Locale.CANADA, "%d", la.getLogRef().getOwner()));

        // The reply arrives in notifyWeb under "cloudLogUpload"; the log record is passed with the
        // file.
        WebDataModel.getSharedInstance().sendFile(uploadZip, params, la.getLogRef(), "cloudLogUpload", this);
    }

    /**
     * Creates the sublog on the server under its parent's id, which uploadLogs copied into it. The
     * reply under "sublogUpload" carries the sublog's own id.
     */
    private void uploadNewSubLog() {
        LVSubLogData la = LVSublogsSelectionFragment.currentLog;

        HashMap<String, String> params = new HashMap<>();

        params.put("command", "sublogUpload");

        params.put("logId", String.format(Locale.CANADA, "%d", la.getLogID()));
        params.put("startTime", String.format(Locale.CANADA, "%d", LVSublogsSelectionFragment.currentLog.getStartTime()));
        params.put("endTime", String.format(Locale.CANADA, "%d", LVSublogsSelectionFragment.currentLog.getEndTime()));
        params.put("name", LVSublogsSelectionFragment.currentLog.getName());
        params.put("sharingCode", LVSublogsSelectionFragment.currentLog.getSharingCode());

        WebDataModel.getSharedInstance().requestCommand("sublogUpload", WebEvent.WEB_GOT_REGISTRATION, LVSublogsSelectionFragment.currentLog, params, this);
    }

    /**
     * Blocked in demo mode. Otherwise it opens the share screen with this fragment as caller and
     * sharing delegate.
     */
    private void exportLog() {
        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            alertMessage();
            return;
        }

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");

        // Any selected log with uid -1 makes the current user be backed up and replaced via
        // loadMainUserData(-1). The Continue handler in uploadLogs, or onResume when no code was
        // generated, restores it.
        boolean shouldUnregister = false;
        int owner = -1;
        for (LVSubLogData elem : this.selectedLogs) {
            if (elem.getLogRef().getUid() == -1) {
                shouldUnregister = true;
            }
            // Overwritten on each pass, so the owner passed on comes from the last selected
            // sublog. It is used only when greater than 0.
            owner = elem.getLogRef().getOwner();
        }

        if (shouldUnregister) {
            backupUser = WebDataModel.getSharedInstance().getUser();
            WebDataModel.getSharedInstance().loadMainUserData(-1);
        }

        ShareSelectionFragment fragment = new ShareSelectionFragment();
        fragment.setCaller(this);
        fragment.setReturnDestination(BaseDestination.LEFT);
        fragment.setShareFilter("ownerFiltered");
        if (owner > 0) {
            fragment.setOverriddenOwner(owner);
        }
        fragment.setSharingMode(13);
        fragment.setSharingDelegate(this);
        getBaseActivity().switchFragment(fragment, fragment.getReturnDestination(), BaseDirection.FORWARD);
    }

    /**
     * Asks for confirmation, then removes the sublogs from the saved list and from elements. The
     * outcome dialog depends on whether any removal succeeded, and the bottom toolbar is hidden
     * either way.
     */
    private void tryDeleteLogs() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");

        AlertDialog.Builder deleteWarningMessage = new AlertDialog.Builder(getBaseActivity());

        deleteWarningMessage.setTitle(getBaseActivity().getResources().getString(R.string.log_delete_title));
        deleteWarningMessage.setMessage(getBaseActivity().getResources().getString(R.string.log_delete_text));

        deleteWarningMessage.setPositiveButton(getBaseActivity().getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
                // With no checked logs, the single log chosen by tap is deleted. A sublog is a
                // range of its log and has no file of its own: the log's file stays. One success
                // is enough for the success dialog.
                if ((currentLog != null) || (selectedLogs.size() != 0)) {
                    if (selectedLogs.size() == 0) {
                        selectedLogs.add(currentLog);
                    }

                    boolean actionDone = false;

                    for (LVSubLogData element : selectedLogs) {
                        if (CarDataModel.getSharedInstance().getSavedSublogs().remove(element)) {
                            elements.remove(element);
                            actionDone = true;
                        }
                    }

                    if (actionDone) {
                        adapter.notifyDataSetChanged();
                        table.invalidateViews();
                        selectedPosition = -1;
                        CarDataModel.getSharedInstance().saveSublogList();
                        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();

                        AlertDialog.Builder deleteSuccessMessage = new AlertDialog.Builder(getBaseActivity());
                        deleteSuccessMessage.setMessage(getBaseActivity().getResources().getString(R.string.log_delete_success));
                        deleteSuccessMessage.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The selection is cleared only when this OK is pressed, so the
                                // removed sublogs stay in selectedLogs until then.
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                                dialog.cancel();
                                selectedLogs.clear();

                                adapter.notifyDataSetInvalidated();
                                table.invalidate();

                            }
                        });

                        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning log deletion worked");
                        deleteSuccessMessage.create().show();
                        // On non-phone layouts the bottom pane is replaced with an empty fragment,
                        // so a viewer of a deleted sublog does not stay on screen.
                        if (getBaseActivity().getModel() != BaseModel.PHONE) {
                            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                        }
                    }
                    else {
                        AlertDialog.Builder deleteErrorMessage = new AlertDialog.Builder(getBaseActivity());
                        deleteErrorMessage.setMessage(getBaseActivity().getResources().getString(R.string.log_delete_fail));
                        deleteErrorMessage.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                                dialog.cancel();
                            }
                        });

                        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning log deletion failed");
                        deleteErrorMessage.create().show();
                    }
                }
                adapter.notifyDataSetChanged();
                table.invalidateViews();
                tab.setVisibility(View.GONE);
            }
        });

        deleteWarningMessage.setNegativeButton(getBaseActivity().getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");
                dialog.dismiss();
            }
        });

        AppLogging.log(AppLogging.LOG_GUI, 1, "Warning deleteButton log");
        deleteWarningMessage.create().show();
    }

    /**
     * An empty name is ignored. A sublog with a server id (not -1) is renamed on the server, and
     * the name is applied when the reply comes. A local-only sublog is renamed and saved at once.
     * Both buttons hide the soft keyboard.
     */
    private void renameLog() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");

        AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
        alert.setTitle(getBaseActivity().getString(R.string.name_log_title));
        alert.setMessage(getBaseActivity().getString(R.string.new_log_name_description));

        final EditText input = new EditText(getBaseActivity());

        input.hasFocus();
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard and drops focus. Returning false leaves the default
                // editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoard(v, 0);
                    v.clearFocus();
                }
                else if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    if (getBaseActivity().getCurrentFocus() != null)
                        v.onKeyPreIme(event.getKeyCode(), event);
                }

                return false;
            }
        });

        alert.setView(input);

        alert.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String userInput = input.getText().toString();

                if (!userInput.equalsIgnoreCase("")){
                    if (currentLog != null) {
                        if (currentLog.getID() != -1) {
                            requestLogUpdateForLog(currentLog, userInput);
                        }
                        else {
                            currentLog.setName(userInput);
                            CarDataModel.getSharedInstance().saveSublogList();
                            table.invalidate();
                            adapter.notifyDataSetInvalidated();
                        }
                    }
                }
                if (input.hasFocus()) {
                    input.clearFocus();
                }

                InputMethodManager inputManager = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        alert.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (input.hasFocus()) {
                    input.clearFocus();
                }

                InputMethodManager inputManager = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Only a delay of 0 hides the keyboard; any other value does nothing.
     */
    private void hideKeyBoard(final View v, int delayTime) {
        InputMethodManager inputManager = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (delayTime == 0) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Rebuilds the bottom toolbar for the tapped sublog with View, Compare, Rename and Share or
     * Upload buttons. With no currentLog it stays empty. Compare appears only when comparing is
     * enabled and a log is already loaded in the car model.
     */
    private void setTabItems() {
        tab.removeAllButtons();

        if (currentLog == null) {
            return;
        }

        Button launchButton = new Button(getBaseActivity());
        launchButton.setVisibility(View.VISIBLE);

        launchButton.setText(getResources().getString(R.string.view));
        launchButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The overlay is added first. Loading runs on a worker thread, and loadViewScreen
                // posts back to the UI thread.
                createLoadingView();
                Thread theThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        viewLog();
                    }
                });

                theThread.start();
            }
        });

        Button addButton = new Button(getBaseActivity());
        addButton.setVisibility(View.VISIBLE);

        addButton.setText(getResources().getString(R.string.compare));
        addButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                createLoadingView();
                Thread theThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        addLog();
                    }
                });

                theThread.start();
            }
        });

        Button renameTabButton = new Button(getBaseActivity());
        renameTabButton.setText(R.string.rename);
        renameTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameLog();
            }
        });

        // A new button replaces the field, so setShareButton configures the one added to this
        // toolbar. The mode follows the uid: another user's uploaded log gets Upload.
        shareButton = new Button(getBaseActivity());
        shareButton.setVisibility(View.VISIBLE);
        if ((currentLog.getLogRef().getUid() != WebDataModel.getSharedInstance().getUser().getUid()) && (currentLog.getLogRef().getUid() != -1)) {
            setShareButton(false);
        }
        else {
            setShareButton(true);
        }

        tab.addButton(launchButton);
        launchButton.setTextSize(18);

        if (GlobalFunctions.customSettings.CAN_COMPARE_LOGS() && (CarDataModel.getSharedInstance().getSelectedLog() != null)) {
            tab.addButton(addButton);
            addButton.setTextSize(18);
        }

        tab.addButton(renameTabButton);
        renameTabButton.setTextSize(18);

        tab.addButton(shareButton);
        shareButton.setTextSize(18);

        tab.setPadding(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0);
        tab.setVisibility(View.VISIBLE);

        tab.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the action-mode buttons for the selection size. With none, all are hidden. With one,
     * delete, rename and share show, and the share mode comes from currentLog's uid. With several,
     * delete and share show and rename is hidden. A false mode then hides share whatever the size.
     */
    private void setNoLogSelected(boolean mode) {
        if (selectedLogs.size() == 0) {
            deleteButton.setVisibility(View.GONE);
            renameButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }
        else if (selectedLogs.size() == 1) {
            deleteButton.setVisibility(View.VISIBLE);
            setDeleteButton();

            renameButton.setVisibility(View.VISIBLE);
            setRenameButton();

            shareButton.setVisibility(View.VISIBLE);

            if ((currentLog.getLogRef().getUid() != WebDataModel.getSharedInstance().getUser().getUid()) && (currentLog.getLogRef().getUid() != -1)) {
                setShareButton(false);
            }
            else {
                setShareButton(true);
            }

        }
        else {
            deleteButton.setVisibility(View.VISIBLE);
            renameButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
        }

        if (!mode) {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the worker thread. It loads the sublog into the car model and then opens the viewer.
     */
    private void viewLog() {
        if (currentLog != null) {
            CarDataModel.getSharedInstance().loadSublog(currentLog);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed log " + currentLog.getName());
            loadViewScreen();
        }
    }

    /**
     * Loads the sublog as a ghost trace for comparison over the log already shown.
     */
    private void addLog() {
        if (currentLog != null) {
            CarDataModel.getSharedInstance().loadGhostSublog(currentLog);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed log " + currentLog.getName());

            loadViewScreen();
        }
    }

    /**
     * Posting to loadingView puts the fragment switch and overlay teardown on the UI thread. It
     * requires createLoadingView to have run first, or loadingView is null.
     */
    private void loadViewScreen() {
        loadingView.post(new Runnable() {
            @Override
            public void run() {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");

                isQuitting = false;

                if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                    getBaseActivity().bottomOnScreen(true);
                }

                LVDisplayFragment newFragment = new LVDisplayFragment();
                newFragment.setCaller(getThis());
                newFragment.hasLogs = true;
                newFragment.setCurrentLog(currentLog.getLogRef());
                LVEventViewController m = new LVEventViewController();
                newFragment.setElements(m.getElements());
                getBaseActivity().switchFragment(newFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                loadingView.getChildAt(0).clearAnimation();
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each call adds a new overlay over the layout. loadViewScreen later hides it but does not
     * remove it.
     */
    private void createLoadingView() {
        loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        finalFrame.addView(loadingView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
