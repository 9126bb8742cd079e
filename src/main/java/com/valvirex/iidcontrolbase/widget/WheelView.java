package com.valvirex.iidcontrolbase.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.valvirex.iidcontrolbase.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;

/**
 * Vertical picker wheel. The adapter's item views are stacked around the current item, which sits
 * in the middle between two lines. Dragging or flinging moves the items; when the wheel stops it
 * settles on the nearest item and the scrolling listeners are told.
 */
public class WheelView extends View {
    // Shown when the height is not fixed by the layout.
    private static final int VISIBLE_ITEMS = 5;
    private static final int MIN_ITEM_HEIGHT_DP = 40;
    private static final int JUSTIFY_DURATION = 300;

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    // How far, in pixels, the items are moved up from the rest position of currentItem.
    private int scrollingOffset = 0;
    private int itemHeight = 0;
    private boolean isScrollingPerformed;
    private boolean justifying;
    private int lastScrollY;
    // Part of a pixel dragged but not yet applied to the items.
    private float scrollRemainder;

    // Parent handed to the adapter for the item layout params. The item views are only drawn, never
    // attached.
    private final LinearLayout itemsLayout;
    // Item views by slot, reused for whichever item the slot shows next.
    private final ArrayList<View> itemViews = new ArrayList<>();
    private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private final Paint centerPaint;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateWheel(false);
        }

        @Override
        public void onInvalidated() {
            invalidateWheel(true);
        }
    };

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            // A fling ends early once the wheel is held at its first or last item.
            if (!scroller.isFinished() && (justifying || !isAtEnd())) {
                postOnAnimation(this);
            } else {
                scroller.forceFinished(true);
                if (justifying) {
                    justifying = false;
                    finishScrolling();
                } else {
                    justify();
                }
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        scroller = new Scroller(context);
        centerPaint = new Paint();
        centerPaint.setColor(0x80808080);
        centerPaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                removeCallbacks(animation);
                justifying = false;
                scrollRemainder = 0;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                scrollRemainder += distanceY;
                int delta = (int) scrollRemainder;
                scrollRemainder -= delta;
                doScroll(delta);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                lastScrollY = 0;
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
                postOnAnimation(animation);
                return true;
            }
        });
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (this.viewAdapter != null) {
            this.viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateWheel(true);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves the wheel to the item, clamped to the adapter's range. Animated, it scrolls there and
     * tells the listeners; otherwise it jumps.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        index = Math.max(0, Math.min(index, count - 1));
        if (animated) {
            startScrolling();
            scroller.forceFinished(true);
            lastScrollY = 0;
            justifying = true;
            scroller.startScroll(0, 0, 0, (index - currentItem) * getItemHeight() - scrollingOffset, JUSTIFY_DURATION);
            postOnAnimation(animation);
        } else {
            currentItem = index;
            scrollingOffset = 0;
            invalidate();
        }
    }

    /**
     * Redraws the items from the adapter. With clearCaches the item views are built again and the
     * item height is measured again.
     */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            itemViews.clear();
            itemHeight = 0;
        }
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
            scrollingOffset = 0;
        }
        requestLayout();
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    private View getItemView(int index, int slot) {
        while (itemViews.size() <= slot) {
            itemViews.add(null);
        }
        View view = viewAdapter.getItem(index, itemViews.get(slot), itemsLayout);
        if (view != null && view.getLayoutParams() == null) {
            // A laid out view needs params before its text can change on reuse.
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        itemViews.set(slot, view);
        return view;
    }

    private int getItemHeight() {
        int minHeight = (int) (MIN_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        if (itemHeight == 0 && getItemsCount() > 0) {
            View view = getItemView(currentItem, 0);
            if (view != null) {
                int width = getWidth() - getPaddingLeft() - getPaddingRight();
                view.measure(width > 0 ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = view.getMeasuredHeight();
            }
        }
        return Math.max(itemHeight, minHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = getPaddingLeft() + getPaddingRight();
            if (getItemsCount() > 0) {
                View view = getItemView(currentItem, 0);
                if (view != null) {
                    view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    width += view.getMeasuredWidth();
                }
            }
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            int wanted = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Item heights depend on the width, for wrapped text.
        itemHeight = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2;
        // One more item on each side than fits, so items scrolling in are drawn too.
        int half = getHeight() / height / 2 + 1;
        for (int i = currentItem - half; i <= currentItem + half; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            View view = getItemView(i, i - currentItem + half);
            if (view == null) {
                continue;
            }
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
            canvas.save();
            canvas.translate(getPaddingLeft(), centerY - height / 2 + (i - currentItem) * height - scrollingOffset);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(getPaddingLeft(), centerY - height / 2, getWidth() - getPaddingRight(), centerY - height / 2, centerPaint);
        canvas.drawLine(getPaddingLeft(), centerY + height / 2, getWidth() - getPaddingRight(), centerY + height / 2, centerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            // Keeps a scrolling parent from taking the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (!handled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            justify();
        }
        return true;
    }

    /**
     * Moves the items by delta pixels, stepping currentItem each time a whole item goes by. At the
     * first and last item the wheel can be pulled at most half an item further.
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        scrollingOffset += delta;
        int steps = scrollingOffset / height;
        int position = Math.max(0, Math.min(currentItem + steps, count - 1));
        scrollingOffset -= (position - currentItem) * height;
        currentItem = position;
        if (currentItem == 0) {
            scrollingOffset = Math.max(scrollingOffset, -height / 2);
        }
        if (currentItem == count - 1) {
            scrollingOffset = Math.min(scrollingOffset, height / 2);
        }
        invalidate();
    }

    private boolean isAtEnd() {
        int height = getItemHeight();
        return (currentItem == 0 && scrollingOffset <= -height / 2)
                || (currentItem == getItemsCount() - 1 && scrollingOffset >= height / 2);
    }

    /**
     * Scrolls the rest of the way onto the nearest item.
     */
    private void justify() {
        int height = getItemHeight();
        int target = -scrollingOffset;
        if (scrollingOffset > height / 2 && currentItem < getItemsCount() - 1) {
            target = height - scrollingOffset;
        } else if (scrollingOffset < -height / 2 && currentItem > 0) {
            target = -height - scrollingOffset;
        }
        if (target != 0) {
            lastScrollY = 0;
            justifying = true;
            scroller.startScroll(0, 0, 0, target, JUSTIFY_DURATION);
            postOnAnimation(animation);
        } else {
            finishScrolling();
        }
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }
}
