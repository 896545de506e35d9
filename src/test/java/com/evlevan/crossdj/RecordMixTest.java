package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.dj.mixer.app.RewardedVideoActivity;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.CollectionUtils;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import billing.PaidAccount;

/**
 * C1: recording the mix from the deck screen's record button, with the engine service running.
 * Unpaid, the button asks for the rewarded video, which grants nothing; paid, a few seconds are
 * recorded into a file that My mixes then lists.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordMixTest {

    private Application app;
    private ServiceController<MusicService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LibraryFiles.setUpMediaStore();
        // The deck screen is laid out in landscape, as the device holds it.
        RuntimeEnvironment.setQualifiers("+land");
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        service.destroy();
        PaidAccount.clear();
        new InAppBillingManager(app);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    private static DjMixAbstractRecorder recorder() {
        return MixSession.getDjMixInstance().recorder();
    }

    /** The recorded files, but the one being written. */
    private static List<File> recordedFiles() {
        List<File> files = new ArrayList<>();
        File[] all = new File(recorder().getRecordDirectory()).listFiles();
        if (all != null) {
            for (File file : all) {
                if (!file.getName().startsWith("____recordTMP")) files.add(file);
            }
        }
        Collections.sort(files);
        return files;
    }

    // C1: unpaid, the record button opens the rewarded video (request 20), which ends without a
    // reward, and nothing is recorded.
    @Test
    public void recordingWhileUnpaidAsksForTheRewardedVideoAndStaysOff() {
        CrossDJActivity deck = open(CrossDJActivity.class, new Intent(app, CrossDJActivity.class));
        View record = deck.findViewById(R.id.recordFrontButton);

        record.performClick();

        ShadowActivity.IntentForResult asked = shadowOf(deck).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(RewardedVideoActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(20, asked.requestCode);
        ActivityController<RewardedVideoActivity> ad = Robolectric.buildActivity(RewardedVideoActivity.class, asked.intent).setup();
        assertTrue(ad.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ad.get()).getResultCode());
        shadowOf(deck).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(record.isSelected());
        assertFalse(recorder().isRecording());
        assertTrue(recordedFiles().isEmpty());
    }

    // C1: in the external mixer mode the recorder is off: a paid record is refused with the reason.
    @Test
    public void recordingIsRefusedInTheExternalMixerMode() {
        PaidAccount.own("stop_pub");
        new InAppBillingManager(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("audio_mix_mode", 2).commit();
        CrossDJActivity deck = open(CrossDJActivity.class, new Intent(app, CrossDJActivity.class));
        View record = deck.findViewById(R.id.recordFrontButton);

        record.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.showedToast(app.getString(R.string.record_is_not_available_in_external_mixer_mode)));
        assertFalse(record.isSelected());
        assertFalse(recorder().isRecording());
        assertTrue(shadowOf(deck).getNextStartedActivityForResult() == null);
    }

    // C1, C2: paid, a few seconds recorded and stopped give a mix file and a row in My mixes with
    // its length; My mixes, opened from the More panel, lists it, previews it, and the deck it is
    // picked for loads it.
    @Test
    public void aPaidRecordingIsSavedAndListedInMyMixes() throws Exception {
        PaidAccount.own("stop_pub");
        new InAppBillingManager(app);
        CrossDJActivity deck = open(CrossDJActivity.class, new Intent(app, CrossDJActivity.class));
        View record = deck.findViewById(R.id.recordFrontButton);

        record.performClick();
        assertTrue(record.isSelected());
        assertTrue(shadowOf(deck).getNextStartedActivityForResult() == null);
        LibraryFiles.idleUntil(() -> recorder().getRecordTime() >= 2000);
        record.performClick();
        LibraryFiles.idleUntil(() -> !recorder().isRecording() && recordedFiles().size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(record.isSelected());

        final File mix = recordedFiles().get(0);
        assertTrue(mix.getName().endsWith(recorder().getRecordedFileExtension()));
        // Two seconds of 16-bit stereo at the engine's rate at least.
        assertTrue(mix.length() >= 2L * com.evlevan.common.djmix.DjMixSession.sampleRate * 4 * 9 / 10);
        final long[] duration = new long[1];
        LibraryFiles.idleUntil(() -> {
            try (Cursor rows = app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                    new String[]{"duration"}, "_data = ?", new String[]{mix.getPath()}, null)) {
                return rows.moveToFirst() && (duration[0] = rows.getLong(0)) >= 2000;
            }
        });

        deck.findViewById(R.id.toggle_more_view_btn).performClick();
        deck.findViewById(R.id.myMixesButton).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(deck).getNextStartedActivityForResult();
        final MyMixesActivity myMixes = open(MyMixesActivity.class, asked.intent);
        final RecyclerView list = myMixes.findViewById(R.id.recycler_view);
        String title = mix.getName().substring(0, mix.getName().lastIndexOf('.'));
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts(list, R.id.song_title_text_view).contains(title));
        assertEquals(Collections.singletonList(CollectionUtils.convertTimeToPresentableString(duration[0], true)),
                LibraryFiles.rowTexts(list, R.id.song_duration_text_view));

        // The preview plays the mix along its seek bar.
        list.getChildAt(0).findViewById(R.id.playMixButton).performClick();
        SeekBar seekBar = myMixes.findViewById(R.id.myMixSeekBar);
        assertEquals(duration[0], seekBar.getMax(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seekBar.getProgress() >= 500);

        LibraryFiles.clickRow(list, R.id.song_title_text_view, title);
        LibraryFiles.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(deck).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(myMixes).getResultIntent());
        LibraryFiles.idleUntil(() -> MixSession.getDjMixInstance().mediaLoader().getMedia(1) != null);
        assertEquals(mix.getPath(), MixSession.getDjMixInstance().mediaLoader().getMedia(1).filePath);
        assertTrue(MixSession.getDjMixInstance().mediaLoader().isEmpty(0));
    }

    // C1, F1: starting a recording closes the deck's DJ session. The session starts at its first
    // track, and a song loaded again keeps its earlier entry when its last load, too short, is
    // dropped.
    @Test
    public void recordingClosesTheDjSessionKeepingTheEarlierPlayOfASongLoadedAgain() throws Exception {
        PaidAccount.own("stop_pub");
        new InAppBillingManager(app);
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "a.wav", "Alpha", "Ann", "First", "House", 3);
        LibraryFiles.writeWav(LibraryFiles.musicFolder(), "b.wav", "Beta", "Bob", "First", "House", 3);
        LibraryFiles.fullSync(app);
        CrossDJActivity deck = open(CrossDJActivity.class, new Intent(app, CrossDJActivity.class));
        shadowOf(Looper.getMainLooper()).idle();

        load(deck, "Alpha");
        LibraryFiles.idleUntil(() -> sessions().size() == 1 && !startTimes(sessions().get(0)).isEmpty());
        final long djSession = sessions().get(0);
        assertEquals(Collections.singletonList(0L), startTimes(djSession));
        // Half a minute with Alpha on the deck; the second Alpha lasts less than ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        load(deck, "Beta");
        load(deck, "Alpha");
        LibraryFiles.idleUntil(() -> titles(djSession).equals(Arrays.asList("Alpha", "Beta", "Alpha")));

        View record = deck.findViewById(R.id.recordFrontButton);
        record.performClick();
        LibraryFiles.idleUntil(() -> recorder().isRecording() && sessions().size() == 2);
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(djSession));
        record.performClick();
        LibraryFiles.idleUntil(() -> !recorder().isRecording() && recordedFiles().size() == 1);
    }

    /** Picks the song in the library that deck B's collection button opens, and waits for the deck to load it. */
    private void load(CrossDJActivity deck, String title) throws InterruptedException {
        PlayerFragment player = (PlayerFragment) deck.getSupportFragmentManager().findFragmentByTag("player1");
        player.getView().findViewById(R.id.collectionBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(deck).getNextStartedActivityForResult();
        CollectionActivity library = open(CollectionActivity.class, request.intent);
        LibraryFiles.idleUntil(() -> LibraryFiles.rowTexts(songs(library), R.id.song_title_text_view).contains(title));
        LibraryFiles.clickRow(songs(library), R.id.song_title_text_view, title);
        shadowOf(deck).receiveResult(request.intent, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        LibraryFiles.idleUntil(() -> MixSession.getDjMixInstance().mediaLoader().getMedia(1) != null
                && title.equals(MixSession.getDjMixInstance().mediaLoader().getMedia(1).title));
    }

    private static RecyclerView songs(CollectionActivity library) {
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) LibraryFiles.section(library);
        View page = pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem()).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.recycler_view);
    }

    /** The DJ sessions that the history holds, oldest first. */
    private List<Long> sessions() {
        List<Long> ids = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, null, null, "_id")) {
            while (rows.moveToNext()) ids.add(rows.getLong(0));
        }
        return ids;
    }

    /** A session's track titles, in their order. */
    private List<String> titles(long session) {
        List<String> titles = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(CrossMediaStore.HistoryTracks.getContentUri(session),
                new String[]{"title"}, null, null, "track_number")) {
            while (rows.moveToNext()) titles.add(rows.getString(rows.getColumnIndex("title")));
        }
        return titles;
    }

    /** A session's track start times, from the session's start, in their order. */
    private List<Long> startTimes(long session) {
        List<Long> starts = new ArrayList<>();
        try (Cursor rows = app.getContentResolver().query(CrossMediaStore.HistoryTracks.getContentUri(session),
                new String[]{"start_time"}, null, null, "track_number")) {
            while (rows.moveToNext()) starts.add(rows.getLong(0));
        }
        return starts;
    }
}
