/*
 * Builds an alert dialog whose whole content is a custom vertical layout: a centered title row, a
 * height-capped scrolling message, an optional caller view, and a centered OK button that
 * dismisses the dialog. The constructor stores the title and message, and a view passed to setView
 * is only held, so nothing is laid out until create() runs createInfoView. That layout is then
 * handed to the platform builder as the single dialog view. The OK button therefore exists only
 * after create(), and its click handler closes the dialog that call produced.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

/**
 * This class builds and customizes the app alert dialog: a title, a scrollable message, an optional custom view and an OK button.
 */
public class CustomAlertDialog extends AlertDialog.Builder {

    // Context
    private Context context;

    // Attributes
    private AlertDialog dialog;
    private String title, message;
    private Button okButton;
    /**
     * View supplied through setView; it is kept here instead of being passed to the base builder
     * so create() can slot it into the custom layout.
     */
    private View view;

    /**
     * Create a new custom dialog.
     */
    public CustomAlertDialog(Context context, String title, String message) {
        super(context);
        this.context = context;
        this.title = title;
        this.message = message;

        // Forces the inverse background only when the app's light display mode is on.
        setInverseBackgroundForced(GlobalFunctions.useLightDisplayMode());
    }

    /**
     * Return the OK button.
     *
     * @return OK button.
     */
    public Button getOkButton() {
        // Returns null until create() has run, because createInfoView is where the button is made.
        return okButton;
    }

    @Override
    public AlertDialog create() {
        // Create dialog
        LinearLayout dialogHolder = createInfoView(title, message);
        if (view != null) {
            // Index 2 falls after the title row (0) and the scroll view (1), so the caller's view
            // sits between the message and the OK button row.
            dialogHolder.addView(view, 2);
        }
        // Calls the base setView directly, since this class's own setView override would only
        // store the holder instead of installing it.
        super.setView(dialogHolder);
        dialog = super.create();
        // Hides the platform title area, because the title is drawn by the custom layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * Overrides the builder method so the view is inserted into the custom layout at create() time
     * rather than replacing it, and returns this to keep builder chaining.
     */
    @Override
    public AlertDialog.Builder setView(View view) {
        this.view = view;
        return this;
    }

    /**
     * This create the view that the dialog is holding.
     *
     * @return View.
     */
    @SuppressWarnings("deprecation")
	private LinearLayout createInfoView(String title, String message) {
        // Generic View
        LinearLayout horizontalHolder = GlobalFunctions.createHorizontalLayout(context);
        horizontalHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout verticalHolder = GlobalFunctions.createVerticalLayout(context);

        // Setup margins
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(GlobalFunctions.getDIP(context, 15), 0, GlobalFunctions.getDIP(context, 15), 0);
        verticalHolder.setLayoutParams(params);
        verticalHolder.setPadding(GlobalFunctions.getDIP(context, 30), 0, GlobalFunctions.getDIP(context, 30), 0);

        LinearLayout mainInfoView = GlobalFunctions.createHorizontalLayout(context);
        mainInfoView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.FILL, GlobalFunctions.FILL));

        LinearLayout buttonLayout = GlobalFunctions.createHorizontalLayout(context);
        LinearLayout titleLayout = GlobalFunctions.createHorizontalLayout(context);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 90)));
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 50)));

        // Create elements
        TextView titleHmi = GlobalFunctions.createLabel(context, 30, Gravity.CENTER, title);
        titleHmi.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textAlert = GlobalFunctions.createLabel(context, 20, Gravity.START, message);
        textAlert.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        okButton = new Button(context);

        // Fillers layout
        View fillerLeftFirst = createFiller();
        View fillerRightFirst = createFiller();
        View fillerLeftSecond = createFiller();
        View fillerRightSecond = createFiller();
        View fillerRightThird = createFiller();

        // Horizontal Layout
        TextView titleHolder = new TextView(context);
        TextView textHolder = new TextView(context);
        titleHolder.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), 1));
        textHolder.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), 1));

        // Ok Button
        okButton.setGravity(Gravity.CENTER_HORIZONTAL);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                closeDialog();
            }
        });

        // Uses the deprecated Resources.getDrawable, which the method-level suppression covers.
        okButton.setBackground(context.getResources().getDrawable(R.drawable.startech_validate_button_enable));
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 60), GlobalFunctions.getDIP(context, 60));
        okParams.setMargins(0, GlobalFunctions.getDIP(context, 20), 0, GlobalFunctions.getDIP(context, 25));
        okButton.setLayoutParams(okParams);

        // Adds Fillers
        buttonLayout.addView(fillerLeftFirst);
        // A zero-width, weight-1 filler on each side of the 60 dp button takes an equal share of
        // the row's spare width, which centers the button; the title row uses the same pattern.
        buttonLayout.addView(okButton);
        buttonLayout.addView(fillerRightFirst);

        titleLayout.addView(fillerLeftSecond);
        titleLayout.addView(titleHmi);
        titleLayout.addView(fillerRightSecond);

        mainInfoView.addView(textAlert);
        // A single weighted filler after the message takes the leftover width, keeping the text on
        // the start side.
        mainInfoView.addView(fillerRightThird);

        // Scroll
        ScrollView scrollView = new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Ignores the parent's height spec and measures with an AT_MOST limit of 250 dp,
                // so long messages scroll while short ones shrink to fit; for example, 600 dp of
                // text measures at 250 dp and 100 dp of text at 100 dp.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(GlobalFunctions.getDIP(CustomAlertDialog.this.context, 250), MeasureSpec.AT_MOST));
            }
        };
        scrollView.setScrollbarFadingEnabled(true);
        scrollView.addView(mainInfoView);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 300)));
        scrollView.setPadding(0, GlobalFunctions.getDIP(context, 25), 0, GlobalFunctions.getDIP(context, 25));

        // Add to view
        verticalHolder.addView(titleLayout);
        verticalHolder.addView(scrollView);
        verticalHolder.addView(buttonLayout);

        return verticalHolder;
    }

    /**
     * Close the dialog.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the reference makes a repeated OK press a no-op until create() builds a new
            // dialog.
            dialog = null;
        }
    }

    /**
     * Creates a view that takes up horizontal space.
     *
     * @return A new filler.
     */
    private View createFiller() {
        View view = new View(context);
        // Width 0 with weight 1 means the filler gets only a share of the leftover space in a
        // horizontal LinearLayout.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        return view;
    }
}
