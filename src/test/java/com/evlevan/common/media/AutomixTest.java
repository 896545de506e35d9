package com.evlevan.common.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.dj.mixer.app.AutomixQueueActivity;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.AutomixEngine;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.LibraryFiles;
import com.evlevan.crossdj.R;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import billing.PaidAccount;

/**
 * Automix over the queue, from the queue screen's buttons, with the engine stand-in's clock moving
 * the decks: the first track plays on the free deck, the crossfader fades to the next one near
 * the end, and the history logs what played.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomixTest {

    private CrossDJApplication app;
    private ServiceController<MusicService> service;
    private ActivityController<?> screen;

    @Before
    public void setUp() throws Exception {
        app = (CrossDJApplication) RuntimeEnvironment.getApplication();
        // a one-second crossfade; the queued tracks last three seconds
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("automix_fade_duration", 1).commit();
        LibraryFiles.setUpMediaStore();
        // CrossDJApplication.finalize destroys the mix session: the applications of earlier tests
        // are collected now, not while this test runs
        System.gc();
        System.runFinalization();
        service = Robolectric.buildService(MusicService.class).create();
        for (String title : new String[]{"Filler", "First", "Second", "Third"}) {
            LibraryFiles.writeWav(LibraryFiles.musicFolder(), title + ".wav", title, null, null, null,
                    title.equals("Filler") ? 60 : 3);
        }
        LibraryFiles.fullSync(app);
    }

    @After
    public void tearDown() {
        if (app.automixEngine.isAutomixStarted())
            app.automixEngine.stopAutoMix();
        // no more position callbacks from playing decks for a deck screen that goes
        for (int deck = 0; deck < 2; deck++)
            MixSession.getInstance().player().setPlayerState(deck, com.evlevan.common.djmix.IMixPlayer.PlayerState.PAUSE);
        // lets the loads already asked for end before the engine goes
        sleepIdle(300);
        if (screen != null)
            screen.pause().stop().destroy();
        service.destroy();
        PaidAccount.clear();
        new InAppBillingManager(app);
    }

    /** Queues the songs by title, as the library's "add to queue" does. */
    private void queue(String... titles) {
        for (String title : titles) {
            Cursor c = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI, new String[]{"_id"},
                    "title=?", new String[]{title}, null);
            c.moveToFirst();
            PlaylistManager.AddPlaylistParameter parameter = new PlaylistManager.AddPlaylistParameter();
            parameter.addType = PlaylistManager.AddTypes.MEDIA;
            parameter.id = c.getLong(0);
            c.close();
            MediaQueue.getInstance(app).add(parameter);
        }
        final int count = titles.length;
        waitFor(() -> app.automixEngine.getAutomixController().getTrackNumber() == count, 5000);
    }

    private void pay() {
        PaidAccount.own("automix");
        new InAppBillingManager(app);
    }

    private void openQueueScreen() {
        screen = Robolectric.buildActivity(AutomixQueueActivity.class).setup();
        idle();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String titleOn(int deck) {
        MediaInfo media = MixSession.getInstance().mediaLoader().getMedia(deck);
        return media == null ? null : media.title;
    }

    private static boolean playing(int deck) {
        return MixSession.getInstance().player().isPlaying(deck);
    }

    private static double crossfader() {
        return MixSession.getInstance().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER);
    }

    // E1: automix, started from the deck screen's More panel, plays the queue's first track on the
    // free deck, then fades over to the next one near the end of the track.
    @Test
    public void automixPlaysTheQueueAndCrossfadesNearTheEnd() {
        pay();
        queue("First", "Second", "Third");
        RuntimeEnvironment.setQualifiers("+land");
        screen = Robolectric.buildActivity(CrossDJActivity.class).setup();
        click(R.id.toggle_more_view_btn);
        click(R.id.autoMixButton);

        waitFor(() -> "First".equals(titleOn(0)) && playing(0), 5000);
        assertTrue(app.automixEngine.isAutomixStarted());
        // the next track waits on the other deck, and the crossfader is on the playing side
        waitFor(() -> "Second".equals(titleOn(1)) && crossfader() == 0.0, 5000);
        assertFalse(playing(1));

        // near the end of "First" the second deck starts and the crossfader fades over to it
        waitFor(() -> playing(1), 5000);
        waitFor(() -> crossfader() == 1.0, 5000);
        waitFor(() -> !playing(0), 2000);
        // and the next one is loaded on the deck left free
        waitFor(() -> "Third".equals(titleOn(0)), 5000);
        // F1: the history session logs the tracks that played, as themselves
        waitFor(() -> historyTitles().contains("Second"), 5000);
        assertEquals("First", historyTitles().get(0));
        assertFalse(historyTitles().contains("Filler"));
    }

    private List<String> historyTitles() {
        List<String> titles = new ArrayList<>();
        Cursor sessions = app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, null, null, "_id DESC");
        if (sessions.moveToFirst()) {
            Cursor tracks = app.getContentResolver().query(CrossMediaStore.HistoryTracks.getContentUri(sessions.getLong(0)),
                    new String[]{"title"}, null, null, "track_number");
            while (tracks.moveToNext()) titles.add(tracks.getString(tracks.getColumnIndex("title")));
            tracks.close();
        }
        sessions.close();
        return titles;
    }

    // E1: with a deck already playing by hand, automix takes the other one.
    @Test
    public void automixLoadsTheDeckThatIsNotPlaying() {
        pay();
        queue("First", "Second");
        MediaInfo manual = new MediaInfo();
        manual.title = "By hand";
        manual.mvUniqueId = "by-hand";
        manual.filePath = new File(LibraryFiles.musicFolder(), "Filler.wav").getPath();
        manual.durationMs = 60000;
        final boolean[] loaded = new boolean[1];
        MixSession.getInstance().mediaLoader().loadMedia(manual, 0, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnLoadingThread(boolean result) {
                loaded[0] = result;
            }
        }, false);
        waitFor(() -> loaded[0], 5000);
        MixSession.getInstance().player().setPlayerState(0, com.evlevan.common.djmix.IMixPlayer.PlayerState.PLAY);
        waitFor(() -> playing(0), 2000);

        openQueueScreen();
        click(R.id.automix_play_stop);
        waitFor(() -> "First".equals(titleOn(1)) && playing(1), 5000);
        assertEquals("By hand", titleOn(0));
    }

    // E1: unpaid, the automix buttons ask to buy and automix stays off.
    @Test
    public void unpaidAutomixButtonsDoNotStartIt() {
        queue("First", "Second");
        openQueueScreen();
        click(R.id.automix_play_stop);
        click(R.id.automix_next);
        sleepIdle(500);
        assertFalse(app.automixEngine.isAutomixStarted());
        assertEquals(null, titleOn(0));
        assertEquals(null, titleOn(1));
    }

    // E1: next plays the following track at once on the other deck; previous goes back.
    @Test
    public void nextAndPreviousJumpAlongTheQueue() {
        pay();
        queue("First", "Second", "Third");
        openQueueScreen();
        click(R.id.automix_play_stop);
        waitFor(() -> "Second".equals(titleOn(1)) && crossfader() == 0.0, 5000);

        click(R.id.automix_next);
        waitFor(() -> "Second".equals(titleOn(1)) && playing(1), 3000);
        waitFor(() -> "Third".equals(titleOn(0)), 3000);

        click(R.id.automix_prev);
        waitFor(() -> "First".equals(titleOn(0)) && playing(0), 3000);
    }

    // E1: without repeat, automix stops after the last track has faded in; with repeat it goes
    // back to the first one.
    @Test
    public void automixStopsAtTheEndUnlessRepeated() {
        pay();
        queue("First", "Second");
        openQueueScreen();
        click(R.id.automix_play_stop);
        waitFor(() -> playing(1) && crossfader() == 1.0, 6000);
        waitFor(() -> !app.automixEngine.isAutomixStarted(), 3000);
        assertFalse(screen.get().findViewById(R.id.automix_play_stop).isSelected());

        click(R.id.automix_repeat);
        assertTrue(screen.get().findViewById(R.id.automix_repeat).isSelected());
        MixSession.getInstance().player().setPlayerState(1, com.evlevan.common.djmix.IMixPlayer.PlayerState.PAUSE);
        click(R.id.automix_play_stop);
        waitFor(() -> playing(1) && crossfader() == 1.0 && "Second".equals(titleOn(1)), 8000);
        waitFor(() -> "First".equals(titleOn(0)), 4000);
        assertTrue(app.automixEngine.isAutomixStarted());
    }

    // E1: shuffle also keeps automix going past the last track.
    @Test
    public void shuffleKeepsAutomixGoing() {
        pay();
        queue("First", "Second");
        openQueueScreen();
        click(R.id.automix_shuffle);
        assertTrue(app.automixEngine.isInShuffle());
        click(R.id.automix_play_stop);
        waitFor(() -> playing(0) && playing(1), 6000);
        final String second = titleOn(1);
        waitFor(() -> !playing(0) && titleOn(0) != null && !titleOn(0).equals(second), 4000);
        assertTrue(app.automixEngine.isAutomixStarted());
    }

    // E2: the queue screen lists the queue; a drag reorders it (MediaQueue.move, as the list's
    // drop does) and "clear" empties it.
    @Test
    public void theQueueScreenListsReordersAndClearsTheQueue() {
        queue("First", "Second", "Third");
        openQueueScreen();
        final RecyclerView list = findList(screen.get().getWindow().getDecorView());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 5000);

        MediaQueue.getInstance().move(0, 2);
        assertEquals(Arrays.asList("Second", "Third", "First"), queueTitles());
        MediaQueue.getInstance().move(2, 1);
        assertEquals(Arrays.asList("Second", "First", "Third"), queueTitles());

        click(R.id.automix_clear);
        assertTrue(queueTitles().isEmpty());
        waitFor(() -> list.getAdapter().getItemCount() == 0, 5000);
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView)
            return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        Cursor c = app.getContentResolver().query(CrossMediaStore.AutomixQueue.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex("title")));
        }
        c.close();
        return titles;
    }

    private static void sleepIdle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
