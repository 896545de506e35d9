/*
 * Lets the user pick an upload service from a list, shown in a side drawer on phones, and shows
 * either that service's login fragment or a share fragment, depending on whether remote media
 * holds auth info for it. The mix details come in through the "mix_infos" intent extra. Without
 * that extra the activity relaunches the app and finishes. onStart registers this activity as the
 * static DjMixJuce URL handler, restores the saved list position and shows that service through
 * onItemClick and manageFragmentBehaviour; onStop unregisters it and saves the position. For
 * authentication, handleURL opens a browser, the returning URI arrives in onNewIntent, and a
 * successful result re-runs the fragment choice for the current service.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;

import java.util.List;

public class ShareActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, DjMixJuce.UrlHandler {
    /**
     * Key under which the chosen service name is put into the mix bundle given to ShareFragment.
     */
    public static final String UPLOAD_SERVICE_KEY = "upload_service";
    /**
     * Preference key for the selected list position; it is written in onStop and read back in
     * onStart.
     */
    public static final String UPLOAD_SERVICE_INDEX_KEY = "upload_service_index";

    /**
     * Service whose fragment is on screen. It is set at the end of manageFragmentBehaviour and
     * reused by onNewIntent to refresh the screen after browser authentication.
     */
    private DjMixRemoteMedia.RemoteServices mCurrentService = DjMixRemoteMedia.RemoteServices.MIXCLOUD;
    /**
     * The same Bundle instance is changed (the service name is added) and passed as arguments to
     * every ShareFragment created here.
     */
    private Bundle                          mMixInfos;
    private UploadServiceAdapter            mUploadAdapter;
    /**
     * Set only by constructPhoneLayout, so a null value means the tablet layout; each use is
     * null-checked for that reason.
     */
    private ActionBarDrawerToggle           mDrawerToggle;
    /**
     * Has the form "<SERVICE>::logged" or "<SERVICE>::login" and is empty until the first fragment
     * is shown.
     */
    private String                          mCurrentFragmentTag;
    /**
     * Default position when no saved preference exists. For example, on a first run onStart keeps
     * 1 and shows adapter item 1.
     */
    private int                             mCurrentIndex = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        // Tablet layouts have no drawer, so mDrawerToggle stays null on them.
        if (!getResources().getBoolean(R.bool.isLayoutTablet)) {
            constructPhoneLayout();
        }


        ListView listUserMixes = (ListView) findViewById(R.id.listUploadServices);
        listUserMixes.setOnItemClickListener(this);
        mUploadAdapter = new UploadServiceAdapter(this);
        listUserMixes.setAdapter(mUploadAdapter);

        mMixInfos = getIntent().getBundleExtra("mix_infos");
        if (null == mMixInfos) {
            //the activity wasn't open using a specific intent (by clicking on a notification for example)
            // the subactivity need the file we want to upload, so go back.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            // Clears the task so the relaunched entry screen does not sit on top of an unusable
            // share screen.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This only sets which row is highlighted; the fragment actually shown comes from the
        // stored index in onStart, which also sets the highlight again.
        String lastService = prefs.getString("last_upload_service", DjMixRemoteMedia.RemoteServices.MIXCLOUD.name());
        // Stops at the first match; if no service name matches, no row is selected here.
        for (int i = 0; i < mUploadAdapter.getCount(); i++) {
            if (lastService.equals(mUploadAdapter.getItem(i).uploadService.name())) {
                mUploadAdapter.setSelected(i);
                break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Clears the static handler only if it still points here, so a handler registered later by
        // another instance is left in place.
        if (DjMixJuce.urlHandler == this) {
            DjMixJuce.urlHandler = null;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Saved so the next onStart reopens the same service.
        editor.putInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Static registration: the native side calls handleURL on whichever activity registered
        // last.
        DjMixJuce.urlHandler = this;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mCurrentIndex = prefs.getInt(UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex);

        // Passes null for the parent and view, which onItemClick never reads; this shows the
        // fragment and highlights the row for the restored position.
        onItemClick(null, null, mCurrentIndex, 0); //default upload service
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void constructPhoneLayout() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,// nav menu toggle icon
                R.string.open_drawer, R.string.close_drawer // nav drawer open - description for accessibility
        );
        drawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        final Uri uri = intent.getData();
        // Returns without feedback when the intent has no data URI or no mix session exists.
        if (uri == null) return;
        if (MixSession.getDjMixInstance() == null) return;

        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Hands the returned URI to remote media off the UI thread; true is treated as a
                // completed connection.
                return MixSession.getDjMixInstance().remoteMedia().anotherInstanceStarted(uri.toString());
            }

            @Override
            protected void onPostExecute(Boolean connected) {
                if (progressDialog != null) progressDialog.dismiss();
                if (connected) {
                    // If auth info is now stored, the tag check selects the "::logged" share
                    // fragment instead of the login one.
                    manageFragmentBehaviour(mCurrentService);
                }
            }
        }.execute();
    }

    public void manageFragmentBehaviour(DjMixRemoteMedia.RemoteServices which) {
        if (MixSession.getDjMixInstance() == null) return;
        boolean hasAuth = MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(which);
        FragmentManager fragmentMan = getSupportFragmentManager();

        if (!TextUtils.isEmpty(mCurrentFragmentTag)) {
            // && binds tighter than ||, so this returns when the shown tag already matches the
            // auth state. For example, MIXCLOUD with auth and tag "MIXCLOUD::logged" leaves
            // everything as is.
            if (hasAuth && TextUtils.equals(mCurrentFragmentTag, which.name() + "::logged") || !hasAuth && TextUtils.equals(mCurrentFragmentTag, which.name() + "::login")) {
                return;
            }

            Fragment currentFragment = fragmentMan.findFragmentByTag(mCurrentFragmentTag);
            //when we switch fragments two possibility exists :
            // 1 - never logged on the new network so we have to add the login fragmentTransaction layout_phone
            // 2 - was already logged so we add the share fragmentTransaction layout_phone
            if (null != currentFragment) {
                // Detached rather than removed, so the instance stays in the manager under its tag
                // and a later switch back can reattach it.
                fragmentMan.beginTransaction().detach(currentFragment).commit();
            }
        }

        Fragment newFragment;

        if (hasAuth) {
            mCurrentFragmentTag = which.name() + "::logged";
            newFragment = fragmentMan.findFragmentByTag(mCurrentFragmentTag);
            if (null == newFragment) {
                // ShareFragment reads the service name from its arguments under
                // UPLOAD_SERVICE_KEY.
                mMixInfos.putString(UPLOAD_SERVICE_KEY, which.name());
                newFragment = Fragment.instantiate(this, ShareFragment.class.getName(), mMixInfos);
                fragmentMan.beginTransaction().add(R.id.share_frame_layout, newFragment, mCurrentFragmentTag).commit();
            } else if (newFragment.isDetached()) {
                fragmentMan.beginTransaction().attach(newFragment).commit();
            }
        } else {
            mCurrentFragmentTag = which.name() + "::login";

            String fragmentClass = null;
            // Only MIXCLOUD and SOUNDCLOUD are mapped to a login fragment class.
            switch (which) {
                case MIXCLOUD:
                    fragmentClass = MixCloudLoginFragment.class.getName();
                    break;
                case SOUNDCLOUD:
                    fragmentClass = SoundCloudUploadLoginFragment.class.getName();
                    break;
            }

            newFragment = fragmentMan.findFragmentByTag(mCurrentFragmentTag);
            if (null == newFragment) {
                // Login fragments are created without arguments.
                Bundle extras = null;

                newFragment = Fragment.instantiate(this, fragmentClass, extras);
                fragmentMan.beginTransaction().add(R.id.share_frame_layout, newFragment, mCurrentFragmentTag).commit();
            } else if (newFragment.isDetached()) {
                fragmentMan.beginTransaction().attach(newFragment).commit();
            }
        }

        // Updated after the transactions are committed, so onNewIntent refreshes the service just
        // shown.
        mCurrentService = which;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DjMixRemoteMedia.RemoteServices service = mUploadAdapter.getItem(position).uploadService;
        mCurrentIndex = position;
        manageFragmentBehaviour(service);

        // The row is highlighted after the fragment switch, both for taps and for the call from
        // onStart.
        mUploadAdapter.setSelected(position);

        // A drawer exists only in the phone layout, which is the layout that sets mDrawerToggle.
        if (mDrawerToggle != null) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout);
            drawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the affected devices the menu key-down is consumed, and onKeyUp opens the options
        // menu directly instead of letting the framework handle the key.
        if (mightCrash(keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private boolean mightCrash(int keyCode) {
        // The brand is compared case-insensitively and the check applies only up to API level
        // JELLY_BEAN.
        return KeyEvent.KEYCODE_MENU == keyCode && "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
        //TODO : find a better crash fix or find why it crash in JB and LG devices on activities with action bar
    }

    /**
     * background URL handler defined on the C++ side : each time we got a url given to first use,
     * this method is called to open a web browser to handle the authentication process
     */
    @Override
    public void handleURL(String url) {
        // Without a session or remote media there is nowhere to record the request, so the URL is
        // ignored.
        if (DjMixSession.getInstance() == null) {
            return;
        }
        if (DjMixSession.getInstance().remoteMedia() == null) {
            return;
        }
        DjMixSession.getInstance().remoteMedia().handleUrlFromActivityId = 1;
        // getbrowser
        Intent BrowserIntent = new Intent(Intent.ACTION_VIEW);
        // This probe web URL is used only to ask which activities handle web view intents; once a
        // handler is picked, the data is replaced by the real url.
        BrowserIntent.setData(Uri.parse("http://www.google.com"));
        BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        List<ResolveInfo> browsers = getPackageManager().queryIntentActivities(BrowserIntent, 0);
        boolean found = false;
        // An entry flagged isDefault is preferred; otherwise the first resolved browser is used;
        // if there are none, a plain view intent lets the system choose.
        for (ResolveInfo info : browsers) {
            if (info.isDefault) {
                BrowserIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                BrowserIntent.setData(Uri.parse(url));
                found = true;
                break;
            }
        }
        if (!found && browsers.size() > 0) {
            ResolveInfo info = browsers.get(0);
            BrowserIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            BrowserIntent.setData(Uri.parse(url));
            found = true;

        }
        if (!found) {
            // This fallback intent is built fresh, so it does not carry FLAG_ACTIVITY_NO_HISTORY.
            BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        }

        // verify it resolves
        PackageManager packageManager = getPackageManager();
        // resolveActivity returns null when nothing can handle the intent; a toast is shown then,
        // because startActivity would throw ActivityNotFoundException.
        ComponentName activity = BrowserIntent.resolveActivity(packageManager);

        if (activity != null) {
            startActivity(BrowserIntent);
        } else {
            Toast.makeText(ShareActivity.this, R.string.issue_handle_url, Toast.LENGTH_LONG).show();
        }
    }
}
