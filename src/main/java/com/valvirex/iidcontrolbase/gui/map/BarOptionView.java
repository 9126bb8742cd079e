/*
 * Provides a vertical overlay that shows a tool bar of buttons above a centered arrow button,
 * which slides the bar in and out. The bar starts shown, and the arrow toggles it through showTab
 * and hideTab. Both shift this view's FrameLayout margins by the tab's height, animate for 500 ms,
 * then update the arrow and notify the BarOptionViewListener. Each showTab or resetHideCount call
 * cancels any pending auto-hide and posts hideTabRunnable on a new Handler, which retracts the bar
 * after 10 seconds. Buttons are kept in three parallel lists, and the tab is rebuilt from them on
 * every addButton.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

import java.util.ArrayList;

public class BarOptionView extends LinearLayout {

    /**
     * buttonsList, buttonWidths and butttonHeight run in parallel: index i in each list describes
     * the same button, so they must always be added to, inserted into and cleared together.
     */
    private ArrayList<Button> buttonsList;
    private ArrayList<Integer> buttonWidths;
    private ArrayList<Integer> butttonHeight;

    ToolBarView tab;
    private Button showTabButton;

    /**
     * Holds the handler for the pending auto-hide, or null once hideTab has run. hideTabRunnable
     * checks it, together with tabIsShown, before it retracts the bar.
     */
    private Handler hideTabHandler;
    private Runnable hideTabRunnable = new Runnable() {
        @Override
        public void run() {
            if (hideTabHandler != null && tabIsShown) {
                hideTab();
            }
        }
    };

    private BarOptionViewListener barListener;
    private boolean tabIsShown;
    private Context ctx;

    public BarOptionView(Context context) {
        super(context);
        this.ctx = context;
        init();
    }

    /**
     * showTab and hideTab cast getLayoutParams to FrameLayout.LayoutParams, so the view must end
     * up with that type of layout parameters. This constructor sets them directly.
     */
    public BarOptionView(Context context, FrameLayout.LayoutParams fl) {
        super(context);
        this.ctx = context;
        this.setLayoutParams(fl);
        init();
    }

    public void setBarListener(BarOptionViewListener barListener) {
        this.barListener = barListener;
    }

    /**
     * hide the tab
     */
    private void hideTab() {
        tabIsShown = false;
        hideTabHandler = null;

        FrameLayout.LayoutParams drawerLayoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();

        this.getHeight();
        // A negative top margin equal to the tab height moves the view up, so that only the arrow
        // row stays visible. For example, a 120 px tab gives a top margin of -120 and a bottom
        // margin of 120.
        drawerLayoutParams.setMargins(0, -tab.getHeight(), 0, tab.getHeight());
        this.setLayoutParams(drawerLayoutParams);

        // The layout has already moved up, so the animation starts 120 px lower, where the view
        // was drawn before, and slides it into its new place.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, tab.getHeight(), 0.0f);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setDuration(500);
        this.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showTabButton.setBackgroundResource(R.drawable.map_arrow_down);
                // While retracted, the arrow is shown at 20% opacity.
                showTabButton.setAlpha((float).2);
                if (barListener != null) {
                    barListener.didRetract();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * ctx must be a BaseActivity because of the cast used below to choose the arrow size.
     */
    private void init() {
        tabIsShown = true;

        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(Color.argb(0, 0, 0, 0));

        buttonsList = new ArrayList<>();
        buttonWidths = new ArrayList<>();
        butttonHeight = new ArrayList<>();


        /*Draw tab view and button to hide bar*/
        showTabButton = new Button(ctx);

        //bar
        tab = new ToolBarView(this.getContext(), false);
        tab.setClickable(true);
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //button to show/hide bar
        LinearLayout buttonLayout = GlobalFunctions.createHorizontalLayout(ctx);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View startFillerView = new View(ctx);
        startFillerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        View endFillerView = new View(ctx);
        endFillerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));


        // Non-phone models get a 140 by 75 dip arrow, and phones get a 100 by 50 dip arrow.
        if (((BaseActivity) ctx).getModel() != BaseModel.PHONE) {
            showTabButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 140), GlobalFunctions.getDIP(ctx, 75)));
        } else {
            showTabButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 100), GlobalFunctions.getDIP(ctx, 50)));
        }

        showTabButton.setBackgroundResource(R.drawable.map_arrow_up);

        showTabButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!tabIsShown) {
                    showTab();
                } else {
                    // When the user hides the bar, any pending auto-hide is cancelled first.
                    if (hideTabHandler != null) {
                        hideTabHandler.removeCallbacks(hideTabRunnable);
                    }

                    hideTab();
                }
            }
        });

        this.addView(tab);
        buttonLayout.addView(startFillerView);
        buttonLayout.addView(showTabButton);
        buttonLayout.addView(endFillerView);
        this.addView(buttonLayout);
    }

    /**
     * Show actions tab and add handler post  to hide after a time
     */
    private void showTab() {
        tabIsShown = true;

        // Top margin is reset to 0 and the view slides down from one tab height above into place.
        TranslateAnimation animation = new TranslateAnimation(0.0f, 0.0f, -tab.getHeight(), 0.0f);
        animation.setFillEnabled(true);
        animation.setFillAfter(true);
        animation.setDuration(500);
        FrameLayout.LayoutParams drawerLayoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        drawerLayoutParams.setMargins(0, 0, 0, tab.getHeight());
        this.setLayoutParams(drawerLayoutParams);

        this.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showTabButton.setBackgroundResource(R.drawable.map_arrow_up);
                showTabButton.setAlpha(1);
                if (barListener != null) {
                    barListener.didExtend();
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (hideTabHandler != null) {
            hideTabHandler.removeCallbacks(hideTabRunnable);
        }
        // Handler() with no arguments binds to the calling thread's Looper, so this must run on a
        // thread that has a Looper, such as the UI thread.
        hideTabHandler = new Handler();
        hideTabHandler.postDelayed(hideTabRunnable, 10000);
    }

    /**
     * Restarts the 10-second auto-hide countdown. When the bar is already hidden, the runnable
     * sees tabIsShown as false and does nothing.
     */
    public void resetHideCount() {
        if (hideTabHandler != null) {
            hideTabHandler.removeCallbacks(hideTabRunnable);
        }
        hideTabHandler = new Handler();
        hideTabHandler.postDelayed(hideTabRunnable, 10000);
    }

    /**
     * Convenience method, uses a 32 dip width and height and will append at end of available buttons
     *
     * @param button button to append to bar option view
     */
    public void addButton(Button button) {
        // -1 means the button is appended after all existing buttons.
        addButton(button, -1, GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
    }

    /**
     * An insertIndex of -1 appends the button. Any other index inserts it at that position in all
     * three lists and shifts later buttons back. An index beyond the current size throws
     * IndexOutOfBoundsException.
     */
    public void addButton(Button btn, int insertIndex, int btnWidth, int btnHeight) {
        int padding = GlobalFunctions.getDIP(ctx, 10);
        btn.setPadding(padding, padding, padding, padding);

        if (insertIndex == -1) {
            buttonsList.add(btn);
            buttonWidths.add(btnWidth);
            butttonHeight.add(btnHeight);
        } else {
            buttonsList.add(insertIndex, btn);
            buttonWidths.add(insertIndex, btnWidth);
            butttonHeight.add(insertIndex, btnHeight);


        }

        // The tab is cleared and every button re-added, so the order on the tab always matches the
        // list order.
        initTab();

        for (int i = 0; i < buttonsList.size(); i++) {
            Button btnButton = buttonsList.get(i);
            // Buttons with text are added as size-20 text buttons in the TEXT_SELECTED color. All
            // other buttons are added as image buttons using their stored width and height.
            if (btnButton.getText() != null && btnButton.getText().length() > 0) {
                tab.addButton(btnButton, 20, GlobalFunctions.customSettings.TEXT_SELECTED());
            } else {
                tab.addImageButton(btnButton, buttonWidths.get(i), butttonHeight.get(i), padding);
            }
        }
    }


    @Override
    public void setVisibility(int visible) {
        super.setVisibility(visible);
        tab.setVisibility(visible);
        showTabButton.setVisibility(visible);
    }

    /**
     * Only the lists are cleared. The tab keeps showing its buttons until the next addButton calls
     * initTab.
     */
    public void removeAllButtons() {
        buttonsList.clear();
        buttonWidths.clear();
        butttonHeight.clear();
    }

    private void initTab() {
        tab.removeAllViews();
    }

    /**
     * didExtend is called when the show animation ends, and didRetract when the hide animation
     * ends.
     */
    public interface BarOptionViewListener {
        void didExtend();

        void didRetract();
    }
}
