/*
 * Builds one row of an input form and reads and writes its value as a string. The four-argument
 * constructor creates an error banner, a title label, a text field beside a check box, and a
 * hidden privacy button, then configures them by cell type. Text types set the field's input type,
 * check and privacy types turn the field into a grey caption for the check box, and a combo cell
 * opens an ElementSelectorFragment over its cellData list. obtainValue and setValue map the state
 * to the field's text or to "YES"/"NO". Combo clicks and updateFormState use the owner form, so
 * setOwnerForm must be called first.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorFragment;

import java.util.ArrayList;

public class FormCellView extends LinearLayout {
    private String cellPlaceHolder;
    /**
     * One of the CELL_TYPE_ constants; it is fixed at construction and consulted by setEnabled,
     * obtainValue, setValue and isEditableTextField.
     */
    private int cellType;
    private String cellError;
    private BaseActivity ctx;
    /**
     * For a combo cell, the list of choices; the click handler casts it to ArrayList, so it must
     * be one by then.
     */
    private Object cellData;
    private FormScrollView ownerForm;
    private boolean isOthersShown;
    private TextView mainLabel;
    private TextView errorLabel;
    private CheckBox switchButton;
    private EditText textField;
    public static final int CELL_TYPE_LABEL_CAPS = 0;
    public static final int CELL_TYPE_LABEL_NO_CAPS = 1;
    public static final int CELL_TYPE_PASSWORD = 2;
    public static final int CELL_TYPE_COMBO = 3;
    public static final int CELL_TYPE_CHECK = 4;
    public static final int CELL_TYPE_MULTILINE = 5;
    public static final int CELL_TYPE_COMPLEX = 6;
    public static final int CELL_TYPE_EMAIL = 7;
    public static final int CELL_TYPE_PRIVACY = 8;



    /**
     * Passes the state on to the check box and text field, because a LinearLayout does not
     * propagate enabled to its children. A check or privacy cell's caption stays disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.switchButton.setEnabled(enabled);
        this.textField.setEnabled(enabled && cellType != CELL_TYPE_CHECK && cellType != CELL_TYPE_PRIVACY);
    }

    public FormCellView(Context context) {
        super(context);
        // Creates no child views, so every method that touches the label, field or check box needs
        // the four-argument constructor; the context must be a BaseActivity or the cast throws.
        this.ctx = (BaseActivity) context;
    }


    public FormCellView(final String title,String controlName, int type,Context context) {
        super(context);
        // Its focus, model and fragment switching are used by the listeners below, so the context
        // has to be a BaseActivity.
        this.ctx = (BaseActivity) context;
        // controlName becomes the field's hint and, for a combo cell, the selector's title.
        cellPlaceHolder = controlName;
        cellType = type;
        cellError = "";
        this.setOrientation(VERTICAL);


        mainLabel = new TextView(ctx);
        mainLabel.setTextColor(GlobalFunctions.colorForText());
        mainLabel.setTextSize(16);
        mainLabel.setClickable(false);
        mainLabel.setVisibility(View.VISIBLE);
        mainLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title drops focus from whatever view holds it, except on phone
                // models, where focus is kept.
                if(ctx.getCurrentFocus()!=null){
                    if(ctx.getModel() != BaseModel.PHONE) {
                        ctx.getCurrentFocus().clearFocus();
                    }
                }

            }
        });


        errorLabel = new TextView(ctx);
        errorLabel.setTextColor(0xffA94442);
        errorLabel.setClickable(false);
        errorLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        errorLabel.setVisibility(View.GONE);
        errorLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ctx.getCurrentFocus()!=null){
                    // Tapping the error banner hides the soft keyboard for the focused view's
                    // window, then clears focus on non-phone models.
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                    if(ctx.getModel() != BaseModel.PHONE) {
                        ctx.getCurrentFocus().clearFocus();
                    }
                }
            }
        });

        textField = new EditText(ctx);
        textField.setHintTextColor(0xff888888);
        textField.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
        textField.setMinHeight(GlobalFunctions.getDIP(ctx, 55));
        textField.setTextSize(18);
        textField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed " + title);
                // Returning false leaves the action unconsumed, so the default next or done
                // handling still runs after logging.
                return false;
            }
        });



        switchButton = new CheckBox(ctx);
        // Hidden unless the cell is a check or privacy type, but always added to the row.
        switchButton.setVisibility(GONE);

        final Button privacyPolicy = new Button(ctx);
        privacyPolicy.setVisibility(GONE);
        privacyPolicy.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        privacyPolicy.setText(getResources().getString(R.string.table_description_privacy));
        privacyPolicy.setBackgroundColor(0x00000000);
        privacyPolicy.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
        privacyPolicy.setGravity(Gravity.LEFT);
        privacyPolicy.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy-statement"));
                getContext().startActivity(intent);
            }
        });

        if(type==CELL_TYPE_LABEL_CAPS){
            int inputOptions = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            textField.setInputType(inputOptions);
        }
        if(type==CELL_TYPE_LABEL_NO_CAPS){
            int inputOptions = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            textField.setInputType(inputOptions);
        }
        if(type==CELL_TYPE_MULTILINE){
            textField.setSingleLine(false);
            textField.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        if(type==CELL_TYPE_PASSWORD){
            int inputOptions = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            textField.setInputType(inputOptions);
            textField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
        if(type==CELL_TYPE_COMBO){
            // TYPE_NULL keeps the soft keyboard from opening while the field stays focusable and
            // clickable, so the value is chosen in the selector instead of typed.
            textField.setInputType(InputType.TYPE_NULL);
            textField.setFocusable(true);
            textField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed " + title);
                    ElementSelectorFragment selectorFragment =  new ElementSelectorFragment();
                    selectorFragment.setElements((ArrayList) getCellData());
                    // The starting index is the current text's position in the list, or -1 when
                    // the text is not one of the choices; a null cellData throws here.
                    selectorFragment.setOriginalIndex(((ArrayList)getCellData()).indexOf(textField.getText().toString()));
                    // ownerForm must already be set through setOwnerForm; it becomes the
                    // selector's delegate and receives this field before the fragment switch.
                    selectorFragment.setDelegate(ownerForm);
                    selectorFragment.setTitleString(cellPlaceHolder);
                    selectorFragment.setOthersShown(isOthersShown());

                    ownerForm.setEditedTextField(textField);

                    ctx.switchFragment(selectorFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            });

        }
        if(type==CELL_TYPE_CHECK || type == CELL_TYPE_PRIVACY){
            switchButton.setVisibility(VISIBLE);
            int inputOptions = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            textField.setInputType(inputOptions);

            // Check and privacy cells use the field as a small, grey, multi-line caption that
            // cannot be edited, placed left of the visible check box.
            textField.setTextSize(13);
            textField.setEnabled(false);
            textField.setBackgroundColor(0x00000000);
            textField.setTextColor(0xff888888);
            textField.setSingleLine(false);
        }

        if(type == CELL_TYPE_PRIVACY){
            // Privacy cells also show the button that opens the privacy statement, under the row.
            privacyPolicy.setVisibility(VISIBLE);
        }
        if(type==CELL_TYPE_COMPLEX){
            int inputOptions = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            textField.setInputType(inputOptions);
        }
        if(type==CELL_TYPE_EMAIL){
            int inputOptions = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
            textField.setInputType(inputOptions);
        }
        mainLabel.setTypeface(GlobalFunctions.getRobotoFont(ctx, Typeface.BOLD));
        textField.setTypeface(GlobalFunctions.getMainFont(ctx));
        errorLabel.setTypeface(GlobalFunctions.getRobotoFont(ctx, Typeface.BOLD));
        errorLabel.setTextSize(16);
        this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        LinearLayout main = GlobalFunctions.createHorizontalLayout(this.getContext());
        main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        main.setGravity(Gravity.CENTER);
        // The text field takes weight 1, so it fills the width left of the fixed 44dp check box.
        main.addView(textField, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        main.addView(switchButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getContext(), 44), GlobalFunctions.getDIP(this.getContext(), 44)));

        mainLabel.setText(title);
        textField.setHint(cellPlaceHolder);
        errorLabel.setText(cellError);

        LinearLayout subMain = new LinearLayout(ctx);
        subMain.setPadding(GlobalFunctions.getDIP(ctx, 8), 0,GlobalFunctions.getDIP(ctx, 8) , 0);
        subMain.setOrientation(LinearLayout.VERTICAL);


        subMain.addView(mainLabel);
        subMain.addView(main);
        subMain.addView(privacyPolicy, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The error banner is added before the stacked label, row and privacy button, so it
        // appears above the title.
        this.addView(errorLabel);
        this.addView(subMain);

    }

    public void setOwnerForm(FormScrollView ownerForm) {
        this.ownerForm = ownerForm;
    }

    private boolean isOthersShown() {
        return isOthersShown;
    }

    /**
     * Passed to the selector each time a combo cell is tapped, so a change applies from the next
     * tap.
     */
    public void setOthersShown(boolean othersShown) {
        isOthersShown = othersShown;
    }

    private Object getCellData() {
        return cellData;
    }

    public void setCellData(Object cellData) {
        this.cellData = cellData;
    }

    public void setCellError(String cellError) {
        // A non-empty message shows the banner with its background and padding; an empty one hides
        // it and strips both, and a null message throws. Only a non-empty message is kept in
        // cellError.
        if(!cellError.equalsIgnoreCase("")){
            errorLabel.setBackgroundColor(0xfff2dede);
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.setPadding(GlobalFunctions.getDIP(ctx, 12), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 5));
            this.cellError = cellError;
            errorLabel.setText(cellError);
        }else{
            errorLabel.setBackgroundColor(0x00000000);
            errorLabel.setPadding(0, 0, 0, 0);
            errorLabel.setText(cellError);
            errorLabel.setVisibility(View.GONE);
        }
    }

    public void setCellErrorSize(int errorSize) {
        if(errorSize!=CELL_TYPE_CHECK)
            this.errorLabel.setTextSize(errorSize);
        else{
            this.errorLabel.setVisibility(GONE)   ;
        }
    }

    public void updateFormState(){
        // A compact owner form hides the title and error banner; a non-compact one leaves their
        // visibility as it was, so this does not show them again. Needs ownerForm set.
        if(this.ownerForm.isCompact()){
            this.mainLabel.setVisibility(GONE);
            this.errorLabel.setVisibility(GONE);
        }
    }


    public String obtainValue(){
        // Text types return the field's text; check and privacy cells return "YES" or "NO" from
        // the check box. A complex cell returns an empty string even though it has a text field.
        if(cellType == CELL_TYPE_LABEL_CAPS || cellType == CELL_TYPE_LABEL_NO_CAPS || cellType == CELL_TYPE_PASSWORD || cellType == CELL_TYPE_COMBO || cellType == CELL_TYPE_EMAIL || cellType == CELL_TYPE_MULTILINE){
            return textField.getText().toString();
        }
        if(cellType == CELL_TYPE_CHECK || cellType == CELL_TYPE_PRIVACY ){
            if(switchButton.isChecked()){
                return "YES";
            }else{
                return "NO";
            }
        }
        return "";
    }

    public void setValue(String value){
        if(cellType == CELL_TYPE_LABEL_CAPS || cellType == CELL_TYPE_LABEL_NO_CAPS || cellType == CELL_TYPE_PASSWORD || cellType == CELL_TYPE_COMBO || cellType == CELL_TYPE_EMAIL || cellType == CELL_TYPE_MULTILINE){
            textField.setText(value);
        }

        // Only the exact, case-sensitive "YES" checks the box, so "yes" and "NO" both clear it; a
        // null value throws for these types. Complex cells ignore the value.
        if(cellType == CELL_TYPE_CHECK || cellType == CELL_TYPE_PRIVACY){
            switchButton.setChecked(value.equals("YES"));
        }
    }

    public boolean isEditableTextField() {
        // Password, complex, check and privacy cells report false.
        return  (cellType == CELL_TYPE_EMAIL || cellType == CELL_TYPE_LABEL_CAPS || cellType == CELL_TYPE_LABEL_NO_CAPS || cellType == CELL_TYPE_MULTILINE || cellType == CELL_TYPE_COMBO);
    }

    public void makeFieldDone() {
        // Changes this field's keyboard action key from next to done; the editor listener still
        // only logs and returns false.
        this.textField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
