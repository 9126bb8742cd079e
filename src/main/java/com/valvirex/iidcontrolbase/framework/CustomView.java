/*
 * Draws a four-button remote-control screen over a full-size background bitmap and turns presses
 * into protocol button codes. onSizeChanged lays out the plus, minus, back and next hit rectangles
 * and a central text area for the current layout, sizes the fonts, loads the idle background at
 * once and starts LoadImagesTask to fill the four pressed images into backgroundRefs. A touch down
 * on a button swaps the shown background, stores its number in the shared BluetoothControlModel
 * and pushes a button code; the matching up or cancel pushes the release code. Bluetooth
 * notifications run updateDisplay, which adopts a background number set elsewhere and redraws;
 * onDraw paints the main interface text and then resets the model's update flags. setOrientation
 * has to run before the size change for the portrait phone layout to be chosen, since orientation
 * starts at -1.
 */
package com.valvirex.iidcontrolbase.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.valvirex.iidcontrolbase.data.MainInterfaceData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.old.OnSwipeMessageReceived;

import java.io.IOException;
import java.io.InputStream;

public class CustomView extends View implements BluetoothDataListener, GestureDetector.OnGestureListener {
	/**
	 * Hit rectangles for the four side buttons, filled only in onSizeChanged; before that they are
	 * empty, so Rect.contains matches no touch.
	 */
	private Rect buttonPlusRect;
	private Rect buttonMinusRect;
	private Rect buttonNextRect;
	private Rect buttonBackRect;
	/**
	 * Central area between or above the buttons, used only to place the text lines, never
	 * hit-tested.
	 */
	private Rect buttonConnectRect;
	/**
	 * Reused in onDraw as the bitmap source rectangle, so no Rect is allocated per frame.
	 */
	private Rect imageRect;
	private Rect screenRect;
	private Rect drawRect;
	/**
	 * Size from the last onSizeChanged; the scaled bitmaps, text offsets and swipe thresholds all
	 * derive from it.
	 */
	private int width, height;
	/**
	 * A Configuration orientation constant from setOrientation; -1 until then, which falls into
	 * the landscape layout branch.
	 */
	private int orientation;

	/**
	 * Switched to yellow in the portrait phone layout and dark gray otherwise.
	 */
	private Paint yellowPaint;
	private Paint leftLabelFont;
	private Paint rightLabelFont;
	private Paint centeredLabelFont;
	private Paint line1Font;
	private Paint line2Font;
	private Paint line3Font;
	private BaseModel baseModel;
	private Bitmap backgroundPict;
	/**
	 * Indexed by background number: 1 idle, 2 up, 3 down, 4 back, 5 next; slot 0 stays null. Slots
	 * 2 to 5 are written by LoadImagesTask on a worker thread, so they can be null until it
	 * finishes, and onDraw then draws no background.
	 */
	private Bitmap[] backgroundRefs;
	/**
	 * Number of the background shown, kept equal to the model's background so updateDisplay can
	 * spot a change made elsewhere.
	 */
	private int background;
	private GestureDetector gDetector;
	/**
	 * Rectangle hit by the current touch down; kept only while a down or move returns early, and
	 * cleared at the end of every other event.
	 */
	private Rect lastButtonPressed;
	/**
	 * Gets the swipe callbacks from onFling; while null, swipes do nothing.
	 */
	private OnSwipeMessageReceived delegate;

	/**
	 * Starts on background 1, the idle image; init registers this view as a listener of the shared
	 * model, and onDetachedFromWindow removes it.
	 */
	public CustomView(Context context) {
		super(context);
		gDetector = new GestureDetector(context, this);
		delegate = null;
		background = 1;
		init();
	}

	public BaseModel getBaseModel() {
		return baseModel;
	}

	public void setBaseModel(BaseModel model) {
		baseModel = model;
	}

