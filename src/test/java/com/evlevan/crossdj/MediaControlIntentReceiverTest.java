/*
 * Checks that media-button broadcasts drive deck A of the deck screen. Setup creates the music
 * service and the deck activity in landscape. The test then loads a file of 4096 zero bytes on
 * deck A through the mix session's loader and broadcasts key events to the app's own package. Deck
 * A's player state is read after each press. The two presses depend on running in this order on
 * the same loaded track: play/pause must bring the deck to PLAY, then the headset-hook code must
 * bring it back to PAUSE.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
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
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A4: the headset's or a remote's play/pause button reaches deck A of the deck screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlIntentReceiverTest {

    /**
     * The application, used to grant permissions, send the broadcasts and place the track file.
     */
    private Application app;
    /**
     * Controllers kept so tearDown can destroy the service and the deck screen that setUp created.
     */
    private ServiceController<MusicService> service;
    private ActivityController<CrossDJActivity> decks;

    /**
     * The order matters: permissions are granted before the service is created, and the landscape
     * qualifier is set before the activity is built, because a qualifier only affects resources
     * resolved after it is set.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        service = Robolectric.buildService(MusicService.class).create();
        RuntimeEnvironment.setQualifiers("+land");
        decks = Robolectric.buildActivity(CrossDJActivity.class).setup();
        // Runs the main-thread work posted while the activity was set up, so each test starts with
        // the screen settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The deck screen is taken down before the service, the reverse of the order setUp built
        // them in.
        decks.pause().stop().destroy();
        service.destroy();
    }

    /**
     * The callback runs on the loading thread, so the test blocks on a latch and copies the result
     * into a one-element array that the anonymous class can write. The duration is 180000 ms, that
     * is three minutes.
     */
    private void loadTrackOnDeckA() throws Exception {
        File track = new File(app.getFilesDir(), "deck_a.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[4096]);
        }
        MediaInfo media = new MediaInfo();
        media.filePath = track.getPath();
        media.mvUniqueId = "deck-a";
        media.title = "Deck A track";
        media.durationMs = 180000;
        final CountDownLatch loaded = new CountDownLatch(1);
        final boolean[] result = new boolean[1];
        MixSession.getInstance().mediaLoader().loadMedia(media, IMixPlayer.PLAYER_A, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnLoadingThread(boolean loadResult) {
                result[0] = loadResult;
                loaded.countDown();
            }
        }, false);
        // If the delegate is not called within 5 seconds, await returns false and the test fails
        // instead of hanging.
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        assertTrue(result[0]);
        // Runs the main-thread work the load posted before any button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a press as a DOWN event then an UP event sharing one timestamp. setPackage limits each
     * broadcast to the app's receivers. Idling after each event lets the receiver handle DOWN
     * before UP is sent.
     */
    private void pressMediaButton(int keyCode) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0)));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playPauseButtonTogglesDeckA() throws Exception {
        loadTrackOnDeckA();
        IMixPlayer player = MixSession.getInstance().player();

        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // From a freshly loaded deck, one play/pause press is expected to start playback.
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(IMixPlayer.PLAYER_A));

        // A different key code, the headset hook, is expected to toggle the same deck back.
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(IMixPlayer.PlayerState.PAUSE, player.getPlayerState(IMixPlayer.PLAYER_A));
    }
}
