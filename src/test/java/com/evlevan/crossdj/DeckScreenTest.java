/*
 * Opens the landscape deck screen after creating the engine service, then works its views and
 * checks what follows in the engine, mixer parameters, preferences, started activities and
 * services, and dialogs. Tracks reach a deck by answering the collection button's request with a
 * hand-built MediaInfo. EngineState objects registered with the engine catch its reports, and
 * checks on later work poll with LibraryFiles.idleUntil. Faders, pads and the tutorial overlay are
 * given explicit sizes before touches, so a touch lands at a known share. tearDown clears
 * PaidAccount, so ownership granted in one test does not carry into the next.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dj.mixer.app.CrossDJStoreActivity;
import com.dj.mixer.app.RewardedVideoActivity;
import com.evlevan.common.djmix.IMixFx;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.widgets.CrossAnimator;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.Knob;
import com.evlevan.crossdj.widgets.SamplerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import billing.PaidAccount;

/**
 * B1-B17: the deck screen, opened as the splash screen opens it once the engine service runs, and
 * used through its views: decks, mixer, crossfader, FX, More panel, panes, tutorial and quit.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckScreenTest {
    /**
     * Rebuilt for each test in setUp and released in tearDown.
     */
    private Application app;
    private ServiceController<MusicService> service;
    private ActivityController<CrossDJActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        RuntimeEnvironment.setQualifiers("+land");
        service = Robolectric.buildService(MusicService.class).create();
        // The service is created before the screen, the same order the splash screen uses.
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Removes ownership that tests grant, such as key_lock.
        PaidAccount.clear();
        screen.pause().stop().destroy();
        service.destroy();
    }

    private CrossDJActivity deck() {
        return screen.get();
    }

    private PlayerFragment player(int idx) {
        // Deck fragments are tagged "player" plus their index, 0 for deck A and 1 for deck B.
        return (PlayerFragment) deck().getSupportFragmentManager().findFragmentByTag("player" + idx);
    }

    private CrossAnimator animator(int idx) {
        // Each side has one CrossAnimator whose children are the deck and its panes.
        return (CrossAnimator) deck().findViewById(idx == 0 ? R.id.player_a_animator : R.id.player_b_animator);
    }

    private int index(int integerRes) {
        // Panes are addressed by child position, read from integer resources rather than written
        // as numbers.
        return deck().getResources().getInteger(integerRes);
    }

    private static IMixMixer mixer() {
        return MixSession.getDjMixInstance().mixer();
    }

    private static MotionEvent event(int action, float x, float y) {
        // Down and event time are the same and meta state is 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A finger put down and lifted on the view. */
    private static void tap(View view) {
        // Touches land at (0, 0). The looper is then idled so work the tap posts has run before
        // the caller checks.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a fader a size and puts a finger on it at the given share of its length. */
    private static void slide(CrossSlider slider, boolean vertical, float share) {
        // Vertical faders are laid out 40 by 400, horizontal ones 400 by 40.
        int w = vertical ? 40 : 400, h = vertical ? 400 : 40;
        slider.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, w, h);
        // Vertical y counts from the top, so a share of 0.25 gives y = 0.75 × 400 = 300, and a
        // share of 1 gives y 0. Horizontally, a share of 0 is x 0 and a share of 1 is x 400.
        float x = vertical ? w / 2f : share * w, y = vertical ? (1 - share) * h : h / 2f;
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        slider.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    private View openMoreView() {
        // The panel is built when the toggle is clicked and the looper idled, and settingsButton
        // existing proves it is shown.
        deck().findViewById(R.id.toggle_more_view_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("More panel shown", deck().findViewById(R.id.settingsButton));
        // The decor view lets callers find the panel's buttons anywhere in the window.
        return deck().getWindow().getDecorView();
    }

    /** Taps the overlay's "next" button, where the overlay lays it out. */
    private void nextTutorialSlide() {
        View overlay = deck().tutoView;
        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        // The overlay is laid out at 800 by 480 so the button position below can be computed from
        // that width.
        overlay.layout(0, 0, 800, 480);
        int w = 800;
        int middleXMargin = (w >> 4) * 5;
        float margin = deck().getResources().getDimension(R.dimen.default_margin);
        int btnHeight = deck().getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);
        // With w 800, middleXMargin is (800 >> 4) × 5 = 250 and 250 >> 2 = 62, so x is the
        // midpoint between 738 and 800 minus the default margin. y is one and a half button
        // heights plus two margins.
        float x = (w - (middleXMargin >> 2) + w - margin) / 2;
        float y = btnHeight * 1.5f + margin * 2;
        deck().tutoView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        deck().tutoView.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    /** Picks a track for the deck through its collection button, as the library would return it. */
    private MediaInfo pickTrack(int idx, String title) throws Exception {
        // A real five-second WAV is written so the deck has a file to load.
        File wav = LibraryFiles.writeWav(LibraryFiles.musicFolder(), title + ".wav", title, "Artist", "Album", "House", 5);
        player(idx).getView().findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(deck()).getNextStartedActivityForResult();
        // The request must target the library screen and carry the deck index as PlayerIdx.
        assertEquals(CollectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(idx, pick.intent.getIntExtra("PlayerIdx", -1));

        // Built here in place of the library's own pick, with the title doubling as the unique id.
        MediaInfo media = new MediaInfo();
        media.filePath = wav.getPath();
        media.title = title;
        media.artist = "Artist";
        media.durationMs = 5000;
        media.mvUniqueId = title;
        Intent result = new Intent().putExtra("mediaInfoKey", media);
        shadowOf(deck()).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // Loaded: the deck shows the track's time.
        View duration = player(idx).getView().findViewById(R.id.songDuration);
        LibraryFiles.idleUntil(() -> ((TextView) duration).getText().length() > 0);
        return media;
    }

    private static String text(View root, int id) {
        // Only TextView ids are passed here.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void opensWithBothDecksEachInFrontOfItsPanes() {
        // Both decks open on their player child, with the mixer, FX and locator-loop panes at
        // their resource indices.
        for (int idx = 0; idx < 2; idx++) {
            assertEquals(idx, player(idx).getPlayerIdx());
            CrossAnimator deckAnimator = animator(idx);
            assertEquals(index(R.integer.player_index), deckAnimator.getDisplayedChild());
            assertTrue(deckAnimator.getChildAt(index(R.integer.eq_index)) instanceof MixerView);
            assertTrue(deckAnimator.getChildAt(index(R.integer.fx_index)) instanceof FxView);
            assertTrue(deckAnimator.getChildAt(index(R.integer.locator_loop_index)) instanceof LocatorLoopView);
        }
        // The service notification reopens the deck screen.
        assertSame(deck(), CrossDJActivity.notificationBackActivityContext);
    }

    @Test
    public void trackPickedInTheLibraryLoadsPlaysAndNamesTheNotification() throws Exception {
        pickTrack(0, "First Track");
        View deckA = player(0).getView();
        assertEquals("First Track", text(deckA, R.id.songTitle));

        View play = deckA.findViewById(R.id.playBtn);
        // The first tap starts deck A, and the button turns selected once the engine reports
        // playing.
        tap(play);
        LibraryFiles.idleUntil(() -> MixSession.getDjMixInstance().player().isPlaying(0));
        LibraryFiles.idleUntil(play::isSelected);
        // While the deck plays, the music service names the track.
        assertEquals("First Track", MusicService.currentTrackTitle);

        // The second tap pauses, and the service falls back to the app name.
        tap(play);
        LibraryFiles.idleUntil(() -> !MixSession.getDjMixInstance().player().isPlaying(0));
        assertEquals(app.getString(R.string.app_name), MusicService.currentTrackTitle);
    }

    @Test
    public void aTrackWhoseFileIsGoneLeavesTheDeckEmptyEachTimeItIsPicked() throws Exception {
        // Gone.wav is never written, so loading it fails.
        MediaInfo media = new MediaInfo();
        media.filePath = new File(LibraryFiles.musicFolder(), "Gone.wav").getPath();
        media.title = "Gone";
        media.artist = "Artist";
        media.durationMs = 5000;
        media.mvUniqueId = "Gone";
        View deckA = player(0).getView();
        // Picking the same missing file twice shows that a second failure also leaves the deck
        // without a title.
        for (int pick = 0; pick < 2; pick++) {
            deckA.findViewById(R.id.collectionBtn).performClick();
            ShadowActivity.IntentForResult request = shadowOf(deck()).getNextStartedActivityForResult();
            shadowOf(deck()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("mediaInfoKey", media));
            // The load fails, and the deck names no track.
            LibraryFiles.idleUntil(() -> text(deckA, R.id.songTitle).isEmpty());
        }
    }

    /** Receives what the engine reports of a deck or an FX unit. */
    public static class EngineState {
        /**
         * cue and selected start at -1 until the engine reports; enabled starts at 0. Volatile
         * gives the polling checks fresh reads, and each registration string matches a method name
         * below.
         */
        volatile int cue = -1;
        volatile int selected = -1;
        volatile int enabled;

        public void cue(int value) {
            cue = value;
        }

        public void selected(int value) {
            selected = value;
        }

        public void enabled(int value) {
            enabled = value;
        }
    }

    @Test
    public void cueHeldOnALoadedDeckCuesTheEngineUntilReleased() throws Exception {
        pickTrack(1, "Cue Track");
        EngineState state = new EngineState();
        // Reports for deck B's cue state arrive as the CueState ordinal.
        MixSession.getDjMixInstance().player().registerListener(1, IMixPlayer.ListenableParam.CUESTATE, "cue", state);
        View cue = player(1).getView().findViewById(R.id.cueBtn);
        // Holding the cue button turns it ON, and releasing it turns it OFF.
        cue.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 0));
        LibraryFiles.idleUntil(() -> state.cue == IMixPlayer.CueState.ON.ordinal());
        cue.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0, 0));
        LibraryFiles.idleUntil(() -> state.cue == IMixPlayer.CueState.OFF.ordinal());
    }

    @Test
    public void mixerPaneSetsVolumeAndEqOfItsDeckAndFeedsItsVumeter() {
        // One button switches both sides to their mixer panes.
        tap(deck().findViewById(R.id.switch_eq_btn));
        int eq = index(R.integer.eq_index);
        assertEquals(eq, animator(0).getDisplayedChild());
        assertEquals(eq, animator(1).getDisplayedChild());

        MixerView mixerA = (MixerView) animator(0).getChildAt(eq);
        MixerView mixerB = (MixerView) animator(1).getChildAt(eq);
        // Gain at a share of 0.25 on deck A reads back as VOLUME_A of about 0.25, and the low EQ
        // at the top on deck B reads EQ_BASS_B 1.0. Each check allows 0.02 either way.
        slide((CrossSlider) mixerA.findViewById(R.id.gainSlider), true, 0.25f);
        slide((CrossSlider) mixerB.findViewById(R.id.eqLowSlider), true, 1f);
        assertEquals(0.25, mixer().getMixerParameter(IMixMixer.Parameters.VOLUME_A), 0.02);
        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.EQ_BASS_B), 0.02);

        // The engine's meter levels go to the master meter and to each deck's own meter.
        assertSame(deck().findViewById(R.id.master_vumeter), deck().volumesListener.vumeters[VolumesListenerFactory.MASTER_INDEX]);
        // Each deck's mixer pane meter sits in the listener's array at that deck's slot.
        assertSame(mixerA.findViewById(R.id.playerMeter), deck().volumesListener.vumeters[VolumesListenerFactory.PLAYER_A_INDEX]);
        assertSame(mixerB.findViewById(R.id.playerMeter), deck().volumesListener.vumeters[VolumesListenerFactory.PLAYER_B_INDEX]);
    }

    @Test
    public void cueMonitorButtonTurnsOffAMonitorTheEngineTurnedOn() {
        tap(deck().findViewById(R.id.switch_eq_btn));
        View monitor = animator(0).getChildAt(index(R.integer.eq_index)).findViewById(R.id.cueMonitorButton);
        // The engine turns monitor A on, and idling lets the pane's button show it as selected.
        mixer().setMixerParameter(IMixMixer.Parameters.MONITOR_A, 1.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.isSelected());
        // The click turns the monitor off in the engine and deselects the button, both checked
        // without idling.
        monitor.performClick();
        assertEquals(0.0, mixer().getMixerParameter(IMixMixer.Parameters.MONITOR_A), 0.001);
        assertFalse(monitor.isSelected());
    }

    @Test
    public void crossfaderSetsTheEngine() {
        CrossSlider crossfader = (CrossSlider) deck().findViewById(R.id.crossfader);
        // Share 0 puts the finger at x 0 and reads 0.0; share 1 puts it at x 400 and reads 1.0.
        slide(crossfader, false, 0f);
        assertEquals(0.0, mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER), 0.02);
        slide(crossfader, false, 1f);
        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER), 0.02);
    }

    @Test
    public void fxPickedFromTheListIsSwitchedOnByThePadWhileFxPacksAskToBuy() throws Exception {
        EngineState state = new EngineState();
        // Both listeners watch FX unit 0, deck A's.
        MixSession.getDjMixInstance().fx().registerListener(0, IMixFx.ListenableParam.SELECTED_FX, "selected", state);
        MixSession.getDjMixInstance().fx().registerListener(0, IMixFx.ListenableParam.FX_ENABLED, "enabled", state);
        tap(deck().findViewById(R.id.switch_fx_btn));
        FxView fxA = (FxView) animator(0).getChildAt(index(R.integer.fx_index));
        ListView list = (ListView) fxA.findViewById(R.id.fxList);

        // Indices are found by name, so the test does not depend on list order.
        int lowPass = -1, delay = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = ((FxView.FxStruct) list.getAdapter().getItem(i)).mFxName;
            if (name.equals("Low-Pass")) lowPass = i;
            if (name.equals("Delay")) delay = i;
        }
        // Delay belongs to an FX pack that is not owned, so no selection is reported.
        list.performItemClick(null, delay, delay);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an FX of an unpaid pack is not selected", -1, state.selected);

        list.performItemClick(null, lowPass, lowPass);
        // Low-Pass selected is reported as FX 1.
        LibraryFiles.idleUntil(() -> state.selected == 1);

        View pad = fxA.findViewById(R.id.fxSurfaceView);
        // The pad is laid out at 200 by 200 and touched down at its centre with no lift. The touch
        // alone switches the FX on.
        pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 200, 200);
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        LibraryFiles.idleUntil(() -> state.enabled == 1);
    }

    @Test
    public void fxPadTouchTakenAwaySwitchesTheFxOff() {
        EngineState state = new EngineState();
        MixSession.getDjMixInstance().fx().registerListener(0, IMixFx.ListenableParam.FX_ENABLED, "enabled", state);
        tap(deck().findViewById(R.id.switch_fx_btn));
        View pad = animator(0).getChildAt(index(R.integer.fx_index)).findViewById(R.id.fxSurfaceView);
        pad.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 200, 200);
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        // Asserted without idling, so the pad reports the change before dispatch returns.
        assertEquals(1, state.enabled);
        // The screen takes the gesture over, as a scrolling parent does.
        pad.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 100, 100));
        assertEquals(0, state.enabled);
    }

    @Test
    public void morePanelKnobsSetGainsAndTheMusicVolume() {
        // updateState sets each knob's value as if it were turned.
        View more = openMoreView();
        ((Knob) more.findViewById(R.id.gainA)).updateState(0.8f);
        ((Knob) more.findViewById(R.id.monitorMix)).updateState(0.3f);
        assertEquals(0.8, mixer().getMixerParameter(IMixMixer.Parameters.GAIN_A), 0.001);
        assertEquals(0.3, mixer().getMixerParameter(IMixMixer.Parameters.MONITOR_MIX), 0.001);

        AudioManager audio = (AudioManager) app.getSystemService(Activity.AUDIO_SERVICE);
        // The master knob sets the music stream. A share of 0.5 of a maximum of 15 would round to
        // 8.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ((Knob) more.findViewById(R.id.gainMaster)).updateState(0.5f);
        assertEquals(Math.round(0.5 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void morePanelButtonsOpenTheirScreens() {
        // Settings starts with request code 1 and My Mixes with request code 0. The store starts
        // without a result request.
        View more = openMoreView();
        ShadowActivity shadow = shadowOf(deck());

        more.findViewById(R.id.settingsButton).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);

        more.findViewById(R.id.myMixesButton).performClick();
        ShadowActivity.IntentForResult myMixes = shadow.getNextStartedActivityForResult();
        assertEquals(MyMixesActivity.class.getName(), myMixes.intent.getComponent().getClassName());
        assertEquals(0, myMixes.requestCode);

        more.findViewById(R.id.storeButton).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(CrossDJStoreActivity.class.getName(), store.getComponent().getClassName());
        // The extra is read with a default of 0, so the -1 must have been put there by the screen.
        assertEquals(-1, store.getIntExtra(CrossDJStoreActivity.TAB_KEY, 0));
    }

    @Test
    public void panesSwitchOnBothSidesAndHideTheButtonsTheyCover() {
        View samplerButton = deck().findViewById(R.id.switch_sampler_btn);
        // The sampler pane opens on both sides and hides the buttons it covers.
        tap(samplerButton);
        int sampler = index(R.integer.sampler_index);
        assertEquals(sampler, animator(0).getDisplayedChild());
        assertEquals(sampler, animator(1).getDisplayedChild());
        assertEquals(View.INVISIBLE, deck().findViewById(R.id.wave_or_store_btn).getVisibility());
        assertEquals(View.INVISIBLE, deck().findViewById(R.id.toggle_more_view_btn).getVisibility());
        // Both samplers open: their volume is the global slider, in the master meter's place.
        assertEquals(View.VISIBLE, deck().findViewById(R.id.sampler_global_vol_slider).getVisibility());
        assertEquals(View.INVISIBLE, deck().findViewById(R.id.master_vumeter).getVisibility());
        // The global slider at a share of 0.5 sets both samplers' gains to about 0.5.
        slide((CrossSlider) deck().findViewById(R.id.sampler_global_vol_slider), true, 0.5f);
        assertEquals(0.5, mixer().getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_A), 0.02);
        assertEquals(0.5, mixer().getMixerParameter(IMixMixer.Parameters.SAMPLER_GAIN_B), 0.02);

        // Back closes the panes before it asks anything.
        deck().onBackPressed();
        // One back press returns both sides to the player and restores the hidden views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index(R.integer.player_index), animator(0).getDisplayedChild());
        assertEquals(index(R.integer.player_index), animator(1).getDisplayedChild());
        assertEquals(View.VISIBLE, deck().findViewById(R.id.wave_or_store_btn).getVisibility());
        assertEquals(View.GONE, deck().findViewById(R.id.sampler_global_vol_slider).getVisibility());
        assertEquals(View.VISIBLE, deck().findViewById(R.id.master_vumeter).getVisibility());
    }

    @Test
    public void tutorialStepsThroughThePanesAndBackEndsIt() {
        View more = openMoreView();
        // Starting the tutorial removes the More panel, so settingsButton is no longer found.
        more.findViewById(R.id.tutoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, deck().tutoView.getVisibility());
        assertEquals("the More panel makes room", null, deck().findViewById(R.id.settingsButton));

        // Slide 11 shows both mixers, slide 12 both FX panes.
        for (int slide = 1; slide < 11; slide++) nextTutorialSlide();
        assertEquals(index(R.integer.eq_index), animator(0).getDisplayedChild());
        assertEquals(index(R.integer.eq_index), animator(1).getDisplayedChild());
        nextTutorialSlide();
        assertEquals(index(R.integer.fx_index), animator(1).getDisplayedChild());

        // Back hides the overlay and returns both sides to the player, checked without idling.
        deck().onBackPressed();
        assertEquals(View.GONE, deck().tutoView.getVisibility());
        assertEquals(index(R.integer.player_index), animator(0).getDisplayedChild());
        assertEquals(index(R.integer.player_index), animator(1).getDisplayedChild());
    }

    @Test
    public void backAsksToQuitAndYesEndsTheApp() {
        // Back on a plain screen asks before quitting, and the process is not killed until the
        // answer.
        deck().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.quit_app_message), shadowOf(dialog).getMessage().toString());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Yes kills the process.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // the upload service, which the deck screen started, is stopped with the app
        boolean started = false;
        // Every started service is scanned because the upload service was started during screen
        // setup, not by this test.
        for (Intent service : shadowOf(app).getAllStartedServices())
            started |= UploadService.class.getName().equals(service.getComponent().getClassName());
        assertTrue(started);
        // The next stopped service is the upload service.
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void samplerEditingAsksToBuyAndMoreSamplesOpensTheStoreOnItsPacksTab() {
        tap(deck().findViewById(R.id.switch_sampler_btn));
        SamplerView samplerA = (SamplerView) animator(0).getChildAt(index(R.integer.sampler_index));

        // Adding a bank while unpaid shows the buy offer with the sampler editing text.
        samplerA.onAddNewBankClick();
        android.support.v7.app.AlertDialog offer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(offer);
        assertEquals(app.getString(R.string.sampler_edit_record_desc),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer does not grant sampler_edit_record.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(InAppBillingManager.isInAppPurchased("sampler_edit_record"));

        // More samples opens the store on tab 1.
        samplerA.onGetMoreSamplesClick();
        Intent store = shadowOf(deck()).getNextStartedActivity();
        assertEquals(CrossDJStoreActivity.class.getName(), store.getComponent().getClassName());
        // The extra is read with a default of -1, so the 1 must have been put there by the screen.
        assertEquals(1, store.getIntExtra(CrossDJStoreActivity.TAB_KEY, -1));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void eachOpeningOfTheScreenCountsOneLaunchForTheRatingAndAdPrompts() {
        // The Google Play Store package is installed before the second screen is built.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Building the second screen leaves both launch counters at 1.
        ActivityController<CrossDJActivity> second = Robolectric.buildActivity(CrossDJActivity.class).setup();
        assertEquals(1, prefs.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        assertEquals(1, prefs.getInt("INTER_TOTAL_LAUNCH_COUNT", 0));
        // A screen rebuilt from its saved state is no new launch.
        second.recreate();
        assertEquals(1, prefs.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));
        second.pause().stop().destroy();
    }

    @Test
    public void keyLockAsksToBuyUntilPaidThenToggles() {
        View more = openMoreView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // While unpaid, a click leaves the button unselected and the preference off.
        View keyLock = more.findViewById(R.id.keylockButton);
        keyLock.performClick();
        assertFalse(keyLock.isSelected());
        assertFalse(prefs.getBoolean("keylock_on", false));

        PaidAccount.own("key_lock");
        keyLock.performClick(); // the purchase flow finds it owned
        // Once owned, this click turns key lock on in both the button and the preference.
        keyLock.performClick();
        assertTrue(keyLock.isSelected());
        assertTrue(prefs.getBoolean("keylock_on", false));
    }

    @Test
    public void automixAsksToBuyWhileUnpaid() {
        View more = openMoreView();
        // While unpaid, automix stays stopped and its label stays hidden.
        more.findViewById(R.id.autoMixButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CrossDJApplication) app).automixEngine.isAutomixStarted());
        assertEquals(View.GONE, deck().findViewById(R.id.automix_label).getVisibility());
    }

    @Test
    public void recordingWaitsForAWatchedRewardedVideo() throws Exception {
        View more = openMoreView();
        // Recording first starts the rewarded video screen for a result.
        more.findViewById(R.id.recordMoreViewButton).performClick();
        ShadowActivity.IntentForResult video = shadowOf(deck()).getNextStartedActivityForResult();
        assertEquals(RewardedVideoActivity.class.getName(), video.intent.getComponent().getClassName());

        // A cancelled video starts no recording, and an OK result starts one.
        shadowOf(deck()).receiveResult(video.intent, Activity.RESULT_CANCELED, null);
        assertFalse(MixSession.getDjMixInstance().recorder().isRecording());
        shadowOf(deck()).receiveResult(video.intent, Activity.RESULT_OK, null);
        LibraryFiles.idleUntil(() -> MixSession.getDjMixInstance().recorder().isRecording());
        // Ends the recording the OK result started.
        MixSession.getDjMixInstance().recorder().stopRecording();
    }

    @Test
    public void mixChosenInMyMixesLoadsOnTheDeckItNames() throws Exception {
        // A real file backs the mix, and the My Mix source type marks it as one.
        File wav = LibraryFiles.writeWav(LibraryFiles.musicFolder(), "mix.wav", "My Mix", "Me", "", "", 5);
        MediaInfo mix = new MediaInfo();
        mix.filePath = wav.getPath();
        mix.title = "My Mix";
        mix.durationMs = 5000;
        mix.mvUniqueId = "mix";
        mix.sourceType = MediaInfo.srcType_MyMix;
        openMoreView().findViewById(R.id.myMixesButton).performClick();
        Intent myMixes = shadowOf(deck()).getNextStartedActivityForResult().intent;
        // The result names deck B with playerIdx 1, and deck A stays empty.
        Intent result = new Intent().putExtra("playerIdx", 1).putExtra("mediaInfoKey", mix);
        shadowOf(deck()).receiveResult(myMixes, Activity.RESULT_OK, result);
        LibraryFiles.idleUntil(() -> "My Mix".equals(text(player(1).getView(), R.id.songTitle)));
        assertTrue(MixSession.getDjMixInstance().mediaLoader().isEmpty(0));
    }

    @Test
    public void settingsResultShowsTheTutorialOrQuits() {
        openMoreView().findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(deck()).getNextStartedActivityForResult().intent;
        // A result asking for the tutorial shows the overlay and does not quit.
        Intent tutorial = new Intent().putExtra("themesHaveChanged", false).putExtra("displayTutorial", true);
        shadowOf(deck()).receiveResult(settings, Activity.RESULT_OK, tutorial);
        assertEquals(View.VISIBLE, deck().tutoView.getVisibility());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A needToQuit result kills the process.
        shadowOf(deck()).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("needToQuit", true));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
