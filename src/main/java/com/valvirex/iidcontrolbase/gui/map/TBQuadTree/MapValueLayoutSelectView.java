/*
 * Shows three square icons, one for each map value display mode (single, double and quarter), each
 * drawn by a private Drawable that outlines a panel with zero, one or two split lines. The owning
 * fragment holds the selected mode. onMeasure reads that mode to mark the matching icon and sizes
 * the icons. onLayout places them in a row or a column, as chosen during measuring. A tap writes
 * the new mode back to the owner, notifies it and requests a new layout so the highlight follows.
 */
package com.valvirex.iidcontrolbase.gui.map.TBQuadTree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.map.MapValueLayoutSelectFragment;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;

public class MapValueLayoutSelectView extends ViewGroup {

	/**
	 * Fragment that stores the selected mode and is told when the user picks one; it is read on
	 * every measure pass.
	 */
	private MapValueLayoutSelectFragment owner;

	private ImageView singleImage;
	private ImageView doubleImage;
	private ImageView quarterImage;

	/**
	 * Set in onMeasure and read in onLayout, so layout relies on a measure pass having run first;
	 * true when height is at least width.
	 */
	private boolean isVertical;

	/**
	 * Draws a rounded outer frame and an inner rectangle inset by three borders, plus split lines
	 * for the double and quarter modes; the stroke color depends on isSelected.
	 */
	private class GroupLayoutDrawable extends Drawable {

		private Context ctx;
		private final MapValueDisplayMode mode;
		/**
		 * Changed only through setSelected, which onMeasure calls; the new color appears on the
		 * next draw.
		 */
		private boolean isSelected;
		private final Paint paint;

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public GroupLayoutDrawable(Context context, MapValueDisplayMode mode, boolean isSelected) {
			ctx = context;
			this.mode = mode;
			this.isSelected = isSelected;

			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(GlobalFunctions.getDIP(ctx, 2));
		}

		@Override
		public void draw(Canvas canvas) {

			int width = canvas.getWidth();
			int height = canvas.getHeight();
			// Bounds follow the canvas size on each draw, so the icon fills whatever area it is
			// given.
			setBounds(0, 0, width, height);

			// A 5 dp border sets every inset: the outer frame sits 1 border in with a corner
			// radius of 3 borders, and the inner rectangle sits 3 borders in.
			int border = GlobalFunctions.getDIP(ctx, 5);

			if (isSelected) {
				paint.setColor(GlobalFunctions.customSettings.TEXT_SELECTED());
			} else {
				paint.setColor(0xFF808080);
			}

			RectF rec = new RectF(border, border, width - border, height - border);
			canvas.drawRoundRect(rec, border * 3, border * 3, paint);

			rec = new RectF(border * 3, border * 3, width - border * 3, height - border * 3);
			canvas.drawRect(rec, paint);

			// Split lines show how many value panels the mode displays
			if (mode == MapValueDisplayMode.DisplayModeDouble
					|| mode == MapValueDisplayMode.DisplayModeQuarter) {
				canvas.drawLine(border * 3, height / 2, width - border * 3, height / 2, paint);
				// Quarter mode adds a vertical line so the inner rectangle shows four panels;
				// double mode keeps only the horizontal line.
				if (mode == MapValueDisplayMode.DisplayModeQuarter) {
					canvas.drawLine(width / 2, border * 3, width / 2, height - border * 3, paint);
				}
			}

		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			paint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			// Reported as translucent because only strokes are drawn and the rest of the icon
			// stays transparent.
			return PixelFormat.TRANSLUCENT;
		}

	}

