/*
 * Base class for screens that load rows through a loader and show them in a recycler view, with
 * search, sort, analysis and automix actions in the options menu that can each be switched off.
 * onCreate reads the title, content URI, parent state and search text from the arguments and then
 * from saved state, reads the sort column and direction from default shared preferences, and
 * creates the adapter; onActivityCreated then starts the content loader. A changed search text or
 * sort choice restarts that same loader with null args, so subclasses' loader callbacks must read
 * mFilterText, mSortColumns, mSortColumnIndex and mAscendantOrder themselves. Back navigation
 * rebuilds a parent fragment from a class name and saved state through ChangeFragmentListener.
 */
package com.evlevan.crossdj.fragments.generic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.view.fastscroller.VerticalRecyclerViewFastScroller;
import com.evlevan.common.widgets.ContextMenuReyclerView;
import com.evlevan.crossdj.AnalysisActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossFragmentInterface;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.drawable.ArrowPopupDrawable;

/**
 * D is the loader's result type. Subclasses supply the main view, adapter, sort columns,
 * preference names, default URI and search hint. The base onLoadFinished never hands D to the
 * adapter.
 */
public abstract class AbstractSongsFragment<D> extends RecyclerViewFragment
        implements LoaderManager.LoaderCallbacks<D>, CrossFragmentInterface {

    /**
     * Read from both the arguments and the saved state in onCreate, and written back in
     * onSaveInstanceState.
     */
    public static final String CONTENT_URI_KEY = "content_uri";
    private static final String MOPUB_AD_UNIT_ID = "YOUR_MOPUB_AD_UNIT_ID";
    public static final String PARENT_CONTENT_URI_KEY = "parent_content_uri";
    /**
     * Written to saved state only together with PARENT_CLASS_NAME, and only when both have a
     * value.
     */
    public static final String PARENT_SAVED_STATE_KEY = "parent_saved_state";
    public static final String PARENT_CLASS_NAME = "parent_class_name";
    /**
     * Holds the search text. It is saved only when non-empty, so an empty search is not restored.
     */
    public static final String QUERY = "search_query";

    /**
     * Registered in onRecyclerViewCreated and removed in onDestroyView. It forwards every
     * scroll-state change to onRecyclerViewScrollStateChanged.
     */
    private AbstractSongsFragment<D>.RecyclerScrollListener mRecyclerScrollListener
            = new RecyclerScrollListener();
    /**
     * When set, it takes over title refresh and is required for performBackOperation to replace
     * this fragment.
     */
    protected ChangeFragmentListener mChangeFragmentListener;
    /**
     * Kept so a second tap does not open another popup while one is showing, and so onDestroyView
     * can dismiss it.
     */
    protected Dialog mSortPopupDialog;
    protected String mTitle = "";
    protected String mSubtitle = "";
    protected SearchView mSearchView;
    /**
     * Looked up in handleSectionIndexer. It stays null if the layout has no fast-scroll view.
     */
    protected VerticalRecyclerViewFastScroller mFastScroller = null;
    /**
     * These option flags all default to true and are read when the menu is built, when items are
     * selected and when the fast scroller is set up. Subclasses must clear them before those
     * points to take effect.
     */
    protected boolean mHasAutomixOptions = true;
    protected boolean mHasAnalysisOptions = true;
    protected boolean mHasSortOrderOptions = true;
    protected boolean mHasSearchOptions = true;
    protected boolean mHasFastScrollerOptions = true;
    /**
     * Filled lazily from getSortColumns, in onCreate or again in onCreateOptionsMenu if still
     * null.
     */
    protected SortColumnItem[] mSortColumns = null;
    /**
     * Index into mSortColumns, restored from preferences. onCreateOptionsMenu resets it to 0 when
     * out of range, for example a stored 5 with only 4 columns.
     */
    protected int mSortColumnIndex = 0;
    protected boolean mAscendantOrder = true;
    /**
     * Replaced in onCreate by getDefaultContentUri, so this initial value is only seen before
     * onCreate.
     */
    protected Uri mContentUri = CrossMediaStore.Collection.CONTENT_URI;
    /**
     * Null or empty both mean no filter. manageTextChange treats the two as equal.
     */
    protected String mFilterText = null;
    protected String mParentClassName;
    protected Fragment.SavedState mParentSavedState;

    /**
     * Typing and submitting both go through manageTextChange, so a submit of unchanged text does
     * not reload.
     */
    protected SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return manageTextChange(s);
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            return manageTextChange(s);
        }
    };

    /**
     * Returns true only when the loader was restarted. Example: from null to "" does nothing
     * because both are empty; from "ab" to "abc" stores "abc" and restarts the loader. The new
     * text is kept only in mFilterText, since restartLoader gets null args.
     */
    private boolean manageTextChange(String newFilter) {
        if (getActivity() == null) {
            return false;
        }

        // Needed because TextUtils.equals(null, "") is false; without it, clearing an empty box
        // would trigger a pointless reload.
        boolean bothEmpty = TextUtils.isEmpty(mFilterText) && TextUtils.isEmpty(newFilter);

        if (!TextUtils.equals(newFilter, mFilterText) && !bothEmpty) {
            mFilterText = newFilter;
            getLoaderManager().restartLoader(R.id.loader_content, null, this);
            return true;
        } else {
            return false;
        }
    }

    public void setChangeFragmentListener(AbstractSongsFragment.ChangeFragmentListener changeFragmentListener) {
        mChangeFragmentListener = changeFragmentListener;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removes the listeners added in onRecyclerViewCreated and handleSectionIndexer before the
        // superclass tears the view down.
        getRecyclerView().removeOnScrollListener(mRecyclerScrollListener);
        if (mFastScroller != null) {
            getRecyclerView().removeOnScrollListener(mFastScroller.getOnScrollListener());
        }
        super.onDestroyView();
        // The SearchView belongs to the menu and can outlive this view, so its callback into this
        // fragment is cut here.
        if (mSearchView != null) {
            mSearchView.setOnQueryTextListener(null);
        }

        // The popup was placed relative to views that are now gone, so it is closed with them.
        if (mSortPopupDialog != null) {
            if (mSortPopupDialog.isShowing()) {
                mSortPopupDialog.dismiss();
            }
        }

    }

    /**
     * Takes effect the next time the options menu is built or an item is selected.
     */
    protected void setHasAnalysisOptions(boolean hasAnalysisOptions) {
        mHasAnalysisOptions = hasAnalysisOptions;
    }

    protected void setHasAutomixOptions(boolean hasAutomixOptions) {
        mHasAutomixOptions = hasAutomixOptions;
    }

    protected void setHasSortOrderOptions(boolean hasSortOrderOptions) {
        mHasSortOrderOptions = hasSortOrderOptions;
    }

    protected void setHasSearchOptions(boolean hasSearchOptions) {
        mHasSearchOptions = hasSearchOptions;
    }

    protected void setHasFastScrollerOptions(boolean hasFastScrollerOptions) {
        mHasFastScrollerOptions = hasFastScrollerOptions;
    }

    /**
     * Builds a dialog under the sort action view, with an arrow drawn toward the anchor's center.
     * mSortColumns must be non-null; onCreateOptionsMenu only installs this click handler after
     * checking that.
     */
    private void displaySortOrderPopupWindow(View v) {
        if (mSortPopupDialog != null && mSortPopupDialog.isShowing()) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getActivity()
                .getSystemService(FragmentActivity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.menu_sort_view, (ViewGroup) getView(), false);

        final ListView mSortChoice = (ListView) popupView.findViewById(R.id.sortChoice);
        // The theme's colorPrimary marks the current column, falling back to white if the
        // attribute is missing.
        int[] attrs = {R.attr.colorPrimary};
        TypedArray typedArray = getActivity().obtainStyledAttributes(attrs);
        final int colorSelected = typedArray.getColor(0, Color.WHITE);
        typedArray.recycle();
        final ArrayAdapter<SortColumnItem> sortColumnAdapter = new ArrayAdapter<SortColumnItem>(getActivity(),
                R.layout.centered_list, R.id.itemName, mSortColumns) {

            // ArrayAdapter resets the text from SortColumnItem.toString on each bind, so the arrow
            // appended to the selected row does not stay on recycled rows.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewGroup viewGroup = (ViewGroup) super.getView(position, convertView, parent);
                // Relies on the item's text view being the first child of the centered_list root.
                TextView tv = (TextView) viewGroup.getChildAt(0);
                if (position == mSortColumnIndex) {
                    tv.setTextColor(colorSelected);
                    tv.setText(mSortColumns[position] + (mAscendantOrder ? " ↑" : " ↓"));
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                return viewGroup;
            }
        };
        mSortChoice.setAdapter(sortColumnAdapter);
        // Width is always the popup dimension. Height is fixed to that same size only with 5 or
        // more columns, so longer lists scroll while shorter ones wrap their rows.
        int width, height;
        ViewGroup.LayoutParams layoutParams = mSortChoice.getLayoutParams();
        int minimumWidthPopup = getActivity().getResources().getDimensionPixelSize(R.dimen.sort_order_popup_size);
        int maxHeightPopup = minimumWidthPopup;
        if (mSortColumns.length >= 5) {
            height = maxHeightPopup;
            layoutParams.height = height;
        }
        width = minimumWidthPopup;
        mSortPopupDialog = new Dialog(getActivity(), R.style.CrossDJDialog_SortPopup);
        mSortPopupDialog.setContentView(popupView);

        // rightCenterDifference is the distance from the anchor's center to its parent's right
        // edge, capped at the configured offset. Example: parent width 1080, anchor right 1000 and
        // width 100 gives a center of 950 and a difference of 130. With a cap of 150 the offset is
        // 130, and a 300-wide popup puts the arrow at 170.
        View realParent = (View) v.getParent();
        int maxRightCenterDifference = getResources().getDimensionPixelSize(R.dimen.sort_order_popup_x_offset);
        int rightCenterDifference = realParent.getWidth() - (v.getRight() - v.getWidth() / 2);
        int realXOffset = maxRightCenterDifference;
        if (rightCenterDifference < maxRightCenterDifference) {
            realXOffset = rightCenterDifference;
        }
        int centerForArrowInPopup = width - realXOffset;

        // The background draws the arrow at centerForArrowInPopup, measured from the popup's left
        // edge.
        popupView.setBackground(getPopupBackground(centerForArrowInPopup));

        // START|TOP gravity makes wmlp.x and wmlp.y offsets from the top-left of the screen area.
        mSortPopupDialog.getWindow().setGravity(Gravity.START | Gravity.TOP);
        mSortPopupDialog.setCanceledOnTouchOutside(true);

        // Tapping the current column flips the direction; tapping another keeps it. Example:
        // column 1 ascending, tap 1 gives 1 descending, then tap 2 gives 2 descending.
        mSortChoice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean newAscendantOrder = mAscendantOrder;
                if (position == mSortColumnIndex) {
                    newAscendantOrder = !newAscendantOrder;
                }
                AbstractSongsFragment.this.onSortChanged(position, newAscendantOrder);
                // Redraws the rows so the highlight and arrow move. The popup stays open.
                sortColumnAdapter.notifyDataSetChanged();
            }
        });

        WindowManager.LayoutParams wmlp = mSortPopupDialog.getWindow().getAttributes();
        // Places the popup's top at the anchor's bottom edge, as measured in its parent.
        wmlp.y = (int) (v.getY() + v.getHeight());
        // Matches the anchor center to the arrow. In the example above, with left 900 and width
        // 100, x is the parent x plus 780, and 780 plus 170 lands on 950.
        wmlp.x = (int) (realParent.getX() + v.getLeft() + v.getWidth() / 2 - centerForArrowInPopup);
        wmlp.width = width;
        wmlp.format = PixelFormat.TRANSLUCENT;
        wmlp.windowAnimations = android.R.style.Animation_Dialog;

        mSortPopupDialog.show();
    }

    /**
     * columnDBName is not read in this class. toString supplies the label the popup adapter shows.
     */
    public static class SortColumnItem {
        public String columnDBName;
        public String columnPresentableNameIndex;

        @Override
        public String toString() {
            return columnPresentableNameIndex;
        }
    }

    /**
     * Updates the fields, saves both preferences, then rebuilds the menu so the sort label shows
     * the new column and arrow, and finally reloads. Callers must be attached, since getActivity
     * is used without a check.
     */
    public void onSortChanged(int columnIndex, boolean isAscendingOrder) {
        mAscendantOrder = isAscendingOrder;
        mSortColumnIndex = columnIndex;
        saveOrientationOrder(mAscendantOrder ? "ASC" : "DESC");
        saveSortColumnIndex(mSortColumnIndex);
        getActivity().invalidateOptionsMenu();
        getLoaderManager().restartLoader(R.id.loader_content, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate through retrieveInfoFromBundle, after the arguments, so these
        // values win on recreation.
        outState.putParcelable(CONTENT_URI_KEY, mContentUri);
        if (!TextUtils.isEmpty(mParentClassName) && mParentSavedState != null) {
            outState.putString(PARENT_CLASS_NAME, mParentClassName);
            outState.putParcelable(PARENT_SAVED_STATE_KEY, mParentSavedState);
        }
        if (!TextUtils.isEmpty(mFilterText)) {
            outState.putString(QUERY, mFilterText);
        }
    }

    /**
     * Assumes an AppCompatActivity host. The cast fails for any other host, and it needs an
     * attached activity.
     */
    protected android.support.v7.app.ActionBar getActionBar() {
        android.support.v7.app.AppCompatActivity baseActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        return baseActivity.getSupportActionBar();
    }

    /**
     * Does nothing while detached or without an action bar. Otherwise the listener decides the
     * title, or this fragment's own fields are used.
     */
    protected void onActionBarTitleChanged() {
        Activity activity;
        android.support.v7.app.ActionBar actionBar;
        if ((activity = getActivity()) != null && (actionBar = getActionBar()) != null) {
            if (mChangeFragmentListener != null) {
                mChangeFragmentListener.refreshTitleIfNeeded(AbstractSongsFragment.this);
            } else {
                generateTitleAndSubtitle(actionBar);
            }
        }
    }

    /**
     * Builds a rounded dark background with a top arrow centered at arrowCenter pixels from its
     * left.
     */
    protected Drawable getPopupBackground(int arrowCenter) {
        ArrowPopupDrawable popupDrawable = new ArrowPopupDrawable();
        popupDrawable.setArrowGravity(Gravity.TOP);
        popupDrawable.setArrowHeight(getResources().getDimensionPixelSize(R.dimen.popup_arrow_size));
        popupDrawable.setArrowCenter(arrowCenter);
        popupDrawable.setRoundedCorners(getResources().getDimensionPixelSize(R.dimen.popup_rounded_corners));
        popupDrawable.setBackgroundColor(getActivity().getResources().getColor(R.color.background_material_dark));
        return popupDrawable;
    }

    /**
     * Empty hooks for subclasses. Nothing in this class calls them.
     */
    protected void addAdViewToRootView(View rootView) {
    }

    protected void removeAdViewFromRootView(View rootView) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: menu enabled, title applied, then the loader started. initLoader reuses
        // an existing loader with this id instead of restarting it.
        setHasOptionsMenu(true);
        onActionBarTitleChanged();
        getLoaderManager().initLoader(R.id.loader_content, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Skips building while detached, because getString and getActivity are used below.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        super.onCreateOptionsMenu(menu, inflater);
        if (mHasSearchOptions) {
            inflater.inflate(R.menu.search_menu, menu);
            // A surviving filter expands the search box and shows its text without submitting it.
            mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

            mSearchView.setQueryHint(getString(getDefaultSearchHintRes()));

            if (!TextUtils.isEmpty(mFilterText)) {
                menu.findItem(R.id.action_search).expandActionView();
                mSearchView.setQuery(mFilterText, false);
            }

            // Attached last, so restoring the text above does not pass through manageTextChange.
            mSearchView.setOnQueryTextListener(mOnQueryTextListener);
        }

        if (mHasSortOrderOptions) {
            if (mSortColumns == null) {
                mSortColumns = getSortColumns();
            }

            // Returning here also skips the analysis and automix items below.
            if (mSortColumns == null) {
                Log.e("CrossDJ", "Cannot have sortOrderOptions without sort columns !");
                return;
            }
            // Falls back to the first column when the stored index is out of range.
            if (mSortColumnIndex >= mSortColumns.length) {
                mSortColumnIndex = 0;
            }
            inflater.inflate(R.menu.sort_order_menu, menu);
            TextView v = (TextView) menu.findItem(R.id.sort_item).getActionView();
            SortColumnItem currentColumn = mSortColumns[mSortColumnIndex];
            // The label shows the column name with ↑ for ascending and ↓ for descending.
            v.setText(currentColumn.columnPresentableNameIndex + (mAscendantOrder ? " ↑" : " ↓"));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySortOrderPopupWindow(v);
                }
            });
        }

        if (mHasAnalysisOptions) {
            inflater.inflate(R.menu.analysis_action_menu, menu);

        }
        if (mHasAutomixOptions) {
            inflater.inflate(R.menu.add_and_start_queue_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Passes computeAnalysisQuery under "analysis_info_key". The base version returns null.
        if (id == R.id.action_analysis && mHasAnalysisOptions) {
            Intent intent = new Intent(getActivity(), AnalysisActivity.class);
            intent.putExtra("analysis_info_key", computeAnalysisQuery());
            startActivity(intent);
            return true;
        }
        // Automix items still fall through to the superclass result rather than returning true
        // here.
        if (mHasAutomixOptions) {
            if (id == R.id.action_add_to_queue) {
                onAddToQueue();
            }
            if (id == R.id.action_start_automixing) {
                onSetToQueueAndStart();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * generates titles basing on internal members.
     */
    @Override
    public final void generateTitleAndSubtitle(ActionBar actionBar) {
        // Final, so subclasses change the shown text only through mTitle and mSubtitle.
        actionBar.setTitle(mTitle);
        actionBar.setSubtitle(mSubtitle);
    }

    /**
     * Only keys present in the bundle overwrite fields, so reading a second bundle keeps any value
     * it lacks. The title is not part of saved state, so after recreation it comes from the
     * arguments.
     */
    private void retrieveInfoFromBundle (Bundle args) {
        if (args.containsKey("titleName")) {
            mTitle = args.getString("titleName");
        }
        if (args.containsKey(CONTENT_URI_KEY)) {
            mContentUri = args.getParcelable(CONTENT_URI_KEY);
        }
        if (args.containsKey(PARENT_SAVED_STATE_KEY)) {
            mParentSavedState = args.getParcelable(PARENT_SAVED_STATE_KEY);
        }
        if (args.containsKey(PARENT_CLASS_NAME)) {
            mParentClassName = args.getString(PARENT_CLASS_NAME);
        }
        if (args.containsKey(QUERY)) {
            mFilterText = args.getString(QUERY);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start from the subclass default so a URI from arguments or saved state overrides it; if
        // neither bundle has the key, the default stands.
        mContentUri = getDefaultContentUri();

        // Saved state is read after the arguments, so any key present in both keeps the value the
        // user left.
        Bundle args = getArguments();
        if (args != null) {
            retrieveInfoFromBundle(args);
        }

        if (savedInstanceState != null) {
            retrieveInfoFromBundle(savedInstanceState);
        }

        // Loaded here so sort columns exist before the menu or popup need them.
        if (mSortColumns == null) {
            mSortColumns = getSortColumns();
        }

        // An empty preference name keeps the default index 0 and also disables saving in
        // saveSortColumnIndex.
        if (!TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            mSortColumnIndex = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getInt(getSortColumnIndexPrefName(), 0);
        }

        if (!TextUtils.isEmpty(getSortOrientationPrefName())) {
            // Any stored value other than "ASC" means descending.
            mAscendantOrder = TextUtils.equals("ASC",
                    PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(getSortOrientationPrefName(), "ASC"));
        }

        // Created before the view exists. onLoadFinished creates it again only if it is still
        // null.
        mAdapter = onCreateRecyclerViewAdapter();
        setRecyclerAdapter(mAdapter);
    }

    protected LocalQueryMediaInfo computeAnalysisQuery() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return createMainView(inflater, container);
    }

    protected abstract View createMainView(LayoutInflater inflater, ViewGroup container);

    /**
     * Ignores data in this base version. It shows the list that onRecyclerViewCreated hid without
     * animation.
     */
    @Override
    public void onLoadFinished(Loader<D> loader, D data) {
        if (mAdapter == null) {
            mAdapter = onCreateRecyclerViewAdapter();
            setRecyclerAdapter(mAdapter);
        }
        if (getRecyclerView() != null) {
            setRecyclerViewShown(true);
        }
    }

    @Override
    public int getFirstVisibleIndex() {
        return 0;
    }

    protected abstract int getDefaultSearchHintRes();

    protected boolean isIntendedToDisplayAds() {
        return true;
    }

    protected abstract String getSortColumnIndexPrefName();

    protected abstract String getSortOrientationPrefName();

    /**
     * Writes asynchronously with apply. An empty preference name skips saving, matching onCreate,
     * which then skips reading.
     */
    protected void saveOrientationOrder (String order) {

        if (TextUtils.isEmpty(getSortOrientationPrefName()) ) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putString(getSortOrientationPrefName(), order);
        editor.apply();
    }

    protected void saveSortColumnIndex (int sortColumnIndex) {
        if (TextUtils.isEmpty(getSortColumnIndexPrefName())) {
            return;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        editor.putInt(getSortColumnIndexPrefName(), sortColumnIndex);
        editor.apply();
    }

    protected abstract SortColumnItem[] getSortColumns();

    protected abstract Uri getDefaultContentUri();

    protected abstract RecyclerViewAdapter<?> onCreateRecyclerViewAdapter();

    /**
     * onNeedToChangeFragment swaps fragments and receives the parent's saved state.
     * refreshTitleIfNeeded replaces the default title logic in onActionBarTitleChanged.
     */
    public interface ChangeFragmentListener {
        void onNeedToChangeFragment(Fragment oldFragment, Fragment newFragment, Fragment.SavedState fragmentOldSavedState);

        void refreshTitleIfNeeded(AbstractSongsFragment<?> abstractSongsFragment);
    }

    @Override
    public boolean performBackOperation() {
        // Returns false unless a listener, a parent class name and a parent state are all present,
        // leaving back handling to the caller. Fragment.instantiate needs a public no-argument
        // constructor on that class.
        if (mParentSavedState != null && mChangeFragmentListener != null && !TextUtils.isEmpty(mParentClassName)) {
            Fragment f = Fragment.instantiate(getActivity(), mParentClassName);
            mChangeFragmentListener.onNeedToChangeFragment(AbstractSongsFragment.this, f, mParentSavedState);
            return true;
        } else {
            return false;
        }
    }

    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        return null;
    }

    /**
     * Without the "automix" purchase, starts the purchase flow instead of queuing. Otherwise it
     * queues the subclass's playlist parameter, which is null by default.
     */
    protected void onAddToQueue () {
        if (mContentUri == null || getActivity() == null) {
            return;
        }

        if (!InAppBillingManager.isInAppPurchased("automix")) {
            CrossDJApplication.iabManager.buyInapp("automix", getActivity());
        } else {
            MediaQueue.getInstance().add(getCurrentPlaylistParameter());
        }
    }

    /**
     * Same purchase gate. When owned, it restarts the application's automix engine with the
     * current playlist parameter.
     */
    protected void onSetToQueueAndStart () {
        if (getActivity() == null) {
            return;
        }
        if (!InAppBillingManager.isInAppPurchased("automix")) {
            CrossDJApplication.iabManager.buyInapp("automix", getActivity());
        } else {
            ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine.restartAutomixWithListParameter(getCurrentPlaylistParameter());
        }
    }

    @Override
    public void performLoadInDeck(int deckIndex) {
        // Treats the focused row as clicked. Its layout position goes through
        // getAdjustedPositionFromWrapperIfNeeded before reaching onRecyclerItemClick.
        if (getRecyclerView() == null || getRecyclerView().getLayoutManager() == null) {
            return;
        }
        View focusedSelectedItem = getRecyclerView().getLayoutManager().getFocusedChild();
        if (focusedSelectedItem != null) {
            onRecyclerItemClick(getRecyclerView().getChildViewHolder(focusedSelectedItem),
                    getAdjustedPositionFromWrapperIfNeeded(getRecyclerView().getLayoutManager().getPosition(focusedSelectedItem)),
                    focusedSelectedItem);
        }
    }

    @Override
    public void performSelection(int direction) {
        if (getRecyclerView() == null || getRecyclerView().getLayoutManager() == null) {
            return;
        }
        // Like performLoadInDeck, but it passes the raw layout position.
        View focusedSelectedItem = getRecyclerView().getLayoutManager().getFocusedChild();
        if (focusedSelectedItem != null) {
            onRecyclerItemClick(getRecyclerView().getChildViewHolder(focusedSelectedItem),
                    getRecyclerView().getLayoutManager().getPosition(focusedSelectedItem),
                    focusedSelectedItem);
        }
    }

    @Override
    public void performNavigation(int direction) {
        if (!isAdded()) {
            return;
        }
        // Zero means no movement. A positive direction passes true to moveControlledSelection, a
        // negative one false.
        if (direction == 0) {
            return;
        }

        RecyclerView recyclerView = getRecyclerView();

        // Only a ContextMenuReyclerView supports controlled selection. Other recycler views ignore
        // navigation.
        if (recyclerView instanceof ContextMenuReyclerView ) {
            ((ContextMenuReyclerView) recyclerView).moveControlledSelection(direction > 0);
        }
    }

    /**
     * An inner class so it can call the fragment's overridable scroll hook.
     */
    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            onRecyclerViewScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Called when the recycler view's scroll state changes. Does nothing by default.
     */
    protected void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int newState) {

    }

    /**
     * Needs the fragment's view, so it runs from onRecyclerViewCreated. With fast scrolling
     * disabled, the scroller view is removed from its parent but stays referenced in
     * mFastScroller.
     */
    protected void handleSectionIndexer(RecyclerView recyclerView) {
        mFastScroller = (VerticalRecyclerViewFastScroller) getView().findViewById(R.id.recycler_fast_scroll);
        if (mHasFastScrollerOptions) {
            if (mFastScroller != null) {
                mFastScroller.setRecyclerView(recyclerView);
                recyclerView.addOnScrollListener(mFastScroller.getOnScrollListener());
            }
        } else {
            if (mFastScroller != null) {
                if (mFastScroller.getParent() != null) {
                    ((ViewGroup) mFastScroller.getParent()).removeView(mFastScroller);
                }
            }
        }
    }

    @Override
    protected int getAdjustedPositionFromWrapperIfNeeded(int position) {
        return super.getAdjustedPositionFromWrapperIfNeeded(position);
    }

    /**
     * Hides the list without animation until onLoadFinished shows it, wires the fast scroller,
     * uses a vertical linear layout, and adds the scroll listener that onDestroyView removes.
     */
    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        setRecyclerViewShownNoAnimation(false);
        handleSectionIndexer(recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(mRecyclerScrollListener);
    }

}
