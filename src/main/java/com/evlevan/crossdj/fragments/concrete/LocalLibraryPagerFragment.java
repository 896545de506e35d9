/*
 * Hosts a five-page tabbed pager of playlist, song, album, artist and genre fragments. An inner
 * FragmentPagerAdapter creates these lazily and caches them in a fixed list. Back, navigation,
 * deck and selection commands are forwarded to whichever page is current. A page can swap itself
 * for another fragment through the shared change listener, which replaces the cached entry, runs a
 * child fragment transaction and has getItemPosition report the old fragment as gone. The adapter
 * saves and restores its cached pages through the child fragment manager, and the fragment keeps
 * the current page index in its instance state.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlevan.common.utils.Utils;
import com.evlevan.common.view.CrossViewPager;
import com.evlevan.common.widgets.PagerSlidingTabStrip;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class LocalLibraryPagerFragment extends Fragment implements CrossFragmentInterface {

    /**
     * Bundle key under which onSaveInstanceState stores the current page index.
     */
    private static final String PAGE_INDEX_KEY = "page_index";

    private CrossViewPager mLibraryPager;
    private CollectionViewPagerAdapter mPagerAdapter;

    /**
     * Sizes the adapter's page list and is returned by getCount. getItem and getPageTitle only
     * handle indexes 0 to 4, so changing this needs matching cases there.
     */
    public static final int PAGE_NUMBER = 5;

    public LocalLibraryPagerFragment() {
    }

    /**
     * mLibraryPager is set only in onCreateView, so these paging helpers may be called only after
     * the view exists.
     */
    public boolean pageRight() {
        return mLibraryPager.pageRight();
    }

    public boolean pageLeft() {
        return mLibraryPager.pageLeft();
    }

    public CrossViewPager getViewPager() {
        return mLibraryPager;
    }

    public FragmentPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library_pager, container, false);
        mLibraryPager = (CrossViewPager) rootView.findViewById(R.id.view_pager);
        // The large top margin is applied unless the app is not full and shouldDisplayAds returns
        // true; in that case the layout's margin is left as is.
        if (!InAppBillingManager.FULL_APP && InAppBillingManager.shouldDisplayAds()) {
            //nothing
        } else {
            ViewGroup.MarginLayoutParams vpLayoutParams = (ViewGroup.MarginLayoutParams) mLibraryPager.getLayoutParams();
            vpLayoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
        }

        mPagerAdapter = new CollectionViewPagerAdapter(getChildFragmentManager());
        mLibraryPager.setAdapter(mPagerAdapter);
        // Opens on the songs page (index 1) by default. The saved index is written in
        // onSaveInstanceState and read back here, falling back to the songs page when missing.
        int indexToSet = 1;
        if (savedInstanceState != null) {
            indexToSet = savedInstanceState.getInt(PAGE_INDEX_KEY, 1);
        }
        mLibraryPager.setCurrentItem(indexToSet);

        int marginDpInFloat = 4;
        // Converts 4 dp to pixels with the display density and truncates the result. At density
        // 2.0, for example, this gives an 8 px gap between pages.
        int marginPxNeeded = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDpInFloat,
                getResources().getDisplayMetrics());
        mLibraryPager.setPageMargin(marginPxNeeded);
        PagerSlidingTabStrip pagerSlidingTabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.pager_header);
        // The strip is bound after setAdapter, so the pager already has its five titled pages when
        // the strip reads it.
        pagerSlidingTabStrip.setViewPager(mLibraryPager);

        View fabBack = rootView.findViewById(R.id.FAB_back_btn);
        fabBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });

        // Before Lollipop the back button's background is tinted with the theme's colorAccent
        // using an ADD color filter. On Lollipop and later the background is left untouched.
        if (!Utils.hasLollipop()) {
            TypedValue outValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);
            int valueColor = outValue.data;

            Drawable fabBackgroundDrawable = fabBack.getBackground();
            fabBackgroundDrawable.setColorFilter(valueColor, PorterDuff.Mode.ADD);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Guards against state being saved before onCreateView has set the pager.
        if (mLibraryPager != null) {
            outState.putInt(PAGE_INDEX_KEY, mLibraryPager.getCurrentItem());
        }
    }

    @Override
    public boolean performBackOperation() {
        // getItem returns the cached page, creating it if needed, so each forwarder acts on the
        // fragment at the current index. If that page does not implement CrossFragmentInterface,
        // back reports false and the other commands do nothing.
        Fragment fragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (fragment instanceof CrossFragmentInterface) {
            return ((CrossFragmentInterface) fragment).performBackOperation();
        }
        return false;
    }

    @Override
    public void performNavigation(int navigation) {
        Fragment fragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (fragment instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) fragment).performNavigation(navigation);
        }
    }

    @Override
    public void performLoadInDeck(int deckPosition) {
        Fragment fragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (fragment instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) fragment).performLoadInDeck(deckPosition);
        }
    }

    @Override
    public void performSelection(int position) {
        Fragment fragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
        if (fragment instanceof CrossFragmentInterface) {
            ((CrossFragmentInterface) fragment).performSelection(position);
        }
    }

    @Override
    public void generateTitleAndSubtitle(ActionBar actionBar) {

    }

    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    /**
     * Given to every page the adapter creates or restores, and again to each replacement fragment,
     * so a chain of swaps keeps reporting back here.
     */
    AbstractSongsFragment.ChangeFragmentListener mChangeFragmentListener = new AbstractSongsFragment.ChangeFragmentListener() {
        @Override
        public void onNeedToChangeFragment(Fragment oldFragment, Fragment newFragment, Fragment.SavedState savedState) {
            if (newFragment instanceof AbstractSongsFragment) {
                AbstractSongsFragment fragment = (AbstractSongsFragment) newFragment;
                fragment.setChangeFragmentListener(this);
            }
            if (savedState != null) {
                // Initial saved state must be set before the fragment is added, which is why this
                // comes before setFragment.
                newFragment.setInitialSavedState(savedState);
            }
            // The replacement always takes the current page's slot. notifyDataSetChanged then
            // makes the pager call getItemPosition, which reports the replaced fragment as
            // POSITION_NONE.
            mPagerAdapter.setFragment(newFragment, mLibraryPager.getCurrentItem(), true);
            mPagerAdapter.notifyDataSetChanged();
        }

        @Override
        public void refreshTitleIfNeeded(AbstractSongsFragment<?> fragment) {
            // Only the page currently shown may rewrite the action bar title, and nothing happens
            // while detached.
            if (getActivity() == null) return;
            Fragment currentFragment = mPagerAdapter.getItem(mLibraryPager.getCurrentItem());
            if (currentFragment == fragment) {
                fragment.generateTitleAndSubtitle(((AppCompatActivity) getActivity()).getSupportActionBar());
            }
        }
    };

    /**
     * Keeps its own per-slot list of page fragments, so getItem returns the same instance on every
     * call and a slot can be given a replacement fragment.
     */
    private class CollectionViewPagerAdapter extends FragmentPagerAdapter {

        private Fragment mCurrentFragment = null;
        /**
         * Passed as arguments to a page only when restoredPosition equals that page's index.
         */
        private Bundle fragmentState = new Bundle();
        private ArrayList<AbstractSongsFragment<?>> fragmentPages;
        /**
         * Set by setFragment and consumed once by getItemPosition.
         */
        private Fragment fragmentToBeInvalidated = null;
        /**
         * Integer.MIN_VALUE matches no page index and means no pending restore. getItem resets it
         * after use, so the arguments go to one page at most.
         */
        int restoredPosition = Integer.MIN_VALUE;

        public CollectionViewPagerAdapter(FragmentManager fm) {
            super(fm);
            // The list is filled with nulls because capacity alone creates no elements, and
            // set(position) needs an existing element for every index 0 to 4.
            fragmentPages = new ArrayList<>(PAGE_NUMBER);
            for (int i = 0; i < PAGE_NUMBER; i++) {
                fragmentPages.add(null);
            }
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            Fragment fragment = (Fragment) object;
            // The pager calls setPrimaryItem repeatedly, so the title is regenerated only when the
            // primary fragment actually changes.
            if (fragment != mCurrentFragment) {
                if (fragment != null && fragment instanceof CrossFragmentInterface) {
                    ((CrossFragmentInterface) fragment).generateTitleAndSubtitle(getActionBar());
                }
                mCurrentFragment = fragment;
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment storedFragment = fragmentPages.get(position);

            if (storedFragment != null) {
                return storedFragment;
            } else {
                Fragment fragment = null;

                // Maps positions in order: 0 playlists, 1 songs, 2 albums, 3 artists, 4 genres.
                // When the pending restore index matches, fragmentState becomes the new fragment's
                // arguments and the marker resets.
                switch (position) {
                    case 0:
                        if (restoredPosition == position) {
                            PlaylistsFragment tempOriginFragment = new PlaylistsFragment();
                            fragment = tempOriginFragment;
                            fragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            fragment = new PlaylistsFragment();
                        }
                        break;
                    case 1:
                        SongsFragment destinationFragment = new SongsFragment();
                        fragment = destinationFragment;
                        if (restoredPosition == position) {
                            fragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        }
                        break;
                    case 2:
                        if (restoredPosition == position) {
                            AlbumsFragment thirdFragment = new AlbumsFragment();
                            fragment = thirdFragment;
                            fragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            fragment = new AlbumsFragment();
                        }
                        break;
                    case 3:
                        if (restoredPosition == position) {
                            ArtistsFragment fourthFragment = new ArtistsFragment();
                            fragment = fourthFragment;
                            fragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            fragment = new ArtistsFragment();
                        }
                        break;
                    case 4:
                        if (restoredPosition == position) {
                            GenresFragment fifthFragment = new GenresFragment();
                            fifthFragment = new GenresFragment();
                            fragment = fifthFragment;
                            fragment.setArguments(fragmentState);
                            restoredPosition = Integer.MIN_VALUE;
                        } else {
                            fragment = new GenresFragment();
                        }
                        break;
                }

                // The cast requires every page class to extend AbstractSongsFragment.
                AbstractSongsFragment<?> fragmentAbstractSong = ((AbstractSongsFragment<?>) fragment);
                fragmentAbstractSong.setChangeFragmentListener(mChangeFragmentListener);

                // Cached so later calls, including the outer forwarders, get this same instance
                // instead of a new one.
                fragmentPages.set(position, fragmentAbstractSong);

                return fragment;
            }
        }

        @Override
        public Parcelable saveState() {
            // Each created page is stored as a fragment reference under "fragmentPage" plus its
            // index, and empty slots are skipped. restoreState reads these keys back into the same
            // slots.
            Bundle savedState = new Bundle();
            FragmentManager fragmentManager = getChildFragmentManager();
            for (int i = 0; i < fragmentPages.size(); i++) {
                AbstractSongsFragment fragmentToSave = fragmentPages.get(i);
                if (fragmentToSave != null) {
                    fragmentManager.putFragment(savedState, "fragmentPage" + i, fragmentToSave);
                }
            }
            return savedState;
        }

        @Override
        public void restoreState(Parcelable parcelableToRestore, ClassLoader classLoader) {
            if (parcelableToRestore != null) {
                Bundle bundle = (Bundle) parcelableToRestore;
                // The class loader must be set before the bundle's contents are read back.
                bundle.setClassLoader(classLoader);
                FragmentManager fragmentManager = getChildFragmentManager();
                Iterator<String> keys = bundle.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith("fragmentPage")) {
                        // The slot index is parsed from the key's suffix. For example,
                        // "fragmentPage3" yields 3, and the resolved fragment goes into slot 3
                        // with the shared listener attached again.
                        int indexFragment = Integer.parseInt(key.substring("fragmentPage".length()));
                        AbstractSongsFragment fragmentLoaded = (AbstractSongsFragment) fragmentManager.getFragment(bundle, key);
                        if (fragmentLoaded != null) {
                            // Restored pages start with their menu hidden; FragmentPagerAdapter's
                            // setPrimaryItem shows the menu of whichever page becomes primary.
                            fragmentLoaded.setMenuVisibility(false);
                            fragmentPages.set(indexFragment, fragmentLoaded);
                            fragmentLoaded.setChangeFragmentListener(mChangeFragmentListener);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // One-shot: the replaced fragment is reported as POSITION_NONE once so the pager drops
            // it. The field is then cleared so later calls fall back to the default answer.
            if (object == fragmentToBeInvalidated) {
                fragmentToBeInvalidated = null;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return PAGE_NUMBER;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem; any other index falls back to the
            // superclass.
            switch (position) {
                case 0:
                    return getString(R.string.playlists);
                case 1:
                    return getString(R.string.songs);
                case 2:
                    return getString(R.string.albums);
                case 3:
                    return getString(R.string.artists);
                case 4:
                    return getString(R.string.genres);
            }
            return super.getPageTitle(position);
        }

        private ActionBar getActionBar() {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }

        /**
         * When updateUI is true the slot must already hold a fragment, since its tag is read. The
         * new fragment is added to the pager container under the old fragment's tag, so
         * FragmentPagerAdapter's tag lookup finds it for this page, and the old one is removed in
         * the same transaction. executePendingTransactions applies the change at once, before the
         * caller's notifyDataSetChanged. commitAllowingStateLoss lets it run even after state has
         * been saved.
         */
        public void setFragment(Fragment fragment, int pagerIndex, boolean updateUI) {
            fragmentToBeInvalidated = fragmentPages.get(pagerIndex);
            fragmentPages.set(pagerIndex, (AbstractSongsFragment<?>) fragment);
            if (updateUI) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.view_pager, fragment, fragmentToBeInvalidated.getTag());
                ft.remove(fragmentToBeInvalidated);
                ft.commitAllowingStateLoss();
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }
}
