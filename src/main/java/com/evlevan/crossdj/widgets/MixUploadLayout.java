/*
 * Shows upload rows for one mix file, one per remote service, and links them to the native upload
 * tasks. Each row is a child RelativeLayout tagged with its service name and holding a progress
 * bar, a cancel button and a description. Listeners are registered on attach and on each path
 * change, and they are removed on detach and before the path is replaced. The native side calls
 * back by method name and JNI signature into taskStarted, taskCancelled and taskTerminated, which
 * post visibility changes to the UI thread.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

public class MixUploadLayout extends RelativeLayout {
    String mFilePath;

    public MixUploadLayout(Context context) {
        super(context);
    }

    public MixUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MixUploadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The old listeners must be unregistered before the swap, because their keys are built from
     * the old path and could not be rebuilt afterwards.
     */
    public synchronized void setFilePath(String filePath) {
        manageNativeListeners(false);
        mFilePath = filePath;
        manageNativeListeners(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        manageNativeListeners(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        manageNativeListeners(false);
    }

    private void manageNativeListeners(boolean register) {
        // With no path there is no task key, so attach and detach do nothing until setFilePath is
        // called.
        if (mFilePath == null) {
            return;
        }
        // Only the first two RemoteServices values are covered, and each needs a descendant row
        // tagged with its service name, or layout is null.
        for (int i = 0; i < 2; i++) {
            final DjMixRemoteMedia.RemoteServices service = DjMixRemoteMedia.RemoteServices.values()[i];
            final String serviceString = MixSession.getDjMixInstance().remoteMedia().getServiceName(service);
            // The key joins the service name and the file path with a colon, and the same key is
            // used for cancel, register and unregister.
            final String uploadTaskKey = serviceString + ":" + mFilePath;
            final RelativeLayout layout = (RelativeLayout) this.findViewWithTag(serviceString);
            final View progressBar = layout.findViewById(R.id.uploadProgressBar);
            final View cancelUpload = layout.findViewById(R.id.uploadCancelBtn);
            // The cancel handler is reattached on every call, whether registering or not, and
            // captures this key.
            cancelUpload.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MixSession.getDjMixInstance().remoteMedia().cancelUpload(uploadTaskKey);
                }
            });

            if (progressBar != null) {

                if (register) {
                    // Only when this first registration returns true is the row shown and the
                    // other four listeners added; otherwise the row is hidden. The method names
                    // and the "(Ljava/lang/String;)V" or "(F)V" descriptors must match the Java
                    // callbacks, so renaming a callback or changing its parameters breaks the
                    // lookup.
                    if (MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_started",
                            "widgets/MixUploadLayout", "taskStarted",
                            "(Ljava/lang/String;)V", this)) {
                        layout.setVisibility(VISIBLE);
                        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_progress",
                                "widgets/UploadProgressBar", "taskProgressListener",
                                "(F)V", (UploadProgressBar) progressBar);
                        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_started",
                                "widgets/UploadProgressBar", "taskStarted",
                                "(Ljava/lang/String;)V", (UploadProgressBar) progressBar);
                        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_cancelled",
                                "widgets/MixUploadLayout", "taskCancelled",
                                "(Ljava/lang/String;)V", this);
                        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_terminated",
                                "widgets/MixUploadLayout", "taskTerminated",
                                "(Ljava/lang/String;)V", this);
                    } else {
                        layout.setVisibility(GONE);
                    }
                } else {
                    // Both the progress bar and this view are unregistered under the key, which
                    // covers the listeners added above.
                    MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskKey, progressBar);
                    MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskKey, this);
                }
            }
        }
    }

    /**
     * Called through the native listener, possibly off the main thread. The view updates are
     * posted to the UI thread.
     */
    protected void taskStarted(final String finalServiceName) {
        // The argument is a service name that doubles as the row tag, and getContext() must be an
        // Activity for runOnUiThread to be reachable.
        final RelativeLayout layout = (RelativeLayout) this.findViewWithTag(finalServiceName);
        if (layout != null) {
            final TextView textView = (TextView) layout.findViewById(R.id.uploadDescription);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(VISIBLE);
                    textView.setText("Uploading to " + finalServiceName);
                }
            });
        }
    }

    protected void taskTerminated(String finalServiceName) {
        final RelativeLayout layout = (RelativeLayout) this.findViewWithTag(finalServiceName);
        if (layout != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(GONE);
                }
            });
        }
    }

    protected void taskCancelled(String finalServiceName) {
        Log.i("Upload", "Task Cancelled ");
        final RelativeLayout layout = (RelativeLayout) this.findViewWithTag(finalServiceName);
        if (layout != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(GONE);
                }
            });
        }
    }

}