	/**
	 * Returns the asset scaled to width by height, asking the shared model's cache first by size,
	 * slot number and folder; on a miss it decodes folderName/fileName, scales it and caches it
	 * under that slot. Returns null when decoding fails or the asset cannot be opened. Runs on the
	 * UI thread for slot 1 and on the task's worker thread for slots 2 to 5.
	 */
	private Bitmap loadBackgroundPicture(String folderName, String fileName, int width, int height, int pressedNumber) {
		Bitmap backgroundPict = BluetoothControlModel.getSharedInstance().getCachedBitmap(width, height, pressedNumber,
				folderName);
		if (backgroundPict != null) {
			return backgroundPict;
		}

		try {
			InputStream inputStream = getResources().getAssets().open(folderName + "/" + fileName);
			backgroundPict = BitmapFactory.decodeStream(inputStream);
			if (backgroundPict == null)
				return null;
			inputStream.close();
			// Scaling with filtering makes the bitmap match the view exactly, so onDraw's stretch
			// to the clip bounds is close to one-to-one.
			backgroundPict = Bitmap.createScaledBitmap(backgroundPict, width, height, true);
			BluetoothControlModel.getSharedInstance().setCachedBitmap(backgroundPict, pressedNumber, folderName);
			return backgroundPict;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void init() {
		buttonPlusRect = new Rect();
		buttonMinusRect = new Rect();
		buttonNextRect = new Rect();
		buttonBackRect = new Rect();
		buttonConnectRect = new Rect();
		imageRect = new Rect();
		screenRect = new Rect();
		drawRect = new Rect();

		Paint greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		yellowPaint = new Paint();
		yellowPaint.setColor(Color.YELLOW);
		Paint paintBlue = new Paint();
		paintBlue.setColor(Color.BLUE);
		Paint paintMagenta = new Paint();
		paintMagenta.setColor(Color.MAGENTA);

		Typeface fontface = GlobalFunctions.getMainFont(getContext());
		leftLabelFont = new Paint();
		leftLabelFont.setColor(Color.WHITE);
		leftLabelFont.setTypeface(fontface);
		leftLabelFont.setTextAlign(Align.LEFT);
		rightLabelFont = new Paint();
		rightLabelFont.setColor(Color.WHITE);
		rightLabelFont.setTypeface(fontface);
		rightLabelFont.setTextAlign(Align.RIGHT);
		centeredLabelFont = new Paint();
		centeredLabelFont.setColor(Color.WHITE);
		centeredLabelFont.setTypeface(fontface);
		centeredLabelFont.setTextAlign(Align.CENTER);
		line1Font = new Paint();
		line1Font.setColor(Color.WHITE);
		line1Font.setTypeface(fontface);
		line1Font.setTextAlign(Align.CENTER);
		line2Font = new Paint();
		line2Font.setColor(Color.WHITE);
		line2Font.setTypeface(fontface);
		line2Font.setTextAlign(Align.CENTER);
		line2Font.setTextSize(30);
		line3Font = new Paint();
		line3Font.setColor(Color.WHITE);
		line3Font.setTypeface(fontface);
		line3Font.setTextAlign(Align.CENTER);

		// No orientation yet, so layouts use the landscape branch until setOrientation gives a
		// portrait value.
		orientation = -1;
		BluetoothControlModel.getSharedInstance().addListener(this);
		// Six slots let background numbers 1 to 5 index the array directly.
		backgroundRefs = new Bitmap[6];
		backgroundRefs[0] = null;
	}

	public void setDelegate(OnSwipeMessageReceived delegate) {
		this.delegate = delegate;
	}

	/**
	 * Refreshes timed interface data, then adopts the model's background if another listener
	 * changed it. When the model has update flags set it also posts an invalidate of the whole
	 * view; it then always invalidates and requests layout.
	 */
	public void updateDisplay() {
		BluetoothControlModel model = BluetoothControlModel.getSharedInstance();
		GapProtocolModel.mainInterface().updateTimedData();

		if (background != model.getBackground()) {
			background = model.getBackground();
			backgroundPict = backgroundRefs[background];
		}

		if (model.getUpdateFlags() != 0) {
			getDrawingRectangle();
			this.postInvalidate(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
		}

		this.invalidate();
		this.requestLayout();
	}

	@Override
	public void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		Point size = new Point();
		width = xNew;
		height = yNew;
		size.x = width;
		size.y = height;

		// A zero size would give degenerate rectangles, and createScaledBitmap throws on a zero
		// width or height.
		if (width == 0 || height == 0) {
			return;
		}

		// Portrait phone layout: two rows of two buttons at the bottom, each row 211/1000 of the
		// height. For a 640x1136 view, bottomHeight is 239, so minus and next span y 897 to 1136,
		// plus and back span 658 to 897, and the text area runs from 119 to 658; label fonts are
		// 28 and line fonts 47.
		if (orientation == Configuration.ORIENTATION_PORTRAIT && baseModel == BaseModel.PHONE) {
			int bottomHeight = ((211 * size.y) / 1000);
			buttonMinusRect.set(0, size.y - bottomHeight, size.x / 2, size.y);
			// size.x / 2 * 2 drops one pixel on odd widths, e.g. 641 gives a right edge of 640.
			buttonNextRect.set(size.x / 2, size.y - bottomHeight, size.x / 2 * 2, size.y);

			buttonPlusRect.set(0, size.y - 2 * bottomHeight, size.x / 2, size.y - bottomHeight);
			buttonBackRect.set(size.x / 2, size.y - 2 * bottomHeight, size.x / 2 * 2, size.y - bottomHeight);

			buttonConnectRect.set(0, bottomHeight / 2, size.x, size.y - 2 * bottomHeight);

			leftLabelFont.setTextSize(size.y / 40);
			rightLabelFont.setTextSize(size.y / 40);
			centeredLabelFont.setTextSize(size.y / 40);
			line1Font.setTextSize(size.y / 24);
			line2Font.setTextSize(size.y / 24);
			line3Font.setTextSize(size.y / 24);

			yellowPaint.setColor(Color.YELLOW);
			// The idle image loads synchronously so a background shows straight away; the pressed
			// variants load asynchronously below.
			backgroundRefs[1] = loadBackgroundPicture("portrait", "Background_MV_P_1136x640.png", width, height, 1); // portrait
			new LoadImagesTask(size.x, size.y, false).execute();
			// Re-selects the current background from the refreshed slots; a pressed slot can still
			// be null or an earlier-size bitmap until the task writes it.
			backgroundPict = backgroundRefs[background];
		}
		else {
			// Landscape layout: left and right columns each 236/1000 of the width, split into top
			// and bottom halves. For 1136x640, the columns are 268 wide, the halves 320 high, and
			// the text area spans x 268 to 868; label fonts are 32 and line fonts 42.
			int bottomWidth = (236 * size.x) / 1000;
			int leftHeight = size.y / 2;
			buttonPlusRect.set(0, 0, bottomWidth, leftHeight);
			buttonMinusRect.set(0, leftHeight, bottomWidth, size.y);
			buttonBackRect.set(size.x - bottomWidth, 0, size.x, leftHeight);
			buttonNextRect.set(size.x - bottomWidth, leftHeight, size.x, size.y);
			buttonConnectRect.set(bottomWidth, 0, size.x - bottomWidth, size.y);

			leftLabelFont.setTextSize(size.y / 20);
			rightLabelFont.setTextSize(size.y / 20);
			centeredLabelFont.setTextSize(size.y / 20);
			line1Font.setTextSize(size.y / 15);
			line2Font.setTextSize(size.y / 15);
			line3Font.setTextSize(size.y / 15);

			yellowPaint.setColor(Color.DKGRAY);
			backgroundRefs[1] = loadBackgroundPicture("landscape", "Background_MV_L_1136x640.png", width, height, 1); // landscape
			new LoadImagesTask(size.x, size.y, true).execute();

			backgroundPict = backgroundRefs[background];
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		gDetector.onTouchEvent(e);

		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (buttonPlusRect.contains(x, y)) {
				plusPressed();
				lastButtonPressed = buttonPlusRect;
				return true;
			}
			else if (buttonMinusRect.contains(x, y)) {
				minusPressed();
				lastButtonPressed = buttonMinusRect;
				return true;
			}
			else if (buttonBackRect.contains(x, y)) {
				backPressed();
				lastButtonPressed = buttonBackRect;
				return true;
			}
			else if (buttonNextRect.contains(x, y)) {
				nextPressed();
				lastButtonPressed = buttonNextRect;
				return true;
			}
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		else if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP) {
			if (lastButtonPressed != null) {
				buttonReleased();
			}
			else {
				this.invalidate();
				this.requestLayout();
			}
		}

		lastButtonPressed = null;
		// Returning true for any down, even outside the buttons, keeps the rest of the gesture
		// coming to this view, which onFling needs.
		return super.onTouchEvent(e) || e.getAction() == MotionEvent.ACTION_DOWN;
	}

	private void getDrawingRectangle() {
		drawRect.set(0, 0, 0, 0);
		drawRect.set(0, 0, width, height);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		BluetoothControlModel model = BluetoothControlModel.getSharedInstance();
		MainInterfaceData view = GapProtocolModel.mainInterface();
		if (backgroundPict != null) {
			imageRect.set(0, 0, backgroundPict.getWidth(), backgroundPict.getHeight());
			canvas.getClipBounds(screenRect);
			canvas.drawBitmap(backgroundPict, imageRect, screenRect, null);
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT && baseModel == BaseModel.PHONE) {
			canvas.drawText(view.getCurrentLeftLine(), width / 20, leftLabelFont.getTextSize() * 2, leftLabelFont);
			canvas.drawText(view.getCurrentRightLine(), buttonNextRect.right - (width / 20),
					rightLabelFont.getTextSize() * 2, rightLabelFont);

			// buttonNextRect.left is the horizontal middle in this layout, which centres the text
			// with the centre-aligned paint.
			canvas.drawText(view.getButtonString(), buttonNextRect.left, buttonBackRect.top
					- (centeredLabelFont.getTextSize() / 2), centeredLabelFont);
			canvas.drawText(view.getCurrentMiddleLine(), buttonNextRect.left, centeredLabelFont.getTextSize() * 3,
					centeredLabelFont);

			if (view.getTextAlignment() == Gravity.CENTER) {
				line1Font.setTextAlign(Paint.Align.CENTER);
				line2Font.setTextAlign(Paint.Align.CENTER);
				line3Font.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(view.getCurrentLine1(), buttonConnectRect.centerX(), buttonConnectRect.centerY()
						- (centeredLabelFont.getTextSize() * 2), line1Font);
				canvas.drawText(view.getCurrentLine2(), buttonConnectRect.centerX(), buttonConnectRect.centerY(),
						line2Font);
				canvas.drawText(view.getCurrentLine3(), buttonConnectRect.centerX(), buttonConnectRect.centerY()
						+ (centeredLabelFont.getTextSize() * 2), line3Font);
			}
			else {
				line1Font.setTextAlign(Paint.Align.LEFT);
				line2Font.setTextAlign(Paint.Align.LEFT);
				line3Font.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(view.getCurrentLine1(), width / 20, buttonConnectRect.centerY()
						- (centeredLabelFont.getTextSize() * 2), line1Font);
				canvas.drawText(view.getCurrentLine2(), width / 20, buttonConnectRect.centerY(), line2Font);
				canvas.drawText(view.getCurrentLine3(), width / 20, buttonConnectRect.centerY()
						+ (centeredLabelFont.getTextSize() * 2), line3Font);
			}
		}
		else {
			canvas.drawText(view.getCurrentLeftLine(), buttonPlusRect.right, leftLabelFont.getTextSize() * 2,
					leftLabelFont);
			canvas.drawText(view.getCurrentRightLine(), buttonNextRect.left, rightLabelFont.getTextSize() * 2,
					rightLabelFont);

			canvas.drawText(view.getButtonString(), buttonConnectRect.centerX(), buttonMinusRect.bottom
					- (centeredLabelFont.getTextSize() / 2), centeredLabelFont);
			canvas.drawText(view.getCurrentMiddleLine(), buttonConnectRect.centerX(),
					centeredLabelFont.getTextSize() * 3, centeredLabelFont);

			if (view.getTextAlignment() == Gravity.CENTER) {
				line1Font.setTextAlign(Paint.Align.CENTER);
				line2Font.setTextAlign(Paint.Align.CENTER);
				line3Font.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(view.getCurrentLine1(), buttonConnectRect.centerX(), buttonConnectRect.centerY()
						+ (line1Font.getTextSize() / 2) - (centeredLabelFont.getTextSize() * 2), line1Font);
				canvas.drawText(view.getCurrentLine2(), buttonConnectRect.centerX(), buttonConnectRect.centerY()
						+ (line2Font.getTextSize() / 2), line2Font);
				canvas.drawText(view.getCurrentLine3(), buttonConnectRect.centerX(), buttonConnectRect.centerY()
						+ (line3Font.getTextSize() / 2) + (centeredLabelFont.getTextSize() * 2), line3Font);

			}
			else {
				line1Font.setTextAlign(Paint.Align.LEFT);
				line2Font.setTextAlign(Paint.Align.LEFT);
				line3Font.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(view.getCurrentLine1(), buttonPlusRect.right, buttonConnectRect.centerY()
						+ (line1Font.getTextSize() / 2) - (centeredLabelFont.getTextSize() * 2), line1Font);
				canvas.drawText(view.getCurrentLine2(), buttonPlusRect.right, buttonConnectRect.centerY()
						+ (line2Font.getTextSize() / 2), line2Font);
				canvas.drawText(view.getCurrentLine3(), buttonPlusRect.right, buttonConnectRect.centerY()
						+ (line3Font.getTextSize() / 2) + (centeredLabelFont.getTextSize() * 2), line3Font);
			}
		}

		model.resetFlags();
		super.onDraw(canvas);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		BluetoothControlModel.getSharedInstance().removeListener(this);
	}

	/**
	 * Each press handler acts only while connected: it shows its pressed image, stores the number
	 * in the model so other listeners pick it up, logs the press and sends its code. Plus maps to
	 * 2 and UP, minus to 3 and DOWN, back to 4 and BACK, next to 5 and RESUME.
	 */
	private void plusPressed() {
		if (BluetoothControlModel.getSharedInstance().isConnected()) {
			backgroundPict = backgroundRefs[2];
			background = 2;
			BluetoothControlModel.getSharedInstance().setBackground(2);
			invalidate();
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Up");
			GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_UP);
		}
	}

	private void minusPressed() {
		if (BluetoothControlModel.getSharedInstance().isConnected()) {
			backgroundPict = backgroundRefs[3];
			background = 3;
			BluetoothControlModel.getSharedInstance().setBackground(3);
			invalidate();
			requestLayout();
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Down");
			GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_DOWN);
		}
	}