	public MapValueLayoutSelectView(MapValueLayoutSelectFragment owner, Context ctx) {
		super(ctx);

		this.owner = owner;

		singleImage = new ImageView(ctx);
		doubleImage = new ImageView(ctx);
		quarterImage = new ImageView(ctx);

		singleImage.setImageDrawable(new GroupLayoutDrawable(ctx,
				MapValueDisplayMode.DisplayModeSingle, false));
		doubleImage.setImageDrawable(new GroupLayoutDrawable(ctx,
				MapValueDisplayMode.DisplayModeDouble, false));
		quarterImage.setImageDrawable(new GroupLayoutDrawable(ctx,
				MapValueDisplayMode.DisplayModeQuarter, false));

		// Zero-size params are placeholders; onMeasure overwrites their width and height before
		// the children are measured.
		addView(singleImage, new ViewGroup.LayoutParams(0, 0));
		addView(doubleImage, new ViewGroup.LayoutParams(0, 0));
		addView(quarterImage, new ViewGroup.LayoutParams(0, 0));

		// Each icon passes its own fixed mode to onDisplayModeSelection.
		singleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDisplayModeSelection(MapValueDisplayMode.DisplayModeSingle);
			}
		});
		doubleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDisplayModeSelection(MapValueDisplayMode.DisplayModeDouble);
			}
		});
		quarterImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDisplayModeSelection(MapValueDisplayMode.DisplayModeQuarter);
			}
		});

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int displaySize;

		// Three square icons along the longer side, each limited by the shorter side minus a tenth
		if (width > height) {
			isVertical = false;
			// For example, with 1000 by 300: (1000 - 100) / 3 = 300, which exceeds 300 - 30 = 270,
			// so each icon is 270 px.
			displaySize = (width - width / 10) / 3;
			if (displaySize > (height - height / 10)) {
				displaySize = (height - height / 10);
			}
		} else {
			isVertical = true;
			displaySize = (height - height / 10) / 3;
			if (displaySize > (width - width / 10)) {
				displaySize = (width - width / 10);
			}
		}

		singleImage.getLayoutParams().width = displaySize;
		singleImage.getLayoutParams().height = displaySize;
		doubleImage.getLayoutParams().width = displaySize;
		doubleImage.getLayoutParams().height = displaySize;
		quarterImage.getLayoutParams().width = displaySize;
		quarterImage.getLayoutParams().height = displaySize;

		((GroupLayoutDrawable) singleImage.getDrawable()).setSelected(false);
		((GroupLayoutDrawable) doubleImage.getDrawable()).setSelected(false);
		((GroupLayoutDrawable) quarterImage.getDrawable()).setSelected(false);

		// All three icons are cleared first, so at most one icon, the one matching the owner's
		// mode, is highlighted; a mode with no matching case leaves none highlighted.
		switch (owner.getSelectedDisplayMode()) {
		case DisplayModeSingle:
			((GroupLayoutDrawable) singleImage.getDrawable()).setSelected(true);
			break;
		case DisplayModeDouble:
			((GroupLayoutDrawable) doubleImage.getDrawable()).setSelected(true);
			break;
		case DisplayModeQuarter:
			((GroupLayoutDrawable) quarterImage.getDrawable()).setSelected(true);
			break;
		default:
			break;
		}

		// Redraw the icons so the new selection colors show.
		singleImage.invalidate();
		doubleImage.invalidate();
		quarterImage.invalidate();

		// measureChild combines the parent spec with the exact pixel params set above, which here
		// resolves to displaySize for each icon.
		measureChild(singleImage, widthMeasureSpec, heightMeasureSpec);
		measureChild(doubleImage, widthMeasureSpec, heightMeasureSpec);
		measureChild(quarterImage, widthMeasureSpec, heightMeasureSpec);

		// The view takes the full size it is offered rather than the total size of the icons.
		setMeasuredDimension(width, height);

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Icons are square, so one measured width serves as the icon size along either axis.
		if (isVertical) {
			int spacing = singleImage.getMeasuredWidth();
			// Leftover height is split into four equal gaps, before, between and after the three
			// icons, and the column is centred horizontally.
			int verticalSpacing = ((b - t) - spacing * 3) / 4;
			int horizontalSpacing = ((r - l) - spacing) / 2;
			singleImage.layout(horizontalSpacing, verticalSpacing, horizontalSpacing
					+ singleImage.getMeasuredWidth(), verticalSpacing
					+ singleImage.getMeasuredHeight());
			// Each following icon starts one gap below the previous icon's bottom, giving the
			// order single, double, quarter.
			doubleImage.layout(horizontalSpacing, singleImage.getBottom() + verticalSpacing,
					horizontalSpacing + doubleImage.getMeasuredWidth(), singleImage.getBottom()
							+ verticalSpacing + doubleImage.getMeasuredHeight());
			quarterImage.layout(horizontalSpacing, doubleImage.getBottom() + verticalSpacing,
					horizontalSpacing + quarterImage.getMeasuredWidth(), doubleImage.getBottom()
							+ verticalSpacing + quarterImage.getMeasuredHeight());

		} else {
			int spacing = singleImage.getMeasuredHeight();
			// Same split along the width: in the 1000 by 300 example the gaps are (1000 - 810) / 4
			// = 47 px, and the row sits (300 - 270) / 2 = 15 px from the top.
			int horizontalSpacing = ((r - l) - spacing * 3) / 4;
			int verticalSpacing = ((b - t) - spacing) / 2;
			singleImage.layout(horizontalSpacing, verticalSpacing, horizontalSpacing
					+ singleImage.getMeasuredWidth(), verticalSpacing
					+ singleImage.getMeasuredHeight());

			doubleImage.layout(singleImage.getRight() + horizontalSpacing, verticalSpacing,
					singleImage.getRight() + horizontalSpacing + doubleImage.getMeasuredWidth(),
					verticalSpacing + doubleImage.getMeasuredHeight());

			quarterImage.layout(doubleImage.getRight() + horizontalSpacing, verticalSpacing,
					doubleImage.getRight() + horizontalSpacing + quarterImage.getMeasuredWidth(),
					verticalSpacing + quarterImage.getMeasuredHeight());
		}

	}

	/**
	 * Store the mode before notifying the owner, then request a layout so onMeasure reads the mode
	 * again and moves the highlight.
	 */
	private void onDisplayModeSelection(MapValueDisplayMode mode) {
		owner.setSelectedDisplayMode(mode);
		owner.onDisplayModeSelected();
		requestLayout();
	}

}
