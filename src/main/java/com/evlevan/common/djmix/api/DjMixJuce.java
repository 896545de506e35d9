package com.evlevan.common.djmix.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * UI side of the engine: it keeps the activity in front, shows the engine's messages on it, and
 * holds the handler of URLs that the remote-media sign-in asks to open.
 */
public class DjMixJuce {

    public interface UrlHandler {
        void handleURL(String url);
    }

    public static UrlHandler urlHandler;

    private final Context context;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Activity currentActivity;

    public DjMixJuce(Context context) {
        this.context = context.getApplicationContext();
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = activity;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (currentActivity == activity)
                        currentActivity = null;
                }
            });
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Shows the message in a dialog on the activity in front, or, without a title, in a toast when
     * there is none. Callable from any thread.
     */
    public void showMessage(final String title, final String message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = currentActivity;
                if (activity != null && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
