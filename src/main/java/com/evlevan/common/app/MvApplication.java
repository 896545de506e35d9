package com.evlevan.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * must be extended by the application
 * Manages the {@link android.app.Application.ActivityLifecycleCallbacks}
 * to know when the app goes in background or foreground
 * override the protected <code>instantiateSingletons()</code> method to create the necessary
 * singletons of the application
 */
public abstract class MvApplication extends Application {

    /**
     * Counts start and resume calls minus pause and stop calls, so a single visible resumed
     * activity counts 2; zero or less means background.
     */
    protected static int totalActivitiesNum;

    public static boolean isInBackground() {
        return totalActivitiesNum <= 0;
    }

    /**
     * Synchronized set; iterating still needs an explicit lock on it, as done below.
     */
    private Set<AppBackgroundListener> appBgListeners = Collections.synchronizedSet(new HashSet<>());

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityShown(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                activityShown(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                activityHidden(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityHidden(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen off is reported as background with a null activity, whatever the activity count.
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (appBgListeners) {
                    for (AppBackgroundListener listener : appBgListeners) {
                        listener.appGoToBackground(null);
                    }
                }
            }
        }, filter);

        // Runs last, once the callbacks and the receiver are registered.
        instantiateSingletons();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void registerAppBackgroundListener(AppBackgroundListener appBackgroundListener) {
        appBgListeners.add(appBackgroundListener);
    }

    public void unRegisterAppBackgroundListener(AppBackgroundListener appBackgroundListener) {
        appBgListeners.remove(appBackgroundListener);
    }

    protected void activityHidden(Activity activity) {
        totalActivitiesNum--;
        // Fires only when the count drops exactly to zero.
        if (totalActivitiesNum == 0) {
            synchronized (appBgListeners) {
                for (AppBackgroundListener listener : appBgListeners) {
                    listener.appGoToBackground(activity);
                }
            }
        }
    }

    protected void activityShown(Activity activity) {
        totalActivitiesNum++;
        // Every start and every resume notifies listeners, so a listener may receive
        // appComeToForeground several times in a row.
        if (totalActivitiesNum >= 1) {
            synchronized (appBgListeners) {
                for (AppBackgroundListener listener : appBgListeners) {
                    listener.appComeToForeground(activity);
                }
            }
        }
    }

    protected abstract void instantiateSingletons();

    public interface AppBackgroundListener {
        /**
         * Activity that comes to foreground.
         *
         * @param comeToForegroundActivity activity being started or resumed
         */
        void appComeToForeground(Activity comeToForegroundActivity);

        /**
         * Called when the last activity goes in background, or with null when the screen turns off.
         * Not called when the app first launch and all activities were never started.
         *
         * @param lastVisibleActivity last activity shown
         */
        void appGoToBackground(Activity lastVisibleActivity);

    }
}
