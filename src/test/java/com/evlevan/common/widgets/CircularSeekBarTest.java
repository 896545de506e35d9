/*
 * Lays out a CircularSeekBar at 200 by 200 in a plain activity, records every listener callback as
 * a string, and then sends it synthetic touches at points on and off the ring. The final order of
 * events shows which progress changes count as the user's, and when tracking starts and stops.
 */
package com.evlevan.common.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring seek bar of a deck: only a drag on the ring reports progress as the user's (which
 * seeks the track); progress set by the player's position is not the user's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CircularSeekBarTest {

    private CircularSeekBar bar;

    /**
     * Each event has the same down and event time with meta state 0, and is sent straight to the
     * bar rather than through the activity.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aDragOnTheRingGivesTheAngleAsUserProgressAndTheCentreGivesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bar = new CircularSeekBar(activity);
        activity.setContentView(bar, new ViewGroup.LayoutParams(200, 200));
        // Measured and laid out by hand, so the bar has its 200-pixel size and centre before the
        // first touch.
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 200);
        bar.setMax(1000);
        final List<String> events = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                events.add(progress + (fromUser ? " user" : " code"));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                events.add("start");
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                events.add("stop");
            }
        });

        // Progress set from code is reported with fromUser false, and it starts no tracking.
        bar.setProgress(100);
        // The ring's centre is (100, 100): right is a quarter turn, bottom a half.
        float radius = 100 - 8 * activity.getResources().getDisplayMetrics().density;
        // A touch on the ring at the right starts tracking and moves progress to 250, a quarter
        // turn of max 1000.
        touch(MotionEvent.ACTION_DOWN, 100 + radius, 100);
        // Dragging to the bottom of the ring is half a turn: 500.
        touch(MotionEvent.ACTION_MOVE, 100, 100 + radius);
        // Lifting at the same point ends tracking and reports no new progress.
        touch(MotionEvent.ACTION_UP, 100, 100 + radius);
        // A touch at the centre is off the ring, so nothing starts, and the move that follows
        // reports nothing, even though it ends on the ring.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 - radius, 100);

        assertEquals("[100 code, start, 250 user, 500 user, stop]", events.toString());
    }
}
