/*
 * Shows a clickable full-size warning label that an owning BaseActivity adds and later removes.
 * setDismissTimer schedules dismissRunnable, which calls killSelfPressed; that method either
 * notifies the closure and calls owner.removeFloatingWarning, or, when extendWarning was called
 * first, adds four flicker steps and reschedules dismissal 200 ms later. flickerForDuration swaps
 * the background between the text and background colours every 100 ms on a Handler. setOwner must
 * be called before dismissal, because killSelfPressed dereferences owner.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.Locale;

public class FloatingWarningView extends LinearLayout {

	/**
	 * Type codes are only stored and returned by this class; its own behaviour does not depend on
	 * them.
	 */
	public static final int FLOATING_TYPE_BOTTOM = 0;
	public static final int FLOATING_TYPE_FULLSCREEN_FLASH = 1;
	public static final int FLOATING_TYPE_FULLSCREEN_LONG = 2;
	public static final int FLOATING_TYPE_FULLSCREEN_TITLE_ONLY = 3;
	private BaseActivity owner;
	private Handler dismissTimer = null;
	private FloatingWarningClosure closure;
	
	private int type;
	
	public void setOwner(BaseActivity owner) {
		this.owner = owner;
	}

	public void setClosure(FloatingWarningClosure closure) {
		this.closure = closure;
	}
	
	public FloatingWarningView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public FloatingWarningView(Context context) {
		this(context, null, 0);
	}

	public FloatingWarningView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private AutoFitTextView warningLabel;

	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return 	type;
	}
	
	public void killSelfPressed() {

		// Cancels any pending dismissal so it can't fire a second time.
		if (this.dismissTimer != null) {

			this.dismissTimer.removeCallbacks(dismissRunnable);
			this.dismissTimer = null;

		}
		
		if (this.warningExtended) {
			
			// Extend once more if requested
			this.flickersLeft = this.flickersLeft +  4;
			if (this.flickerTimer == null) {
				this.flickerTimer = new Handler();
				this.flickerTimer.postDelayed(flickerRunnable, 100);
			}
			this.dismissTimer = new Handler();
			this.dismissTimer.postDelayed(dismissRunnable, 200);
			// The extension is used up, so the next dismissal removes the view.
			warningExtended = false;
			
		}
		else {
			
			if (this.closure != null)
				this.closure.finishedDisplay();
			
			owner.removeFloatingWarning(this);
			
		}
		
	}

	private Runnable dismissRunnable = new Runnable() {

		public void run() {
			AppLogging.log(AppLogging.LOG_GUI, 1, "STOP flash");
			getThis().killSelfPressed();
		}

	};

	private void init() {

		this.warningLabel = new AutoFitTextView(getContext());
		this.warningLabel.setGravity(Gravity.CENTER);
		// A clickable view consumes touches, so they don't reach views underneath the warning.
		this.setClickable(true);
		this.setBackgroundColor(GlobalFunctions.colorForBackground());
		this.addView(this.warningLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

	}

	public void setTextSize(int textSize) {
		
		this.warningLabel.setTextSize(textSize);
		
	}
	
	public void setWarning(String warning) {

		this.warningLabel.setText(warning);

	}

	public Handler getDismissTimer() {
		return dismissTimer;
	}

	private Handler flickerTimer = null;

	public void setDismissTimer(float duration) {

		if (dismissTimer != null) {

			dismissTimer.removeCallbacks(dismissRunnable);
			dismissTimer = null;

		}

		// Seconds to milliseconds, e.g. 2.5 becomes 2500.
		long timeM = (long) (duration * 1000.0f);
		AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Start flash %d", timeM));
		dismissTimer = new Handler();
		dismissTimer.postDelayed(dismissRunnable, timeM);

	}

	private Runnable flickerRunnable = new Runnable() {

		@Override
		public void run() {

			flickersLeft--;

			// The runnable reschedules itself until the count reaches 0.
			if (flickersLeft <= 0)
				flickerTimer = null;
			else
				flickerTimer.postDelayed(flickerRunnable, 100);

			// Odd counts show the text colour and even ones the background colour, so a run ends
			// on the background colour.
			getThis().setBackgroundColor(flickersLeft % 2 != 0 ? GlobalFunctions.colorForText() : GlobalFunctions.colorForBackground());
			getThis().invalidate();
			AppLogging.log(AppLogging.LOG_GUI, 1, "COLOR SWITCH");
		}

	};

	private boolean warningExtended;
	private int flickersLeft;

	public void flickerForDuration(float duration) {

		if (flickerTimer != null) {

			flickerTimer.removeCallbacks(flickerRunnable);
			flickerTimer = null;

		}

		// Each run starts from the background colour.
		this.setBackgroundColor(GlobalFunctions.colorForBackground());
		// One step per 100 ms, truncated by the cast, e.g. a duration of 1.0 gives 10 steps.
		this.flickersLeft = (int) (duration / 0.1f);
		this.flickerTimer = new Handler();
		this.flickerTimer.postDelayed(flickerRunnable, 100);

	}
	
	/**
	 * Only sets a flag; killSelfPressed reads it at the next dismissal and clears it.
	 */
	public void extendWarning() {
		
		this.warningExtended = true;
		
	}

	/**
	 * Lets the anonymous runnables reach this view.
	 */
	private FloatingWarningView getThis() {
		return this;
	}

}
