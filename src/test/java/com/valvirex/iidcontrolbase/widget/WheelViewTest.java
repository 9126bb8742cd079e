/*
 * Lays out a WheelView over a six-item adapter inside a real activity at a fixed phone size, and
 * drags it slowly upward by 2.3 items. It checks that the wheel comes to rest on item 2, that the
 * finished listener fires exactly once, and that the listener's copy of the index into the adapter
 * selects "c".
 */
package com.valvirex.iidcontrolbase.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The picker wheel used by dialogs, CCF, IO and triggers: a drag ends on the nearest whole item,
 * which the listener reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WheelViewTest {

    @Test
    public void dragSettlesOnNearestItemAndReportsIt() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomDialogWheelAdapter adapter = new CustomDialogWheelAdapter(activity);
        adapter.setElements(new ArrayList<>(Arrays.asList("a", "b", "c", "d", "e", "f")));
        WheelView wheel = new WheelView(activity);
        wheel.setViewAdapter(adapter);
        // An array so that the anonymous listener can count into it.
        int[] finished = {0};
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                finished[0]++;
                // Copies the wheel's resting index into the adapter, which getSelectedValue reads
                // at the end.
                adapter.setSelectedIndex(wheel.getCurrentItem());
            }
        });
        FrameLayout root = new FrameLayout(activity);
        // The root view gives the wheel a parent with a fixed 600 px width and lets its height
        // wrap.
        root.addView(wheel, new FrameLayout.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // Runs the layout, so getHeight below returns a measured size rather than 0.
        ShadowLooper.idleMainLooper();

        // Five items show, so one item is a fifth of the height. Drag up by 2.3 items, slowly.
        float item = wheel.getHeight() / 5f;
        long time = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 1000, 0));
        // 23 steps of a tenth of an item each, 100 ms apart, add up to 2.3 items over 2.3 s.
        for (int i = 1; i <= 23; i++) {
            time += 100;
            wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 300, 1000 - i * item / 10, 0));
        }
        // The finger holds still for a second before lifting, so no recent motion comes with the
        // release.
        time += 1000;
        wheel.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 300, 1000 - 2.3f * item, 0));
        // Two seconds of looper time let the wheel settle and report the end of scrolling.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // A move of 2.3 items from item 0 rounds to item 2, which is "c".
        assertEquals(2, wheel.getCurrentItem());
        assertEquals(1, finished[0]);
        assertEquals("c", adapter.getSelectedValue());
    }
}
