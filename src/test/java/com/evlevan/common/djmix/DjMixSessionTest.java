/*
 * Starts MusicService and checks the session it brings up: the mode is MANUAL, a track loaded onto
 * deck A plays with rising position reports, and a crossfader change is reported back. Callbacks
 * reach DeckListener by method name. The test thread waits for them with latches and a polling
 * loop, each with a time limit, so a silent engine fails the case instead of hanging it.
 */
package com.evlevan.common.djmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.services.MusicService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The music service brings up the DJ session in MANUAL mode: deck A plays, and the mixer answers. */
@RunWith(RobolectricTestRunner.class)
public class DjMixSessionTest {

    /** Receives the engine's callbacks by the method names given at registration. */
    public static class DeckListener {
        final List<Double> positions = new CopyOnWriteArrayList<>();
        final CountDownLatch crossfaderMoved = new CountDownLatch(1);
        /**
         * crossfader starts at -1, away from the 0.25 the case sets, and the latch opens on the
         * first crossfader callback.
         */
        volatile double crossfader = -1;

        public void positionListener(double positionMs) {
            positions.add(positionMs);
        }

        public void crossfaderListener(double value) {
            crossfader = value;
            crossfaderMoved.countDown();
        }
    }

    private ServiceController<MusicService> service;

    @After
    public void tearDown() {
        // service is null when buildService(...).create() threw, so only a created service is
        // destroyed.
        if (service != null)
            service.destroy();
    }

    @Test
    public void theServiceStartsTheSessionAndDeckAPlaysWhileTheCrossfaderComesBack() throws Exception {
        service = Robolectric.buildService(MusicService.class).create();
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        MixSession session = MixSession.getInstance();

        DeckListener listener = new DeckListener();
        assertTrue(session.player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.POSITION, "positionListener", listener));
        assertTrue(session.mixer().registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", listener));

        Context context = RuntimeEnvironment.getApplication();
        File track = new File(context.getFilesDir(), "deck_a_track.mp3");
        // The file holds 4096 zero bytes, while the media info separately gives a duration of
        // 180000 ms, three minutes.
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write(new byte[4096]);
        }
        MediaInfo media = new MediaInfo();
        media.filePath = track.getPath();
        media.mvUniqueId = "deck-a-track";
        media.durationMs = 180000;
        final boolean[] loaded = new boolean[1];
        final CountDownLatch loadDone = new CountDownLatch(1);
        session.mediaLoader().loadMedia(media, IMixPlayer.PLAYER_A, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnLoadingThread(boolean result) {
                loaded[0] = result;
                loadDone.countDown();
            }
        }, false);
        // Waits up to 5 seconds for the delegate's callback, then requires the load to have
        // succeeded.
        assertTrue(loadDone.await(5, TimeUnit.SECONDS));
        assertTrue(loaded[0]);

        session.player().setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PLAY);
        assertTrue(MixSession.isAnythingPlaying());
        // Polls every 20 ms, for at most 5 seconds, until deck A reports a position of 200 ms or
        // more; lastOf gives -1 while nothing has been reported, which keeps the loop going.
        long deadline = System.currentTimeMillis() + 5000;
        while (lastOf(listener.positions) < 200 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(lastOf(listener.positions) >= 200);
        // Each position report must be no smaller than the one before it, so playback never moved
        // backward.
        for (int i = 1; i < listener.positions.size(); i++) {
            assertTrue(listener.positions.get(i) >= listener.positions.get(i - 1));
        }

        // The crossfader callback must arrive within 2 seconds and carry exactly 0.25.
        session.mixer().setMixerParameter(IMixMixer.Parameters.CROSS_FADER, 0.25);
        assertTrue(listener.crossfaderMoved.await(2, TimeUnit.SECONDS));
        assertEquals(0.25, listener.crossfader, 0.0);
    }

    private static double lastOf(List<Double> values) {
        return values.isEmpty() ? -1 : values.get(values.size() - 1);
    }
}
