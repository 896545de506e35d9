/*
 * Mirrors uploads run by the native remote-media layer as Android notifications and toasts. After
 * each mix session mode change the service registers itself for native start, finish and cancel
 * events by method name. taskStarted creates an UploadNotificationTask, hooks it to that upload's
 * progress callback and stores it in a map by upload key; the end callbacks detach it, post the
 * final text and drop it from the map. Before a mode change everything is unregistered and shown
 * notifications are removed, and the cancel button on a notification sends the upload key back to
 * onStartCommand for the native cancel.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

import java.util.HashMap;
import java.util.Map;

public class UploadService extends Service implements MixSession.ModeListener {

    private final static String CANCEL_UPLOAD_KEY = "cancel_upload";
    private final static String UPLOAD_KEY = "upload_key";

    /**
     * Posts toasts to the main thread; created in onCreate.
     */
    Handler mainHandler;
    /**
     * Live notification tasks keyed by upload key; an entry lasts from taskStarted until its end
     * callback or the next mode change.
     */
    private Map<String, UploadNotificationTask> mUploadNotifMap;


    public UploadService() {
        mUploadNotifMap = new HashMap<>();
    }

    /****************************************************/
    /** callbacks for native automatic jni registration */
    /****************************************************/
    protected void taskStarted(final String uploadKey) {
        // The key has colon-separated parts: the text before the first colon is the service name,
        // and the text after the second colon is the file name. Example: "svc:7:track.wav" gives
        // "svc" and "track.wav"; "svc:track.wav" also gives "track.wav", because a missing second
        // colon yields index -1 and so substring(0). A key with no colon makes substring throw.
        showToastTaskDesc(uploadKey, R.string.upload_file_to_service_started);
        String extractServiceName = uploadKey.substring(0, uploadKey.indexOf(":"));
        String extractFileName = uploadKey.substring(uploadKey.indexOf(":") + 1);
        extractFileName = extractFileName.substring(extractFileName.indexOf(":") + 1);

        UploadNotificationTask mTask = new UploadNotificationTask(UploadService.this, extractServiceName, extractFileName, uploadKey);
        // The native side calls taskProgress(float) on mTask, found by the JNI class name (dots
        // turned into slashes) and the "(F)V" signature, so that method's name and parameter type
        // must stay as they are.
        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadKey, "upload_progress",
                mTask.getClass().getName().replace('.', '/'),
                "taskProgress", "(F)V", mTask);
        // Stored so the end callbacks and mode changes can find and detach this task.
        mUploadNotifMap.put(uploadKey, mTask);
    }

    protected void taskCancelled(final String uploadKey) {
        showToastTaskDesc(uploadKey, R.string.upload_file_to_service_cancelled);
        // The flag selects the canceled text instead of the finished text.
        detachAndRemoveUploadNotif(uploadKey, true);
    }

    protected void taskTerminated(final String uploadKey) {
        showToastTaskDesc(uploadKey, R.string.upload_file_to_service_terminated);
        detachAndRemoveUploadNotif(uploadKey, false);
    }

    /**********************************************/
    /** Private stuff to provide needed operation */
    /**********************************************/


    private void showToastTaskDesc(final String uploadKey, final int strRessourceStatus) {
        final String extractServiceName = uploadKey.substring(0, uploadKey.indexOf(":"));
        String extractFileName = uploadKey.substring(uploadKey.indexOf(":") + 1);
        extractFileName = extractFileName.substring(extractFileName.indexOf(":") + 1);
        final String uploadTaskTitle = getString(strRessourceStatus, extractFileName, extractServiceName);
        // Callbacks may run on any thread, while a Toast must be shown from a looper thread, so
        // calls made off the main thread are posted to mainHandler.
        if (Looper.myLooper() == getMainLooper()) {
            Toast.makeText(UploadService.this, uploadTaskTitle, Toast.LENGTH_LONG).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UploadService.this, uploadTaskTitle, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    private void detachAndRemoveUploadNotif(final String uploadKey, final boolean cancelled) {
        UploadNotificationTask mTask = mUploadNotifMap.get(uploadKey);
        // Unknown keys are ignored. The task is unregistered before the final notify, so no later
        // progress callback can rebuild the in-progress notification over the final one.
        if (mTask != null) {
            MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadKey, mTask);
            if (cancelled) {
                mTask.notifiyTaskCanceled();
            } else {
                mTask.notifiyTaskFinished();
            }
            mUploadNotifMap.remove(uploadKey);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MixSession.registerModeListener(this);
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the base class's return value; only the cancel action is acted on, and a null
        // intent, as on a restarted service, is ignored.
        int returnValue = super.onStartCommand(intent, flags, startId);

        // cancel the upload requested from the notification action
        if (intent != null && TextUtils.equals(intent.getAction(), CANCEL_UPLOAD_KEY)) {
            String uploadKey = intent.getStringExtra(UPLOAD_KEY);
            // Without a mix session the cancel request is dropped.
            if (MixSession.getDjMixInstance() != null) {
                MixSession.getDjMixInstance().remoteMedia().cancelUpload(uploadKey);
            }
        }
        return returnValue;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MixSession.unRegisterModeListener(this);
    }

    /**
     * These method names must match taskStarted, taskTerminated and taskCancelled exactly, since
     * the native side calls them by name.
     */
    private void registerNativeListeners() {
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_STARTED, "taskStarted", this);
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_TERMINATED, "taskTerminated", this);
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_CANCELLED, "taskCancelled", this);
    }

    private void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().remoteMedia().unRegisterListener(this);

        // Each open upload is detached and its notification removed by the same tag and id 0 used
        // in notify; the map is then emptied, so late end callbacks for these uploads find
        // nothing.
        for (Map.Entry<String, UploadNotificationTask> entry : mUploadNotifMap.entrySet()) {
            String key = entry.getKey();
            UploadNotificationTask value = entry.getValue();
            MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(key, value);
            value.mNotificationManager.cancel(key, 0);
        }
        mUploadNotifMap.clear();
    }

    @Override
    public void modeWillChange() {
        // Listeners are removed before the mode switch and registered again in modeHasChanged
        // after it.
        unRegisterNativeListeners();
    }

    @Override
    public void modeHasChanged() {
        registerNativeListeners();
    }


    /**
     * One upload's notification, posted with the upload key as tag and 0 as id, so each upload has
     * its own entry and each post replaces the previous one.
     */
    public static class UploadNotificationTask {
        private final String mServiceName;
        private final String mTitleName;
        private final String mUploadKey;
        private final Context mContext;
        private final NotificationManager mNotificationManager;
        private final Notification.Builder mBuilder;

        public UploadNotificationTask(final Context context, final String uploadServiceName, final String fileName, final String uploadKey) {
            mServiceName = uploadServiceName;
            mTitleName = fileName;
            mUploadKey = uploadKey;
            mContext = context;
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mBuilder = new Notification.Builder(mContext);
            mBuilder.setContentTitle(context.getResources().getString(R.string.upload_file_to_service, mTitleName, mServiceName));
            mBuilder.setContentText(context.getString(R.string.upload_in_progress));

            // The cancel button starts UploadService with action cancel_upload and this upload's
            // key, which onStartCommand forwards to the native cancel.
            Intent cancelIntent = new Intent(context,UploadService.class);
            cancelIntent.setAction(CANCEL_UPLOAD_KEY);
            cancelIntent.putExtra(UPLOAD_KEY,mUploadKey);
            // The request code is derived from the upload key, so each upload keeps its own
            // cancel button extra.
            PendingIntent pIntent = PendingIntent.getService(mContext.getApplicationContext(), mUploadKey.hashCode(),cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // add the action button
            mBuilder.addAction(R.drawable.inseted_picto_cancel,context.getString(R.string.cancel_upload),pIntent);

            mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
            mBuilder.setOngoing(true);
            // notification will be displayed by the system once you call notify()
        }

        /**
         * Called from native code with progress drawn against a maximum of 100; the cast
         * truncates, so 42.9 shows as 42.
         */
        private void taskProgress(final float progress) {
            Intent natIntent = new Intent(CANCEL_UPLOAD_KEY);
            natIntent.putExtra(UPLOAD_KEY, mUploadKey);

            mBuilder.setProgress(100, (int) progress, false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }


        /**
         * Zero max and progress remove the bar, and clearing ongoing lets the user dismiss the
         * notification; it is posted under the same tag, replacing the progress one.
         */
        public void notifiyTaskFinished() {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(R.string.upload_finished));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());

        }

        /**
         * Same steps as notifiyTaskFinished, with the canceled text.
         */
        public void notifiyTaskCanceled() {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(R.string.upload_canceled));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }
    }
}
