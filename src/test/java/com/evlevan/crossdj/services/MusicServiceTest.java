package com.evlevan.crossdj.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dj.mixer.app.AboutActivity;
import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.service.IMvSync;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.InAppBillingManager;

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
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import billing.PaidAccount;

/**
 * The engine service as the app runs it: settings reach the engine, transport intents reach the
 * decks, the background notification, and the headset rule on the mix mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /** Receives the decks' pitch mode from the engine, by the method name given at registration. */
    public static class PitchModeListener {
        final List<Double> modes = new CopyOnWriteArrayList<>();

        public void pitchModeListener(double mode) {
            modes.add(mode);
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        PaidAccount.clear();
        new InAppBillingManager(app);
    }

    private MusicService startService() {
        service = Robolectric.buildService(MusicService.class).create();
        return service.get();
    }

    private static IMixMixer mixer() {
        return MixSession.getInstance().mixer();
    }

    private void plugHeadset(int state) {
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String action) {
        service.withIntent(new Intent(app, MusicService.class).setAction(action)).startCommand(0, 1);
    }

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
        assertTrue(loaded.await(5, TimeUnit.SECONDS));
        assertTrue(result[0]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A5 / G1: a setting the user changes reaches the engine at once.
    @Test
    public void changedSettingsReachTheEngine() {
        startService();

        prefs.edit().putInt("eq_preset", 1).commit();
        prefs.edit().putBoolean("invert_split", true).commit();
        prefs.edit().putInt("decoder_choice", 2).commit();

        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.EQ_PRESET), 0.0);
        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.INVERT_SPLIT_MONO), 0.0);
        assertTrue(DjMixDroidDecoder.shouldUseGoogleDecoder);
    }

    // The settings stored before the start are replayed into the engine when the service starts.
    @Test
    public void storedSettingsAreAppliedWhenTheServiceStarts() {
        prefs.edit().putInt("eq_preset", 1).putBoolean("invert_split", true).putInt("decoder_choice", 1).commit();

        startService();

        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.EQ_PRESET), 0.0);
        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.INVERT_SPLIT_MONO), 0.0);
        assertFalse(DjMixDroidDecoder.shouldUseGoogleDecoder);
    }

    // Key lock reaches the decks only with the "key_lock" purchase.
    @Test
    public void keyLockReachesTheDecksOnlyWhenPurchased() {
        startService();
        PitchModeListener deckA = new PitchModeListener();
        PitchModeListener deckB = new PitchModeListener();
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_A, IMixPlayer.ListenableParam.PITCHMODE, "pitchModeListener", deckA);
        MixSession.getInstance().player().registerListener(IMixPlayer.PLAYER_B, IMixPlayer.ListenableParam.PITCHMODE, "pitchModeListener", deckB);

        prefs.edit().putBoolean("keylock_on", true).commit();
        assertTrue(deckA.modes.isEmpty());
        assertTrue(deckB.modes.isEmpty());

        PaidAccount.own("key_lock");
        new InAppBillingManager(app);
        prefs.edit().putBoolean("keylock_on", false).commit();
        prefs.edit().putBoolean("keylock_on", true).commit();
        assertEquals(1.0, deckA.modes.get(deckA.modes.size() - 1), 0.0);
        assertEquals(1.0, deckB.modes.get(deckB.modes.size() - 1), 0.0);
    }

    // A4: the play/pause action pauses the playing deck, and plays it again; quit stops the service.
    @Test
    public void transportActionsReachTheDecks() throws Exception {
        startService();
        loadTrackOnDeckA();
        IMixPlayer player = MixSession.getInstance().player();
        player.setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PLAY);

        command(MixEngineService.ACTION_PLAY_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PAUSE, player.getPlayerState(IMixPlayer.PLAYER_A));

        command(MixEngineService.ACTION_PLAY_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(IMixPlayer.PLAYER_A));

        command(MixEngineService.ACTION_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PAUSE, player.getPlayerState(IMixPlayer.PLAYER_A));
        command(MixEngineService.ACTION_PLAY);
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(IMixPlayer.PLAYER_A));

        command(MixEngineService.ACTION_QUIT);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    // A4: a pause that comes twice (a call, then the headset's button) still lets play resume the
    // deck that was playing.
    @Test
    public void aSecondPauseStillResumesTheDeckThatPlayed() throws Exception {
        startService();
        loadTrackOnDeckA();
        IMixPlayer player = MixSession.getInstance().player();
        player.setPlayerState(IMixPlayer.PLAYER_A, IMixPlayer.PlayerState.PLAY);

        command(MixEngineService.ACTION_PAUSE);
        command(MixEngineService.ACTION_PAUSE);
        command(MixEngineService.ACTION_PLAY);
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(IMixPlayer.PLAYER_A));
    }

    // A client that binds to the service gets the tempo-sync interface.
    @Test
    public void aBoundClientGetsTheSyncInterface() throws Exception {
        MusicService musicService = startService();
        IMvSync sync = IMvSync.Stub.asInterface(musicService.onBind(new Intent(app, MusicService.class)));
        sync.setTempo(124);
        assertEquals(15.0, sync.getPhase(), 0.0);
    }

    // Another music player's track or playlist request marks the playback as external; a request
    // with no id clears the mark.
    @Test
    public void anotherPlayersRequestsMarkExternalPlayback() {
        startService();
        service.withIntent(new Intent("com.alcatel.music5.PLAY_TRACK").putExtra("trackId", 7L)).startCommand(0, 1);
        assertTrue(MixEngineService.externalPlayback);
        service.withIntent(new Intent("com.alcatel.music5.PLAY_PLAYLIST").putExtra("playlistId", 0L)).startCommand(0, 2);
        assertFalse(MixEngineService.externalPlayback);
        service.withIntent(new Intent("com.alcatel.music5.PLAY_PLAYLIST").putExtra("playlistId", 3L)).startCommand(0, 3);
        assertTrue(MixEngineService.externalPlayback);
        service.withIntent(new Intent("com.alcatel.music5.PLAY_TRACK").putExtra("trackId", 0L)).startCommand(0, 4);
        assertFalse(MixEngineService.externalPlayback);
    }

    // A3: when the app's last screen goes away, the ongoing notification appears; it goes when a
    // screen comes back.
    @Test
    public void theBackgroundNotificationAppearsWhenTheAppGoesToBackground() throws Exception {
        MusicService musicService = startService();
        CrossDJActivity.notificationBackActivityContext = null;
        // Robolectric never stops the screens of earlier tests, and the app counts them in a static.
        Field shown = MvApplication.class.getDeclaredField("totalActivitiesNum");
        shown.setAccessible(true);
        shown.setInt(null, 0);

        ActivityController<AboutActivity> screen = Robolectric.buildActivity(AboutActivity.class).setup();
        assertNull(shadowOf(musicService).getLastForegroundNotification());

        screen.pause().stop();
        Notification notification = shadowOf(musicService).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("background2", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CrossDJActivity.class.getName(), opens.getComponent().getClassName());

        screen.start().resume();
        assertTrue(shadowOf(musicService).isForegroundStopped());
        screen.pause().stop().destroy();
    }

    // I2: the mix mode saved before the start comes back when a headset is plugged, and falls back
    // to 0 when it is unplugged; the engine follows.
    @Test
    public void plugAndUnplugAHeadset() {
        prefs.edit().putInt("audio_mix_mode", 1).commit();
        startService();
        assertEquals(0, prefs.getInt("audio_mix_mode", -1));
        assertEquals(0.0, mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);

        plugHeadset(1);
        assertEquals(1, prefs.getInt("audio_mix_mode", -1));
        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);

        plugHeadset(0);
        assertEquals(0, prefs.getInt("audio_mix_mode", -1));
        assertEquals(0.0, mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);
    }

    // restoreAudioMode: the saved mode is given back once only, and a headset with nothing saved
    // keeps the mode the user picked.
    @Test
    public void theSavedMixModeIsRestoredOnceOnly() {
        prefs.edit().putInt("audio_mix_mode", 2).commit();
        startService();
        plugHeadset(1);
        assertEquals(2, prefs.getInt("audio_mix_mode", -1));
        plugHeadset(0);
        plugHeadset(1);
        assertEquals(0, prefs.getInt("audio_mix_mode", -1));

        prefs.edit().putInt("audio_mix_mode", 1).commit();
        plugHeadset(1);
        assertEquals(1, prefs.getInt("audio_mix_mode", -1));
        assertEquals(1.0, mixer().getMixerParameter(IMixMixer.Parameters.MIX_MODE), 0.0);
    }
}