	private void backPressed() {
		if (BluetoothControlModel.getSharedInstance().isConnected()) {
			backgroundPict = backgroundRefs[4];
			background = 4;
			BluetoothControlModel.getSharedInstance().setBackground(4);
			invalidate();
			requestLayout();
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Left");
			GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_BACK);
		}
	}

	private void nextPressed() {
		if (BluetoothControlModel.getSharedInstance().isConnected()) {
			backgroundPict = backgroundRefs[5];
			background = 5;
			BluetoothControlModel.getSharedInstance().setBackground(5);
			invalidate();
			requestLayout();
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Right");
			GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_RESUME);
		}
	}

	/**
	 * Restores the idle image 1 and sends the NONE code, ending the pressed state on the device
	 * side.
	 */
	private void buttonReleased() {
		if (BluetoothControlModel.getSharedInstance().isConnected()) {
			backgroundPict = backgroundRefs[1];
			background = 1;
			BluetoothControlModel.getSharedInstance().setBackground(1);
			invalidate();
			requestLayout();
			AppLogging.log(AppLogging.LOG_GUI, 1, "Released");
			GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_NONE);
		}
	}

	/**
	 * Only stores the value; the layout changes at the next onSizeChanged.
	 */
	public void setOrientation(int newOrientation) {
		if (newOrientation != orientation) {
			orientation = newOrientation;
		}
	}

	@Override
	public void notifyBluetooth(BluetoothEvent event) {
		updateDisplay();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Loads the down, back, next and up images for one layout off the UI thread, then records the
	 * size cached for that folder. onPostExecute does nothing, so a new image appears only at the
	 * next redraw.
	 */
	private class LoadImagesTask extends AsyncTask<Void, Void, String> {

		int width, height;
		boolean isLandscape;

		public LoadImagesTask(int width, int height, boolean isLandscape) {
			this.width = width;
			this.height = height;
			this.isLandscape = isLandscape;
		}

		@Override
		protected String doInBackground(Void... params) {
			if (!isLandscape) {
				// Portrait
				backgroundRefs[3] = loadBackgroundPicture("portrait", "DownPushed_MV_P_1136x640.png", width, height, 3);
				backgroundRefs[4] = loadBackgroundPicture("portrait", "BackPushed_MV_P_1136x640.png", width, height, 4);
				backgroundRefs[5] = loadBackgroundPicture("portrait", "NextPushed_MV_P_1136x640.png", width, height, 5);
				backgroundRefs[2] = loadBackgroundPicture("portrait", "UpPushed_MV_P_1136x640.png", width, height, 2);
				BluetoothControlModel.getSharedInstance().setCachedDimensions(width, height, "portrait");
			}
			else {
				backgroundRefs[3] = loadBackgroundPicture("landscape", "DownPushed_MV_L_1136x640.png", width, height, 3);
				backgroundRefs[4] = loadBackgroundPicture("landscape", "BackPushed_MV_L_1136x640.png", width, height, 4);
				backgroundRefs[5] = loadBackgroundPicture("landscape", "NextPushed_MV_L_1136x640.png", width, height, 5);
				backgroundRefs[2] = loadBackgroundPicture("landscape", "UpPushed_MV_L_1136x640.png", width, height, 2);
				BluetoothControlModel.getSharedInstance().setCachedDimensions(width, height, "landscape");
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1.getRawX() > e2.getRawX() && e1.getRawX() - e2.getRawX() >= (width / 3)) {
			if (delegate != null)
				delegate.didSwipeLeft();
		}
		else if (e1.getRawX() < e2.getRawX() && e2.getRawX() - e1.getRawX() >= (width / 5)) {
			if (delegate != null)
				delegate.didSwipeRight();
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
