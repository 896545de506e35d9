/*
 * Drives the landscape deck screen under Robolectric with one five-second WAV in the library. A
 * song reaches a deck the way a user loads it: the deck's collection button starts the library
 * screen for a result, the song row is clicked there, and that screen's result is handed back.
 * setUp creates the engine service, writes and syncs the file, then builds the screen, so the song
 * is already in the collection when the screen opens. One test drags the seek strip and watches
 * the engine's reported position. The other sets hot cues and a loop, reads them back from the
 * collection, and loads the song on deck B.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.services.MusicService;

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

/**
 * A deck's track from the library: its title and seek strip in landscape, and the hot cues and
 * loop set on it, kept in the collection and given back when the track is loaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeckCuesTest {
    /**
     * Rebuilt for each test in setUp and released in tearDown.
     */
    private Application app;
    private ServiceController<MusicService> service;
    private ActivityController<CrossDJActivity> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted before anything reads or writes the music folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        // The landscape qualifier is set before the screen is built, so it inflates the layout
        // where the first test expects the title and seek strip to be shown.
        RuntimeEnvironment.setQualifiers("+land");
        service = Robolectric.buildService(MusicService.class).create();
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "cues.wav", "Cue Song", "Cue Artist", "", "", 5);
        // The sync puts the written file into the collection before the screen opens.
        LibraryFiles.fullSync(app);
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The screen is torn down before the engine service it works with.
        screen.pause().stop().destroy();
        service.destroy();
    }

    /** What the engine reports of deck A's position. */
    public static class Position {
        /**
         * Starts at -1, outside the window the drag test waits for, so only a real report can end
         * that wait. Volatile gives the polling check a fresh read of each reported value.
         */
        volatile double ms = -1;

        public void position(double value) {
            ms = value;
        }
    }

    private View deck(int idx) {
        // Deck fragments are tagged "player" plus their index.
        return ((PlayerFragment) screen.get().getSupportFragmentManager().findFragmentByTag("player" + idx)).getView();
    }

    private static RecyclerView songs(CollectionActivity library) {
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) LibraryFiles.section(library);
        View page = pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem()).getView();
        // Null while the pager's current page has no view yet.
        return page == null ? null : (RecyclerView) page.findViewById(R.id.recycler_view);
    }

    /** Picks the song in the library that the deck's collection button opens; waits for its analysis. */
    private void load(int idx) throws Exception {
        deck(idx).findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        ActivityController<CollectionActivity> library = Robolectric.buildActivity(CollectionActivity.class, request.intent).setup();
        // Rows fill in only after the library loads, so the click waits until the title is listed.
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts(songs(library.get()), R.id.song_title_text_view).contains("Cue Song"));
        LibraryFiles.clickRow(songs(library.get()), R.id.song_title_text_view, "Cue Song");
        // The library's own result code and intent answer the deck screen's original request,
        // which is how the pick reaches the deck.
        shadowOf(screen.get()).receiveResult(request.intent, shadowOf(library.get()).getResultCode(), shadowOf(library.get()).getResultIntent());
        library.pause().stop().destroy();
        TextView time = deck(idx).findViewById(R.id.songDuration);
        // Waits for both the time text and the end of this deck's analysis, so cues and seeks act
        // on an analysed track.
        LibraryFiles.idleUntil(() -> time.getText().length() > 0 && !MixSession.getDjMixInstance().mediaLoader().isAnalysisInProgress(idx));
    }

    private static void touch(View view, int action, float x) {
        // Down and event time are the same, y is fixed at 10 and meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** A finger put down and lifted on the pad, given the size that its look is drawn at. */
    private static void press(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 60, 60);
        // Both touches land at (0, 10), inside the 60 by 60 bounds just laid out.
        touch(view, MotionEvent.ACTION_DOWN, 0);
        touch(view, MotionEvent.ACTION_UP, 0);
    }

    private String cueLoops() {
        // Selects the cue_loops column of the row titled "Cue Song". The result is null when no
        // row matches, and try-with-resources closes the cursor either way.
        try (Cursor row = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"cue_loops"},
                "title = ?", new String[]{"Cue Song"}, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Test
    public void loadedTrackShowsItsInfoAndADragOnTheStripSeeks() throws Exception {
        load(0);
        View deckA = deck(0);
        assertTrue(deckA.findViewById(R.id.songTitle).isShown());
        assertTrue(deckA.findViewById(R.id.songDuration).isShown());
        View strip = deckA.findViewById(R.id.stripSearch);
        assertTrue(strip.isShown());

        Position position = new Position();
        // The string matches the receiving method's name on Position.
        MixSession.getDjMixInstance().player().registerListener(0, IMixPlayer.ListenableParam.POSITION, "position", position);
        // The strip is 400 wide. The drag ends at x 300, which is 0.75 of the width, and 0.75 of
        // the 5000 ms track is 3750 ms, inside the 3500 to 4000 window.
        strip.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 400, 40);
        touch(strip, MotionEvent.ACTION_DOWN, 100);
        touch(strip, MotionEvent.ACTION_MOVE, 300);
        touch(strip, MotionEvent.ACTION_UP, 300);
        LibraryFiles.idleUntil(() -> position.ms > 3500 && position.ms < 4000);
    }

    @Test
    public void hotCuesAndLoopAreSavedWithTheTrackAndComeBackWhenItIsLoadedAgain() throws Exception {
        load(0);
        View locatorsA = screen.get().findViewById(R.id.player_a_animator);
        ViewGroup padsA = locatorsA.findViewById(R.id.firstLocatorsLayout);
        IMixPlayer player = MixSession.getDjMixInstance().player();
        // Each pad is pressed after a seek, so pad 1 takes 1000 ms and pad 2 takes 2500 ms. The
        // loop button is then pressed at 2500 ms.
        player.setPlayerParameter(0, IMixPlayer.Parameters.SEEK_TO, 1000);
        press(padsA.getChildAt(0));
        player.setPlayerParameter(0, IMixPlayer.Parameters.SEEK_TO, 2500);
        press(padsA.getChildAt(1));
        press(locatorsA.findViewById(R.id.timeLoopButton));
        LibraryFiles.idleUntil(() -> padsA.getChildAt(0).isSelected() && padsA.getChildAt(1).isSelected());
        // String.valueOf turns a missing row into "null", so the check keeps polling instead of
        // throwing. Locator1 0.2 and Locator2 0.5 match 1000 and 2500 ms as shares of 5000 ms, and
        // unset slots read -1.
        LibraryFiles.idleUntil(() -> String.valueOf(cueLoops()).equals(
                "MainCue:-1/MainLoopId:7/MainLoopStart:2500.0/Locator1:0.2/Locator2:0.5/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1"));

        // The same song on deck B has the first two pads and the loop restored from the
        // collection, and the third pad left unset.
        load(1);
        View locatorsB = screen.get().findViewById(R.id.player_b_animator);
        ViewGroup padsB = locatorsB.findViewById(R.id.firstLocatorsLayout);
        LibraryFiles.idleUntil(() -> padsB.getChildAt(0).isSelected() && padsB.getChildAt(1).isSelected()
                && !padsB.getChildAt(2).isSelected() && locatorsB.findViewById(R.id.timeLoopButton).isSelected());
    }
}
