/*
 * Runs a CrossSlider laid out 60 by 1000 pixels in a Robolectric activity and drives it with
 * synthetic touches placed at the heights of chosen values. The listener installed in setUp only
 * records each value it is asked for, so every test checks that list of asks. JUnit builds a fresh
 * instance per test, so each test starts with a new activity, a new slider and an empty list.
 */
package com.evlevan.crossdj.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The fader of the mixer and pitch panes: a touch on its track asks the listener for the value
 * there (bottom 0, top 1) before the thumb moves; the engine's echo moves the thumb only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrossSliderTest {

    private Activity activity;
    private CrossSlider slider;
    private final List<Double> asked = new ArrayList<>();
    /** Thumb travel: the height less the default thumb length. */
    private float travel;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        slider = new CrossSlider(activity);
        activity.setContentView(slider, new ViewGroup.LayoutParams(60, 1000));
        slider.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 60, 1000);
        // Both ends of the 1000-pixel height lose one bottom padding, so the track runs from y =
        // padding (value 1) down to y = 1000 - padding (value 0).
        travel = 1000 - 2 * slider.getCrossPaddingBottom();
        slider.setOnCrossSliderChangeListener(new CrossSlider.OnCrossSliderChangeListener() {
            @Override
            public void onSliderProgressWillChange(CrossSlider s, double value) {
                asked.add(value);
            }
        });
    }

    /** y of the track point for a value 0..1. */
    private float yFor(double value) {
        // Larger values lie higher on screen: value 0 gives 1000 - padding and value 1 gives 1000
        // - padding - travel = padding. Values outside 0..1 land beyond the track ends, which the
        // first test uses to check clamping.
        return (float) (1000 - slider.getCrossPaddingBottom() - value * travel);
    }

    private void touch(int action, double value) {
        long now = SystemClock.uptimeMillis();
        // x = 30 is the horizontal middle of the 60-pixel-wide view.
        MotionEvent event = MotionEvent.obtain(now, now, action, 30, yFor(value), 0);
        // Goes through dispatchTouchEvent rather than onTouchEvent, so a listener set with
        // setOnTouchListener sees the event first, as the third test needs.
        slider.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDragAsksForTheValueUnderTheFingerClampedToTheTrack() {
        touch(MotionEvent.ACTION_DOWN, 0.25);
        touch(MotionEvent.ACTION_MOVE, 0.25);
        touch(MotionEvent.ACTION_MOVE, 1.5);
        touch(MotionEvent.ACTION_MOVE, -1);
        // Five touches give three asks. The down and the move at 0.25 add only one between them,
        // 1.5 and -1 are clamped to 1 and 0, and the up at the already-clamped bottom adds none.
        touch(MotionEvent.ACTION_UP, -1);

        assertEquals(3, asked.size());
        assertEquals(0.25, asked.get(0), 0.002);
        assertEquals(1.0, asked.get(1), 0.0);
        assertEquals(0.0, asked.get(2), 0.0);
    }

    @Test
    public void theEnginesValueMovesTheThumbWithoutAskingAgain() {
        // The engine's echo places the thumb at 0.6, so the down at 0.6 asks for nothing and only
        // the move to 0.7 does.
        slider.progressListener(0.6);
        touch(MotionEvent.ACTION_DOWN, 0.6);
        touch(MotionEvent.ACTION_MOVE, 0.7);
        assertEquals(1, asked.size());
        assertEquals(0.7, asked.get(0), 0.002);

        // A hidden thumb (external mixer) takes no touch.
        slider.hideThumb(true);
        touch(MotionEvent.ACTION_DOWN, 0.1);
        assertEquals(1, asked.size());
    }

    @Test
    public void theBlockingListenerHoldsAFingerNearTheCentreAtTheCentreUnlessFree() {
        float slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // Half a touch slop above the centre, in value units: slop/2 pixels is (slop/2)/travel of
        // the 0..1 range.
        double nearCentre = 0.5 + (slop / 2) / travel;

        slider.setOnTouchListener(new CrossSlider.OnBlockingSliderTouchListener(activity, slider));
        touch(MotionEvent.ACTION_DOWN, nearCentre);
        touch(MotionEvent.ACTION_MOVE, 0.9);
        // The blocking listener asks for 0.5 on the down even though the finger is off the centre,
        // then lets the move to 0.9 through unchanged.
        assertEquals(0.5, asked.get(0), 0.0);
        assertEquals(0.9, asked.get(1), 0.002);

        asked.clear();
        // With the third argument true the finger is free, so the same down now asks for the value
        // actually under it.
        slider.setOnTouchListener(new CrossSlider.OnBlockingSliderTouchListener(activity, slider, true));
        touch(MotionEvent.ACTION_DOWN, nearCentre);
        assertEquals(nearCentre, asked.get(0), 0.002);
    }
}
