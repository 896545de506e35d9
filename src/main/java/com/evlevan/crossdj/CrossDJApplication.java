/*
 * On creation the application sets the player themes, turns on full-app mode from the package
 * name, registers the Cross session and collection factories, and builds the automix engine,
 * billing manager and sample-pack manager. It listens to the automix engine and mirrors the loaded
 * and playing track ids into static fields of CollectionActivity. It also offers a data-directory
 * lookup, an activity launcher that rebuilds a back stack when no mix session exists, and a
 * listener that keeps a push registration id.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.db.CrossCollectionController;
import com.evlevan.crossdj.db.CrossSessionManager;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.io.File;

public class CrossDJApplication extends MvApplication implements AutomixEngine.AutomixTrackListener {


    public final static String AdTestDevice="1032AC967E56C1D80542B080DDE9BA3F";
    public static InAppBillingManager iabManager;
    public static String sRegId;
    public static boolean sSessionAlreadyPresentedMVAds;
    public AutomixEngine automixEngine = null;

    @Override
    protected void instantiateSingletons() {
        //register SessionManager and MVCollectionController factories and get SessionManager
        SessionManager.setFactory(new CrossSessionManager.CrossSessionManagerFactory());
        MvCollectionController.setFactory(new CrossCollectionController.CrossCollectionControllerFactory());
        // Runs after both factories are registered, so this first session request in the method
        // has them in place.
        SessionManager.getInstance(this);
    }

    @Override
    public void automixTrackLoaded(int i, MediaInfo mediaInfo) {
        // Deck index 0 maps to player A; any other index is stored as player B.
        if(i == 0 ) CollectionActivity.trackLoadedPlayerAStr = mediaInfo.mvUniqueId;
        else CollectionActivity.trackLoadedPlayerBStr = mediaInfo.mvUniqueId;
    }

    @Override
    public void automixTrackStarted(int idxDeck, MediaInfo mediaInfo) {
        CollectionActivity.trackAutomixPlayingStr = mediaInfo.mvUniqueId;
        // Besides being marked as currently playing, each started track id is added to
        // trackPlayed.
        CollectionActivity.trackPlayed.add(mediaInfo.mvUniqueId);
    }

    public void automaticStopAutomix() {
        automixEngine.stopAutoMix();
        // Relies on automixEngine, which onCreate builds; the playing id is cleared once the mix
        // stops.
        CollectionActivity.trackAutomixPlayingStr = null;
    }

    public String getApplicationName() {
        return getResources().getString(R.string.app_name);
    }

    public static File getApplicationDataDir(Context someContext) {
        if (someContext == null) {
            return null;
        }

        String applicationDataDir = null;
        // The external files dir is tried when storage is mounted or not removable; otherwise, or
        // when it is unavailable, the internal data dir is used, and a null context or no dir
        // gives null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            final File externalCacheDir = someContext.getExternalFilesDir(null);
            if (externalCacheDir != null) {
                applicationDataDir = externalCacheDir.getPath();
            }
        }
        if (applicationDataDir == null) {
            applicationDataDir = someContext.getApplicationInfo().dataDir;
        }

        if (applicationDataDir == null) return null;
        return new File(applicationDataDir);
    }

    @Override
    public void finalize() {
        // Tears down the mix session when this object is finalized.
        MixSession.destroy();
    }

    @Override
    protected void activityHidden(Activity activity) {
        // The splash screen is kept out of the base class's visibility handling, in both the
        // hidden and shown callbacks.
        if (activity instanceof SplashScreenActivity) return;
        super.activityHidden(activity);
    }

    @Override
    protected void activityShown(Activity activity) {
        if (activity instanceof SplashScreenActivity) return;
        super.activityShown(activity);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeUtils.initPlayerThemes(this);
        final String packageName = this.getPackageName();
        // Any package name without "free" enables full-app mode; a null name leaves the flag as it
        // was.
        if (packageName != null && !packageName.contains("free")) {
            //FULL APP mode is activated (not free mode)
            InAppBillingManager.FULL_APP = true;
        }
        instantiateSingletons();
        // Creation of the automixEngine
        this.automixEngine = new AutomixEngine(this);
        // Registering this object routes load and start events to automixTrackLoaded and
        // automixTrackStarted.
        automixEngine.registerAutomixTrackListener(this);

        iabManager = new InAppBillingManager(this);

        CrossDJSamplePacksManager.createInstance(this);
    }

    private class CrossNotificationOpenedHandler {
    }

    /**
     * The target is resolved by class name, so an unknown name throws ClassNotFoundException; a
     * non-null param travels as the additionalData extra.
     */
    private void launchActivity(String className, String param, boolean shouldFinishOnceLaunched) throws ClassNotFoundException {
        Intent resultIntent = new Intent(getApplicationContext(), Class.forName(className));
        if (param != null) resultIntent.putExtra("additionalData", param);

        // Create the TaskStackBuilder and add the intent, which inflates the back stack
        if (MixSession.getInstance() == null) {
            //CrossDJApp not loaded in memory, be sure that when we return we go to CrossDJ home activity
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            Intent mainAppIntent = new Intent(getApplicationContext(), CrossDJActivity.class);
            stackBuilder.addNextIntentWithParentStack(mainAppIntent);
            // Add the intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntentWithParentStack(resultIntent);
            // Start the entire back stack
            stackBuilder.startActivities();

        } else {
            // With a session present the target starts on its own, and an existing instance is
            // brought to the front rather than recreated.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(resultIntent);
        }
    }

    static class PushIdsListener {
        final CrossDJApplication application;

        PushIdsListener(final CrossDJApplication application) {
            this.application = application;
        }

        public void idsAvailable(String playerId, String registrationId) {
            Log.d("debug", "User:" + playerId);
            if (registrationId != null) {
                Log.d("debug", "registrationId:" + registrationId);
            }
            // Stored even when null, replacing any earlier id.
            CrossDJApplication.sRegId = registrationId;
        }
    }
}
