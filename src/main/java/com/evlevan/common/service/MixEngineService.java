/*
 * Keeps a DJ mix session running in a long-lived Android service and mirrors its state to system
 * media controls, a notification, a home-screen widget and bound remote clients. onCreate builds
 * the mix session through an initializer supplied by the subclass, sets up media controls (a
 * MediaSession on Lollipop and later, a remote control client before that), and subscribes to mode
 * changes, current-media events and app background changes. Play, pause, next and previous
 * commands come in as start intents, MediaSession callbacks or IPC calls, and all of them go to
 * the static MixSession handlers. State changes come back through publishAppState, which refreshes
 * the media session, the notification and the widget. The notification appears only while the app
 * is in the background, and onDestroy tears everything down and then kills the process.
 */
package com.evlevan.common.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.AudioFocusManager;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Service responsible for mix session survival
 */
public abstract class MixEngineService extends Service implements MvApplication.AppBackgroundListener,
        MixAutoEngine.AutomixStateListener, MixSession.ModeListener, CurrentMedia.Listener {

    /**
     * External start actions that handleIntent recognises; they only set or clear the
     * externalPlayback flag.
     */
    private static final String EXTERNAL_ACTION_PLAY = "com.alcatel.music5.PLAY_TRACK";
    private static final String EXTERNAL_ACTION_PLAYLIST = "com.alcatel.music5.PLAY_PLAYLIST";

    /**
     * Actions of the system-wide broadcasts sent when no bound callback can take the event; the
     * extras are title, artist and album, or a boolean named started.
     */
    private static final String CALLBACK_TRACK_HAS_CHANGED = "com.alcatel.music5.TRACK_HAS_CHANGED";
    private static final String CALLBACK_STATE_HAS_CHANGED = "com.alcatel.music5.STATE_HAS_CHANGED";


    /**
     * Action strings for start intents, which handleIntent compares case-insensitively; the
     * notification buttons send ACTION_PREVIOUS, ACTION_PLAY or ACTION_PAUSE, and ACTION_NEXT.
     */
    public static final String ACTION_PLAY_PAUSE = "action_play_pause";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_QUEUE_MODE = "action_queue_mode";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_QUIT = "action_quit";
    /**
     * The request code is part of a PendingIntent's identity, and FLAG_UPDATE_CURRENT reuses a
     * matching one; play and pause share code 1 but stay distinct because their actions differ.
     */
    public static final int REQUESTCODE_PLAYPAUSE_BUTTON = 1;
    public static final int REQUESTCODE_NEXT_BUTTON = 2;
    public static final int REQUESTCODE_PREV_BUTTON = 3;
    public static final int REQUESTCODE_QUIT = 4;
    public static final int REQUESTCODE_WIDGET_OFFSET = 3;
    /**
     * Fallback title that TrackInfoHelper uses when there is no current media; onCreate sets it to
     * the application name.
     */
    public static String currentTrackTitle = null;
    /**
     * One id serves notify, cancel and startForeground, so every path replaces or removes the same
     * notification.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1;
    /**
     * Activity that a tap on the notification opens; while it is null, buildNotification returns
     * null and no notification is posted.
     */
    protected Class<?> activityClass;
    /**
     * Created in onCreate, so it is bound to the main looper on which services are created;
     * runOnUiThread depends on it.
     */
    private Handler uiThreadHandler;

    /**
     * Gives in-process callers direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public MixEngineService getService() {
            return MixEngineService.this;
        }
    }

    /**
     * The intent targets the given service class, so tapping the action delivers it to
     * onStartCommand and on to handleIntent.
     */
    public static PendingIntent createPendingAction(String action, Context context, int request_code, Class<? extends MixEngineService> service) {
        Intent intent = new Intent(context.getApplicationContext(), service);
        intent.setAction(action);
        return PendingIntent.getService(context.getApplicationContext(), request_code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * TrackInfoHelper fills the three slots; with no current media the title is currentTrackTitle
     * and artist and album are empty strings.
     */
    private void broadcastTrackHasChanged() {
        // Fill in the track
        String[] trackInfo = new String[3];
        TrackInfoHelper.getCurrentTrackInfo(trackInfo);

        // Broadcast the intent
        final Intent intent = new Intent(CALLBACK_TRACK_HAS_CHANGED);
        intent.putExtra("title", trackInfo[TrackInfoHelper.TITLE]);
        intent.putExtra("artist", trackInfo[TrackInfoHelper.ARTIST]);
        intent.putExtra("album", trackInfo[TrackInfoHelper.ALBUM]);
        sendBroadcast(intent);
    }

    /**
     * started is true when MixSession reports that anything is playing.
     */
    private void broadcastStateHasChanged() {
        final boolean state = MixSession.isAnythingPlaying();

        // Broadcast the intent
        final Intent intent = new Intent(CALLBACK_STATE_HAS_CHANGED);
        intent.putExtra("started", state);
        sendBroadcast(intent);
    }

    /*
     * Service implementation
     */
    boolean mediaSessionInited = false;

    /**
     * Runs in this order: initializer class setup, queue creation, MixSession.create, media
     * controls, initializer instance setup, then listener registration, so each later step sees
     * the session already built.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        uiThreadHandler = new Handler();

        DjMixSession.DjMixInitializer djMixInitializer = getDjMixInitializer();

        djMixInitializer.initMixSessionClass();
        // Called only for its side effect; the returned instance is discarded.
        MediaQueue.getInstance(this);
        MixSession.create(this, getMixSessionModesAllowedMode(), djMixInitializer);

        // On Lollipop and later this also publishes the initial play state and metadata, which
        // reads the MixSession created just above.
        initMediaSession();

        djMixInitializer.initMixSessionInstance();

        // modeHasChanged then attaches this service to the mixer and auto-mix engine of whichever
        // mode becomes active.
        MixSession.registerModeListener(this);
        registerQueueListeners();

        MvApplication mvApplication = (MvApplication) getApplication();
        mvApplication.registerAppBackgroundListener(this);
        // Starts in the foreground state: clears activityClass and cancels any notification,
        // unless the session or its auto-mix engine is still missing, in which case nothing
        // changes.
        setServiceBackground(false, null);

    // setup the current track info
        currentTrackTitle = DjMixSession.getApplicationName();
    }

    /**
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless
     * intents are pending; a null intent is ignored by handleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mediaSessionInited) {
            initMediaSession();
        }
        // call the handle intent that will decode the intent and call method according to the intent get
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    /**
     * Removing the task from recents stops the service, which leads to onDestroy and the process
     * kill.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    /**
     * Removes the listeners first, then the notification and media controls, then saves the queue
     * index before the mix session is destroyed and the current media is cleared; it ends by
     * killing its own process.
     */
    @Override
    public void onDestroy() {
        MvApplication mvApplication = (MvApplication) getApplication();
        mvApplication.unRegisterAppBackgroundListener(this);
        MixSession.unRegisterModeListener(this);
        unRegisterQueueListeners();
        cancelNotification();
        deinitMediaSession();

        // Must run before clearCurrentMedia below, which wipes the state being saved.
        MediaQueue.currentMedia.saveQueueIndex();

        getDjMixInitializer().exitMixSessionInstance();
        MixSession.destroy();

        MediaQueue.currentMedia.clearCurrentMedia();
        // This position feeds the widget and media session state, so it is reset along with the
        // cleared media.
        mCurrentMediaPosition = 0;

        // Shutdown the RemoteCallbackList
        mCallbacks.kill();

        // Let the super class clean up
        super.onDestroy();

        // Terminate the process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Bound clients receive the IMusicService stub, not a LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mIPCBinder;
    }

    /**
     * Posts to the handler built in onCreate; calling this before onCreate throws a
     * NullPointerException because the handler is still unset.
     */
    public void runOnUiThread(Runnable runnable) {
        uiThreadHandler.post(runnable);
    }


    /**
     * This sendMessage could be use to send message to an specific activity which ar registered in the filter
     *
     * @param message the msg to be send
     */
    public void sendMessage(String message) {

        // The message string becomes the intent action, and the "message" extra always holds the
        // literal "data"; LocalBroadcastManager delivers it only inside this process.
        Intent intent = new Intent(message);
        // add data
        intent.putExtra("message", "data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Does nothing until the session and its auto-mix engine exist. In the background it keeps the
     * previous activity when none is given and posts the notification; in the foreground it stores
     * the activity, or null when none is given, and removes the notification.
     */
    protected void setServiceBackground(boolean background, Activity activity) {
        if (MixSession.getInstance() == null
                || MixSession.getInstance().autoMixEngine() == null) {
            return;
        }
        appIsInBackground = background;
        if (background) {
            if (activity != null) {
                activityClass = activity.getClass();
            }
            updateNotification();
        } else {
            //wipe instance of an activity when App is in foreground
            if (activity != null) {
                activityClass = activity.getClass();
            } else {
                activityClass = null;
            }
            cancelNotification();
        }
    }

    /**
     * The name matches the string passed when registering with the mixer in modeHasChanged. A
     * count of zero or less shows nothing; otherwise the Toast is posted to the UI thread because
     * a Toast needs a looper thread.
     */
    public void ablPeersNumberListener(final int number) {
        if (number > 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MixEngineService.this,
                            getString(R.string.abl_peers_connection, number),
                            Toast.LENGTH_SHORT).show();
                }
            });

    }

    /********************************************************
     * Service and implementation
     *******************************************************/

    @Override
    public void modeWillChange() {
        // Detaches from the outgoing mode's mixer and auto-mix engine; modeHasChanged re-registers
        // with the new ones, so listeners never pile up across mode switches.
        MixSession.getInstance().mixer().unRegisterListener(this);
        MixSession.getInstance().autoMixEngine().unRegisterAutomixStateListener(this);
    }

    @Override
    public void modeHasChanged() {
        MixSession.getInstance().autoMixEngine().registerAutomixStateListener(this);
        MixSession.getInstance().mixer().registerListener(IMixMixer.ListenableParam.ABL_PEERS_NUMBER, "ablPeersNumberListener", this);
    }

    /**
     * Creates the queue if its current media is missing, then subscribes to current-media events.
     */
    private void registerQueueListeners() {
        if (MediaQueue.currentMedia == null) {
            MediaQueue.getInstance(this);
        }
        MediaQueue.currentMedia.registerListener(this);
    }

    private void unRegisterQueueListeners() {
        if (MediaQueue.currentMedia != null) {
            MediaQueue.currentMedia.unRegisterListener(this);
        }
    }

    /**
     * When quite_publication is true the notification is not rebuilt, which keeps the frequent
     * position updates cheap; the media session and the widget are always refreshed.
     */
    private void publishAppState(boolean quite_publication) {
        updateMediaSessionState();   // to update Ui play/pause state and metaData
        if (!quite_publication) {
            updateNotification();
        }
        updateWidget();
    }

    /**
     * True while the notification is attached through startForeground; it decides whether removal
     * goes through stopForeground or NotificationManager.
     */
    private boolean foregroundService = false;

    /**
     * Does nothing unless the session exists and the app is in the background. A notification with
     * FLAG_ONGOING_EVENT makes the service foreground. Without that flag, a service that was
     * foreground posts once through startForeground and then detaches; otherwise the notification
     * is posted through NotificationManager.
     */
    private void updateNotification() {
        if (MixSession.getInstance() == null
                || MixSession.getInstance().autoMixEngine() == null) {
            return;
        }

        if (!appIsInBackground) {
            return;
        }
        Notification notification = buildNotification();
        if (notification != null) {
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                if (foregroundService) {
                    startForeground(ONGOING_NOTIFICATION_ID, notification);
                    // stopForeground(false) takes the service out of foreground state but leaves
                    // the notification just posted on screen.
                    stopForeground(false);
                    foregroundService = false;
                } else {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.notify(ONGOING_NOTIFICATION_ID, notification);
                }
            } else {
                startForeground(ONGOING_NOTIFICATION_ID, notification);
                foregroundService = true;
            }
        }
    }

    /**
     * Mirrors the two posting paths in updateNotification, so the notification is removed the same
     * way it was attached.
     */
    private void cancelNotification() {
        if (foregroundService) {
            stopForeground(true);
            foregroundService = false;
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ONGOING_NOTIFICATION_ID);
        }

    }

    /**
     * Uses reflection to find a public updateWidget(Context, double) on the subclass's widget
     * class and calls it with the position in milliseconds. The target is null, so the method must
     * be static. Reflection failures are printed and otherwise ignored, and a null widget class
     * turns this off.
     */
    private void updateWidget() {
        if (getWidgetClass() == null) {
            return;
        }

        try {
            Method updateWidgetMethod = getWidgetClass().getMethod("updateWidget", Context.class, double.class);

            if (updateWidgetMethod != null) {
                updateWidgetMethod.invoke(null, this, mCurrentMediaPosition);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


    /**
     * Created only on Lollipop and later; older releases go through remoteControlClientManager.
     */
    private MediaSession mMediaSession;

    /**
     * On Lollipop, pause or play is advertised as the opposite of the current state, and skip
     * actions appear only outside MANUAL mode. Example: in an automatic mode while playing, the
     * actions are PLAY_PAUSE, FAST_FORWARD, REWIND, PAUSE, SKIP_TO_NEXT and SKIP_TO_PREVIOUS. The
     * position is stamped with elapsedRealtime at speed 1.0, so controllers can extrapolate it.
     */
    @SuppressLint("NewApi")
    private void updateMediaSessionState() {
        final String[] trackInfo = new String[3];
        TrackInfoHelper.getCurrentTrackInfo(trackInfo);

        boolean isPlaying = MixSession.isAnythingPlaying();

        float trackSpeed = currentTrackSpeed;
        //update audio focus state
        audioFocusManager.setPlaybackState(isPlaying);

        long duration = (long) 0;
        if (Utils.hasLollipop()) {
            int state = MixSession.isAnythingPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            long action = PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_FAST_FORWARD
                    | PlaybackState.ACTION_REWIND
                    | (state == PlaybackState.STATE_PLAYING ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY);
            if (MixSession.getCurrentMode() != MixSession.Mode.MANUAL)
                action |= PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(action)
                    .setState(state, (long) mCurrentMediaPosition, 1.0f, SystemClock.elapsedRealtime()).build();
            mMediaSession.setPlaybackState(playbackState);
            MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, trackInfo[TrackInfoHelper.ARTIST]);
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, trackInfo[TrackInfoHelper.ALBUM]);
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, trackInfo[TrackInfoHelper.TITLE]);
            metaDataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
            mMediaSession.setMetadata(metaDataBuilder.build());
        } else {
            // Older releases get the same metadata, plus currentTrackSpeed as the playback speed.
            remoteControlClientManager.updateMetadata(trackInfo[TrackInfoHelper.TITLE],
                    trackInfo[TrackInfoHelper.ARTIST],
                    trackInfo[TrackInfoHelper.ALBUM],
                    duration);
            remoteControlClientManager.setPlaybackState(isPlaying, (long) mCurrentMediaPosition, trackSpeed);
        }
    }

    /**
     * Returns null without an activity class. With no current media the title falls back to the
     * application name and there is no subtitle. The three actions are previous, play or pause
     * depending on the current state, and next, each sending an intent back to this service.
     */
    protected Notification buildNotification() {
        Context context = getApplicationContext();
        if (context == null || activityClass == null)
            return null;

        MediaInfo currentMediaInfo = null;
        //get info from current media if any
        if (MediaQueue.currentMedia != null) {
            currentMediaInfo = MediaQueue.currentMedia.getCurrentMedia();
        }

        //Adjust data
        String title = (currentMediaInfo != null) ? currentMediaInfo.title : DjMixSession.getApplicationName();
        String subTitle = (currentMediaInfo != null) ? currentMediaInfo.artist : null;

        //intent when clicking de notification //bring up the activity
        Intent notificationIntent = new Intent(getApplicationContext(), activityClass);

        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(),
                ONGOING_NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(subTitle)
                        .setContentIntent(intent);

        //add previous media action
        builder.addAction(generateAction(android.R.drawable.ic_media_previous, "", ACTION_PREVIOUS, REQUESTCODE_PREV_BUTTON));
        //add play pause action
        if (!MixSession.isAnythingPlaying()) {
            builder.addAction(generateAction(android.R.drawable.ic_media_play, "", ACTION_PLAY, REQUESTCODE_PLAYPAUSE_BUTTON));
        } else {
            builder.addAction(generateAction(android.R.drawable.ic_media_pause, "", ACTION_PAUSE, REQUESTCODE_PLAYPAUSE_BUTTON));
        }
        //add next media action
        builder.addAction(generateAction(android.R.drawable.ic_media_next, "", ACTION_NEXT, REQUESTCODE_NEXT_BUTTON));
        //construct notification

        return builder.build();
    }

    /**
     * getClass() gives the concrete subclass, so the action's PendingIntent starts the service
     * class that is actually running.
     */
    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction, int requestCode) {
        PendingIntent intent = createPendingAction(intentAction, this, requestCode, getClass());
        NotificationCompat.Action.Builder playbackAction = new NotificationCompat.Action.Builder(icon, title, intent);
        return playbackAction.build();
    }

    /**
     * Fills a caller's array of at least NUM_INFOS (3) slots, indexed by TITLE, ARTIST and ALBUM,
     * and returns the current media or null.
     */
    private static class TrackInfoHelper {
        static final int TITLE = 0;
        static final int ARTIST = 1;
        static final int ALBUM = 2;
        static final int NUM_INFOS = ALBUM + 1;

        static MediaInfo getCurrentTrackInfo(String[] outInfos) {
            MediaInfo currentMediaInfo = null;

            //get info from current media if any
            if (MediaQueue.currentMedia != null) {
                currentMediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }

            //Adjust data
            outInfos[TITLE] = currentMediaInfo != null ? currentMediaInfo.title : currentTrackTitle;
            // With no current media, artist and album become empty strings rather than null.
            outInfos[ARTIST] = currentMediaInfo != null ? currentMediaInfo.artist : "";
            outInfos[ALBUM] = currentMediaInfo != null ? currentMediaInfo.album : "";

            return currentMediaInfo;
        }
    }

    /**
     * Handles intent.
     *
     * @param intent the intent the service was started with
     */
    private void handleIntent(Intent intent) {
        // Intents without an action are ignored, and so is every action, ACTION_QUIT included,
        // while there is no MixSession instance.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (MixSession.getInstance() == null) {
            return;
        }
        if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE)) {
            MixSession.handlePlayPauseRequest();
        } else if (action.equalsIgnoreCase(ACTION_PLAY)) {
            handlePlayRequest();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            handlePauseRequest();
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            MixSession.handlePrevRequest();
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            MixSession.handleNextRequest();
        } else if (action.equalsIgnoreCase(ACTION_QUEUE_MODE)) {
            setNextQueueMode();
        } else if (EXTERNAL_ACTION_PLAY.equalsIgnoreCase(action)) {
            // A nonzero track id marks external playback unless something is already playing; a
            // zero or missing id clears the mark.
            if (intent.getLongExtra("trackId", 0) != 0) {
                if (CurrentMedia.isPlaying()) {
                    return;
                }
                externalPlayback = true;
            } else {
                if (externalPlayback) {
                    externalPlayback = false;
                }
            }
        } else if (EXTERNAL_ACTION_PLAYLIST.equalsIgnoreCase(action)) {
            // Follows the same rule as the track id branch, keyed on playlistId.
            long playlistId = intent.getLongExtra("playlistId", 0);
            if (playlistId != 0) {
                if (CurrentMedia.isPlaying())
                    return;
                externalPlayback = true;
            } else {
                if (externalPlayback) {
                    externalPlayback = false;
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_QUIT)) {
            // stopSelf leads to onDestroy, which ends by killing the process.
            stopSelf();
        }
    }

    /**
     * Queue mode hooks for the subclass: ACTION_QUEUE_MODE calls setNextQueueMode, and the IPC
     * repeat-mode calls map onto the getter and setter.
     */
    abstract protected void setNextQueueMode();

    abstract protected int getCurrentQueueMode();

    abstract protected void setCurrentQueueMode(int queueMode);

    /**
     * State is published here only in MANUAL mode; in other modes publishing is left to listener
     * callbacks such as automixStateChanged.
     */
    private void handlePauseRequest() {
        MixSession.handlePauseRequest();
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            publishAppState(false);
        }
    }

    private void handlePlayRequest() {
        MixSession.handlePlayRequest();
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            publishAppState(false);
        }
    }

    /**
     * Publishes state, then tells remote clients in one of two ways: through mHandler on
     * JELLY_BEAN_MR1 or later when at least one callback is registered, otherwise as a system
     * broadcast, never both.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void automixStateChanged(boolean started) {
        publishAppState(false);
        if (Utils.hasJellyBeanMr1() &&
                mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(STATE_HAS_CHANGED));
        } else {
            broadcastStateHasChanged();
        }
    }

    /**
     * Preparing events are ignored; state is published only once the media has changed.
     */
    @Override
    public void onCurrentMediaIsPreparing(MediaInfo mediaInfo, int errorCode) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCurrentMediaChanged(MediaInfo mediaInfo, int errorCode) {
        publishAppState(false);
        if (Utils.hasJellyBeanMr1() &&
                mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(TRACK_HAS_CHANGED));
        } else {
            broadcastTrackHasChanged();
        }
    }

    /**
     * Stores every position but republishes, without the notification, only after a move of more
     * than 1000 ms in either direction. Example: last sent 5000, new 5800 gives no publish; 6001
     * publishes and becomes the new reference; a seek back to 2000 also publishes.
     */
    @Override
    public void onCurrentMediaPositionChanged(double positionMs) {
        mCurrentMediaPosition = positionMs;
        if (Math.abs(mCurrentMediaPosition - mLastSentCurrentMediaPosition) > 1000) {
            publishAppState(true);
            mLastSentCurrentMediaPosition = mCurrentMediaPosition;
        }
    }

    /**
     * Play state changes are not acted on here.
     */
    @Override
    public void onCurrentMediaPlayStateChanged(boolean playing) {
    }

    /**
     * Last position reported by the current media, in milliseconds; read by the widget, the media
     * session and the IPC position call.
     */
    private double mCurrentMediaPosition = 0;
    private double mLastSentCurrentMediaPosition = 0;

    /**
     * Static flag that only the external actions in handleIntent set or clear.
     */
    public static boolean externalPlayback = false;

    /**
     * Reaches only the pre-Lollipop remote control state; the Lollipop PlaybackState always uses
     * 1.0.
     */
    static float currentTrackSpeed = 1.0f;

    //----------------------------------------------------
    // State transitions
    //----------------------------------------------------

    @SuppressLint("NewApi")
    private void initMediaSession() {
        // Audio focus is set up first on every release, before the media controls.
        audioFocusManager.init(this);
        if (Utils.hasLollipop()) {
            // The session callbacks below route transport controls to the same handlers used by
            // intents and IPC.
            mMediaSession = new MediaSession(getApplicationContext(), "MixEngineService");
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.i("MixEngineService", "onPlay");
                    handlePlayRequest();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.i("MixEngineService", "onPause");
                    handlePauseRequest();
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.i("MixEngineService", "onSkipToNext");
                    MixSession.handleNextRequest();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.i("MixEngineService", "onSkipToPrevious");
                    MixSession.handlePrevRequest();
                }

                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.i("MixEngineService", "onFastForward");
                    MixSession.handleFastForward();
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.i("MixEngineService", "onRewind");
                    MixSession.handleRewind();
                }

                // Stop is handled exactly like pause.
                @Override
                public void onStop() {
                    super.onStop();
                    Log.i("MixEngineService", "onStop");
                    handlePauseRequest();
                }

                // Seek and rating requests from controllers only reach the default handling;
                // position changes come through the IPC seek.
                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);
                }

                @Override
                public void onSetRating(Rating rating) {
                    super.onSetRating(rating);
                }
            });
            // These flags make the session receive media buttons and transport controls; it must
            // also be active before controllers see it.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);
            publishAppState(false);
        } else if (remoteControlClientManager != null) {
            // Older releases instead catch ACTION_MEDIA_BUTTON broadcasts with a high priority, so
            // this receiver gets them ahead of lower-priority receivers.
            IntentFilter audioFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
            audioFilter.setPriority(10000);
            audioFilter.addCategory(getApplication().getPackageName());
            registerReceiver(remoteControlClientManager, audioFilter);
            remoteControlClientManager.registerMediaControlClient(this);
        }
        mediaSessionInited = true;
    }

    /**
     * Mirrors the branches of initMediaSession; on Lollipop it needs mMediaSession to have been
     * created there.
     */
    @SuppressLint("NewApi")
    private void deinitMediaSession() {
        audioFocusManager.deinit();
        if (Utils.hasLollipop()) {
            mMediaSession.release();
        } else if (remoteControlClientManager != null) {
            unregisterReceiver(remoteControlClientManager);
            remoteControlClientManager.unRegisterMediaControlClient(this);
        }
    }

    //----------------------------------------------------
    // app state transitions
    //----------------------------------------------------

    @Override
    public void appGoToBackground(Activity activity) {
        // The engine's audio output state is changed only when nothing is playing;
        // appComeToForeground changes it back with false.
        if (!MixSession.isAnythingPlaying()) {
            MixSession.getInstance().engine().changeAudioOutState(true);
        }
        setServiceBackground(true, activity);
    }

    @Override
    public void appComeToForeground(Activity activity) {
        if (MixSession.getInstance() != null) {
            MixSession.getInstance().engine().changeAudioOutState(false);
        }
        setServiceBackground(false, null);
    }

    /**
     * Shared instance; the pre-Lollipop branches skip it when it is null.
     */
    private RemoteControlClientManager remoteControlClientManager = RemoteControlClientManager.instance;

    private AudioFocusManager audioFocusManager = new AudioFocusManager();

    /**
     * While false, updateNotification posts nothing.
     */
    protected boolean appIsInBackground = false;

    protected final boolean shouldHideNotificationWhenAppIsInBackground = true;


    /**
     * Handler used to deliver messages to the RemoteCallbackList.
     */
    private static final Handler mHandler = new Handler() {

        // Created without a looper, so it binds to the looper of the thread that loads this class.
        // In MANUAL mode every message is dropped, and the caller has already skipped the
        // broadcast fallback, so remote clients hear nothing. Track info is read when the message
        // is handled, not when it is posted.
        @Override
        public void handleMessage(Message msg) {
            if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
                //do nothing when playing in the manual mode
                return;
            }
            switch (msg.what) {
                case TRACK_HAS_CHANGED: {
                    // Fill in the track
                    String[] trackInfo = new String[3];
                    TrackInfoHelper.getCurrentTrackInfo(trackInfo);

                    // Notify the registered callbacks
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).trackHasChanged(
                                    trackInfo[TrackInfoHelper.TITLE],
                                    trackInfo[TrackInfoHelper.ARTIST],
                                    trackInfo[TrackInfoHelper.ALBUM]);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    // Every beginBroadcast must be paired with finishBroadcast, and broadcasts
                    // cannot nest; dead clients are removed by the list itself.
                    mCallbacks.finishBroadcast();
                    break;
                }

                case STATE_HAS_CHANGED: {
                    // Get the state
                    final boolean state = MixSession.isAnythingPlaying();

                    // Notify the registered callbacks
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).stateHasChanged(state);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();
                    break;
                }

                // This code is accepted and does nothing.
                case POSITION_HAS_CHANGED: {
                    break;
                }

                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    };

    /**
     * Message codes only need to be distinct from one another.
     */
    private static final int TRACK_HAS_CHANGED = 1;

    private static final int POSITION_HAS_CHANGED = 3;

    private static final int STATE_HAS_CHANGED = 2;

    /**
     * Its class and instance setup calls surround MixSession.create and the media control setup in
     * onCreate; exitMixSessionInstance runs before MixSession.destroy.
     */
    protected abstract DjMixSession.DjMixInitializer getDjMixInitializer();

    /**
     * Passed to MixSession.create as the allowed modes.
     */
    public abstract MixSession.Mode[] getMixSessionModesAllowedMode();

    /**
     * May return null, which turns off widget updates.
     */
    protected abstract Class<? extends AppWidgetProvider> getWidgetClass();

    /**
     * The RemoteCallbackList object holding all the callbacks.
     */
    final static RemoteCallbackList<IMusicServiceCallback> mCallbacks = new RemoteCallbackList<IMusicServiceCallback>();

    /**
     * The Binder connecting the Service and its clients.
     */
    private final IMusicService.Stub mIPCBinder = new IMusicService.Stub() {

        @Override
        public boolean isPlaying() throws RemoteException {
            return MixSession.isAnythingPlaying();
        }

        // Calls from other processes run on binder threads, so these handlers run off the main
        // thread for them.
        @Override
        public void pause() throws RemoteException {
            handlePauseRequest();
        }

        @Override
        public void play() throws RemoteException {
            handlePlayRequest();
        }

        @Override
        public void prev() throws RemoteException {
            MixSession.handlePrevRequest();
        }

        @Override
        public void next() throws RemoteException {
            MixSession.handleNextRequest();
        }

        @Override
        public long duration() throws RemoteException {
            // Duration in milliseconds of the current media, or 0 when there is none.
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? (long) mediaInfo.durationMs : 0;
        }

        @Override
        public long position() throws RemoteException {
            // Always 0 in MANUAL mode; otherwise the last reported position, truncated to a long.
            return MixSession.getCurrentMode() == MixSession.Mode.MANUAL ? 0 : (long) mCurrentMediaPosition;
        }

        @Override
        public void seek(long whereto) throws RemoteException {
            // Ignored in MANUAL mode; otherwise forwarded directly, which needs
            // MediaQueue.currentMedia to exist.
            if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) return;
            MediaQueue.currentMedia.setCurrentPosition(whereto);
        }

        @Override
        public String getAlbumName() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? mediaInfo.album : null;
        }

        @Override
        public String getArtistName() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? mediaInfo.artist : null;
        }

        @Override
        public String getPath() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            return mediaInfo != null ? mediaInfo.filePath : null;
        }

        @Override
        public Bitmap getAlbumCover() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            // Decodes the artwork file on every call; BitmapFactory returns null when the file
            // cannot be decoded.
            return mediaInfo != null ? BitmapFactory.decodeFile(mediaInfo.artworkPath) : null;
        }

        @Override
        public Bitmap getIcon() throws RemoteException {
            return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }

        @Override
        public void registerCallback(IMusicServiceCallback cb) throws RemoteException {
            // Null callbacks are ignored; registered ones receive the messages sent through
            // mHandler.
            if (cb != null) mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IMusicServiceCallback cb) throws RemoteException {
            if (cb != null) mCallbacks.unregister(cb);
        }

        @Override
        public void setRepeatMode(int repeatmode) throws RemoteException {
            // The value goes to the subclass unchanged, with no range check here.
            setCurrentQueueMode(repeatmode);
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return getCurrentQueueMode();
        }
    };
}
