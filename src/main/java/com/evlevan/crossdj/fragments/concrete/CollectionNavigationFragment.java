/*
 * Runs a navigation drawer whose list holds six fixed section labels and reports the picked
 * position to the host activity, which must implement NavigationDrawerCallbacks. onCreate restores
 * the last selected position and builds the adapter, and onCreateView binds that adapter to the
 * inflated list. The host calls setUp with its drawer layout to create the drawer toggle that
 * onOptionsItemSelected relies on. selectItem closes the drawer and lets the callback's return
 * value decide whether the new position becomes the checked one. onActivityCreated runs selectItem
 * once for the saved position unless told not to.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evlevan.crossdj.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public final class CollectionNavigationFragment extends Fragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        boolean onNavigationDrawerItemSelected(int position);
    }

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    /**
     * The view that closeDrawer is called with, looked up in the activity by id in setUp.
     */
    private View mFragmentContainerView;

    /**
     * Restored from saved state in onCreate and written back in onSaveInstanceState, so the
     * checked row survives recreation.
     */
    private int mCurrentSelectedPosition = 0;
    /**
     * Cleared through setCallSelectItemOnActivityCreated when the host does not want the automatic
     * initial selection.
     */
    private boolean mNeedToSelectItemOnActivityCreated = true;

    private NavigationDrawerCallbacks mCallbacks;
    private ArrayAdapter<String> mNavigationDrawerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }

        // List order fixes what each position means to the callback: 0 is the local library and 5
        // closes the library.
        List<String> sectionsLabel = new ArrayList<>();
        sectionsLabel.add(getString(R.string.local_library));
        sectionsLabel.add(getString(R.string.folder_explorer));
        sectionsLabel.add("SoundCloud");
        sectionsLabel.add(getString(R.string.history));
        sectionsLabel.add(getString(R.string.my_mixes));
        sectionsLabel.add(getString(R.string.close_library));

        // Set up the drawer.
        mNavigationDrawerAdapter = new ArrayAdapter<>(
                getActionBar().getThemedContext(),
                android.R.layout.simple_list_item_1,
                sectionsLabel
        );
    }

    /**
     * If the user is on row 0, taps row 3 and the callback returns false, row 0 stays checked.
     * With shouldOpenFragment false, the current row is re-checked without asking for a change.
     */
    public void selectItem(int position, boolean shouldOpenFragment) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        boolean isDrawerCompletelyClosed = true;
        if (mCallbacks != null) {
            // With no callback attached, the new position is accepted as if the drawer had fully
            // closed.
            isDrawerCompletelyClosed = mCallbacks.onNavigationDrawerItemSelected(position);
        }
        if (mDrawerListView != null) {
            if (shouldOpenFragment) {
                if (isDrawerCompletelyClosed) {
                    mCurrentSelectedPosition = position;
                }
                mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
            } else {
                mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
            }
        }
    }

    public void setCallSelectItemOnActivityCreated(boolean needToSelectItemOnActivityCreated) {
        mNeedToSelectItemOnActivityCreated = needToSelectItemOnActivityCreated;
    }

    /**
     * Needs an attached activity; until it runs, mDrawerLayout and mDrawerToggle are null.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.string.open_navigation,    /* "open drawer" description for accessibility */
                R.string.close_navigation    /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can settle after the fragment is removed, when getActivity would be
                // null.
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Posting defers syncState until the drawer layout has been processed, so the home
        // indicator matches the drawer's restored state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position, true);
            }
        });

        mDrawerListView.setAdapter(mNavigationDrawerAdapter);
        // Re-checks the restored row, since the list view is recreated with the fragment's view.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
        return mDrawerListView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Turns a host that does not implement the interface into a clear error at attach
            // time.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection made after detaching does not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button presses that open or close the drawer first. Any other
        // item falls through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Reports the saved position to the host once at start-up, unless the host turned this
        // off.
        if (mNeedToSelectItemOnActivityCreated) {
            selectItem(mCurrentSelectedPosition, true);
        }
    }

    private ActionBar getActionBar() {
        // Throws ClassCastException if the host is not an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
}
