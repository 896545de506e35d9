/*
 * Drives the deck screen in landscape, with storage granted, the media library set up and the
 * music service created before any screen is built. Two tests walk the tutorial overlay by tapping
 * its next button at a computed point. They read the result from pixels of the sync meter and from
 * the pressed state of deck A's cue monitor. One test feeds the screen a Settings result asking
 * for new colours and the tutorial. Two turn the full app on and check that beatgrid buttons
 * report an edit's end through a listener registered with the engine.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.CrossAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * B15/G3/B7 on the deck screen: the tutorial's steps on the sync meter and pre-cueing, the
 * tutorial asked by Settings with new colours, and the full app's beatgrid buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialAndBeatgridTest {
    private Application app;
    private ServiceController<MusicService> service;
    /**
     * Each test builds the screen itself, and tearDown relies on every test having set this
     * controller.
     */
    private ActivityController<CrossDJActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        RuntimeEnvironment.setQualifiers("+land");
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        // FULL_APP is static, so it is put back to false here, or the next test would run as the
        // full app.
        InAppBillingManager.FULL_APP = false;
        // The screen is torn down before the service it uses.
        screen.pause().stop().destroy();
        service.destroy();
    }

    private CrossDJActivity deck() {
        return screen.get();
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Taps the overlay's "next" button, where the overlay lays it out. */
    private void nextTutorialSlide() {
        View overlay = deck().tutoView;
        // The overlay is measured and laid out at 800 by 480, so the button sits where the tap
        // below computes it, whatever size the test window had.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 800, 480);
        float margin = deck().getResources().getDimension(R.dimen.default_margin);
        int btnHeight = deck().getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        // With 250 >> 2 = 62, x = (738 + 800 - margin) / 2, midway between 738 and the right edge
        // less one margin; y is one and a half button heights plus two margins down from the top.
        float x = (800 - (250 >> 2) + 800 - margin) / 2, y = btnHeight * 1.5f + margin * 2;
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
        // Idling runs any work the tap posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the sync meter draws its outer ring white on the right, where deck A's arc runs. */
    private boolean syncMeterRingIsWhite() {
        View meter = deck().findViewById(R.id.sync_meter);
        // The meter is drawn into a bitmap of its own size, so the check reads actual pixels
        // rather than view state.
        Bitmap bitmap = Bitmap.createBitmap(meter.getWidth(), meter.getHeight(), Bitmap.Config.ARGB_8888);
        meter.draw(new Canvas(bitmap));
        int margin = deck().getResources().getDimensionPixelSize(R.dimen.syncMarginBetweenCircle);
        // The pixel read is the last column inside the right margin at half height, and only an
        // exact white counts.
        return bitmap.getPixel(meter.getWidth() - margin - 1, meter.getHeight() / 2) == Color.WHITE;
    }

    @Test
    public void tutorialShowsTheSyncMeterThenPreCueing() {
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        // The more view is opened and the looper idled before the tutorial button is clicked.
        deck().findViewById(R.id.toggle_more_view_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        deck().findViewById(R.id.tutoButton).performClick();
        assertFalse(syncMeterRingIsWhite());

        // The tutorial opens on slide 1, so five taps reach slide 6.
        for (int slide = 1; slide < 6; slide++) nextTutorialSlide();
        assertTrue("slide 6 shows the sync meter's circles in phase", syncMeterRingIsWhite());
        nextTutorialSlide();
        assertFalse(syncMeterRingIsWhite());

        int eq = deck().getResources().getInteger(R.integer.eq_index);
        View monitor = ((CrossAnimator) deck().findViewById(R.id.player_a_animator)).getChildAt(eq).findViewById(R.id.cueMonitorButton);
        // From slide 7, these twelve taps reach slide 20 rather than 19 because slide 17 is
        // skipped, and the next tap lands on 21.
        for (int slide = 7; slide < 19; slide++) nextTutorialSlide(); // the free app skips slide 17
        assertFalse(monitor.isPressed());
        nextTutorialSlide();
        assertTrue("slide 21 points at deck A's cue monitor", monitor.isPressed());
        // Leaving the tutorial by back must release the monitor button that the tutorial pressed.
        deck().onBackPressed();
        assertFalse(monitor.isPressed());
    }

    @Test
    public void tutorialAskedWithNewColoursShowsOnTheRebuiltScreen() {
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        CrossDJActivity before = deck();
        before.findViewById(R.id.toggle_more_view_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        before.findViewById(R.id.settingsButton).performClick();
        // The result is delivered against the very intent the screen started for a result, so it
        // reaches the screen's own result handling.
        Intent settings = shadowOf(before).getNextStartedActivityForResult().intent;
        Intent result = new Intent().putExtra("themesHaveChanged", true).putExtra("displayTutorial", true);
        shadowOf(before).receiveResult(settings, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The controller's current activity must be a new instance, and the tutorial is then
        // checked on that instance, not on the old one.
        assertNotSame("the new colours rebuild the screen", before, deck());
        assertEquals(View.VISIBLE, deck().tutoView.getVisibility());
    }

    /** Receives the engine's end of a beatgrid edit. */
    public static class BeatgridEnd {
        /**
         * -1 means no end has been received; tests set it back to -1 before each new check.
         */
        volatile int deck = -1;

        public void ended(int playerIdx) {
            // Called by the engine through the method name "ended" given at registration, with the
            // player index of the edited deck.
            deck = playerIdx;
        }
    }

    /** Starts the full app's deck screen with beatgrid editing on and its waveforms shown. */
    private BeatgridEnd fullAppDeckScreenShowingWaveforms() {
        // Both the full-app flag and the beatgrid_edit preference are set before the screen is
        // built, so the screen built next sees them.
        InAppBillingManager.FULL_APP = true;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("beatgrid_edit", true).commit();
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        BeatgridEnd end = new BeatgridEnd();
        // Listens on player index 1, matching waveform_b and the fragment tagged player1 that the
        // tests use.
        MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.BEATGRID_END, "ended", end);

        deck().findViewById(R.id.wave_or_store_btn).performClick();
        return end;
    }

    @Test
    public void fullAppBeatgridButtonsReachTheEngine() {
        BeatgridEnd end = fullAppDeckScreenShowingWaveforms();
        View waveformB = deck().findViewById(R.id.waveform_b);
        View edit = waveformB.findViewById(R.id.edit_beatgrid_btn);
        edit.performClick();
        assertTrue(edit.isSelected());
        View doubleBpm = waveformB.findViewById(R.id.doubleBpmBtn);
        assertEquals(View.VISIBLE, waveformB.findViewById(R.id.firstEditBeatgridLayout).getVisibility());
        // A down and an up at (1, 1), inside the button's top-left corner, make one tap sent as
        // raw touches, since the engine is reached through touch handling rather than a click.
        doubleBpm.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        doubleBpm.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        assertEquals(1, end.deck);

        // The deck's own beatgrid buttons, shown by the full app.
        end.deck = -1;
        PlayerFragment playerB = (PlayerFragment) deck().getSupportFragmentManager().findFragmentByTag("player1");
        View deckButtons = playerB.getView().findViewById(R.id.editBeatgridView);
        assertEquals(View.VISIBLE, deckButtons.getVisibility());
        View shiftLeft = deckButtons.findViewById(R.id.shiftLeftBeatgridBtn);
        shiftLeft.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        shiftLeft.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        assertEquals(1, end.deck);
    }

    @Test
    public void heldBeatgridShiftEndsItsEditOnlyWhenItsOwnTouchEndsOrIsCancelled() {
        BeatgridEnd end = fullAppDeckScreenShowingWaveforms();
        View waveformB = deck().findViewById(R.id.waveform_b);
        waveformB.findViewById(R.id.edit_beatgrid_btn).performClick();
        waveformB.findViewById(R.id.moreEditBeatgrid).performClick();
        assertEquals(View.VISIBLE, waveformB.findViewById(R.id.secondEditBeatgridLayout).getVisibility());
        View shiftLeft = waveformB.findViewById(R.id.shiftLeftBeatgridBtn);
        View shiftRight = waveformB.findViewById(R.id.shiftRightBeatgridBtn);

        // shiftLeft is held down while shiftRight gets a whole tap, as a second finger would.
        shiftLeft.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        shiftRight.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        shiftRight.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        assertEquals("a second finger's tap does not end the held shift", -1, end.deck);

        // A cancel on the held button itself ends the edit and reports player index 1.
        shiftLeft.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 1, 1));
        assertEquals("a cancelled hold ends the edit", 1, end.deck);
        end.deck = -1;
        // After the cancel, a fresh tap on the other button reports an end again.
        shiftRight.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
        shiftRight.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
        assertEquals("the buttons answer again", 1, end.deck);
    }
}
