/*
 * Hosts the library drawer and the section fragment it shows, and finishes with a result that
 * carries the picked track and enough state to rebuild the same view next time. On a fresh start,
 * onCreate either shows the fragment named in the intent with its saved state, or leaves the
 * navigation fragment free to pick a section through onNavigationDrawerItemSelected. On recreation
 * it reuses the fragments the fragment manager restored and wires them to this activity again.
 * Every section change goes through showFragment, and every way out ends in finishWithResult,
 * which records the current fragment before finishing.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.fragments.concrete.CollectionNavigationFragment;
import com.evlevan.crossdj.fragments.concrete.FileExplorerFragment;
import com.evlevan.crossdj.fragments.concrete.HistoryFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;
import com.evlevan.crossdj.fragments.concrete.MyMixesFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudWelcomeFragment;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

/**
 * The library: a drawer of sections (local library, folder explorer, SoundCloud, history, my
 * mixes, close) and the section's fragment. A deck opens it for a result (request code = deck
 * index); a picked track comes back as "mediaInfoKey", with the browse state (fragmentState,
 * fragmentClassName, drawerItem) that reopens the library where it was left.
 */
public class CollectionActivity extends AppCompatActivity implements
        CollectionNavigationFragment.NavigationDrawerCallbacks, AbstractSongsFragment.ChangeFragmentListener {

    /** Unique ids of the tracks playing in automix, loaded on deck A and B, and already played. */
    public static String trackAutomixPlayingStr;
    public static String trackLoadedPlayerAStr;
    public static String trackLoadedPlayerBStr;
    public static Set<String> trackPlayed = new HashSet<>();

    /** The drawer's items, in the order of CollectionNavigationFragment's sections. */
    private static final int[] DRAWER_ITEMS = {R.id.nav_localLibrary, R.id.nav_folderExplorer,
            R.id.nav_soundcloud, R.id.nav_history, R.id.nav_myMixes};

    /**
     * Resource id of the drawer item whose section is showing. It is saved across recreation and
     * put in every result, even a cancel, so the caller can reopen on the same item. It starts
     * from the intent's value, or the local library when the extra is absent.
     */
    private int drawerItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        CollectionNavigationFragment navigationFragment;
        if (savedInstanceState != null) {
            // Recreated: the fragment manager has restored the drawer and the section it showed.
            drawerItem = savedInstanceState.getInt("drawerItem", R.id.nav_localLibrary);
            navigationFragment = (CollectionNavigationFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);
            // The restored section is already in the container, so the navigation fragment is told
            // not to select an item of its own.
            navigationFragment.setCallSelectItemOnActivityCreated(false);
            // The restored fragment is a new instance that this activity has not wired yet, so its
            // change-fragment listener is set again.
            if (currentFragment() instanceof AbstractSongsFragment) {
                ((AbstractSongsFragment<?>) currentFragment()).setChangeFragmentListener(this);
            }
        } else {
            // Fresh start: the caller may pass back drawerItem, fragmentClassName and
            // fragmentState from an earlier result of this activity.
            drawerItem = getIntent().getIntExtra("drawerItem", R.id.nav_localLibrary);
            navigationFragment = new CollectionNavigationFragment();
            String fragmentClassName = getIntent().getStringExtra("fragmentClassName");
            if (fragmentClassName != null) {
                // Reopens the library on the fragment and place it was left at.
                navigationFragment.setCallSelectItemOnActivityCreated(false);
                // Fragment.instantiate builds the class by name through its no-argument
                // constructor. The saved state has to be set before the fragment is added, which
                // is why setInitialSavedState comes before showFragment.
                Fragment fragment = Fragment.instantiate(this, fragmentClassName);
                Fragment.SavedState state = getIntent().getParcelableExtra("fragmentState");
                if (state != null) fragment.setInitialSavedState(state);
                showFragment(fragment);
            }
            // commitNow attaches the drawer fragment at once, before setUp is called on it below.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigation_drawer, navigationFragment).commitNow();
        }
        // Both branches meet here: setUp binds the drawer fragment to the activity's DrawerLayout.
        navigationFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // The application-wide billing manager may be null, and then no listener is registered.
        if (CrossDJApplication.iabManager != null) {
            CrossDJApplication.iabManager.registerOrCallQueryInventoryListener(new InventoryQueryListener(this));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the drawer item needs saving by hand; the fragment manager restores the fragments
        // themselves.
        outState.putInt("drawerItem", drawerItem);
    }

    @Override
    public boolean onNavigationDrawerItemSelected(int position) {
        // Positions 0 to 4 match DRAWER_ITEMS by index. For example, position 3 shows
        // HistoryFragment and stores R.id.nav_history. Any other position is the close entry: it
        // finishes with RESULT_CANCELED and returns false, leaving drawerItem unchanged.
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new LocalLibraryPagerFragment();
                break;
            case 1:
                fragment = new FileExplorerFragment();
                break;
            case 2:
                fragment = new SoundCloudWelcomeFragment();
                break;
            case 3:
                fragment = new HistoryFragment();
                break;
            case 4:
                fragment = new MyMixesFragment();
                break;
            default:
                // "Close library"
                finishWithResult(RESULT_CANCELED, null);
                return false;
        }
        drawerItem = DRAWER_ITEMS[position];
        showFragment(fragment);
        return true;
    }

    public void replaceFragment(Fragment fragment) {
        showFragment(fragment);
    }

    /**
     * commitAllowingStateLoss lets the swap run even after onSaveInstanceState. The cost is that
     * such a late change is not part of the saved state.
     */
    private void showFragment(Fragment fragment) {
        if (fragment instanceof AbstractSongsFragment) {
            ((AbstractSongsFragment<?>) fragment).setChangeFragmentListener(this);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private Fragment currentFragment() {
        // Null until a first section has been put in R.id.container.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onNeedToChangeFragment(Fragment oldFragment, Fragment newFragment, Fragment.SavedState fragmentOldSavedState) {
        if (fragmentOldSavedState != null) {
            // The old fragment's saved state, when one is given, seeds the new fragment before it
            // is added.
            newFragment.setInitialSavedState(fragmentOldSavedState);
        }
        showFragment(newFragment);
    }

    @Override
    public void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment) {
        // Only the visible fragment may set the action bar title; a fragment that has since been
        // replaced is ignored.
        if (fragment == currentFragment()) {
            fragment.generateTitleAndSubtitle(getSupportActionBar());
        }
    }

    /**
     * A track was picked in a list: it goes back to the deck that opened the library. The list it
     * came from is kept as the automix engine's last library description.
     */
    public void onMediaSelected(Fragment fragment, MediaInfo mediaInfo, LocalQueryMediaInfo localQueryMediaInfo,
                                String automixDescription) {
        // Only a pick from a local query updates the automix description. mediaInfo must then be
        // non-null, since its tmpQueueIndex is read.
        if (localQueryMediaInfo != null) {
            ((CrossDJApplication) getApplication()).automixEngine.getAutomixController()
                    .fillLastLibraryDescription(localQueryMediaInfo, mediaInfo.tmpQueueIndex);
        }
        finishWithResult(RESULT_OK, mediaInfo);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = currentFragment();
        // The fragment gets the first chance at back. If performBackOperation returns true, the
        // library stays open.
        if (fragment instanceof CrossFragmentInterface && ((CrossFragmentInterface) fragment).performBackOperation()) {
            return;
        }
        finishWithResult(RESULT_CANCELED, null);
    }

    private void finishWithResult(int resultCode, MediaInfo mediaInfo) {
        Intent result = new Intent();
        Fragment fragment = currentFragment();
        // saveFragmentInstanceState needs a fragment that is attached to this manager, hence the
        // isAdded check. Without a fragment, the result carries no fragment state or class name.
        if (fragment != null && fragment.isAdded()) {
            result.putExtra("fragmentState", getSupportFragmentManager().saveFragmentInstanceState(fragment));
            result.putExtra("fragmentClassName", fragment.getClass().getName());
        }
        result.putExtra("drawerItem", drawerItem);
        if (mediaInfo != null) {
            result.putExtra("mediaInfoKey", mediaInfo);
        }
        setResult(resultCode, result);
        finish();
        // A PlayerIdx of 0, which is also the default when the extra is absent, slides the library
        // out one way. Any other index slides it the opposite way.
        if (getIntent().getIntExtra("PlayerIdx", 0) == 0) {
            overridePendingTransition(R.anim.slide_in_right_no_fade, R.anim.slide_out_left_no_fade);
        } else {
            overridePendingTransition(R.anim.slide_in_left_no_fade, R.anim.slide_out_right_no_fade);
        }
    }

    /**
     * Billing query listener bound to a CollectionActivity; onQueryDone ignores its result and does
     * nothing.
     */
    static class InventoryQueryListener
    implements InAppBillingManager.QueryInAppBillingListener {
        final CollectionActivity activity;

        InventoryQueryListener(CollectionActivity collectionActivity) {
            this.activity = collectionActivity;
        }

        @Override
        public void onQueryDone(boolean success) {
        }
    }

    /**
     * Holds a CollectionActivity reference and offers an onComplete(Task) callback whose body is
     * empty.
     */
    static class TaskCompleteListener {
        final CollectionActivity activity;

        TaskCompleteListener(CollectionActivity collectionActivity) {
            this.activity = collectionActivity;
        }

        public void onComplete(Task task) {
        }
    }

    static class PromoteAppClickListener
    implements View.OnClickListener {
        /**
         * Click handler for an app-promotion dialog: the ok button opens the market details page
         * for the package named by appScheme. Every click closes the dialog.
         */
        final String appScheme;
        final AlertDialog promoteAppDialog;
        final CollectionActivity activity;
        final Bundle firebaseBundle;

        PromoteAppClickListener(CollectionActivity collectionActivity, String appScheme, Bundle bundle, AlertDialog alertDialog) {
            this.activity = collectionActivity;
            this.appScheme = appScheme;
            this.firebaseBundle = bundle;
            this.promoteAppDialog = alertDialog;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ok_btn) {
                // Any view other than ok_btn skips the store launch but still reaches the dismiss
                // below.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + this.appScheme));
                this.activity.startActivity(intent);
            }
            this.promoteAppDialog.dismiss();
        }
    }
}
