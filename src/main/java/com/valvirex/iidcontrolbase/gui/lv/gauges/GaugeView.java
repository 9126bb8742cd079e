/*
 * Displays one gauge as an Android ViewGroup with three kinds of children: a touch-target image,
 * the visual element views built from the gauge's current definition, and nested child gauges
 * loaded through CarDataModel that share this gauge's saved settings. Construction builds these
 * children and links each child gauge back to this one as its parent. It then calls
 * reloadSettings, which binds a value from the saved state; setValue filters that value by the
 * definition's value type, builds its display rules, and passes both down to children of type
 * "inherit". onMeasure evaluates the definition with a setting map built from the saved settings,
 * maps positions into pixels, and onLayout places children at those rects. updateValues refreshes
 * the value, fires triggers on tagged views and recurses, while taps open a value-selection slider
 * whose choice comes back through the ElementSelectorDelegate callbacks.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeContentDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualElementData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.map.MapValueSelectionFragment;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GaugeView extends ViewGroup implements ElementSelectorDelegate {
   private BaseActivity baseActivity;
   private GaugeData gaugeData;
   private GaugeDefinitionData gaugeDefinitionData;
   /**
    * Live value currently bound to this gauge; it stays null when none was saved or when setValue
    * rejected the offered value for this gauge's value type.
    */
   private ValueData value;
   /**
    * Display rules for the bound value (min, max, min interval, multiplier, max decimals), rebuilt
    * by setValue; reloadSettings sets an empty definition when no saved entry exists.
    */
   private GaugeValueDefinitionData valueData;
   private GaugeContentDefinitionData gaugeContentDefinitionData;

   private GRect outerRect; //outer rect relative to size parent
   /**
    * Pixel rect of the tap area, computed in onMeasure from the values' touch rect scaled into
    * outerRect; it keeps its last values when no touch rect exists.
    */
   private GRect selectRect;

   /**
    * The same instance is handed to every child gauge, so all gauges in one tree read and write
    * one saved-settings object.
    */
   private SavedGaugeSettings saveState;
   private boolean isEditingMode;

   // Layout cached elements
   private ImageView selectView;
   private ArrayList<GaugeVisualView> visualViews;
   private ArrayList<GaugeView> childGaugeViews;

   /**
    * Visual views keyed by their visual id, including views nested inside GaugeLayoutView
    * children, but not views belonging to child gauges.
    */
   private HashMap<String, GaugeVisualView> visualViewsDico;
   private GestureDetector gestureDetector;

   /**
    * Null for a root gauge; the parent sets it once the child has been built, so a child acts as a
    * root during its own construction.
    */
   private GaugeView parentGaugeView;

   private GaugeViewSettingEvent gaugeEventListener;

   /**
    * Set false in the constructor and true only at the end of finishInit, so updateValues ignores
    * calls made while children are still being built.
    */
   private boolean isProperlyInited=false;
   /**
    * Fragment opened by the last gaugeSelected call; notifyNewElementSelected reads the chosen
    * gauge back from it.
    */
   private MapValueSelectionFragment valueSelectionFragment;

   public GaugeView(Context context, GaugeData gaugeData, SavedGaugeSettings saveState) {
      super(context);

      // The context must be a BaseActivity, or this cast throws ClassCastException.
      baseActivity = (BaseActivity)context;
      this.gaugeData = gaugeData;
      this.saveState = saveState;
      isProperlyInited=false;
      finishInit();
   }

   private void finishInit(){
      visualViewsDico = new HashMap<>();

      childGaugeViews = new ArrayList<>();

      // The definition is read once here; the rest of this class never reads gaugeData's current
      // definition into this field again.
      gaugeDefinitionData = gaugeData.getCurrentDefinition();

      outerRect = new GRect();
      selectRect = new GRect();

      // This detector only receives events passed to it by the select view's touch listener, so
      // taps and long presses are recognized only inside selectRect.
      gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
         @Override
         public void onLongPress(MotionEvent e) {
            onGaugeLongPress();
         }

         @Override
         public boolean onSingleTapUp(MotionEvent e) {
            onGaugeSingleTapUp();
            return true;
         }
      });

      // build and add select view
      selectView = new ImageView(getBaseActivity());

      selectView.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            return onSelectViewTouch(event);
         }
      });

      // The select view is attached only when the gauge has its own values (not "inherit") with a
      // touch rect, yet it is still measured and laid out in every pass.
      if (gaugeDefinitionData.getValues() != null && !gaugeDefinitionData.getValues().getType().equals("inherit") && gaugeDefinitionData.getValues().getTouch() != null) {
         this.addView(selectView);
      }

      // build and add visual views
      visualViews = new ArrayList<>();

      if (gaugeDefinitionData.getVisuals() != null) {
         for (GaugeVisualElementData eachVisualData : gaugeDefinitionData.getVisuals().getChildren()) {
            GaugeVisualView eachVisualView = eachVisualData.createViewForData(this.getBaseActivity(), this);

            // Each visual view is initialized before it is stored and registered, so lookups by id
            // never return an uninitialized view.
            eachVisualView.initialize();

            visualViews.add(eachVisualView);

            // Registers this view and, through recursion, every view nested in layout views,
            // making them reachable through viewWithID.
            addToGaugeViewDico(eachVisualView);

            this.addView(eachVisualView);
         }
      }

      for (GaugeData childGaugeData : gaugeDefinitionData.getSubGauges()) {
         // The child gets this gauge's saveState, so its saved value lookups use the same store
         // keyed by each child's own save id.
         GaugeView childGaugeView = CarDataModel.getSharedInstance().loadGaugeView(this.getBaseActivity(), childGaugeData, saveState);

         childGaugeViews.add(childGaugeView);

         this.addView(childGaugeView);

         childGaugeView.setParentGaugeView(this);
      }

      // load or initialize saved state
      reloadSettings();
      isProperlyInited=true;
   }


   public void reloadSettings(){
      // Saved entries are keyed by the definition's save id; the stored value index is resolved to
      // a ValueData through CarDataModel and then filtered by setValue, which can still leave
      // value null.
      SavedGaugeValueData savedValueData = saveState.value(gaugeDefinitionData.getSaveID());

      if (savedValueData != null) {
         int valueIndex = savedValueData.getValueIndex();

         setValue(CarDataModel.getSharedInstance().getValueDataForIndex(valueIndex));
      }
      else {
         valueData = new GaugeValueDefinitionData();
      }
   }


   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Expressions are re-evaluated on every measure pass with the current settings, including
      // the hasInterval flag, before any geometry is read.
      HashMap<String, GapExpressionSetting> settingDico = buildSettingDico();

      gaugeDefinitionData.evaluate(settingDico);

      if (valueData != null) {
         valueData.evaluate(settingDico);
      }

      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);

      // A root gauge's position is read in units of 100 on both axes, and a child's in its
      // parent's definition size; for example, a root pos x=25, width=50 on an 800 px spec gives
      // x=200 and width=400.
      float superWidth = (parentGaugeView == null) ? 100 : parentGaugeView.gaugeDefinitionData.getSize().width;
      float superHeight = (parentGaugeView == null) ? 100 : parentGaugeView.gaugeDefinitionData.getSize().height;

      outerRect.x = ( gaugeDefinitionData.getPos().x / superWidth ) * width;
      outerRect.y = ( gaugeDefinitionData.getPos().y / superHeight ) * height;
      outerRect.width = ( gaugeDefinitionData.getPos().width / superWidth ) * width;
      outerRect.height = ( gaugeDefinitionData.getPos().height / superHeight ) * height;

      // Fixed ratio shrinks the longer side to the definition's aspect ratio and centers it. For
      // example, outer 400x100 with size 200x100 gives 4 >= 2, tempWidth = 100/100*200 = 200, x
      // moves by (400-200)/2 = 100, and width becomes 200.
      if (gaugeDefinitionData.isFixedRatio()) {
         if ((outerRect.width / outerRect.height) >= (gaugeDefinitionData.getSize().width / gaugeDefinitionData.getSize().height)) {
            float tempWidth = (outerRect.height / gaugeDefinitionData.getSize().height) * gaugeDefinitionData.getSize().width;

            outerRect.x += (outerRect.width - tempWidth) / 2;
            outerRect.width = tempWidth;
         }
         else {
            float tempHeight = (outerRect.width / gaugeDefinitionData.getSize().width) * gaugeDefinitionData.getSize().height;

            outerRect.y += (outerRect.height - tempHeight) / 2;
            outerRect.height = tempHeight;
         }
      }

      // The gauge claims the full spec size; its content is confined to outerRect inside it.
      setMeasuredDimension(width, height);

      calculateSelectViewRect(outerRect);

      // Plain pixel sizes are passed as measure specs; with the mode bits zero they read as
      // UNSPECIFIED with that size.
      selectView.measure((int)selectRect.width, (int)selectRect.height);

      for (GaugeVisualView eachVisualView : visualViews) {
         // The absolute rect computed here is stored in the visual view and read again by
         // onLayout, so onLayout depends on the preceding measure pass.
         eachVisualView.calculateAbsoluteRect(gaugeDefinitionData.getSize(), outerRect);

         GRect visualRect = eachVisualView.getRect();

         eachVisualView.forceLayout();
         eachVisualView.measure((int)visualRect.width, (int)visualRect.height);
      }

      for (GaugeView childGaugeView : childGaugeViews) {
         childGaugeView.forceLayout();
         // Child gauges are measured with outerRect's size and later laid out at outerRect, so
         // their own positions scale within this gauge's content area.
         childGaugeView.measure((int)outerRect.width, (int)outerRect.height);
      }
   }

   protected void onLayout(boolean b, int left, int top, int right, int bottom) {
      // All rects come from the last onMeasure and are in this view's coordinates; a child gauge's
      // origin is therefore outerRect's corner.
      selectView.layout((int)selectRect.x, (int)selectRect.y, (int)(selectRect.x + selectRect.width), (int)(selectRect.y + selectRect.height));

      for (GaugeVisualView eachVisualView : visualViews) {
         GRect visualRect = eachVisualView.getRect();

         eachVisualView.layout((int)visualRect.x, (int)visualRect.y, (int)(visualRect.x + visualRect.width), (int)(visualRect.y + visualRect.height));
      }

      for (GaugeView childGaugeView : childGaugeViews) {
         childGaugeView.layout((int)outerRect.x, (int)outerRect.y, (int)(outerRect.x + outerRect.width), (int)(outerRect.y + outerRect.height));
      }
   }

   @Override
   public void setVisibility(int visibility) {
      super.setVisibility(visibility);

      // Visibility is pushed explicitly to every child, so nested visuals and sub gauges match
      // this gauge's state.
      selectView.setVisibility(visibility);

      for (GaugeVisualView eachVisualView : visualViews) {
         eachVisualView.setVisibility(visibility);
      }

      for (GaugeView childGaugeView : childGaugeViews) {
         childGaugeView.setVisibility(visibility);
      }
   }

   @Override
   public void setSelected(boolean selected) {
      super.setSelected(selected);

      for (GaugeVisualView eachVisualView : visualViews) {
         eachVisualView.setSelected(selected);
      }

      for (GaugeView childGaugeView : childGaugeViews) {
         // Child gauges are always deselected, so only the gauge passed to gaugeSelected and its
         // visuals show the selection.
         childGaugeView.setSelected(false);
      }
   }

   ///////////////////////////////////////////// SLIDER DELEGATE METHODS /////////////////////////////////////////////

   @Override
   public void notifyNewElementSelected(BaseActivity theActivity, BaseDestination theDestination, String theSource, int theIndex) {
      // An index of -1 means nothing was chosen, and only a choice from the "gauge" source is
      // acted on here, using the gauge held by the last opened fragment.
      if (theIndex == -1) {
         return;
      }

      if (theSource.equals("gauge")) {
         onGaugeChange(valueSelectionFragment.getSelectedGauge());
      }
   }

   @Override
   public void notifyClose(BaseActivity theActivity, BaseDestination theDestination) {
      // Closing the slider clears the selection look on this gauge and its visuals.
      setSelected(false);
   }

   public void didSwitchIn() {

   }

   public void didSwitchOut() {

   }

   // Used to get the top main gauge view
   public GaugeView getRootGaugeView(){
      // Walks parent links upward until reaching a gauge without a parent.
      if (parentGaugeView != null) {
         return parentGaugeView.getRootGaugeView();
      }
      else {
         return this;
      }
   }

   public void setParentGaugeView(GaugeView theGaugeView) {
      parentGaugeView = theGaugeView;
   }

   public BaseActivity getBaseActivity() {
      return baseActivity;
   }

   public GaugeData getGaugeData(){
      return gaugeData;
   }

   public ValueData getValue() {
      return value;
   }

   public GaugeDefinitionData getGaugeDefinitionData() {
      return gaugeDefinitionData;
   }

   public GaugeValueDefinitionData getValueDefinitionData() {
      return valueData;
   }

   public void setValue(ValueData theValueData) {
      // Without a master override, the display rules are built from the value itself and then this
      // gauge's definition.
      setValue(theValueData, null);
   }

   public SavedGaugeSettings getSaveState() {
      return saveState;
   }

   public boolean isEditingMode() {
      return isEditingMode;
   }

   public void setEditingMode(boolean theEditingMode) {
      isEditingMode = theEditingMode;
   }

   public void setGaugeEventListener(GaugeViewSettingEvent theGaugeEventListener) {
      // Applied recursively so taps and long presses on any child gauge reach the same listener.
      gaugeEventListener = theGaugeEventListener;

      for (GaugeView childGaugeView : childGaugeViews) {
         childGaugeView.setGaugeEventListener(theGaugeEventListener);

         childGaugeView.setGaugeEventListener(theGaugeEventListener);
      }
   }

   public void updateValues() {
      // Calls made before construction finishes are ignored.
      if(!isProperlyInited)return;

      if (value != null) {
         // Re-running setValue rebuilds valueData on every refresh, so saved min/max changes and
         // setting-dependent expressions are reapplied before the triggers compare values.
         setValue(value);
      }

      triggerEvents();

      for (GaugeVisualView eachVisualView : visualViews) {
         eachVisualView.updateValues();
      }

      for (GaugeView childGaugeView : childGaugeViews) {
         childGaugeView.updateValues();
      }
   }

   public List<View> findViewWithTagRecursively(Object theTag) {
      // Searches the whole subtree, child gauges and nested layouts included, and returns only
      // leaf views whose tag equals theTag.
      return findViewWithTagRecursively(this, theTag);
   }

   public String toXml() {
      // The written index is -1 when no value is bound or when the value is not in CarDataModel's
      // value array.
      int valueIndex = -1;

      if (value != null) {
         valueIndex = CarDataModel.getSharedInstance().getSnowmobileArray().indexOf(value);
      }

      StringBuilder resultBuilder = new StringBuilder("<gauge");

      if (gaugeData != null) {
         resultBuilder.append(" id=\"").append(gaugeData.getId()).append("\"");
      }

      // Produces output such as <gauge id="g1"><setting id="valueIndex" value="3"/> followed by
      // one setting per definition setting, in HashMap order, then the nested XML of visuals and
      // child gauges.
      resultBuilder.append("><setting id=\"valueIndex\" value=\"").append(valueIndex).append("\"/>");

      if (gaugeData != null) {
         HashMap<String, GaugeSettingData> settingDico = gaugeDefinitionData.getSettings();

         for (GaugeSettingData eachSettingData : settingDico.values()) {
            resultBuilder.append("<setting id=\"").append(eachSettingData.getId()).append("\" value=\"").append(eachSettingData.getCurrentValue()).append("\"/>");
         }
      }

      for (GaugeVisualView visualView : visualViews) {
         resultBuilder.append(visualView.toXml());
      }

      for (GaugeView childGaugeView : childGaugeViews) {
         resultBuilder.append(childGaugeView.toXml());
      }

      resultBuilder.append("</gauge>");

      return resultBuilder.toString();
   }

   /////////////////////////////////////////// GAUGE EVENTS /////////////////////////////////////////////

   public void onGaugeChange(GaugeData theGaugeData) {
      // Returns the right slider to an empty BaseFragment, moving backward.
      baseActivity.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);

      baseActivity.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);
   }

   public void onGaugeLongPress() {
      // Without a listener a long press does nothing, unlike a single tap, which falls back to
      // gaugeSelected.
      if (gaugeEventListener != null) {
         gaugeEventListener.changeLayoutForView(this);
      }
   }

   private void addToGaugeViewDico(GaugeVisualView theView){
      // Ids are keyed in one flat map, so a nested view with an id already present replaces the
      // earlier entry.
      visualViewsDico.put(theView.visualData.getId(), theView);

      if(theView instanceof GaugeLayoutView){
         for(GaugeVisualView visualView:((GaugeLayoutView) theView).visualViews){
            addToGaugeViewDico(visualView);
         }
      }
   }

   public GaugeVisualView viewWithID(String theID){
      if(theID==null)return null;
      // WARNING this will deep search and might pick wrong ids in sub Guages

      GaugeVisualView mainGaugeVisualView = visualViewsDico.get(theID);

      // Checks this gauge's own map first, then child gauges in order, and returns the first match
      // found.
      if(mainGaugeVisualView==null){
         for(GaugeView gaugeView:childGaugeViews){
            mainGaugeVisualView=gaugeView.viewWithID(theID);

            if(mainGaugeVisualView!=null){
               break;
            }
         }

      }

      return mainGaugeVisualView;
   }

   public GaugeView gaugeViewWithID(String theID){
      if(theID==null)return null;

      GaugeView mainGaugeVisualView;

      // Save ids are compared ignoring case, and the search goes depth-first: this gauge, then
      // each child's subtree in order.
      if(gaugeDefinitionData.getSaveID().equalsIgnoreCase(theID)){
         mainGaugeVisualView=this;
      }else {
         mainGaugeVisualView=null;

         for(GaugeView gaugeView:childGaugeViews){
            mainGaugeVisualView=gaugeView.gaugeViewWithID(theID);

            if(mainGaugeVisualView!=null){
               break;
            }
         }

      }

      return mainGaugeVisualView;
   }


   ///////////////////////////////////////////// PRIVATE METHODS /////////////////////////////////////////////

   private List<View> findViewWithTagRecursively(ViewGroup theView, Object theTag) {
      ArrayList<View> resultList = new ArrayList<View>();
      int childCount = theView.getChildCount();

      for (int i=0; i<childCount; i++) {
         View childView = theView.getChildAt(i);

         // ViewGroups are searched but never tested against the tag themselves, so a tag set on a
         // GaugeView or layout view is never matched.
         if (childView instanceof ViewGroup) {
            resultList.addAll(findViewWithTagRecursively((ViewGroup)childView, theTag));
         }
         else {
            Object tag = childView.getTag();

            if (tag != null) {
               if (tag.equals(theTag)) {
                  resultList.add(childView);
               }
            }
         }
      }

      return resultList;
   }

   private ArrayList<ValueData> selectableValues() {
      ArrayList<ValueData> allValues = new ArrayList<>();
      ArrayList<ValueData> selectableValueList = new ArrayList<>();
      // "any" offers every value, "unique" offers only the current value, and any other type
      // builds the list from the definition entries; the result is then filtered by the current
      // user's access.
      Collection<GaugeValueDefinitionData> valueDefinitionList = gaugeDefinitionData.getValues().getValues().values();
      // Works on a copy of CarDataModel's value array.
      ArrayList<ValueData> gaugeValueList = new ArrayList<ValueData>(CarDataModel.getSharedInstance().getSnowmobileArray());

      if (gaugeDefinitionData.getValues().getType().equals("any")) {
         allValues = gaugeValueList;
      }
      else if (gaugeDefinitionData.getValues().getType().equals("unique")) {
         if (value != null) {
            allValues.add(value);
         }
      }
      else {
         for (GaugeValueDefinitionData eachValueDefinition : valueDefinitionList) {
            if (eachValueDefinition.getType().equals("index")) {
               // "index" entries take their id as a position in the value array; an id that is not
               // an integer throws NumberFormatException, and a position at or beyond the array
               // size is skipped.
               int valueIndex = Integer.valueOf(eachValueDefinition.getId());

               if (valueIndex < gaugeValueList.size()) {
                  allValues.add(gaugeValueList.get(valueIndex));
               }
            }
            else if (eachValueDefinition.getType().equals("unit")) {
               // "unit" entries add every value whose unit equals the entry id. For example,
               // entries index "2" and unit "km/h" yield value 2 plus all km/h values, and value 2
               // appears twice if it is also km/h.
               for (ValueData eachValue : gaugeValueList) {
                  if (eachValue.getUnit().equals(eachValueDefinition.getId())) {
                     allValues.add(eachValue);
                  }
               }
            }
         }
      }

      for (ValueData eachValueData : allValues) {
         if (eachValueData.hasAccess(WebDataModel.getSharedInstance().getUser())) {
            selectableValueList.add(eachValueData);
         }
      }

      return selectableValueList;
   }

   private void onGaugeSingleTapUp() {
      // With a listener the tap is delegated; otherwise this gauge opens its own value picker
      // without a container.
      if (gaugeEventListener != null) {
         gaugeEventListener.changeValueForView(this);
      }
      else {
         gaugeSelected(this, null);
      }
   }

   public boolean allowsEvents() {
      // Only gauges whose value type is "any" (case-insensitive) may be bound to event values.
      if (gaugeDefinitionData.getValues().getType().equalsIgnoreCase("any")) {
         return true;
      }
      else {
         return false;
      }
   }

   public void gaugeSelected(GaugeView theView, GaugeContainerView theParentContainer) {
      // A null view clears every selection: the root's highlight, the model's selected view id and
      // index, and the right slider.
      if (theView == null) {
         getRootGaugeView().setSelected(false);

         CarDataModel.getSharedInstance().setSelectedViewId(null);
         CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);

         baseActivity.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);
      }
      else {
         // Everything under the chosen gauge's root is deselected first, so only one gauge in the
         // tree is highlighted.
         theView.getRootGaugeView().setSelected(false);
         theView.setSelected(true);

         ArrayList<ValueData> selectableValuesList = theView.selectableValues();
         // The current sub gauge id comes from the gauge whose method runs, which may differ from
         // theView.
         saveState.setCurrentSubGaugeID(this.gaugeData.getCurrentDefinition().getSaveID());
         ArrayList<ValueData> filteredValuesList = new ArrayList<>();

         // Make one more filtering here
         for (ValueData eachValue : selectableValuesList) {
            // A candidate stays only if it is among the model's selected live values, its type has
            // no positive bits under LV_TYPE_STATE_MASK, its interval is 0 unless the user has the
            // "allowsIOsInDash" flag, and the user has access.
            boolean isSelected = CarDataModel.getSharedInstance().getSelectedLiveValues().contains(eachValue);
            boolean isNotBool = (eachValue.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0;
            boolean isNotEvent = eachValue.getInterval() == 0;

            if (isSelected && isNotBool && (isNotEvent || WebDataModel.getSharedInstance().getUser().boolForFlag("allowsIOsInDash")) && eachValue.hasAccess(WebDataModel.getSharedInstance().getUser())) {
               filteredValuesList.add(eachValue);
            }
         }

         boolean isAllowsEvents = theView.allowsEvents();

         if (theParentContainer != null) {
            // Inside a container, the model records the gauge's index in the container and the
            // container's visual id; otherwise it records index -1 and the gauge's save id.
            theParentContainer.setSelectedView(theView);

            CarDataModel.getSharedInstance().setSelectedGaugeIndex(theParentContainer.getGaugeViews().indexOf(theView));
            CarDataModel.getSharedInstance().setSelectedViewId(theParentContainer.visualData.getId());
         }
         else {
            CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
            CarDataModel.getSharedInstance().setSelectedViewId(theView.gaugeDefinitionData.getSaveID());
         }

         if (isAllowsEvents && !theView.gaugeDefinitionData.getValues().isRange()) {
            // Event values are appended after filtering, so they skip the live-value checks above;
            // range gauges never receive them.
            ArrayList<ValueData> allEvents = CarDataModel.getSharedInstance().allEventValues();

            for (ValueData eachEvent : allEvents) {
               filteredValuesList.add(eachEvent);
            }
         }

         if (filteredValuesList.isEmpty()) {
            // With nothing to pick, no fragment opens, but the highlight set above remains.
            return;
         }

         ArrayList<ValueData> reorderedValues = CarDataModel.getSharedInstance().reorderLiveValues(filteredValuesList);

         valueSelectionFragment = new MapValueSelectionFragment();

         valueSelectionFragment.setElements(reorderedValues);
         valueSelectionFragment.setElementDelegate(this);
         valueSelectionFragment.setHasSliders(false);
         valueSelectionFragment.setLocalSettings(saveState);
         valueSelectionFragment.setIsRange(gaugeDefinitionData.getValues().isRange());

         if (value == null) {
            // The index is also -1 when the bound value is missing from the reordered list,
            // because indexOf returns -1.
            valueSelectionFragment.setSelectedIndex(-1);
         }
         else {
            valueSelectionFragment.setSelectedIndex(reorderedValues.indexOf(value));

            // The gauge picker is offered only when a value is bound, the gauge is tagged "local",
            // and local gauges are enabled in the custom settings.
            if (gaugeData != null && gaugeData.getTags().contains("local") && GlobalFunctions.customSettings.HAS_LOCAL_GAUGES_ENABLED()) {
               valueSelectionFragment.setHasGaugeSelection(true);
               valueSelectionFragment.setSelectedGauge(gaugeData);
            }
            else {
               valueSelectionFragment.setHasGaugeSelection(false);
            }
         }

         switchSliderPanels(valueSelectionFragment, theView);

         theView.setSelected(true);
      }
   }

   private void calculateSelectViewRect(GRect theOuterRect) {
      if (gaugeDefinitionData.getValues() != null) {
         GRect valueTouchRect = gaugeDefinitionData.getValues().getTouch();

         if (valueTouchRect != null) {
            // Scales the touch rect from definition units into outerRect pixels. For example, size
            // 200x100, touch (50,0,100,100) and outer (100,0,200,100) give a 100x100 rect at x =
            // 100 + 50/200*200 = 150 and y = 0.
            selectRect.width = (valueTouchRect.width / gaugeDefinitionData.getSize().width) * theOuterRect.width;
            selectRect.height = (valueTouchRect.height / gaugeDefinitionData.getSize().height) * theOuterRect.height;

            selectRect.x = theOuterRect.x + (valueTouchRect.x / gaugeDefinitionData.getSize().width) * theOuterRect.width;
            selectRect.y = theOuterRect.y + (valueTouchRect.y / gaugeDefinitionData.getSize().height) * theOuterRect.height;
         }
      }
   }

   private void switchSliderPanels(MapValueSelectionFragment theSelectionFragment, GaugeView theView) {
      DisplayMetrics metrics = new DisplayMetrics();
      BaseActivity activity = getBaseActivity();

      // Picks the side for the picker from the screen width in pixels.
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

      int[] gaugeScreenLocation = new int[2];
      theView.getLocationOnScreen(gaugeScreenLocation);

      // Only the x offset of the tap area is added, and the compound assignment truncates the
      // float to an int.
      gaugeScreenLocation[0] += theView.selectRect.x;

      // A tap area left of screen center opens the picker in the right slider, and otherwise in
      // the left. For example, on a 1080 px screen a gauge at 300 with select x 100 gives 400 <
      // 540, so the right slider is used. Non-phone models also reset the opposite slider to an
      // empty fragment.
      if (gaugeScreenLocation[0] < (metrics.widthPixels / 2)) {
         if (activity.getModel() != BaseModel.PHONE) {
            activity.switchFragment(new BaseFragment(), BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD);
         }

         activity.switchFragment(theSelectionFragment, BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
      }
      else {
         if (activity.getModel() != BaseModel.PHONE) {
            activity.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
         }

         activity.switchFragment(theSelectionFragment, BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD);
      }
   }

   private void setValue(ValueData theValueData, GaugeValueDefinitionData theMasterOverrideValueData) {
      // Filter value data for "any" & "unique"

      if (gaugeDefinitionData.getValues().getType().equalsIgnoreCase("any") || gaugeDefinitionData.getValues().getType().equalsIgnoreCase("inherit")) {
         // "any" and "inherit" accept whatever value is given, including null.
         value = theValueData;
      }
      else if (gaugeDefinitionData.getValues().getType().equalsIgnoreCase("unique") && gaugeDefinitionData.getValues().getValues().size() == 1) {
         // A "unique" gauge with exactly one entry ignores the argument and binds the value whose
         // index is that entry's key parsed as an int.
         int valueIndex = Integer.parseInt(gaugeDefinitionData.getValues().getValues().keySet().iterator().next());

         value = CarDataModel.getSharedInstance().getValueDataForIndex(valueIndex);
      }
      else if (gaugeDefinitionData.getValues().getType().equalsIgnoreCase("choice")) {
         // A "choice" gauge binds the value only if the model's index for it has a matching entry
         // key; otherwise, and for any other type, nothing is bound.
         int index = CarDataModel.getSharedInstance().getValueIndexForValue(theValueData);

         if (index != -1) {
            GaugeValueDefinitionData valueDefinitionData = gaugeDefinitionData.getValues().getValues().get(Integer.toString(index));

            if (valueDefinitionData != null) {
               value = theValueData;
            }
            else {
               value = null;
            }
         }
         else {
            value = null;
         }
      }
      else {
         value = null;
      }

      if (value == null) {
         // On rejection, the previous valueData is left as it was and nothing cascades to child
         // gauges.
         return;
      }

      // Self cascading rules
      if (theMasterOverrideValueData != null) {
         // This data is from an incoming parent gauge
         valueData = theMasterOverrideValueData.clone();
      }
      else {
         valueData = new GaugeValueDefinitionData();

         // get default values associated with ValueData
         if (value.getInterval() == 0) {
            valueData.setMin(new NumberData(value.getMinValueDisplay()));
            valueData.setMax(new NumberData(value.getMaxValueDisplay()));
            valueData.setMinInterval(new NumberData(value.getInterval()));
         }
         else {
            valueData.setMin(new NumberData(value.getMinValueIO()));
            valueData.setMax(new NumberData(value.getMaxValueIO()));
            valueData.setMinInterval(new NumberData(value.getInterval()));
         }

         valueData.setMultiplier(new NumberData("1"));
         valueData.setMaxDecimals(new NumberData(value.getMaxDecimals()));
      }

      if (gaugeDefinitionData.getValues() != null) {
         // get default values associated with GaugeValues and override with general defaults
         GaugeValueDefinitionData defaultOverrideData = gaugeDefinitionData.getValues().getValues().get("default");

         if (defaultOverrideData != null) {
            // Overrides apply in the order default, then unit key, then value-index key, so the
            // most specific matching entry wins where fields overlap.
            valueData.overrideValue(defaultOverrideData);
         }

         // override values if value has special value rules
         GaugeValueDefinitionData unitValueData = gaugeDefinitionData.getValues().getValues().get(value.getUnit());

         if (unitValueData != null) {
            valueData.overrideValue(unitValueData);
         }

         // A value absent from the array gives the key "-1".
         String valueIndex = String.valueOf(CarDataModel.getSharedInstance().getSnowmobileArray().indexOf(value));
         GaugeValueDefinitionData indexOverrideData = gaugeDefinitionData.getValues().getValues().get(valueIndex);

         if (indexOverrideData != null) {
            valueData.overrideValue(indexOverrideData);
         }
      }

      HashMap<String, GapExpressionSetting> settingDico = buildSettingDico();

      gaugeDefinitionData.evaluate(settingDico);
      // Evaluated immediately, so the rules are current before inheriting children receive them.
      valueData.evaluate(settingDico);

      // Maintain master values down the chain
      for (GaugeView childGaugeView : childGaugeViews) {
         GaugeContentDefinitionData childGaugeViewValueDefinitionData = childGaugeView.gaugeDefinitionData.getValues();
         if (childGaugeViewValueDefinitionData != null && childGaugeViewValueDefinitionData.getType().equals("inherit")) {
            // Only "inherit" children get this value and these rules as their master; the others
            // keep their own values.
            childGaugeView.setValue(value, valueData);
         }
      }
   }

   private HashMap<String, GapExpressionSetting> buildSettingDico() {
      // Copies the saved settings map, so adding hasInterval here never changes saveState's own
      // map.
      HashMap<String, GapExpressionSetting> newDico = new HashMap<>(saveState.getSettings());
      SavedGaugeValueData savedValueData = saveState.value(gaugeDefinitionData.getSaveID());

      // -123456 marks an undefined saved min/max
      if (savedValueData != null && valueData != null) {
         if ((savedValueData.getMinValue() != IIDToolConsts.NA) && (savedValueData.getMaxValue() != IIDToolConsts.NA)) {
            // As a side effect, saved min and max replace valueData's bounds whenever both are
            // defined; they are formatted with Locale.CANADA using "%f", so 12.5 becomes
            // "12.500000" with a dot separator.
            valueData.setMin(new NumberData(String.format(Locale.CANADA, "%f", savedValueData.getMinValue())));
            valueData.setMax(new NumberData(String.format(Locale.CANADA, "%f", savedValueData.getMaxValue())));
         }
      }

      boolean hasInterfaceValue = value != null && value.getInterval() != 0;
      GapExpressionSetting hasIntervalSetting = new GapExpressionSetting();

      // hasInterval is 1.0 for a bound value with a nonzero interval and 0.0 otherwise, including
      // when no value is bound, and it overwrites any saved setting with that name.
      hasIntervalSetting.setRawValue(hasInterfaceValue ? 1.0f : 0.0f);
      newDico.put("hasInterval", hasIntervalSetting);

      return newDico;
   }

   ///////////////////////////////////////////// INTERNAL CALLBACKS /////////////////////////////////////////////

   private boolean onSelectViewTouch(MotionEvent event) {
      if (gaugeDefinitionData.getValues() == null || gaugeDefinitionData.getValues().getType().equals("inherit")) {
         // Gauges without their own values fall back to ViewGroup's default touch handling.
         return super.onTouchEvent(event);
      }
      else {
         // Every event is fed to the detector and consumed, so the detector sees the full sequence
         // it needs to recognize long presses and taps.
         gestureDetector.onTouchEvent(event);

         return true;
      }
   }

   private void triggerEvents() {
      for (GaugeVisualView eachVisualView : visualViews) {
         // Top-level visual views are reset first, so events from the previous pass do not persist
         // when conditions stop holding.
         eachVisualView.resetEvents();
      }

      if (value != null) {
         ArrayList<GaugeTriggerData> triggerDataList = gaugeDefinitionData.getTriggers();

         for (GaugeTriggerData eachTrigger : triggerDataList) {
            boolean triggerEvent = false;

            // Only the first element of the current value is compared, and unknown conditions
            // never fire. For example, with a current value of 50, "between" low 40 / high 60
            // fires, "higher" with high 50 does not, and "higher_equal" does.
            switch (eachTrigger.getCondition()) {
               case "higher" : {
                  triggerEvent = value.getCurrentValue().get(0) > eachTrigger.getHighValue().number;

                  break;
               }

               case "higher_equal" : {
                  triggerEvent = value.getCurrentValue().get(0) >= eachTrigger.getHighValue().number;

                  break;
               }

               case "lower" : {
                  triggerEvent = value.getCurrentValue().get(0) < eachTrigger.getLowValue().number;

                  break;
               }

               case "lower_equal" : {
                  triggerEvent = value.getCurrentValue().get(0) <= eachTrigger.getLowValue().number;

                  break;
               }

               case "between" : {
                  triggerEvent = value.getCurrentValue().get(0) > eachTrigger.getLowValue().number &&
                                 value.getCurrentValue().get(0) < eachTrigger.getHighValue().number;

                  break;
               }

               case "between_equal" : {
                  triggerEvent = value.getCurrentValue().get(0) >= eachTrigger.getLowValue().number &&
                                 value.getCurrentValue().get(0) <= eachTrigger.getHighValue().number;

                  break;
               }
            }

            if (triggerEvent) {
               for (GaugeEventData eachEvent : eachTrigger.getEvents()) {
                  // Matching leaf views are found by the event's visual id as a tag; the event
                  // goes to each leaf's parent, so tagged leaves must sit directly inside a
                  // GaugeVisualView for the cast to succeed.
                  for (View eachVisualView : findViewWithTagRecursively(eachEvent.getVisualId())) {
                     eachEvent.triggerEvent((GaugeVisualView)eachVisualView.getParent(), eachTrigger);
                  }
               }
            }
         }
      }
   }
}
