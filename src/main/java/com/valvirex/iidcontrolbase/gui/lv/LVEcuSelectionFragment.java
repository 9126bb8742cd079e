/*
 * Shows a searchable list of ECUs that carry live values, with each row giving the ECU name, its
 * network name and how many of its live values are selected. Tapping a row stores that ECU as the
 * selected ECU in the shared CarDataModel and opens LVSelectionFragment. The fragment listens to
 * CarDataModel from onBeingBorn until onBeingKilled or a back press, and on logging, filter,
 * selection and favorite events it redraws the count title, the list and a toolbar. The toolbar
 * shows Reset, View and Trigger buttons according to mode and device, and is hidden when no live
 * value is selected. Back handling and onPause clear selections depending on the view mode, device
 * model and full-LV access, then switch to the matching fragment.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements CarDataListener so that CarDataModel can push events into notifyCar while the
 * fragment is registered.
 */
public class LVEcuSelectionFragment extends BaseFragment implements CarDataListener {

  private TextView titleLabel;
  private TextView warningLabel;
  private ToolBarView tab;
  private ListView table;
  private LVEcuSelectionAdapter adapter;
  private CustomSearchBox searchView;
  /**
   * Row position tapped last, or -1 for none; getView paints this row with the grey background,
   * and it is only set on non-phone models.
   */
  private int lastSelected;
  /**
   * Picks the adapter's source: getFullLVEcus when true, getEcusLV when false; it is read when the
   * adapter is built and in refreshElements, so it must be set before onCreateView to affect the
   * first list.
   */
  private boolean isFullLVList;

  public boolean isFullLVList() {
    return isFullLVList;
  }

  public void setFullLVList(boolean fullLVList) {
    isFullLVList = fullLVList;
  }

