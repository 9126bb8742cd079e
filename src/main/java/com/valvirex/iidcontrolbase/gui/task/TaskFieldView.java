/*
 * Builds an entry control for a task screen: a label and an editable field, plus an optional pair
 * of arrow buttons, arranged according to a pipe-separated layout string. setInnerData stores a
 * layout type, the label's percentage share and a button placement, and getDefaultSize, onMeasure
 * and onLayout all branch on those same three values, so it should run before the view is first
 * measured. getVar finds this view's task variable by searching the current task in the shared
 * CarDataModel. changeValue and setText write into that variable, while varUpdated copies its
 * value back into the field.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.File;

public class TaskFieldView extends FrameLayout implements TaskViewInterface {
    public EditText field;
    public TextView label;
    private TaskButton buttonP, buttonM;

    /**
     * buttonColor picks the arrow drawables (0 for arrow_up/arrow_down, 1 for the black variants).
     * layoutButton 0 hides the buttons, 1 stacks them above and below the content, and any other
     * value puts them left and right. layoutType 1 to 5 picks the label/field arrangement, and
     * layoutPercentage is the label's share out of 100.
     */
    private int buttonColor, layoutButton, layoutType, layoutPercentage;

    public TaskFieldView(Context context) {
        super(context);
        field = new EditText(context);
        label = new TextView(context);
        label.setTextColor(GlobalFunctions.colorForText());
        field.setTextColor(GlobalFunctions.colorForText());
        field.setIncludeFontPadding(false);
        label.setIncludeFontPadding(false);
        field.setPadding(0, 0, 0, 0);
        label.setPadding(0, 0, 0, 0);
        buttonP = new TaskButton(context);
        buttonM = new TaskButton(context);

        // These defaults match what setInnerData falls back to (no buttons, label above field,
        // even split), except that buttonColor stays 0 here whatever the display mode.
        buttonColor = 0;
        layoutButton = 0;
        layoutType = 1;
        layoutPercentage = 50;
        // Children are drawn in the order they are added, so where bounds overlap the label is
        // drawn over the field and the field over the buttons.
        addView(buttonM);
        addView(buttonP);
        addView(field);
        addView(label);
    }

    private boolean isVisible = true;

    @Override
    public void setVisible(int visible) {
        // Only View.VISIBLE (0) counts as visible. INVISIBLE and GONE both make isVisible() return
        // false.
        isVisible = visible == 0;
        buttonM.setVisibility(visible);
        buttonP.setVisibility(visible);
        label.setVisibility(visible);
        field.setVisibility(visible);
        // onLayout later sets the buttons' visibility again from layoutButton, so it is the
        // container's own visibility set here that hides or shows the whole control.
        super.setVisibility(visible);
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * The caller supplies touch handling for buttonP. This class attaches no listener of its own
     * to either button.
     */
    public void setbuttonPOnTouchListener(View.OnTouchListener onTouchListener) {
        buttonP.setOnTouchListener(onTouchListener);
    }


    public void setbuttonMOnTouchListener(View.OnTouchListener onTouchListener) {
        buttonM.setOnTouchListener(onTouchListener);
    }

    // Format: layoutType|layoutPercentage|layoutButton
    public void setInnerData(String source) {

        // String.split takes a regular expression, so the pipe has to be escaped. Otherwise it
        // would be treated as an empty alternation.
        String[] stringToken = source.split("\\|");
        // The display mode is read only when the layout string is parsed, so a later mode change
        // leaves the arrow colour as it was until setInnerData runs again.
        buttonColor = GlobalFunctions.useLightDisplayMode() ? 1 : 0;
        // The defaults are reset before parsing so that missing trailing tokens do not keep values
        // from an earlier call. For example, "2" gives layoutType 2, layoutPercentage 50 and
        // layoutButton 0, and "3|40|1" gives type 3, a 40 percent label and stacked buttons.
        layoutButton = 0;
        layoutType = 1;
        layoutPercentage = 50;
        if (stringToken.length >= 1) {
            // A token that is not an integer makes Integer.parseInt throw NumberFormatException.
            // Fields set before the failing token keep their new values.
            layoutType = Integer.parseInt(stringToken[0]);
        }
        if (stringToken.length >= 2) {
            // The percentage is not range-checked. onMeasure gives the label this share and the
            // field the remainder out of 100.
            layoutPercentage = Integer.parseInt(stringToken[1]);
        }

        if (stringToken.length >= 3) {
            layoutButton = Integer.parseInt(stringToken[2]);
        }
    }

    /**
     * Adds value (positive or negative) to the number currently typed in the field, clamps the
     * result to the variable's min and max, and writes it to both the variable and the field.
     * getVar is searched again on each of its three calls.
     */
    public void changeValue(int value) {
        int max = getVar().getMax();
        int min = getVar().getMin();
        int tempValue = 0;
        try {
            // If the text is empty or not an integer, the exception is printed and the step starts
            // from 0. For example, text "abc" with value 1 becomes 1, then is clamped.
            tempValue = Integer.parseInt(field.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        tempValue += value;
        // Clamping example with min 0 and max 10: text "7" with value 1 gives 8, text "10" with
        // value 1 gives 11 then 10, and text "0" with value -1 gives -1 then 0.
        tempValue = tempValue > max ? max : (tempValue < min ? min : tempValue);
        getVar().setNumericValue(tempValue);
        // The field is rewritten with the clamped number, so an out-of-range or non-numeric entry
        // is replaced on the next step.
        field.setText(String.format("%d", tempValue));
    }

    /**
     * Returns the preferred pixel size for the current layout. Each height or width is built from
     * 44-dip rows and 88 dip for the two 44-dip buttons. For example, with layoutButton 1 and type
     * 1 or 2, 88 dip of label and field plus 88 dip of buttons gives 200 by 176.
     */
    public SizeData getDefaultSize() {
        if (layoutButton == 0) {
            if (layoutType == 1 || layoutType == 2) {
                return new SizeData(GlobalFunctions.getDIP(getContext(), 200), GlobalFunctions.getDIP(getContext(), 88));
            } else if (layoutType == 3 || layoutType == 4) {
                return new SizeData(GlobalFunctions.getDIP(getContext(), 300), GlobalFunctions.getDIP(getContext(), 44));
            } else {
                // Type 5 and any unlisted type without buttons fall back to the same 300 by 44
                // size as types 3 and 4.
                return new SizeData(GlobalFunctions.getDIP(getContext(), 300), GlobalFunctions.getDIP(getContext(), 44));
            }
        } else if (layoutButton == 1) {
            if (layoutType == 1 || layoutType == 2) {
                return new SizeData(GlobalFunctions.getDIP(getContext(), 200), GlobalFunctions.getDIP(getContext(), 176));
            } else if (layoutType == 3 || layoutType == 4) {
                return new SizeData(GlobalFunctions.getDIP(getContext(), 300), GlobalFunctions.getDIP(getContext(), 132));
            } else {
                // Type 5 shows only the buttons: 44 by 88 fits the two 44-dip buttons stacked, and
                // in the side-by-side case 88 by 44 fits them in a row.
                return new SizeData(GlobalFunctions.getDIP(getContext(), 44), GlobalFunctions.getDIP(getContext(), 88));
            }
        } else {
            if (layoutType == 1 || layoutType == 2) {
                // Side buttons add 88 dip of width, one 44-dip button on each side: 200 + 88 =
                // 288, and for types 3 and 4, 300 + 88 = 388.
                return new SizeData(GlobalFunctions.getDIP(getContext(), 288), GlobalFunctions.getDIP(getContext(), 88));
            } else if (layoutType == 3 || layoutType == 4) {
                return new SizeData(GlobalFunctions.getDIP(getContext(), 388), GlobalFunctions.getDIP(getContext(), 44));
            } else {
                return new SizeData(GlobalFunctions.getDIP(getContext(), 88), GlobalFunctions.getDIP(getContext(), 44));
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The view takes the sizes from the specs as its own, whatever the spec mode, so the
        // parent must give it concrete bounds (for example from getDefaultSize).
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        this.setMeasuredDimension(parentWidth, parentHeight);

        // This 88 dip is the space two 44-dip buttons take, subtracted from the height when they
        // are stacked and from the width when they sit at the sides.
        int buttonSize = GlobalFunctions.getDIP(getContext(), 88);

        if (layoutButton == 0) {
            label.setGravity(Gravity.CENTER);
            field.setGravity(Gravity.CENTER);
            if (layoutType == 1 || layoutType == 2) {
                // Vertical split by integer division. With a height of 88 and 50 percent, the
                // label and field get 44 each. With a height of 101 and 50 percent they get 50
                // each, leaving 1 pixel unused.
                label.setLayoutParams(new LayoutParams(parentWidth, parentHeight * layoutPercentage / 100));
                field.setLayoutParams(new LayoutParams(parentWidth, parentHeight * (100 - layoutPercentage) / 100));
                // Each child's LayoutParams hold a fixed pixel size, which
                // FrameLayout.measureChild turns into an exact measure, so the child ends up with
                // the size set on the line above.
                measureChild(label, parentWidth, parentHeight * layoutPercentage / 100);
                measureChild(field, parentWidth, parentHeight * (100 - layoutPercentage) / 100);
            } else if (layoutType == 3 || layoutType == 4) {
                // Types 3 and 4 split the width instead. With a width of 300 and 40 percent, the
                // label gets 120 and the field 180.
                label.setLayoutParams(new LayoutParams(parentWidth * layoutPercentage / 100, parentHeight));
                field.setLayoutParams(new LayoutParams(parentWidth * (100 - layoutPercentage) / 100, parentHeight));
                measureChild(label, parentWidth * layoutPercentage / 100, parentHeight);
                measureChild(field, parentWidth * (100 - layoutPercentage) / 100, parentHeight);
            } else if (layoutType == 5) {
                // Type 5 hides the label and field by measuring them at zero size while the
                // container keeps its bounds.
                label.setLayoutParams(new LayoutParams(0, 0));
                field.setLayoutParams(new LayoutParams(0, 0));
                measureChild(label, 0, 0);
                measureChild(field, 0, 0);
            }
        } else if (layoutButton == 1) {
            label.setGravity(Gravity.CENTER);
            field.setGravity(Gravity.CENTER);
            // Stacked buttons take their height before the split. With a height of 176 and 50
            // percent, 176 - 88 = 88 remains, giving a 44-pixel label and a 44-pixel field.
            parentHeight -= buttonSize;
            if (layoutType == 1 || layoutType == 2) {
                label.setLayoutParams(new LayoutParams(parentWidth, parentHeight * layoutPercentage / 100));
                field.setLayoutParams(new LayoutParams(parentWidth, parentHeight * (100 - layoutPercentage) / 100));
                measureChild(label, parentWidth, parentHeight * layoutPercentage / 100);
                measureChild(field, parentWidth, parentHeight * (100 - layoutPercentage) / 100);
            } else if (layoutType == 3 || layoutType == 4) {
                label.setLayoutParams(new LayoutParams(parentWidth * layoutPercentage / 100, parentHeight));
                field.setLayoutParams(new LayoutParams(parentWidth * (100 - layoutPercentage) / 100, parentHeight));
                measureChild(label, parentWidth * layoutPercentage / 100, parentHeight);
                measureChild(field, parentWidth * (100 - layoutPercentage) / 100, parentHeight);
            } else if (layoutType == 5) {
                label.setLayoutParams(new LayoutParams(0, 0));
                field.setLayoutParams(new LayoutParams(0, 0));
                measureChild(label, 0, 0);
                measureChild(field, 0, 0);
            }
        } else {
            label.setGravity(Gravity.CENTER);
            field.setGravity(Gravity.CENTER);
            // Side buttons take their width before the split. For types 1 and 2 the label and
            // field each span the full remaining width, and for types 3 and 4 they share it.
            parentWidth -= buttonSize;
            if (layoutType == 1 || layoutType == 2) {
                label.setLayoutParams(new LayoutParams(parentWidth, parentHeight * layoutPercentage / 100));
                field.setLayoutParams(new LayoutParams(parentWidth, parentHeight * (100 - layoutPercentage) / 100));
                measureChild(label, parentWidth, parentHeight * layoutPercentage / 100);
                measureChild(field, parentWidth, parentHeight * (100 - layoutPercentage) / 100);
            } else if (layoutType == 3 || layoutType == 4) {
                label.setLayoutParams(new LayoutParams(parentWidth * layoutPercentage / 100, parentHeight));
                field.setLayoutParams(new LayoutParams(parentWidth * (100 - layoutPercentage) / 100, parentHeight));
                measureChild(label, parentWidth * layoutPercentage / 100, parentHeight);
                measureChild(field, parentWidth * (100 - layoutPercentage) / 100, parentHeight);
            } else if (layoutType == 5) {
                label.setLayoutParams(new LayoutParams(0, 0));
                field.setLayoutParams(new LayoutParams(0, 0));
                measureChild(label, 0, 0);
                measureChild(field, 0, 0);
            }
        }

        // The buttons are always 44 by 44 dip, whatever the layout. onLayout hides them when
        // layoutButton is 0.
        buttonP.setLayoutParams(new LayoutParams(GlobalFunctions.getDIP(getContext(), 44), GlobalFunctions.getDIP(getContext(), 44)));
        buttonM.setLayoutParams(new LayoutParams(GlobalFunctions.getDIP(getContext(), 44), GlobalFunctions.getDIP(getContext(), 44)));
        measureChild(buttonP, GlobalFunctions.getDIP(getContext(), 44), GlobalFunctions.getDIP(getContext(), 44));
        measureChild(buttonM, GlobalFunctions.getDIP(getContext(), 44), GlobalFunctions.getDIP(getContext(), 44));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The view's own width and height are used only to centre the buttons. The label and field
        // are placed purely from the sizes measured in onMeasure.
        int viewWidth = right - left;
        int viewHeight = bottom - top;

        if (layoutButton == 0) {
            // Without buttons, type 1 puts the label above the field, 2 the field above the label,
            // 3 the label left of the field and 4 the field left of the label. Type 5 places
            // nothing here, since its children were measured at zero size.
            buttonP.setVisibility(View.GONE);
            buttonM.setVisibility(View.GONE);

            if (layoutType == 1) {
                label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
                field.layout(0, label.getMeasuredHeight(), field.getMeasuredWidth(), label.getMeasuredHeight() + field.getMeasuredHeight());
            } else if (layoutType == 2) {
                label.layout(0, field.getMeasuredHeight(), label.getMeasuredWidth(), field.getMeasuredHeight() + label.getMeasuredHeight());
                field.layout(0, 0, field.getMeasuredWidth(), field.getMeasuredHeight());
            } else if (layoutType == 3) {
                label.layout(0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
                field.layout(label.getMeasuredWidth(), 0, label.getMeasuredWidth() + field.getMeasuredWidth(), field.getMeasuredHeight());
            } else if (layoutType == 4) {
                label.layout(field.getMeasuredWidth(), 0, field.getMeasuredWidth() + label.getMeasuredWidth(), label.getMeasuredHeight());
                field.layout(0, 0, field.getMeasuredWidth(), field.getMeasuredHeight());
            }
        } else if (layoutButton == 1) {

            buttonP.setVisibility(View.VISIBLE);
            buttonM.setVisibility(View.VISIBLE);
            // The arrow backgrounds are set again on every layout pass from buttonColor, so a
            // colour picked in setInnerData takes effect at the next layout.
            if (buttonColor == 0) {
                buttonP.setBackground(getResources().getDrawable(R.drawable.arrow_up));
                buttonM.setBackground(getResources().getDrawable(R.drawable.arrow_down));
            } else if (buttonColor == 1) {
                buttonP.setBackground(getResources().getDrawable(R.drawable.arrow_up_black));
                buttonM.setBackground(getResources().getDrawable(R.drawable.arrow_down_black));
            }
            if (layoutType == 1) {
                // buttonP is centred at the top. For example, with a view width of 200 and a
                // 44-wide button, its left edge is (200 - 44) / 2 = 78. The label and field follow
                // below it, and buttonM is centred below them.
                buttonP.layout((viewWidth - buttonP.getMeasuredWidth()) / 2, 0, (viewWidth - buttonP.getMeasuredWidth()) / 2 + buttonP.getMeasuredWidth(), buttonP.getMeasuredHeight());
                label.layout(0, buttonP.getMeasuredHeight(), label.getMeasuredWidth(), buttonP.getMeasuredHeight() + label.getMeasuredHeight());
                field.layout(0, buttonP.getMeasuredHeight() + label.getMeasuredHeight(), field.getMeasuredWidth(), buttonP.getMeasuredHeight() + label.getMeasuredHeight() + field.getMeasuredHeight());
                buttonM.layout((viewWidth - buttonM.getMeasuredWidth()) / 2, buttonP.getMeasuredHeight() + label.getMeasuredHeight() + field.getMeasuredHeight(), (viewWidth - buttonM.getMeasuredWidth()) / 2 + buttonM.getMeasuredWidth(), buttonP.getMeasuredHeight() + label.getMeasuredHeight() + field.getMeasuredHeight() + buttonM.getMeasuredHeight());
            } else if (layoutType == 2) {
                buttonP.layout((viewWidth - buttonP.getMeasuredWidth()) / 2, 0, (viewWidth - buttonP.getMeasuredWidth()) / 2 + buttonP.getMeasuredWidth(), buttonP.getMeasuredHeight());
                // Type 2 swaps the order of the two middle rows: the field sits directly under
                // buttonP and the label under the field.
                label.layout(0, buttonP.getMeasuredHeight() + field.getMeasuredHeight(), label.getMeasuredWidth(), buttonP.getMeasuredHeight() + label.getMeasuredHeight() + field.getMeasuredHeight());
                field.layout(0, buttonP.getMeasuredHeight(), field.getMeasuredWidth(), buttonP.getMeasuredHeight() + field.getMeasuredHeight());
                buttonM.layout((viewWidth - buttonM.getMeasuredWidth()) / 2, buttonP.getMeasuredHeight() + label.getMeasuredHeight() + field.getMeasuredHeight(), (viewWidth - buttonM.getMeasuredWidth()) / 2 + buttonM.getMeasuredWidth(), buttonP.getMeasuredHeight() + label.getMeasuredHeight() + field.getMeasuredHeight() + buttonM.getMeasuredHeight());

            } else if (layoutType == 3) {
                // For types 3 and 4 the buttons are centred over the field's column rather than
                // the whole view. For type 3 that column starts at the label's width, and for type
                // 4 it starts at 0.
                buttonP.layout((field.getMeasuredWidth() - buttonP.getMeasuredWidth()) / 2 + label.getMeasuredWidth(), 0, (field.getMeasuredWidth() - buttonP.getMeasuredWidth()) / 2 + label.getMeasuredWidth() + buttonP.getMeasuredWidth(), buttonP.getMeasuredHeight());
                label.layout(0, buttonP.getMeasuredHeight(), label.getMeasuredWidth(), label.getMeasuredHeight() + buttonP.getMeasuredHeight());
                field.layout(label.getMeasuredWidth(), buttonP.getMeasuredHeight(), label.getMeasuredWidth() + field.getMeasuredWidth(), field.getMeasuredHeight() + buttonP.getMeasuredHeight());
                buttonM.layout((field.getMeasuredWidth() - buttonM.getMeasuredWidth()) / 2 + label.getMeasuredWidth(), buttonP.getMeasuredHeight() + field.getMeasuredHeight(), (field.getMeasuredWidth() - buttonM.getMeasuredWidth()) / 2 + label.getMeasuredWidth() + buttonM.getMeasuredWidth(), buttonP.getMeasuredHeight() + label.getMeasuredHeight() + buttonM.getMeasuredHeight());
            } else if (layoutType == 4) {
                buttonP.layout((field.getMeasuredWidth() - buttonP.getMeasuredWidth()) / 2, 0, (field.getMeasuredWidth() - buttonP.getMeasuredWidth()) / 2 + buttonP.getMeasuredWidth(), buttonP.getMeasuredHeight());
                label.layout(field.getMeasuredWidth(), buttonP.getMeasuredHeight(), field.getMeasuredWidth() + label.getMeasuredWidth(), label.getMeasuredHeight() + buttonP.getMeasuredHeight());
                field.layout(0, buttonP.getMeasuredHeight(), field.getMeasuredWidth(), buttonP.getMeasuredHeight() + field.getMeasuredHeight());
                buttonM.layout((field.getMeasuredWidth() - buttonM.getMeasuredWidth()) / 2, buttonP.getMeasuredHeight() + field.getMeasuredHeight(), (field.getMeasuredWidth() - buttonM.getMeasuredWidth()) / 2 + buttonM.getMeasuredWidth(), buttonP.getMeasuredHeight() + buttonM.getMeasuredHeight() + field.getMeasuredHeight());
            } else if (layoutType == 5) {
                // With type 5 only the buttons are placed, buttonP stacked directly above buttonM
                // at the left edge.
                buttonP.layout(0, 0, buttonP.getMeasuredWidth(), buttonP.getMeasuredHeight());
                label.layout(0, 0, 0, 0);
                field.layout(0, 0, 0, 0);
                buttonM.layout(0, buttonP.getMeasuredHeight(), buttonM.getMeasuredWidth(), buttonP.getMeasuredHeight() + buttonM.getMeasuredHeight());
            }
        } else {
            buttonP.setVisibility(View.VISIBLE);
            buttonM.setVisibility(View.VISIBLE);

            if (buttonColor == 0) {
                buttonP.setBackground(getResources().getDrawable(R.drawable.arrow_up));
                buttonM.setBackground(getResources().getDrawable(R.drawable.arrow_down));
            } else if (buttonColor == 1) {
                buttonP.setBackground(getResources().getDrawable(R.drawable.arrow_up_black));
                buttonM.setBackground(getResources().getDrawable(R.drawable.arrow_down_black));
            }
            if (layoutType == 1) {
                // buttonM sits on the left, centred vertically. For example, with a view height of
                // 88 and a 44-high button, its top is (88 - 44) / 2 = 22. The label and field
                // share the middle column, and buttonP sits to the right of the label's width.
                buttonM.layout(0, (viewHeight - buttonM.getMeasuredHeight()) / 2, buttonM.getMeasuredWidth(), (viewHeight - buttonM.getMeasuredHeight()) / 2 + buttonM.getMeasuredHeight());
                label.layout(buttonM.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + label.getMeasuredWidth(), label.getMeasuredHeight());
                field.layout(buttonM.getMeasuredWidth(), label.getMeasuredHeight(), buttonM.getMeasuredWidth() + field.getMeasuredWidth(), field.getMeasuredHeight() + label.getMeasuredHeight());
                buttonP.layout(buttonM.getMeasuredWidth() + label.getMeasuredWidth(), (viewHeight - buttonP.getMeasuredHeight()) / 2, buttonM.getMeasuredWidth() + label.getMeasuredWidth() + buttonP.getMeasuredWidth(), (viewHeight - buttonP.getMeasuredHeight()) / 2 + buttonP.getMeasuredHeight());
            } else if (layoutType == 2) {
                buttonM.layout(0, (viewHeight - buttonM.getMeasuredHeight()) / 2, buttonM.getMeasuredWidth(), (viewHeight - buttonM.getMeasuredHeight()) / 2 + buttonM.getMeasuredHeight());
                label.layout(buttonM.getMeasuredWidth(), field.getMeasuredHeight(), buttonM.getMeasuredWidth() + label.getMeasuredWidth(), field.getMeasuredHeight() + label.getMeasuredHeight());
                field.layout(buttonM.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + field.getMeasuredWidth(), field.getMeasuredHeight());
                buttonP.layout(buttonM.getMeasuredWidth() + label.getMeasuredWidth(), (viewHeight - buttonP.getMeasuredHeight()) / 2, buttonM.getMeasuredWidth() + label.getMeasuredWidth() + buttonP.getMeasuredWidth(), (viewHeight - buttonP.getMeasuredHeight()) / 2 + buttonP.getMeasuredHeight());
            } else if (layoutType == 3) {
                // Types 3 and 4 form one row aligned to the top: buttonM, then the label and field
                // in type order, then buttonP after both.
                buttonM.layout(0, 0, buttonM.getMeasuredWidth(), buttonM.getMeasuredHeight());
                label.layout(buttonM.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + label.getMeasuredWidth(), label.getMeasuredHeight());
                field.layout(buttonM.getMeasuredWidth() + label.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + label.getMeasuredWidth() + field.getMeasuredWidth(), field.getMeasuredHeight());
                buttonP.layout(buttonM.getMeasuredWidth() + label.getMeasuredWidth() + field.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + label.getMeasuredWidth() + field.getMeasuredWidth() + buttonP.getMeasuredWidth(), buttonM.getMeasuredHeight());
            } else if (layoutType == 4) {
                buttonM.layout(0, 0, buttonM.getMeasuredWidth(), buttonM.getMeasuredHeight());
                label.layout(buttonM.getMeasuredWidth() + field.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + field.getMeasuredWidth() + label.getMeasuredWidth(), label.getMeasuredHeight());
                field.layout(buttonM.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + field.getMeasuredWidth(), field.getMeasuredHeight());
                buttonP.layout(buttonM.getMeasuredWidth() + label.getMeasuredWidth() + field.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + label.getMeasuredWidth() + field.getMeasuredWidth() + buttonP.getMeasuredWidth(), buttonM.getMeasuredHeight());
            } else if (layoutType == 5) {
                // With type 5, buttonM and buttonP sit side by side at the top left, buttonM
                // first.
                buttonP.layout(buttonM.getMeasuredWidth(), 0, buttonM.getMeasuredWidth() + buttonP.getMeasuredWidth(), buttonP.getMeasuredHeight());
                label.layout(0, 0, 0, 0);
                field.layout(0, 0, 0, 0);
                buttonM.layout(0, 0, buttonM.getMeasuredWidth(), buttonM.getMeasuredHeight());
            }
        }
    }

    @Override
    public void setTextColor(int textColor) {
        // Only the label and field take the colour. The buttons use the arrow drawables chosen in
        // onLayout.
        label.setTextColor(textColor);
        field.setTextColor(textColor);
    }

    @Override
    public void setEnabled(boolean value) {
        // The flag is passed to all four children so that both typing and the buttons follow it.
        label.setEnabled(value);
        field.setEnabled(value);
        buttonP.setEnabled(value);
        buttonM.setEnabled(value);
    }

    @Override
    public TaskVariableData getVar() {
        // This is a linear search over the current task's fields, comparing each field's view with
        // this instance. It returns null if no field owns this view.
        for (TaskFieldData var : CarDataModel.getSharedInstance().getCurrentTask().getFields().values()) {
            if (var.getFieldView().equals(TaskFieldView.this)) {
                return var.getVar();
            }
        }
        return null;

    }

    @Override
    public void varUpdated(TaskVariableData var) {
        // Only the field text is updated here. The variable is not written back, so there is no
        // loop with setText.
        field.setText(var.getStringValue());
    }

    @Override
    public void setText(String value) {
        field.setText(value);
        TaskVariableData var = getVar();
        // A variable whose type is "num" (any letter case) stores the text as a number via
        // GlobalFunctions.tryParseInt. Any other type stores the text unchanged.
        if (var.getType().equalsIgnoreCase("num")) {
            var.setNumericValue(GlobalFunctions.tryParseInt(value));
        } else
            var.setStringValue(value);
    }

    @Override
    public void setName(String value) {
        label.setText(value);
    }

    public void setTextSize(int textSize) {
        label.setTextSize(textSize);
        field.setTextSize(textSize);
    }

    @Override
    public void setViewAlpha(int alpha) {
        // Alpha arrives as a percentage. For example, 75 becomes 0.75.
        this.setAlpha(alpha / 100.0f);
    }

    @Override
    public void setBackground(File background) {
    }

}
