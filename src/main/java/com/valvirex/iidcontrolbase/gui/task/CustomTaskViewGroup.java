/*
 * Builds and lays out the on-screen controls of one task. setTaskData creates an image, field,
 * label or button view for each entry in the task data, stores each one in a map keyed by its ID,
 * and links it back to its data object. onMeasure then takes the layout list for the current
 * device model and orientation, measures the listed views, computes each view's rectangle against
 * the screen or against views placed before it, caches that rectangle in positionCache and re-adds
 * the view. It then attaches touch and long-click listeners that run the task's actions. onLayout
 * places each child at its cached rectangle, so it depends on onMeasure having filled
 * positionCache for the same layout list.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.FieldLayoutData;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskImageData;
import com.valvirex.iidcontrolbase.data.TaskLabelData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomTaskViewGroup extends FrameLayout {

    /**
     * Set by setTaskData; onMeasure and onLayout both read it, so setTaskData has to run before
     * the first layout pass.
     */
    private TaskData task;
    private BaseActivity activity;
    private GapProtocolListener listener;
    /**
     * Views keyed by element ID. The first letter of each key (b, i, f, l) matches its map, and
     * getViewInContainer relies on that to find a view from an ID alone.
     */
    private HashMap<String,TaskButton> buttonViewContainer;
    private HashMap<String,TaskImage> imageViewContainer;
    private HashMap<String,TaskFieldView> fieldViewContainer;
    private HashMap<String,TaskLabelView> labelViewContainer;
    /**
     * Rebuilt on every onMeasure. The key "screen" holds the full measured area, and each placed
     * element ID holds its rectangle in this group's coordinates. A layout entry can use an
     * element as anchor or size reference only after that element has been cached, so the order of
     * the layout list matters.
     */
    private HashMap<String, Rect> positionCache;

    /**
     * The live map is returned, so any change a caller makes also changes what refresh,
     * hideAllView and the ID lookups see.
     */
    public HashMap<String, TaskImage> getImageViewContainer() {
        return imageViewContainer;
    }

    public HashMap<String, TaskFieldView> getFieldViewContainer() {
        return fieldViewContainer;
    }

    public HashMap<String, TaskButton> getButtonViewContainer() {
        return buttonViewContainer;
    }

    public HashMap<String, TaskLabelView> getLabelViewContainer() {
        return labelViewContainer;
    }

    /**
     * Null until the first onMeasure, because only onMeasure assigns it.
     */
    public HashMap<String, Rect> getPositionCache() {
        return positionCache;
    }

    /**
     * Creates empty view maps; task and positionCache stay null until setTaskData and the first
     * measure pass.
     */
    public CustomTaskViewGroup(Context context, BaseActivity activity, GapProtocolListener listener) {
        super(context);
        this.activity = activity;
        this.listener = listener;
        buttonViewContainer = new HashMap<String,TaskButton>();
        imageViewContainer = new HashMap<String,TaskImage>();
        fieldViewContainer = new HashMap<String,TaskFieldView>();
        labelViewContainer = new HashMap<String,TaskLabelView>();
    }

    /**
     * Takes the layout set at the task's layout index from the shared model, clears the current
     * children, and builds one view per image, field, label and button. The final child order and
     * placement come later from onMeasure, which re-adds the views in layout-list order.
     */
    public void setTaskData(TaskData task){
        this.task = task;

        this.task.setLayouts(CarDataModel.getSharedInstance().getTaskLayouts().get(this.task.getLayoutIndex()));


        // The maps are not cleared here. A view whose key repeats is replaced by put, and its new
        // view is added again below.
        this.removeAllViews();

        //add the images first
        for(String imageKey : task.getImages().keySet()) {
            File imgFile = null;

            // Light display mode picks the image's light variant name. Both variants are looked up
            // under the Images folder.
            if(GlobalFunctions.useLightDisplayMode()) {
                imgFile = GlobalFunctions.getFile("Images", task.getImages().get(imageKey).getNameLight());
            } else {
                imgFile = GlobalFunctions.getFile("Images", task.getImages().get(imageKey).getName());
            }

            Drawable imageSource;

            //missing image files are shown as a red area
            if(imgFile.exists()) {
                imageSource = Drawable.createFromPath(imgFile.getAbsolutePath());
            } else {
                imageSource = new ColorDrawable(Color.RED);
            }

            TaskImage imageView = new TaskImage(activity);
            imageView.setImageDrawable(imageSource);
            imageView.setVisibility(View.VISIBLE);

            // The same view is stored in the map and in the image data object, so lookups by ID
            // and code that reaches the view through the data both get this one instance.
            imageViewContainer.put(imageKey,imageView);
            task.getImages().get(imageKey).setImage(imageView);
            this.addView(imageView);
        }

        //add the fields
        for(String fieldKey : task.getFields().keySet()) {

            TaskFieldData fieldData = task.getFields().get(fieldKey);
            TaskFieldView fieldView = new TaskFieldView(activity);
            fieldView.label.setText(fieldData.getName());
            fieldView.label.setTextColor(GlobalFunctions.colorForText());
            fieldView.label.setBackgroundColor(Color.TRANSPARENT);
            fieldView.label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            fieldView.field.setTextColor(GlobalFunctions.colorForText());
            fieldView.field.setBackgroundColor(Color.TRANSPARENT);
            fieldView.field.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            fieldView.setVisibility(View.VISIBLE);
            fieldData.setFieldView(fieldView);
            
            // Fields that cannot be written get grey text and disabled label and value views. The
            // transparent background set above is kept.
            if(!fieldData.isCanWrite()) {
                fieldView.label.setTextColor(Color.GRAY);
                fieldView.label.setEnabled(false);
                fieldView.field.setTextColor(Color.GRAY);
                fieldView.field.setEnabled(false);
                fieldView.field.setBackgroundColor(Color.TRANSPARENT);
            }

            fieldViewContainer.put(fieldKey,fieldView);
            this.addView(fieldView);
        }

        //add the labels
        for(String labelKey : task.getLabels().keySet()) {
            TaskLabelData labelData = task.getLabels().get(labelKey);
            TaskLabelView labelView = new TaskLabelView(activity);
            // The label shows the text after the task's convertedString conversion, not the raw
            // text from the data.
            labelView.setText(task.convertedString(labelData.getText()));
            labelView.setVisibility(View.VISIBLE);
            labelData.setLabel(labelView);


            labelViewContainer.put(labelKey,labelView);
            this.addView(labelView);
        }

        //add the buttons
        for(String buttonKey : task.getButtons().keySet()){

            TaskButtonData buttonData = task.getButtons().get(buttonKey);
            TaskButton buttonView = new TaskButton(activity);
            buttonData.setButton(buttonView);
            // The transparent background stays only on buttons with no image. For image buttons,
            // the image or a red fill replaces it below.
            buttonView.setBackgroundColor(Color.TRANSPARENT);

            // An image button draws its background from the named image. A button without one
            // stays a visible text button at size 20, unless the data gives a non-zero text size.
            if(buttonData.getImage() != null) {
                TaskImageData imageData = task.getImages().get(buttonData.getImage());

                File imageFile;

                if(imageData != null) {
                    if(GlobalFunctions.useLightDisplayMode()) {
                        imageFile = GlobalFunctions.getFile("Images", imageData.getNameLight());
                    } else {
                        imageFile = GlobalFunctions.getFile("Images", imageData.getName());
                    }
                } else {
                    // A key that is not among the task's images still produces a File, so the
                    // exists check below chooses between the image and the red fill.
                    imageFile = GlobalFunctions.getFile("Images", "");
                }

                if(imageFile.exists()) {
                    buttonView.setBackground(Drawable.createFromPath(imageFile.getAbsolutePath()));
                } else {
                    buttonView.setBackground(new ColorDrawable(Color.RED));
                }
                if(buttonData.getPressedImage() != null) {
                    TaskImageData pressedImageData = task.getImages().get(buttonData.getPressedImage());
                    File pressedImageFile;

                    if(pressedImageData != null) {
                        if(GlobalFunctions.useLightDisplayMode()) {
                            pressedImageFile = GlobalFunctions.getFile("Images", pressedImageData.getNameLight());
                        } else {
                            pressedImageFile = GlobalFunctions.getFile("Images", pressedImageData.getName());
                        }
                    } else {
                        pressedImageFile = GlobalFunctions.getFile("Images", "");
                    }

                    Drawable pressedDrawable;
                    if(pressedImageFile.exists()) {
                        pressedDrawable = Drawable.createFromPath(pressedImageFile.getAbsolutePath());
                    } else {
                        pressedDrawable = new ColorDrawable(Color.RED);
                    }
                    // The pressed entry is added before the empty state set. StateListDrawable
                    // uses the first matching entry, and the empty set matches every state, so in
                    // the reverse order the pressed image would never show.
                    StateListDrawable buttonStates = new StateListDrawable();
                    buttonStates.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
                    // The background set just above becomes the default, unpressed state.
                    buttonStates.addState(new int[]{}, buttonView.getBackground());
                    buttonView.setBackground(buttonStates);
                }
            } else {
                buttonView.setVisibility(View.VISIBLE);

                if(buttonData.getTextSize() != 0){
                    buttonView.setTextSize(buttonData.getTextSize());
                } else {
                    buttonView.setTextSize(20);
                }

            } if(buttonData.getName() != null && !buttonData.getName().equals("")) {
                // This runs for both kinds of button, so an image button also shows text when its
                // name is non-empty.
                buttonView.setText(buttonData.getName());
            }

            buttonViewContainer.put(buttonKey,buttonView);
            this.addView(buttonView);
        }
        // Triggers the measure pass, where the views are actually sized, placed and given
        // listeners.
        this.requestLayout();
    }

    /**
     * With this constructor the maps, activity and task stay null, and setTaskData and onMeasure
     * dereference them.
     */
    public CustomTaskViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Makes three passes over the layout list. The first measures each listed child. The second
     * computes and caches each child's rectangle and re-adds the child. The third restores
     * visibility and sets the touch listeners again, so the listeners are rebuilt on every measure
     * pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mySpecWidth = MeasureSpec.getSize(widthMeasureSpec);
        int mySpecHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Every view is hidden first, so views that the current layout does not list stay GONE.
        // Listed views get their visibility back from their own isVisible flag through the
        // setVisible calls below.
        hideAllView();

        //no layout for this orientation, so switch to the other one
        ArrayList<FieldLayoutData> fieldsLayouts = task.layoutForModel(activity.getModel(), activity.getResources().getConfiguration().orientation);
        if(fieldsLayouts == null){
            // The view takes the full spec size and places nothing until the orientation changes.
            if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            setMeasuredDimension(mySpecWidth,mySpecHeight);
            return;
        }
        // First pass: each child gets its text size from its layout entry and is measured, so that
        // the second pass can read a measured size.
        for(FieldLayoutData layout : fieldsLayouts) {
            View childView = getViewInContainer(this,layout.getFieldID());

            // The first character of the ID picks the view type. The cast holds because
            // getViewInContainer looks up the map that belongs to that letter.
            if(layout.getFieldID().charAt(0) == 'f') {

                TaskFieldView fieldViewPart = (TaskFieldView)childView;
                if(layout.getInner() != null) {
                    fieldViewPart.setInnerData(layout.getInner());
                }

                //SET TEXT SIZE!!!
                fieldViewPart.setTextSize(layout.getTextSize());

                //given the default size lets set them here
                SizeData sizeData = fieldViewPart.getDefaultSize();
                // A field is measured at its own default size here. The size from the layout is
                // applied in the second pass.
                fieldViewPart.setLayoutParams(new FrameLayout.LayoutParams(sizeData.getWidth(),sizeData.getHeight()));
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);

            } else if (layout.getFieldID().charAt(0) == 'b') {

                TaskButton buttonViewPart = (TaskButton)childView;
                buttonViewPart.setTextSize(layout.getTextSize());
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);

            } else if (layout.getFieldID().charAt(0) == 'l') {

                TaskLabelView labelViewPart = (TaskLabelView)childView;
                labelViewPart.setTextSize(layout.getTextSize());
                measureChild(childView, widthMeasureSpec, heightMeasureSpec);

            } else if (layout.getFieldID().charAt(0) == 'i') {


                TaskImage imageViewPart = (TaskImage)childView;
                // Images restore their visibility in this first pass; fields, buttons and labels
                // do it in the listener pass.
                imageViewPart.setVisible(imageViewPart.isVisible()?View.VISIBLE:View.INVISIBLE);

                // A red ColorDrawable, used for a missing file, reports an intrinsic size of -1.
                // LayoutParams reads -1 as MATCH_PARENT, so such an image is measured at the full
                // spec size.
                imageViewPart.setLayoutParams(new FrameLayout.LayoutParams(imageViewPart.getDrawable().getIntrinsicWidth(),imageViewPart.getDrawable().getIntrinsicHeight()));
                measureChild(imageViewPart, widthMeasureSpec, heightMeasureSpec);
            }
        }

        // The group always claims the full spec size, whatever its children measured.
        this.setMeasuredDimension(mySpecWidth,mySpecHeight);

        //the whole screen is the base rectangle for all other positions
        positionCache = new HashMap<String, Rect>();
        positionCache.put("screen", new Rect(0, 0, mySpecWidth, mySpecHeight));

        // All children are detached and added back in layout-list order. Later entries are
        // therefore drawn over earlier ones, and views that are not listed drop out of the group.
        this.removeAllViews();

        //calculate size and position of every view and add it back
        for(FieldLayoutData layout : task.layoutForModel(activity.getModel(), activity.getResources().getConfiguration().orientation)) {
            View childView = getViewInContainer(this,layout.getFieldID());
            Rect sizeRefRect = positionCache.get("screen");

            // addView throws for a child that already has a parent. This detaches a view that is
            // still attached somewhere, for example when an ID appears twice in the layout.
            if(childView != null && childView.getParent() != null) {
                ((ViewGroup)childView.getParent()).removeView(childView);
            }

            // IDs with an unknown first letter, or with no matching key, return null. They are
            // skipped and get no cache entry, so later entries cannot anchor to them.
            if(null == childView) {
                continue;
            }

            // The size reference defaults to the whole screen. A sizeRef of "anchor" uses the
            // anchor's cached rectangle, and any other value names an element placed earlier in
            // this loop.
            if(layout.getSizeRef() != null) {
                if(layout.getSizeRef().equals("anchor")) {
                    sizeRefRect = positionCache.get(layout.getAnchor());
                } else {
                    sizeRefRect = positionCache.get(layout.getSizeRef());
                }
            }

            // Starts from the size measured in the first pass.
            Rect childRect = new Rect(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            //buttons with a background take the size of the background
            if(childView.getClass().isAssignableFrom(TaskButton.class) && childView.getBackground() != null && !(childView.getBackground() instanceof ColorDrawable)) {
                childRect = new Rect(0, 0, childView.getBackground().getIntrinsicWidth(), childView.getBackground().getIntrinsicHeight());
            }

            // sizeForView turns the base size and the size reference into the final width and
            // height. childRect is then reset to that size, so the position calls work with the
            // final size.
            SizeData sizeData = layout.sizeForView(this, childRect, sizeRefRect, activity);
            childRect.set(0, 0, sizeData.getWidth(), sizeData.getHeight());
            // The position is computed against the anchor's cached rectangle. An anchor has one
            // only if it is "screen" or was placed earlier in this loop.
            int posX = (int) layout.xPosForView(this, childRect, positionCache.get(layout.getAnchor()));
            int posY = (int) layout.yPosForView(this, childRect, positionCache.get(layout.getAnchor()));

            // For example, posX 40, posY 100 and a size of 200 x 50 are cached as Rect(40, 100,
            // 240, 150). onLayout passes that rectangle to layout(), and later entries can anchor
            // to it.
            positionCache.put(layout.getFieldID(), new Rect(posX, posY, posX + sizeData.getWidth(), posY + sizeData.getHeight()));
            childView.setLayoutParams(new FrameLayout.LayoutParams(sizeData.getWidth(), sizeData.getHeight()));
            // Measures the child again at its final size before adding it back.
            measureChild(childView, widthMeasureSpec, heightMeasureSpec);
            this.addView(childView);
        }

        //attach the actions to the views
        for(FieldLayoutData layout : task.layoutForModel(activity.getModel(), activity.getResources().getConfiguration().orientation)) {
            final String elementName = layout.getFieldID();
            View childView = getViewInContainer(this, elementName);

            if(layout.getFieldID().charAt(0) == 'f') {

                TaskFieldView fieldViewPart = (TaskFieldView)childView;
                fieldViewPart.setVisible(fieldViewPart.isVisible()?View.VISIBLE:View.INVISIBLE);

                String fieldId = layout.getFieldID();
                String plusAction = task.getFields().get(fieldId).getPlusAction();
                String minusAction = task.getFields().get(fieldId).getMinusAction();
                String upTarget = task.getFields().get(fieldId).getUpTarget();
                final TaskActionData plusActionData = task.getActions().get(plusAction);
                final TaskActionData minusActionData = task.getActions().get(minusAction);
                final TaskActionData upTargetActionData = task.getActions().get(upTarget);

                // The continue at the end of this branch skips the enable and focus calls and the
                // upTarget listener on the value, so a field with targets only steps other fields.
                if(layout.getTargets() != null) {
                    //plus and minus change the values of the target fields
                    final String[] targets = layout.getTargets().split(",");
                    fieldViewPart.setbuttonPOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View touchedView, MotionEvent event) {
                            // Acts only on release or cancel. The listener returns false, so the
                            // button's own touch handling still runs.
                            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed plus for field " + elementName);
                                // The action runs only when the event comes from the first tracked
                                // pointer. Otherwise, or when there is no action, each target
                                // field is stepped instead.
                                if(plusActionData != null && isFirstTouch(event)) {
                                    plusActionData.execute((TaskViewInterface)touchedView, listener);
                                } else {
                                    // getViewInContainer uses its container argument only for
                                    // "screen", so the touched view is just passed along here.
                                    for(String target : targets) {
                                        ((TaskFieldView)getViewInContainer(touchedView, target)).changeValue(1);
                                    }
                                }
                            }
                            return false;
                        }
                    });
                    fieldViewPart.setbuttonMOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View touchedView, MotionEvent event) {
                            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed minus for field " + elementName);
                                if(minusActionData != null && isFirstTouch(event)) {
                                    minusActionData.execute((TaskViewInterface)touchedView, listener);
                                } else {
                                    for(String target : targets) {
                                        ((TaskFieldView)getViewInContainer(touchedView, target)).changeValue(-1);
                                    }
                                }
                            }
                            return false;
                        }
                    });
                    continue;
                }

                fieldViewPart.setEnabled(true);
                fieldViewPart.setFocusable(true);
                fieldViewPart.setbuttonPOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed plus for field " + elementName);
                            // The cast expects the touched plus button to sit directly inside its
                            // TaskFieldView, so the step goes to the field that owns the button.
                            TaskFieldView parentField = (TaskFieldView)touchedView.getParent();
                            if(plusActionData != null && isFirstTouch(event)) {
                                plusActionData.execute((TaskViewInterface)touchedView, listener);
                            } else {
                                parentField.changeValue(1);
                            }
                        }
                        return false;
                    }
                });
                fieldViewPart.field.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed field " + elementName);
                            // Touching the value runs the upTarget action on release, with the
                            // field view (the touched view's parent) as target. Without an action
                            // nothing happens.
                            if(upTargetActionData != null && isFirstTouch(event)) {
                                upTargetActionData.execute((TaskViewInterface)touchedView.getParent(), listener);
                            }
                        }
                        return false;
                    }
                });
                fieldViewPart.setbuttonMOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed minus for field " + elementName);
                            // Mirrors the plus listener with a step of -1 and the minus action.
                            TaskFieldView parentField = (TaskFieldView)touchedView.getParent();
                            if(minusActionData != null && isFirstTouch(event)) {
                                minusActionData.execute((TaskViewInterface)touchedView, listener);
                            } else {
                                parentField.changeValue(-1);
                            }
                        }
                        return false;
                    }
                });

            } else if (layout.getFieldID().charAt(0) == 'b') {

                TaskButton buttonViewPart = (TaskButton)childView;
                buttonViewPart.setVisible(buttonViewPart.isVisible()?View.VISIBLE:View.INVISIBLE);

                String buttonId = layout.getFieldID();
                String downTarget = task.getButtons().get(buttonId).getDownTarget();
                String upTarget = task.getButtons().get(buttonId).getUpTarget();
                String longTarget = task.getButtons().get(buttonId).getLongTarget();
                // The down action runs on ACTION_DOWN, the up action on release or cancel, and the
                // long action from the long-click listener below.
                final TaskActionData downActionData = task.getActions().get(downTarget);
                final TaskActionData upActionData = task.getActions().get(upTarget);

                buttonViewPart.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // The didLongClick flag is cleared on every release or cancel, whether
                            // or not the up action ran, so the next press starts without it.
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Released button " + elementName);
                            //a release after a long click does not run the up action
                            if(upActionData != null && isFirstTouch(event) && !((TaskButton)touchedView).isDidLongClick()) {
                                upActionData.execute((TaskViewInterface)touchedView, listener);
                            }
                            ((TaskButton)touchedView).setDidLongClick(false);
                        } else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed button " + elementName);
                            if(downActionData != null && isFirstTouch(event)) {
                                downActionData.execute((TaskViewInterface)touchedView, listener);
                            }
                        }
                        return false;
                    }
                });

                final TaskActionData longActionData = task.getActions().get(longTarget);
                // Sets the flag only when an action exists. It returns true even without an
                // action, marking the long press as handled.
                buttonViewPart.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View clickedView) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Long press for button " + elementName);
                        if(longActionData != null) {
                            ((TaskButton)clickedView).setDidLongClick(true);
                            longActionData.execute((TaskViewInterface)clickedView, listener);
                        }
                        return true;
                    }
                });

            } else if (layout.getFieldID().charAt(0) == 'l') {

                TaskLabelData labelData = task.getLabels().get(layout.getFieldID());
                TaskLabelView labelViewPart = (TaskLabelView)childView;
                labelViewPart.setVisible(labelViewPart.isVisible()?View.VISIBLE:View.INVISIBLE);
                // The label gets its data bound here in the listener pass, and the data's label
                // reference is pointed at this view again.
                labelViewPart.setData(labelData);
                labelData.setLabel(labelViewPart);

                String downTarget = task.getLabels().get(layout.getFieldID()).getDownTarget();
                String upTarget = task.getLabels().get(layout.getFieldID()).getUpTarget();
                String longTarget = task.getLabels().get(layout.getFieldID()).getLongTarget();
                final TaskActionData downActionData = task.getActions().get(downTarget);
                final TaskActionData upActionData = task.getActions().get(upTarget);
                final TaskActionData longActionData = task.getActions().get(longTarget);

                labelViewPart.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View touchedView, MotionEvent event) {
                        // Here the first-touch check also gates the logging. Labels keep no
                        // long-click flag, so the up action still runs on release after a long
                        // click.
                        if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isFirstTouch(event)) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Release label " + elementName);
                            if(upActionData != null) {
                                upActionData.execute((TaskViewInterface)touchedView, listener);
                            }
                        } else if(event.getAction() == MotionEvent.ACTION_DOWN && isFirstTouch(event)) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed label " + elementName);
                            if(downActionData != null) {
                                downActionData.execute((TaskViewInterface)touchedView, listener);
                            }
                        }
                        return false;
                    }
                });
                labelViewPart.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View clickedView) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Long click " + elementName);
                        if(longActionData != null) {
                            longActionData.execute((TaskViewInterface)clickedView, listener);
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Places each listed child at the rectangle onMeasure cached for its ID. The rectangle is used
     * without a null check, so it depends on a measure pass over the same layout list.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        ArrayList<FieldLayoutData> fieldsLayouts = task.layoutForModel(activity.getModel(), activity.getResources().getConfiguration().orientation);
        if(fieldsLayouts == null) {
            return;
        }

        //place every view at its cached position
        for(FieldLayoutData layout : fieldsLayouts) {

            View childView = getViewInContainer(this,layout.getFieldID());

            if(null == childView) {
                continue;
            }

            Rect actualRect = positionCache.get(layout.getFieldID());
            childView.layout(actualRect.left,actualRect.top,actualRect.right,actualRect.bottom);


            // When the group's own bounds changed, each child is asked to lay out again.
            if (changed) {
                childView.requestLayout();
            }
        }
    }

    /**
     * Requests a new layout on every view in the four maps, including views that are hidden or
     * detached. For an attached view the request also reaches this group, which then runs
     * onMeasure again.
     */
    public void refresh(){
        /*  the views can get resized  */
        for (TaskFieldView fieldView : fieldViewContainer.values()) {
            fieldView.requestLayout();
        }
        for (ImageView imageView : imageViewContainer.values()) {
            imageView.requestLayout();
        }
        for (TaskButton buttonView: buttonViewContainer.values()) {
            buttonView.requestLayout();
        }
        for (TaskLabelView labelView : labelViewContainer.values()) {
            labelView.requestLayout();
        }
    }

    /**
     * Sets every view in the four maps to GONE. onMeasure calls it before choosing which views the
     * current layout shows.
     */
    private void hideAllView() {        /*  so all of them can be shown again later  */

        for(View view : imageViewContainer.values()) {
            view.setVisibility(View.GONE);
        }

        for(View view : fieldViewContainer.values()) {
            view.setVisibility(View.GONE);
        }

        for(View view : buttonViewContainer.values()) {
            view.setVisibility(View.GONE);
        }

        for(View view : labelViewContainer.values()) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves an ID to a view. "screen", in any letter case, returns the container argument.
     * Otherwise the first character picks the map; for example, "b3" is looked up among the
     * buttons. Any other first letter gives null, and an empty ID throws from charAt.
     */
    private View getViewInContainer(View container, String id) {

        if(id.equalsIgnoreCase("screen")) {
            return container;
        }

        if(id.charAt(0) == 'i') {
            return imageViewContainer.get(id);
        } else if (id.charAt(0) == 'f') {
            return fieldViewContainer.get(id);
        } else if (id.charAt(0) == 'l') {
            return labelViewContainer.get(id);
        } else if (id.charAt(0) == 'b') {
            return buttonViewContainer.get(id);
        } else {
            return null;
        }
    }

    /**
     * True only when the pointer at index 0 of this event has the ID that GlobalFunctions holds as
     * the first touch, so events from other fingers do not trigger actions.
     */
    public boolean isFirstTouch(MotionEvent event){
        if(event.getPointerId(0)==GlobalFunctions.getFirstTouchID()){
            return true;
        } else {
            return false;
        }
    }

}
