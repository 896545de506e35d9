/*
 * Runs the mix engine as a service and keeps it in step with the user's preferences and the audio
 * hardware. Creation saves the stored mix mode, forces mode 0, then feeds each tracked preference
 * key through onSharedPreferenceChanged, which turns keys into engine, mixer, player and analyser
 * calls; later preference writes reach the same method through the registered listener. Headset
 * plug broadcasts and output-channel changes both go through restoreAudioMode, which writes a
 * saved mix mode back at most once. The service also builds its ongoing notification, configures
 * the mix session through a nested initializer and cycles the media queue through three modes.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.service.IMvSync;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.db.CrossPlaylistManager;

import java.util.Arrays;
import java.util.List;

public final class MusicService extends MixEngineService implements SharedPreferences.OnSharedPreferenceChangeListener, AudioDeviceManager.Listener {

    /**
     * Set in onCreate before the headset receiver or device listener is registered, since
     * restoreAudioMode writes through it.
     */
    private SharedPreferences sharedPrefs;

    static {
        // Runs once when the class is first initialized, before any instance exists: loads the
        // native library and installs the CrossPlaylistManager factory on PlaylistManager.
        System.loadLibrary("engineInitializer");
        PlaylistManager.setFactory(new CrossPlaylistManager.CrossPlaylistManagerFactory());
    }

    private HeadsetIntentReceiver mHeadsetIntentReceiver = null;
    /**
     * Last headset-plug state from the broadcast's "state" extra; it is -1 until a broadcast
     * arrives or when the extra is missing, and restoreAudioMode counts only 1 as connected.
     */
    private int headsetState = -1;
    /**
     * Mix mode read from preferences at creation and held back until a headset or a 4-channel
     * output appears; 0 means nothing is pending.
     */
    private int mPreviousAudioMixMode;
    /**
     * Handed to the base class through getDjMixInitializer.
     */
    private MusicDjMixInitializer musicDjMixInitializer = new MusicDjMixInitializer(this);


    @Override
    public void numAudioOutputsHasChanged(int numChannels) {
        // Reruns the headset and channel check on every channel-count change, so a newly attached
        // 4-channel device can bring back the saved mode.
        restoreAudioMode();
    }

    /**
     * With a headset or at least 4 output channels, the saved mode is written back if one exists,
     * and then cleared, so it is restored at most once; otherwise mode 0 is forced and the saved
     * mode waits for a headset.
     */
    private void restoreAudioMode() {
        // only restore previousAudioMixMode if we had it changed by connecting a headset

        // without a headset or a 4-channel output, fall back to mix mode 0
        if (headsetState == 1 || AudioDeviceManager.currentChannelsNum >= 4) {
            // Example: with mode 2 saved at creation, plugging in a headset writes 2 and clears
            // the saved value; unplugging then forces 0, and plugging in again writes nothing
            // because the saved value is already 0.
            if (mPreviousAudioMixMode != 0) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("audio_mix_mode", mPreviousAudioMixMode);
                // commit writes synchronously, and since the listener is registered by now, a
                // changed value reaches onSharedPreferenceChanged and the mixer.
                editor.commit();
            }
            mPreviousAudioMixMode = 0;
        } else {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("audio_mix_mode", 0);
            editor.commit();
        }

    }

    /**
     * Starts the service
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The user's mode is saved and 0 stored before the listener is registered, so this write
        // fires no callback; the saved mode returns only through restoreAudioMode.
        mPreviousAudioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("audio_mix_mode", 0);
        editor.commit();

        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

        // Applies every tracked preference once at startup, reading current stored values, so
        // audio_mix_mode here reads the 0 just written. Every branch dereferences
        // MixSession.getDjMixInstance(), so the session must exist once super.onCreate has
        // returned.
        onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
        onSharedPreferenceChanged(sharedPrefs, "master_limiter");
        onSharedPreferenceChanged(sharedPrefs, "eq_preset");
        onSharedPreferenceChanged(sharedPrefs, "sampler_quantize");
        onSharedPreferenceChanged(sharedPrefs, "auto_gain");
        onSharedPreferenceChanged(sharedPrefs, "quantize_on");
        onSharedPreferenceChanged(sharedPrefs, "keylock_on");
        onSharedPreferenceChanged(sharedPrefs, "invert_split");
        onSharedPreferenceChanged(sharedPrefs, "decoder_choice");
        onSharedPreferenceChanged(sharedPrefs, "abl_latency_compensation_seekbar");
        onSharedPreferenceChanged(sharedPrefs, "enableABLink");

        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current headset
        // state as soon as it is registered, which runs restoreAudioMode once.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mHeadsetIntentReceiver = new MusicService.HeadsetIntentReceiver();
        registerReceiver(mHeadsetIntentReceiver, filter);
        AudioDeviceManager.registerListener(this);
    }

    /**
     * unregister Intent Received for headset
     */
    @Override
    public void onDestroy() {
        // Unbinds only if a bind was made, then drops the headset receiver and device listener
        // before the base class tears down.
        unbindFromRLSyncService();
        unregisterReceiver(mHeadsetIntentReceiver);
        AudioDeviceManager.unRegisterListener(this);
        super.onDestroy();
    }

    @Override
    protected DjMixSession.DjMixInitializer getDjMixInitializer() {
        return musicDjMixInitializer;
    }

    @Override
    protected void setNextQueueMode() {
        QueueModes.setNextQueueMode();
    }

    @Override
    protected int getCurrentQueueMode() {
        return QueueModes.getCurrentModeIndex();
    }

    @Override
    protected void setCurrentQueueMode(int index) {

        // The queue mode changes only outside MANUAL mode and only when a MediaQueue exists; index
        // must be 0 to 2, or getModeForIndex throws.
        if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL) return;

        MediaQueue mq = MediaQueue.getInstance();

        if(mq == null) return;

        mq.setMode(QueueModes.getModeForIndex(index));
    }

    /**
     * On Android O and later, removes the old "background" channel and creates "background2" with
     * lights, vibration and sound off; earlier versions need no channel, and a missing
     * NotificationManager skips the step.
     */
    private void initChannelWhenNeeded() {
        if (!Utils.hasOreo()) {
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        mNotificationManager.deleteNotificationChannel("background");
        String channelName = getString(R.string.app_name) +" "+getString(R.string.background_mode);
        NotificationChannel mChannel = new NotificationChannel("background2", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        String description = getString(R.string.channel_background_desc,getString(R.string.app_name));
        mChannel.setDescription(description);
        mChannel.enableLights(false);
        mChannel.enableVibration(false);
        mChannel.setSound(null, null);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Build and return the background notification
     *
     * @return Notification
     */
    @Override
    protected Notification buildNotification() {
        if (getApplicationContext() == null) {
            return null;
        }
        Intent coreActivity = null;
        // Tapping the notification reopens the activity class recorded in
        // CrossDJActivity.notificationBackActivityContext, falling back to CrossDJActivity itself.
        if (CrossDJActivity.notificationBackActivityContext != null) {
            coreActivity = new Intent(this.getApplicationContext(), CrossDJActivity.notificationBackActivityContext.getClass());
        } else {
            coreActivity = new Intent(this.getApplicationContext(), CrossDJActivity.class);
        }
        // Makes sure the "background2" channel used by the builder below exists; it runs on every
        // build.
        initChannelWhenNeeded();


        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so the
        // target chosen above is the one used.
        PendingIntent pendingCallback = PendingIntent.getActivity(this.getApplicationContext(), 0, coreActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);

        String appName = getApplicationContext().getResources().getString(R.string.app_name);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "background2")
                .setContentTitle(appName)
                .setContentText(currentTrackTitle)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentIntent(pendingCallback)
                .setDefaults(0);

        // Defaults and sound are cleared on the built object as well as on the builder, and
        // FLAG_ONGOING_EVENT keeps the user from swiping the notification away.
        Notification myNotification = mBuilder.build();
        myNotification.defaults = 0;
        myNotification.sound = null;
        myNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        return myNotification;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind, whatever the intent, receives the IMvSync IPC stub.
        return mIPCBinder;
    }

    @Override
    protected Class<? extends AppWidgetProvider> getWidgetClass() {
        return null;
    }

    private IMvSync syncService;
    private boolean mIsBound;
    /**
     * IPC stub for IMvSync clients: setTempo only logs the value, and getPhase returns the fixed
     * value 15.
     */
    private final IMvSync.Stub mIPCBinder = new IMvSync.Stub() {

        @Override
        public void setTempo(double tempo) throws RemoteException {
            Log.i("Sync", "setTempo " + tempo);
        }

        @Override
        public double getPhase() throws RemoteException {
            return 15;
        }
    };

    private void bindToRLSyncService() {
        ComponentName remixLiveCopmonentService = new ComponentName(
                "com.evlevan.remixlive",
                "com.evlevan.remixlive.service.RLEngineService"
        );
        this.bindService(
                new Intent().setComponent(
                        remixLiveCopmonentService
                ), mConnection, BIND_AUTO_CREATE
        );
        // Recorded so unbindFromRLSyncService knows a connection exists.
        mIsBound = true;
    }

    private void unbindFromRLSyncService() {
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag check.
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * Keeps the remote sync interface once the connection is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We are communicating with the remote service through an IDL
            // interface, so get a client-side representation of that from
            // the raw service object.
            syncService = IMvSync.Stub.asInterface(service);
            try {
                // Makes one getPhase call right after connecting; a RemoteException is ignored and
                // syncService stays set.
                syncService.getPhase();
            } catch (RemoteException e) {
            }
        }

        /**
         * Called when our only connected remote gets disconnected
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the proxy when the remote process goes away; mIsBound stays true, so onDestroy
            // still unbinds.
            syncService = null;
        }
    };

    @Override
    public MixSession.Mode[] getMixSessionModesAllowedMode() {
        // MANUAL is the only mode offered as allowed.
        return new MixSession.Mode[]{MixSession.Mode.MANUAL};
    }

    /**
     * Handles service backend updates
     *
     * @param preferences handle to sharedPreferences with applicable keys
     * @param key         app key of change initiator
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        // Each branch reads one key and pushes it to the engine; keys not listed here are ignored.
        if (key.equals("master_limiter")) {
            final boolean value = preferences.getBoolean(key, false);
            MixSession.getDjMixInstance().engine().setMasterLimiter(value);
        } else if (key.equals("eq_preset")) {
            MixSession.getDjMixInstance().mixer().setMixerParameter(
                    IMixMixer.Parameters.EQ_PRESET,
                    preferences.getInt(key, 0));
        } else if (key.equals("sampler_quantize")) {
            MixSession.getDjMixInstance().engine().setSamplerQuantize(preferences.getInt(key, 0));
        } else if (key.equals("auto_gain")) {
            final boolean value = preferences.getBoolean(key, false);
            // auto_gain toggles one analyser flag, with the fixed arguments 1 and 8.
            MixSession.getDjMixInstance().analyser().setAnalysisFlags(1, 8, value);
        } else if (key.equals("quantize_on")) {
            // quantize_on defaults to true when unset, unlike the other boolean keys.
            final boolean value = preferences.getBoolean(key, true);
            MixSession.getDjMixInstance().engine().setSnapAndQuantize(value);
        } else if (key.equals("keylock_on")) {
            // Key lock applies only when the key_lock purchase is owned; decks 0 and 1 both get
            // pitch mode 1.0 when on and 0.0 when off. Without the purchase the preference changes
            // nothing.
            if (InAppBillingManager.isInAppPurchased("key_lock")) {
                MixSession.getDjMixInstance().player().setPlayerParameter(0, IMixPlayer.Parameters.PITCH_MODE, preferences.getBoolean(key, false) ? 1.0 : 0.0);
                MixSession.getDjMixInstance().player().setPlayerParameter(1, IMixPlayer.Parameters.PITCH_MODE, preferences.getBoolean(key, false) ? 1.0 : 0.0);
            }
        } else if (key.equals("audio_mix_mode")) {
            final int mixMode = preferences.getInt(key, 0);
            MixSession.getDjMixInstance().mixer().setMixerParameter(IMixMixer.Parameters.MIX_MODE, mixMode);
            DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
            if (recorder != null) {
                // Recording is disabled in mix mode 2 and enabled in every other mode; a missing
                // recorder is skipped.
                recorder.disableRecord(mixMode == 2);
            }
        } else if (key.equals("invert_split")) {
            MixSession.getDjMixInstance().mixer().setMixerParameter(
                    IMixMixer.Parameters.INVERT_SPLIT_MONO,
                    preferences.getBoolean(key, false) ? 1.0 : 0.0);
        } else if (key.equals("decoder_choice")) {
            int decoderMode = preferences.getInt(key, 0);
            // Maps 0 to engine decoder option 1 and any other value to 0; value 2 also sets the
            // Google decoder flag. Example: 2 gives option 0 with the flag on, while 1 gives
            // option 0 with it off.
            MixSession.getDjMixInstance().engine().setDecoderOption(decoderMode == 0 ? 1 : 0);
            DjMixDroidDecoder.shouldUseGoogleDecoder = (decoderMode == 2);
        } else if (key.equals("enableABLink")) {
            final boolean value = preferences.getBoolean(key, false);
            MixSession.getDjMixInstance().engine().enableABLink(value);
        }else if (key.equals("abl_latency_compensation_seekbar")) {
            // Stored as an int with default 10, then widened to double for the engine.
            double value = preferences.getInt(key,10);
            MixSession.getDjMixInstance().engine().setABLinkLatency(value);
        }
    }

    /**
     * Gives in-process callers the service instance itself.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    private class HeadsetIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles only the headset-plug action, matching the filter registered in onCreate.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Android reports 1 for plugged and 0 for unplugged; a missing extra gives -1,
                // which restoreAudioMode treats the same as unplugged.
                headsetState = intent.getIntExtra("state", -1);
                restoreAudioMode();
            }
        }
    }

    private class MusicDjMixInitializer implements DjMixSession.DjMixInitializer {

        private Context context;

        /**
         * Initializer for the CrossDJ mix session
         */
        public MusicDjMixInitializer(Context context) {
            this.context = context;
        }

        @Override
        public void initMixSessionClass() {

            //pass the paths to CrossDJ.
            MixSession.setSampleDirs(new String[]{"Samples"});
            MixSession.setRecordDir("CrossDJRecords");

            // These are class-level MixSession settings: waveform handling follows
            // InAppBillingManager.FULL_APP, while MIDI, time stretch and audio routing are always
            // on.
            MixSession.setHandleWaveforms(InAppBillingManager.FULL_APP);
            MixSession.setHandleMidi(true);
            MixSession.setEnableTimeStretch(true);
            MixSession.setManageAudioRouting(true);
        }

        @Override
        public void initMixSessionInstance() {
            // Returns early when there is no session or engine yet, so none of the settings below
            // are applied in that case.
            if ((MixSession.getDjMixInstance() == null)
                    || MixSession.getDjMixInstance().engine() == null) {
                return;
            }

            // Sync mode 4 and pitch range 1.0 on decks 0 and 1 are applied to each new session
            // instance, plus one analyser flag set with fixed arguments.
            MixSession.getDjMixInstance().engine().setSyncMode(4);

            MixSession.getDjMixInstance().player().setPlayerParameter(0, IMixPlayer.Parameters.PITCH_RANGE, 1.0);
            MixSession.getDjMixInstance().player().setPlayerParameter(1, IMixPlayer.Parameters.PITCH_RANGE, 1.0);
            MixSession.getDjMixInstance().analyser().setAnalysisFlags(1, 16, true);
        }

        @Override
        public void doInitialisation() {


        }

        @Override
        public void onInitializationError(final Exception e) {
        }

        @Override
        public String getMode() {
            return null;
        }

        @Override
        public void exitMixSessionInstance() {

        }

        /**
         * Native method: its implementation must come from an already loaded library, otherwise
         * calling it throws UnsatisfiedLinkError.
         */
        @Override
        public native String getUniqueAppId();

        @Override
        public native String[][] getRemoteMediaConfiguration();
    }

    public static class QueueModes {

        /**
         * Fixes the cycle order used by getNextMode and the index space shared by
         * setCurrentQueueMode and getCurrentModeIndex.
         */
        private static MediaQueue.QueueMode[] queueModes = {MediaQueue.QueueMode.LOOPED, MediaQueue.QueueMode.SHUFFELIZE_QUEUE, MediaQueue.QueueMode.REPEAT_ONETRACK};

        public static MediaQueue.QueueMode getNextMode() {
            // A mode outside the array gives index -1, so the next mode is the first one. Example:
            // LOOPED at index 0 gives SHUFFELIZE_QUEUE, while REPEAT_ONETRACK at index 2 wraps
            // back to LOOPED.
            int i = getCurrentModeIndex();
            i++;
            if (i >= queueModes.length) {
                i = 0;
            }
            return queueModes[i];
        }

        public static int getCurrentModeIndex() {
            MediaQueue.QueueMode mode = MediaQueue.getInstance().getMode();
            List<MediaQueue.QueueMode> allModes = Arrays.asList(queueModes);
            // Returns -1 when the queue's current mode is not one of the three.
            return allModes.indexOf(mode);
        }

        public static MediaQueue.QueueMode getModeForIndex(int index) {
            return queueModes[index];
        }

        public static void setNextQueueMode() {

            // Same guards as setCurrentQueueMode: nothing changes in MANUAL mode or without a
            // queue.
            if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL) return;

            MediaQueue mq = MediaQueue.getInstance();

            if(mq == null) return;

            mq.setMode(getNextMode());
        }
    }
}