  /**
   * Sets the view name and shows the LV ecus list by default.
   */
  public LVEcuSelectionFragment() {
    // -1 matches no row position, so no row starts highlighted.
    lastSelected = -1;
    setViewName("Ecus");
    isFullLVList = false;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    setBaseActivity ((BaseActivity) this.getActivity());
    LinearLayout vBox = GlobalFunctions.createVerticalLayout (getBaseActivity());
    vBox.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout frame = GlobalFunctions.createTitleBar (getBaseActivity(),getResources().getString(R.string.live_value_ecus));

    table = GlobalFunctions.createListView (getBaseActivity());
    adapter = new LVEcuSelectionAdapter (getBaseActivity());

    tab = new ToolBarView (getBaseActivity());

    LinearLayout hBox = GlobalFunctions.createHorizontalLayout (getBaseActivity());

    titleLabel = new TextView (getBaseActivity());
    warningLabel = new TextView (getBaseActivity());
    TextView title = new TextView (getBaseActivity());

    titleLabel.setTextColor (GlobalFunctions.colorForText());
    titleLabel.setTextSize (24);
    titleLabel.setGravity(Gravity.CENTER);
    // Outside favorite editing the title shows the selected live value count against a fixed
    // maximum of 8, e.g. three selected gives "(3/8)"; in edit mode it shows the number of
    // permanent identifiers in the selected favorite, e.g. "(5)"; onResume and notifyCar repeat
    // this format.
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), 8));
    }else{
      titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().size()));
    }
    warningLabel = new TextView (getBaseActivity());
    warningLabel.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    warningLabel.setGravity (Gravity.CENTER);
    warningLabel.setText (getResources().getString(R.string.live_value_warning));
    warningLabel.setTextSize (30);

    title.setText(getResources().getString(R.string.ecu_list_title));
    title.setTextColor(GlobalFunctions.colorForText());
    title.setTextSize(17);
    title.setTypeface(GlobalFunctions.getRobotoFont(getBaseActivity(), Typeface.BOLD));
    title.setClickable(false);
    title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 35)));
    title.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
    title.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0);

    // The search box must exist before displayUpdate runs below, because displayUpdate sets its
    // visibility.
    searchView = this.setSearchBox();

    // Zero height with weight 1 lets the list fill whatever vertical space the header views and
    // toolbar leave.
    table.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    table.setAdapter (adapter);
    table.setDivider (null);
    table.setOnItemClickListener (new AdapterView.OnItemClickListener () {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        view.setSelected(true);
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // The ECU is stored only for a non-null entry, but LVSelectionFragment is opened in either
        // case.
        if (adapter.elements.get(position) != null) {
          CarDataModel.getSharedInstance().setSelectedEcu(adapter.elements.get(position));
          AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
        }
        getBaseActivity().switchFragment(new LVSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
        // On non-phone models the tapped position is kept so getView redraws that row with the
        // grey background.
        if(getBaseActivity().getModel() != BaseModel.PHONE) {
          lastSelected = position;
          adapter.notifyDataSetChanged ();
          table.invalidateViews();
        }
      }

    });
    // displayUpdate needs the table, labels, toolbar and search box created above, since it
    // changes visibility on all of them.
    this.displayUpdate();
    this.setTabItems();
    adapter.notifyDataSetChanged ();
    table.invalidateViews();

    tab.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
    tab.setGravity (Gravity.END);

    hBox.setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            GlobalFunctions.getDIP(getBaseActivity(), 44)
        )
    );
    hBox.setGravity(Gravity.END);

    // Child order from top to bottom: title bar, search box, count title, list header, list,
    // separator line, toolbar, warning label.
    vBox.addView(frame);
    vBox.addView(searchView);
    vBox.addView(titleLabel);
    vBox.addView(title);
    vBox.addView(table);
    vBox.addView(GlobalFunctions.createSpaceLine (getBaseActivity()));
    vBox.addView(tab);
    vBox.addView(warningLabel);

    // finalizeFragment wraps the layout, and the returned FrameLayout becomes the fragment's root
    // view.
    FrameLayout coreContainer = (FrameLayout) finalizeFragment(vBox);
    searchView.label.setText(getResources().getString(R.string.lv_search_placeholder));

    return coreContainer;
  }

  @Override
  public void onResume(){

    super.onResume();
    // Skips all refreshing while the activity reports it is rebooting.
    if (getBaseActivity().isRebooting()) return;

    if (getView() != null) {
      getView().setBackgroundColor (GlobalFunctions.colorForBackground());
    }
    // An empty model filter takes the search box out of edit mode.
    if(CarDataModel.getSharedInstance().getMainFilter().equals("")){
      searchView.setEditMode(false);
    }
    getView().invalidate();
    getView().requestLayout();

    // Redraws list rows, the toolbar and the title from current model state so counts match the
    // selection when the fragment comes back.
    adapter.notifyDataSetChanged ();
    table.invalidateViews();
    this.setTabItems();
    if(CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), 8));
    }else{
      titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().size()));
    }
  }

  @Override
  public void onPause(){

    super.onPause();
    // Hides the soft keyboard that the search box may have opened.
    InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

    // On non-phone models in favorite edit mode, a user without the "fullLV" flag has every live
    // value deselected and the mode reset to logging; the loop ends only because each toggle
    // removes the head of getSelectedLiveValues.
    if ((CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) && getBaseActivity().getModel() != BaseModel.PHONE) {
      if (!WebDataModel.getSharedInstance().getUser().boolForFlag("fullLV")) {
        while(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0 ){
          GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
        }
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
      }
    }
  }

  @Override
  public void onBeingBorn() {

    super.onBeingBorn();
    // Registration here is paired with removeListener in onBeingKilled, so notifyCar only runs
    // while the fragment is alive.
    CarDataModel.getSharedInstance().addListener(this);
  }

  @Override
  public void onBeingKilled(){

    super.onBeingKilled();
    CarDataModel.getSharedInstance().removeListener(this);
  }

  @Override
  public boolean backAllowed(){

    // In favorite edit mode without full LV, selections are cleared only through
    // setSelected(false), with no protocol toggle, and the mode is reset to logging.
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && !CarDataModel.getSharedInstance().hasFullLV()) {
      while(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0){
        CarDataModel.getSharedInstance().getSelectedLiveValues().get(0).setSelected(false);
      }

      CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
    }

    // On phones this fragment does the navigation itself and returns false; other models return
    // true and leave back handling to the caller.
    if (getBaseActivity().getModel() == BaseModel.PHONE) {

      getBaseActivity().switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
      return false;
    }

    return true;
  }

  @Override
  public BaseBackAction onBackPressed(){

    // In favorite edit mode without full LV the selection is cleared and listeners are told; the
    // view mode is not changed, so the branch at the end still opens LVFavoriteEditFragment.
    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && !CarDataModel.getSharedInstance().hasFullLV()) {

      while(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0){
        CarDataModel.getSharedInstance().getSelectedLiveValues().get(0).setSelected(false);
      }

      CarDataModel.getSharedInstance().notifyListeners(CarEvent.LV_SELECTION_CHANGED);
    }else{
      // In the other modes an active save logging is stopped before leaving.
      if (CarDataModel.getSharedInstance().isLoggingForSave()){
        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
      }
    }

    // Unregisters before switching fragments so this fragment gets no further events.
    CarDataModel.getSharedInstance().removeListener(this);

    // While logging for save is still active no fragment switch happens, yet IGNORE is returned
    // all the same. Otherwise, for example, edit mode with full LV goes to
    // LVMainSelectionFragment, edit mode without full LV goes to LVFavoriteEditFragment, and
    // logging mode goes to LVFavoriteSelectionFragment.
    if(!CarDataModel.getSharedInstance().isLoggingForSave()) {

      if (getBaseActivity().getModel() == BaseModel.PHONE) {

        // Phones drop every selected live value through the protocol toggle; the loop relies on
        // each toggle removing the head entry.
        while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
          GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
        }
      }
      if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
        if (CarDataModel.getSharedInstance().hasFullLV()) {
          getBaseActivity().switchFragment(new LVMainSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        } else {
          getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        }
      } else {
        getBaseActivity().switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
      }
    }

    return BaseBackAction.IGNORE;
  }

  @Override public BaseFragment getPreviousFragment(){
    return new LVFragment();
  }

  @Override
  public void notifyCar(CarEvent event) {

    // These events can change logging state and the filtered list, so displayUpdate recomputes
    // visibility before the list is redrawn; nothing happens without a view.
    if ((event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE || event == CarEvent.FILTER_CHANGED) && getView() != null){

      this.displayUpdate();
      getView().invalidate();
      getView().requestLayout();
      adapter.notifyDataSetChanged ();
      table.invalidateViews();
    }
    // Selection changes outside favorite editing update the "(n/8)" title, and the view is redrawn
    // only when it exists.
    if(event == CarEvent.LV_SELECTION_CHANGED && CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES){
      titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), 8));
      if (getView() != null) {
        getView().invalidate();
        getView().requestLayout();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        this.setTabItems();
      }
    }
    if (event == CarEvent.LV_FAVORITE_ADDED || event == CarEvent.LV_FAVORITE_REMOVE) {
      // Refresh the title in the ecus list when favorites are changed in edit mode
      titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getBaseActivity().getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().size()));
      if (getView() != null) {
        getView().invalidate();
        getView().requestLayout();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        this.setTabItems();
      }
    }
  }

  /**
   * Counts the selected live values of one ECU, e.g. five values with two selected returns 2,
   * which getView shows as "Name (2)".
   */
  private int numberOfSelectedLVForEcu(EcuData data){

    int selectedCount = 0;
    for(int i = 0; i < data.getLiveValues().size(); i++){
        ValueData currentValue = data.getLiveValues().get(i);
        if(currentValue.isSelected()){
            selectedCount++;
        }
    }
    return selectedCount;
  }

  /**
   * Adapter over the ECU list held by CarDataModel; rows are addressed by position, and the click
   * handler reads elements directly.
   */
  private class LVEcuSelectionAdapter extends BaseAdapter {

    private Context ctx;
    private ArrayList<EcuData> elements;
    private LVEcuSelectionAdapter(Context context) {

      ctx = context;
      // Stores the list reference returned by the model; refreshElements fetches it again after
      // the filter changes.
      elements = isFullLVList ? CarDataModel.getSharedInstance().getFullLVEcus() : CarDataModel.getSharedInstance().getEcusLV();
    }

    private void refreshElements (){

      elements = isFullLVList ? CarDataModel.getSharedInstance().getFullLVEcus() : CarDataModel.getSharedInstance().getEcusLV();
    }

    @Override
    public int getCount() {
      return elements.size();
    }

    @Override
    public Object getItem(int position) {
      return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; the click handler works from position, not id.
      return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

      // Builds a row only when no recycled view is passed in: a horizontal line holding a vertical
      // stack of ECU name and network name, followed by an arrow image.
      if (view == null) {

        LinearLayout lineDecorator = GlobalFunctions.createHorizontalLayout (ctx);
        lineDecorator.setLayoutParams (new AbsListView.LayoutParams (AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 50)));

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams (AbsListView.LayoutParams.MATCH_PARENT, 0, 1);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams (GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
        LinearLayout.LayoutParams valueNameParams = new LinearLayout.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0, 1);

        buttonParams.setMargins (GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
        separatorParams.setMargins (GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 8), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 8));
        valueNameParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);

        TextView ecuNameLabel = GlobalFunctions.createLabel (ctx, 18, Gravity.CENTER_VERTICAL, "");
        ecuNameLabel.setTypeface (GlobalFunctions.getRobotoFont (getActivity(), Typeface.BOLD));
        ecuNameLabel.setLayoutParams(buttonParams);

        TextView typeName = GlobalFunctions.createLabel (ctx, 16, Gravity.CENTER_VERTICAL, "");
        typeName.setBackgroundColor (Color.TRANSPARENT);
        typeName.setLayoutParams(valueNameParams);

        LinearLayout names = GlobalFunctions.createVerticalLayout(ctx);
        names.setLayoutParams (new LinearLayout.LayoutParams (0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        names.addView(ecuNameLabel);
        names.addView(typeName);

        ImageView cellSeparator = new ImageView (ctx);
        // The dark or light arrow icon is chosen from the display mode.
        if (!GlobalFunctions.useLightDisplayMode()) {
          cellSeparator.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
        }else{
          cellSeparator.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
        }

        cellSeparator.setLayoutParams (separatorParams);
        lineDecorator.addView(names);
        lineDecorator.addView (cellSeparator);

        view = GlobalFunctions.createTableDecorator (ctx, lineDecorator);
      }

      GlobalFunctions.updateLineDecorator (getBaseActivity(), (LinearLayout) view, position, getCount());
      // These lookups expect the row built above inside the table decorator at child 1, with the
      // name stack first, ECU label first and network label second.
      LinearLayout content = (LinearLayout) ((LinearLayout) view).getChildAt(1);
      LinearLayout names = (LinearLayout) content.getChildAt(0);
      TextView ecuNameLabel = (TextView) names.getChildAt(0);
      TextView typeName = (TextView) names.getChildAt(1);

      // Only the row at lastSelected gets the grey background; all others get the greyest
      // background.
      if (lastSelected != position) {
        content.setBackgroundColor (GlobalFunctions.colorForGreyestBackground());
      } else {
        content.setBackgroundColor (GlobalFunctions.colorForGreyBackground());
      }

      EcuData data = elements.get(position);

      int selectedItems = numberOfSelectedLVForEcu(data);
      typeName.setText(EcuNetwork.getEnumName(data.getEcuNetwork()));

      // Both branches set text and colours because a recycled row still carries the previous row's
      // state; ECUs with selections show the count in the selected text colour.
      if (selectedItems > 0) {
        ecuNameLabel.setText(String.format(Locale.getDefault(),"%s (%d)", data.getEcuName(), selectedItems));
        ecuNameLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        typeName.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
      } else {
        ecuNameLabel.setText(data.getEcuName());
        ecuNameLabel.setTextColor(GlobalFunctions.colorForText());
        typeName.setTextColor(GlobalFunctions.colorForText());
      }

      return view;
    }
  }

  /**
   * Display the LVDisplayFragment
   */
  private void viewValues () {

    // Opens the display fragment in live value viewing mode, entering from the bottom.
    LVDisplayFragment fragment = new LVDisplayFragment();
    fragment.setViewingLiveValues (true);
    getBaseActivity().switchFragment (fragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
  }

  /**
   * Reset the selection of the live values
   */
  private void resetSelection() {

    // Keeps the soft keyboard hidden while selections are reset.
    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // Outside favorite editing each live value is deselected through the protocol toggle, the
    // model is marked as cleared and a selection change is announced; each loop pass must remove
    // the head entry or the loop never ends.
    if(CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
      while(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0 ) {
        GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
      }
      CarDataModel.getSharedInstance().setHasClearedLVs(true);
      CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
    }else{
      // In favorite edit mode values are only deselected locally, their permanent identifiers are
      // removed from the selected favorite, and the favorite file is saved after listeners are
      // told.
      while(CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0 ) {
        ValueData value = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
        value.setSelected(false);
        CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().remove(value.getPermanentIdentifier());
      }
      CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
      CarDataModel.getSharedInstance().saveFavoriteFile();
    }
  }

  /**
   * @param text the new search text
   */
  @Override
  public void searchViewTextChanged(String text) {

    // The filter is stored first and the adapter's list is fetched again before FILTER_CHANGED is
    // sent, so notifyCar redraws rows from the filtered list.
    CarDataModel.getSharedInstance().setMainFilter(text);
    adapter.refreshElements();
    searchView.setLayoutItems();
    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
  }

  /**
   * Set the ToolBar items based on the live values selected. If there is no item selected, hide the ToolBar
   */
  private void setTabItems() {
    // Buttons are rebuilt from scratch on each call, so repeated calls from resume and events do
    // not stack duplicates.
    tab.removeAllButtons();
    if(CarDataModel.getSharedInstance().getSelectedLiveValues().size() != 0) {
      this.tab.setVisibility(View.VISIBLE);
      Button view = new Button(this.getBaseActivity());
      Button reset = new Button(this.getBaseActivity());
      Button trigger = new Button(this.getBaseActivity());

      view.setText(getResources().getString(R.string.view));
      reset.setText(getResources().getString(R.string.live_value_reset));
      trigger.setText(getResources().getString(R.string.trigger_string));

      view.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
          viewValues();
        }
      });

      reset.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reset All");
          resetSelection();
        }
      });

      trigger.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
          searchView.requestLayout();
          getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
      });

      // Reset appears only with multiple-ECU settings, and View only on phones outside favorite
      // editing; Trigger is added in this branch. For example, a tablet in logging mode with two
      // selected values and multiple ECUs shows Reset and Trigger.
      if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS()) {
        this.tab.addButton(reset, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
      }
      if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && getBaseActivity().getModel() == BaseModel.PHONE) {
        this.tab.addButton(view, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
      }
      if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
        this.tab.addButton(trigger, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
      }
    }else{
      this.tab.setVisibility(View.GONE);
    }
  }

  private void displayUpdate(){

    // During save logging the list, title, toolbar and search box are hidden and only the warning
    // shows; otherwise they return, and setTabItems hides the toolbar again when nothing is
    // selected.
    if(CarDataModel.getSharedInstance().isLoggingForSave()){
      table.setVisibility(View.GONE);
      titleLabel.setVisibility(View.GONE);
      tab.setVisibility(View.GONE);
      searchView.setVisibility(View.GONE);
      warningLabel.setVisibility(View.VISIBLE);
    }else{
      table.setVisibility(View.VISIBLE);
      titleLabel.setVisibility(View.VISIBLE);
      tab.setVisibility(View.VISIBLE);
      searchView.setVisibility(View.VISIBLE);
      warningLabel.setVisibility(View.GONE);
      this.setTabItems();
    }
  }
}
