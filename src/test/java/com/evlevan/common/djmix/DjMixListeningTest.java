/*
 * Checks engine listener registration against a MixSession that is created in MANUAL mode before
 * each case and destroyed after it, with the native engine library loaded once for the class.
 * Receiver supplies callbacks by method name, and registration returns false when the named method
 * is absent or does not fit the parameter. A listener hears only its own deck and mixer parameter,
 * and unRegisterListener stops further calls and returns false when the receiver is no longer
 * registered.
 */
package com.evlevan.common.djmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Engine listeners: registered by method name, per deck, and silent once removed. */
@RunWith(RobolectricTestRunner.class)
public class DjMixListeningTest {

    @BeforeClass
    public static void loadEngine() {
        // As MusicService does when its class loads.
        System.loadLibrary("engineInitializer");
    }

    public static class Receiver {
        /**
         * Copy-on-write lists let callbacks add entries from any thread while the test reads them.
         */
        final List<Integer> playStates = new CopyOnWriteArrayList<>();
        final List<Double> volumes = new CopyOnWriteArrayList<>();

        public void playStateListener(int state) {
            playStates.add(state);
        }

        public void volumeListener(double value) {
            volumes.add(value);
        }
    }

    private MixSession session;

    @Before
    public void setUp() {
        TestInitializer.createSession(RuntimeEnvironment.getApplication(), MixSession.Mode.MANUAL);
        session = MixSession.getInstance();
    }

    @After
    public void tearDown() {
        MixSession.destroy();
    }

    @Test
    public void aCallbackTheListenerLacksIsRefused() {
        Receiver receiver = new Receiver();
        assertFalse(session.mixer().registerListener(IMixMixer.ListenableParam.VOLUMEA, "noSuchListener", receiver));
        // Receiver does have volumeListener, but it takes a double, and naming it for deck A's
        // play state is refused as well.
        assertFalse(session.player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.PLAYSTATE, "volumeListener", receiver));
    }

    @Test
    public void aListenerHearsOnlyItsDeckAndParameter() throws Exception {
        // the engine outlives a test: a deck left playing by an earlier one is paused first
        session.player().setPlayerState(IMixPlayer.PLAYER_B, IMixPlayer.PlayerState.PAUSE);
        Receiver receiver = new Receiver();
        assertTrue(session.player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", receiver));
        assertTrue(session.mixer().registerListener(IMixMixer.ListenableParam.VOLUMEB, "volumeListener", receiver));

        File track = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.mp3");
        // Both decks load the same empty file, so the only difference between them is which one
        // the receiver listens to.
        new FileOutputStream(track).close();
        session.player().setPlayerTrack(IMixPlayer.PLAYER_A, track.getPath(), "a", 0, 0);
        session.player().setPlayerTrack(IMixPlayer.PLAYER_B, track.getPath(), "b", 0, 0);
        session.player().setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PLAY);
        session.player().setPlayerState(IMixPlayer.PLAYER_B, IMixPlayer.PlayerState.PLAY);
        session.mixer().setMixerParameter(IMixMixer.Parameters.VOLUME_A, 0.5);
        session.mixer().setMixerParameter(IMixMixer.Parameters.VOLUME_B, 0.75);

        // 1: the deck now plays
        assertEquals(1, receiver.playStates.size());
        // Only deck B's play reaches the receiver, not deck A's, and only the VOLUME_B change to
        // 0.75. The counts are read right after the calls, so the callbacks must have run by the
        // time those calls return.
        assertEquals(1, (int) receiver.playStates.get(0));
        assertEquals(1, receiver.volumes.size());
        assertEquals(0.75, receiver.volumes.get(0), 0.0);
        // Removed before the case ends so that later cases on the same engine do not call this
        // receiver.
        session.player().unRegisterListener(IMixPlayer.PLAYER_B, receiver);
        session.mixer().unRegisterListener(receiver);
    }

    @Test
    public void aRemovedListenerIsNoLongerCalled() {
        Receiver receiver = new Receiver();
        session.mixer().registerListener(IMixMixer.ListenableParam.VOLUMEA, "volumeListener", receiver);
        session.mixer().setMixerParameter(IMixMixer.Parameters.VOLUME_A, 0.5);
        // The 0.5 change arrives before removal and the 0.25 change after it does not, so volumes
        // holds one value; removing a second time returns false.
        assertTrue(session.mixer().unRegisterListener(receiver));
        session.mixer().setMixerParameter(IMixMixer.Parameters.VOLUME_A, 0.25);

        assertEquals(1, receiver.volumes.size());
        assertFalse(session.mixer().unRegisterListener(receiver));
    }
}
