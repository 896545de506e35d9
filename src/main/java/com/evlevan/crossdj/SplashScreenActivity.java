/*
 * Splash screen that needs storage write permission before the app starts. The check starts in
 * modeHasChanged, called through the MixSession mode listener that is registered only between
 * onStart and onStop. Once permission is granted, manageActions runs a full library sync on the
 * thread pool and opens CrossDJActivity. Without the full app, the launch waits until the in-app
 * billing query returns. A refusal shows an explanation and an unlock button that either asks
 * again or opens the app's system settings.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elrenia.mixer.turntable.djmixer.config.VictoryAction;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.service.MixEngineActivity;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.services.MusicService;

public class SplashScreenActivity extends MixEngineActivity implements MixSession.ModeListener {

    /**
     * Request code that onRequestPermissionsResult matches to tell this storage request from
     * others.
     */
    private static int REQUEST_STORAGE = 10;
    private Button unlockPermissionBtn;
    private TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        VictoryAction.start(this);

        unlockPermissionBtn = (Button) findViewById(R.id.unlock_permission_btn);
        unlockPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Android says no rationale should be shown, the dialog would not appear
                // again, so the app's details settings page is opened for the user to grant access
                // there.
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(SplashScreenActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!shouldShowRequestPermissionRationale) {
                    //launch app settings
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    ActivityCompat.requestPermissions(SplashScreenActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                }
            }
        });
        messageTextView = (TextView) findViewById(R.id.message_tv);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MixSession.registerModeListener(this);
    }

    @Override
    protected void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    @Override
    public void modeWillChange() { // Not used
    }

    @Override
    public void modeHasChanged() {
        // Requests permission when it is missing; the answer arrives in
        // onRequestPermissionsResult, which then calls manageActions.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);

        } else {
            manageActions();
        }
    }

    @Override
    protected Class<? extends MixEngineService> getMusicServiceClass() {
        return MusicService.class;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==REQUEST_STORAGE){
            // An empty permissions array, as from a cancelled request, is ignored without changing
            // the screen.
            if(!(permissions.length>0)){
                return;
            }

            // Only the first result is read, since this request asks for a single permission.
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                unlockPermissionBtn.setVisibility(View.GONE);
                manageActions();
            }
            else{
                //Permission denied
                displayPermissionDenialInfos();
            }
            return;
        }
    }


    /**
     * Shows the explanation text, built with the app name, and the unlock button so the user can
     * retry.
     */
    private void displayPermissionDenialInfos() {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(getString(R.string.message_info_access_storage,getString(R.string.app_name)));
        unlockPermissionBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The sync runs on the thread pool in parallel with the launch, so CrossDJActivity may open
     * before the sync finishes.
     */
    private void manageActions(){
        SongsSynchronizer ss = new SongsSynchronizer(this);
        ss.setFullSync(true);
        ss.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (!InAppBillingManager.FULL_APP) {
            // The next screen opens whether or not subscriptions were found; a failed query only
            // adds a toast first.
            InAppBillingManager.QueryInAppBillingListener queryInAppBillingListener = new InAppBillingManager.QueryInAppBillingListener() {
                @Override
                public void onQueryDone(boolean have_subscriptions) {
                    if(!have_subscriptions){
                        Toast.makeText(SplashScreenActivity.this,getString(R.string.issue_store),Toast.LENGTH_LONG).show();
                    }
                    Intent intent = new Intent(SplashScreenActivity.this, CrossDJActivity.class);
                    startActivity(intent);
                    SplashScreenActivity.this.finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            };
            // The shared billing manager is created on first use with the application context, not
            // the activity.
            if(CrossDJApplication.iabManager == null){
                CrossDJApplication.iabManager = new InAppBillingManager(getApplicationContext());
            }
            CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(queryInAppBillingListener);
        } else {
            // The launch is posted to the Handler's queue instead of running inside manageActions.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashScreenActivity.this, CrossDJActivity.class);
                    startActivity(intent);
                    SplashScreenActivity.this.finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            });
        }
    }
}
