/*
 * Shows a full-screen chooser over the tune pack held by the shared CarDataModel: a top bar with
 * exit and check-mark icons, a center row with two tap areas around two stacked image views, and a
 * bottom bar with a save-as-default button and a settings icon. selectedIndex is the state that
 * every action shares: arrow taps, flings and TUNING_SWITCH events step it to another shown tune,
 * and an animate method then slides the new image in over the old one. When the enter animation
 * ends, the front image is swapped to the new tune and the default button is restyled. Exit and
 * check mark both broadcast TUNING_END, and exit first sets the index to -1.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

public class LiveTuningChooserView extends LinearLayout implements CarDataListener {
	private Context ctx;
	private ImageView jukeboxImage;
	private ImageView transitioningJukeboxImage;
	private View mainView;
	private AnimationSet enterFromLeftAnim;
	private AnimationSet enterFromRightAnim;
	private AnimationSet leaveLeftAnim;
	private AnimationSet leaveRightAnim;
	private Button saveDefaultButton;
	/**
	 * Index into the pack's tune list of the tune on screen; cancel sets it to -1, and it is read
	 * again when each animation ends.
	 */
	private int selectedIndex;
	private BaseActivity baseActivity;

	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * Stores i even when it is out of range, and only then loads the image, with no animation.
	 * Callers should call it after construction, because it needs jukeboxImage and mainView from
	 * init.
	 */
	public void setSelectedIndex(int i) {
		selectedIndex = i;
		// With no pack, only the index is stored.
		LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
		if (pack != null) {
			if (i >= 0 && i < pack.getPackTunes().size()) {
				LiveTune item = pack.getPackTunes().get(i);
				jukeboxImage.setImageDrawable(item.getImage(ctx, false));
			}
			if (pack.getPackTunes().size() == 1) {
				// The indices follow the build order in init: topBar child 2 is the check mark,
				// centerRow children 0 and 2 are the arrow columns, and layout child 2 is the
				// bottom bar. INVISIBLE keeps their space, so the image does not resize, and
				// nothing here makes them visible again.
				LinearLayout mainView1 = (LinearLayout)mainView;
				((LinearLayout)mainView1.getChildAt(0)).getChildAt(2).setVisibility(View.INVISIBLE);
				((LinearLayout)mainView1.getChildAt(1)).getChildAt(0).setVisibility(View.INVISIBLE);
				((LinearLayout)mainView1.getChildAt(1)).getChildAt(2).setVisibility(View.INVISIBLE);
				mainView1.getChildAt(2).setVisibility(View.INVISIBLE);
			}
		}
	}

	public LiveTuningChooserView(Context ctx) {
		super(ctx);
		this.ctx = ctx;
		// The context must be a BaseActivity, or this cast throws ClassCastException; the settings
		// icon needs it to switch fragments.
		baseActivity = (BaseActivity)ctx;
		setOrientation(VERTICAL);
		// The alpha byte 0xDD (221 of 255) gives a mostly opaque black backdrop.
		setBackgroundColor(0xDD000000);
		// A clickable view consumes touches, so taps do not reach views below the overlay.
		setClickable(true);
		setFocusable(true);
		init();
	}
	
	private void init() {
		// Registers for car events so that TUNING_SWITCH can change the shown tune.
		CarDataModel.getSharedInstance().addListener(this);

		// Of all the callbacks, only onFling acts; the others return false or do nothing.
		mDetector = new GestureDetector(ctx, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {

			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Positive X velocity, meaning the finger moved right, goes to the previous tune;
				// zero or negative goes to the next.
				if (velocityX > 0) {
					switchToPrevious();
				}
				else {
					switchToNext();
				}

				return false;
			}
		});

		LinearLayout layout = GlobalFunctions.createVerticalLayout(ctx);

		// title bar.
		LinearLayout topBar = GlobalFunctions.createHorizontalLayout(ctx);

		// the cancel button
		ImageView exitButton = new ImageView(ctx);
		exitButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.exit_button));

		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// The padding shrinks the icon inside its 84x74dp box, with more room on the side toward
		// the center.
		exitButton.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 30), GlobalFunctions.getDIP(ctx, 20));

		// the spacer middle of title bar.
		View topBarSpacer = new View(ctx);

		// the checkMark button
		ImageView checkMarkButton = new ImageView(ctx);
		checkMarkButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.checkmark));

		checkMarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends tuning and keeps selectedIndex, unlike cancel, which clears it first.
				CarDataModel.getSharedInstance().notifyListeners(CarEvent.TUNING_END);
			}
		});
		checkMarkButton.setPadding(GlobalFunctions.getDIP(ctx, 30), GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 20));


		topBar.addView(exitButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 84), GlobalFunctions.getDIP(ctx, 74)));
		// Weight 1 lets the spacer take all leftover width, which pushes the two 84dp icons to the
		// edges.
		topBar.addView(topBarSpacer, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(ctx, 44), 1f));
		topBar.addView(checkMarkButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 84), GlobalFunctions.getDIP(ctx, 74)));

		// center layout.
		LinearLayout centerRow = GlobalFunctions.createHorizontalLayout(ctx);

		// left arrow button.
		LinearLayout leftArrowLayout = GlobalFunctions.createVerticalLayout(ctx);
		View leftTopSpacer = new View(ctx);
		ImageView leftArrow = new ImageView(ctx);
		leftArrow.setBackground(ctx.getResources().getDrawable(R.drawable.arrow_left));
		View leftBottomSpacer = new View(ctx);
		// The weighted spacers above and below split the spare height evenly, which centers the
		// 55dp arrow vertically.
		leftArrowLayout.addView(leftTopSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1f));
		leftArrowLayout.addView(leftArrow, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), GlobalFunctions.getDIP(ctx, 55)));
		leftArrowLayout.addView(leftBottomSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1f));
		leftArrowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the left column goes to the next tune, and switchToNext plays the
				// leave-left animation.
				switchToNext();
			}
		});
		leftArrowLayout.setPadding(0, 0,  GlobalFunctions.getDIP(ctx, 35), 0);

		// center view of row.
		FrameLayout tunePerspectiveViewLayout = new FrameLayout(ctx);
		jukeboxImage = new ImageView(ctx);
		transitioningJukeboxImage = new ImageView(ctx);
		// The transitioning image is added first, so FrameLayout draws it under jukeboxImage; as
		// the front image fades out, the incoming one shows through.
		tunePerspectiveViewLayout.addView(transitioningJukeboxImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		tunePerspectiveViewLayout.addView(jukeboxImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		tunePerspectiveViewLayout.setOnTouchListener(touchListener);
		// onDown returns false, so the view's own clickable handling must consume ACTION_DOWN;
		// otherwise later MOVE and UP events are not delivered and onFling never fires.
		tunePerspectiveViewLayout.setClickable(true);

		// Right arrow button.
		LinearLayout rightArrowLayout = GlobalFunctions.createVerticalLayout(ctx);
		View rightTopSpacer = new View(ctx);
		ImageView rightArrow = new ImageView(ctx);
		rightArrow.setBackground(ctx.getResources().getDrawable(R.drawable.arrow_right));
		View rightBottomSpacer = new View(ctx);
		rightArrowLayout.addView(rightTopSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1f));
		rightArrowLayout.addView(rightArrow, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), GlobalFunctions.getDIP(ctx, 55)));
		rightArrowLayout.addView(rightBottomSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 55), 0, 1f));
		rightArrowLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToPrevious();
			}
		});
		rightArrowLayout.setPadding(GlobalFunctions.getDIP(ctx, 35), 0, 0, 0);

		// Each arrow column is 90dp wide with a 15dp top margin, and the image frame takes the
		// width that is left through its weight.
		LinearLayout.LayoutParams leftArrowParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 90), ViewGroup.LayoutParams.MATCH_PARENT);
		leftArrowParams.setMargins(0, GlobalFunctions.getDIP(ctx, 15), 0, 0);

		LinearLayout.LayoutParams rightArrowParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 90), ViewGroup.LayoutParams.MATCH_PARENT);
		rightArrowParams.setMargins(0, GlobalFunctions.getDIP(ctx, 15), 0, 0);

		centerRow.addView(leftArrowLayout, leftArrowParams);
		centerRow.addView(tunePerspectiveViewLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
		centerRow.addView(rightArrowLayout, rightArrowParams);


		// Bottom bar.
		LinearLayout bottomBar = GlobalFunctions.createHorizontalLayout(ctx);
		// left spacer.
		View bottomLeftSpacer = new View(ctx);
		// The button starts transparent with save_default text; setDefaultColor restyles it once
		// an animation has ended or the button is pressed.
		saveDefaultButton = new Button(ctx);
		saveDefaultButton.setBackgroundColor(0x00000000);
		saveDefaultButton.setTypeface(GlobalFunctions.mainFont);
		saveDefaultButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		saveDefaultButton.setTextSize(18);
		saveDefaultButton.setText(getResources().getString(R.string.save_default));

		saveDefaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save as Default");
				// makeDefault runs first so that setDefaultColor compares against the new default
				// and shows the filled style.
				makeDefault();
				setDefaultColor();
			}
		});

		// right spacer.
		View bottomRightSpacer = new View(ctx);
		ImageView settingsButton = new ImageView(ctx);
		settingsButton.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_action_settings));

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed LV Select");
				LiveTuningChooserSelectionFragment f = new LiveTuningChooserSelectionFragment();
				Bundle args = new Bundle();
				// Only non-PHONE models get inSliderView=true; on PHONE the bundle stays empty.
				if (baseActivity.getModel() != BaseModel.PHONE) {
					args.putBoolean("inSliderView", true);
				}
				f.setArguments(args);
				baseActivity.switchFragment(f, BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD);
			}
		});

		settingsButton.setPadding(GlobalFunctions.getDIP(ctx, 20), GlobalFunctions.getDIP(ctx, 0), GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 16));

		// The left spacer has a 60dp base plus weight 1, and the right one has 0dp plus weight 1,
		// so both get equal shares of the leftover. Left side = 60 + half, right side = half +
		// 60dp settings icon, which centers the save button.
		bottomBar.addView(bottomLeftSpacer, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60), GlobalFunctions.getDIP(ctx, 44), 1f));
		bottomBar.addView(saveDefaultButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(ctx, 40)));
		bottomBar.addView(bottomRightSpacer, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(ctx, 44), 1f));
		bottomBar.addView(settingsButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60), GlobalFunctions.getDIP(ctx, 60)));

		// The top bar is 74dp and the bottom bar 44dp; the center row fills the rest through
		// weight 1.
		layout.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 74)));
		layout.addView(centerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		layout.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));

		addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Kept so that setSelectedIndex can reach the bars by child index.
		mainView = layout;

		// The four animation sets must exist before any switch runs.
		createAnimations();
	}

	private GestureDetector mDetector;
	/**
	 * mDetector is read only when a touch arrives, so init can assign it after this initializer
	 * without losing the value.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			return mDetector.onTouchEvent(motionEvent);
		}
	};

	public void cancel() {
		// Setting -1 before the broadcast means any listener reading getSelectedIndex during
		// TUNING_END sees no choice.
		selectedIndex = -1;
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.TUNING_END);
	}

	@Override
	public void notifyCar(CarEvent event) {
		// Other events are ignored. For TUNING_SWITCH, when SPECIAL_JUKEBOX_SELECT is not -1, the
		// first current value of that snowmobile-array entry is used as a tune index; otherwise
		// the view steps to the next shown tune.
		if (event == CarEvent.TUNING_SWITCH) {
			if (CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
				ValueData vals = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_JUKEBOX_SELECT);
				int val = vals.getCurrentValue().get(0);
				// Out-of-range values do nothing. With 4 tunes, val 2 selects tune 2, and val 4 or
				// -1 is dropped.
				if (val >= 0 && val < CarDataModel.getSharedInstance().getTunePack().getPackTunes().size()) {
					CarDataModel.getSharedInstance().getTunePack().setCurrentTune(CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(val));
					selectedIndex = val;
					// This animates even when val equals the old index, unlike switchToNext, which
					// skips the animation when nothing changed.
					switchToSelected();
				}
			}
			else {
				switchToNext();
			}
		}
	}

	/**
	 * selectedIndex must be in range. The tunes are compared by reference, so the config goes to
	 * the car only when the default actually changes.
	 */
	private void makeDefault() {
		LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
		if (pack.getPackTunes().get(selectedIndex) != pack.getDefaultTune()) {
			pack.setDefaultTune(pack.getPackTunes().get(selectedIndex));
			pack.setDefaultIndex(selectedIndex);
			GapProtocolModel.sendLiveTunesConfig(pack);
		}
	}

	/**
	 * Gives the filled, rounded default_title style when the shown tune is the pack default, and
	 * the transparent save_default style otherwise. The padding is set only in the default branch.
	 */
	public void setDefaultColor() {
		LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
		if (pack.getPackTunes().get(selectedIndex) == pack.getDefaultTune()) {
			saveDefaultButton.setTextColor(0xFFFFFFFF);
			saveDefaultButton.setBackground(GlobalFunctions.createBorderRadius(ctx, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
			saveDefaultButton.setPadding(GlobalFunctions.getDIP(ctx, 20), GlobalFunctions.getDIP(ctx, 1), GlobalFunctions.getDIP(ctx, 20), GlobalFunctions.getDIP(ctx, 1));
			saveDefaultButton.setText(getResources().getString(R.string.default_title));
		}
		else {
			saveDefaultButton.setBackgroundColor(0x00000000);
			saveDefaultButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
			saveDefaultButton.setText(getResources().getString(R.string.save_default));
		}
	}

	/**
	 * Walks backward and wraps below 0 to size-1, skipping tunes whose isShown is false. The loop
	 * ends only on a shown tune, so the pack needs at least one. Example: size 4, index 0, tune 3
	 * hidden: -1 wraps to 3, which is hidden, then 2 is chosen. If the walk lands back on the
	 * start index, no animation runs.
	 */
	private void switchToPrevious() {
		int startIndex = selectedIndex;
		// find the previous tune. If it isn't shown, go to the previous.
		boolean found = false;
		while (!found) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = CarDataModel.getSharedInstance().getTunePack().getPackTunes().size() - 1;
			}
			if (CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex).isShown()) {
				found = true;
			}
		}
		if (startIndex != selectedIndex) {
			animateRight();
		}
	}

	/**
	 * Mirror of switchToPrevious, walking forward and wrapping from size to 0. Example: size 3,
	 * index 2 goes to 0. A start of -1 after cancel goes to 0.
	 */
	private void switchToNext() {
		int startIndex = selectedIndex;
		// find the next tune. If it isn't shown, go to the next.
		boolean found = false;
		while (!found) {
			selectedIndex++;
			if (selectedIndex >= CarDataModel.getSharedInstance().getTunePack().getPackTunes().size()) {
				selectedIndex = 0;
			}
			if (CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex).isShown()) {
				found = true;
			}
		}
		if (startIndex != selectedIndex) {
			animateLeft();
		}
	}

	private void switchToSelected() {
		animateLeft();
	}

	/**
	 * Each set runs for 200ms with a linear interpolator that its children share. It combines a
	 * fade, a scale between 0.5 and 1.0 around the view's center, and a horizontal slide of half
	 * the parent width.
	 */
	private void createAnimations() {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		ScaleAnimation scaleIn = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The slide-in starts half a parent width to the left (-0.5) and ends at 0; slideRightIn
		// starts at +0.5.
		TranslateAnimation slideLeftIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -.5f, Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		TranslateAnimation slideRightIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		TranslateAnimation slideLeftOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -.5f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
		TranslateAnimation slideRightOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, .5f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);

		enterFromLeftAnim = new AnimationSet(true);
		enterFromLeftAnim.setFillEnabled(true);
		enterFromLeftAnim.setInterpolator(new LinearInterpolator());
		enterFromLeftAnim.setDuration(200);
		enterFromLeftAnim.addAnimation(fadeIn);
		enterFromLeftAnim.addAnimation(scaleIn);
		enterFromLeftAnim.addAnimation(slideLeftIn);

		enterFromRightAnim = new AnimationSet(true);
		enterFromRightAnim.setFillEnabled(true);
		enterFromRightAnim.setInterpolator(new LinearInterpolator());
		enterFromRightAnim.setDuration(200);
		enterFromRightAnim.addAnimation(fadeIn);
		enterFromRightAnim.addAnimation(scaleIn);
		enterFromRightAnim.addAnimation(slideRightIn);

		leaveLeftAnim = new AnimationSet(true);
		leaveLeftAnim.setFillEnabled(true);
		leaveLeftAnim.setInterpolator(new LinearInterpolator());
		leaveLeftAnim.setDuration(200);
		leaveLeftAnim.addAnimation(fadeOut);
		leaveLeftAnim.addAnimation(scaleOut);
		leaveLeftAnim.addAnimation(slideLeftOut);

		leaveRightAnim = new AnimationSet(true);
		leaveRightAnim.setFillEnabled(true);
		leaveRightAnim.setInterpolator(new LinearInterpolator());
		leaveRightAnim.setDuration(200);
		leaveRightAnim.addAnimation(fadeOut);
		leaveRightAnim.addAnimation(scaleOut);
		leaveRightAnim.addAnimation(slideRightOut);
	}

	/**
	 * Puts the new tune's transition image in the back view, slides the old front image out to the
	 * left and brings the back view in from the right. The listener is attached right after start,
	 * and the end callback still comes because the animation runs over later frames.
	 */
	private void animateLeft() {
		LiveTune item = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);
		transitioningJukeboxImage.setImageDrawable(item.getImage(ctx, true));
		jukeboxImage.startAnimation(leaveLeftAnim);
		transitioningJukeboxImage.startAnimation(enterFromRightAnim);
		enterFromRightAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// selectedIndex is read again at the end, so the index set by the latest switch is
				// shown.
				LiveTune item = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);
				jukeboxImage.setImageDrawable(item.getImage(ctx, false));
				item.freeImage();
			    // Refreshes the save button for the tune now on screen.
			    setDefaultColor();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * Mirror of animateLeft: the old image leaves to the right and the new one enters from the
	 * left.
	 */
	private void animateRight() {
		LiveTune item = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);
		transitioningJukeboxImage.setImageDrawable(item.getImage(ctx, true));
		jukeboxImage.startAnimation(leaveRightAnim);
		transitioningJukeboxImage.startAnimation(enterFromLeftAnim);
		enterFromLeftAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LiveTune item = CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(selectedIndex);
				jukeboxImage.setImageDrawable(item.getImage(ctx, false));
				item.freeImage();
				setDefaultColor();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}
}
