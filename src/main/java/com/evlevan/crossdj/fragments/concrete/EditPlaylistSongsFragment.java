/*
 * Shows the songs of one playlist so the user can reorder them by dragging and remove them by
 * swiping a row sideways. A loader queries mContentUri in play order and hands the cursor to an
 * EditPlaylistSongsAdapter. The drag-and-drop list reports moves to mOnMoveListener, which drives
 * the adapter's floating display and then calls mPlaylist.move. mOnTouchListener takes over
 * horizontal gestures past the slop, slides the row with the finger, and on release either
 * animates it off and removes that member from mPlaylist or bounces it back. onCreate must run
 * before any touch, because it builds mPlaylist and reads the thresholds the listeners use.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaPlaylist;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.EditPlaylistSongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

public final class EditPlaylistSongsFragment extends AbstractSongsFragment<Cursor> {
    /**
     * Built in onCreate over the same content URI the loader queries, so moves and removals hit
     * the playlist that is on screen.
     */
    MediaPlaylist mPlaylist;
    private String mPlaylistName;
    /**
     * Horizontal travel in pixels a touch must exceed before it counts as a swipe; a value of zero
     * or less disables swiping entirely.
     */
    private float mSlop;
    private long mAnimationTime;
    /**
     * Fling bounds in pixels per second, matching the 1000 ms units passed to
     * computeCurrentVelocity.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Read from the list on the first intercepted touch event, after layout, since the swipe
     * thresholds are fractions of it.
     */
    private int mRecyclerViewWidth = 0;

    private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener = new DragAndDropRecyclerView.OnMoveElementListener() {
        @Override
        public void startMove(int fromPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(true, fromPosition);
        }

        @Override
        public void onElementMoved(int fromPosition, int toPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).updateFloatingElements(fromPosition, toPosition);
        }

        @Override
        public void endMove(int fromPosition, int toPosition) {
            ((EditPlaylistSongsAdapter) mAdapter).setElementsAreFloating(false, -1);
            // A negative position means the drop had no valid target, so only the floating state
            // is cleared and the playlist is left unchanged.
            if (fromPosition < 0 || toPosition < 0) {
                return;
            }
            mPlaylist.move(fromPosition, toPosition);
        }
    };
    private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.OnItemTouchListener() {

        // Gesture state shared between onInterceptTouchEvent, which picks the row, and
        // onTouchEvent, which moves it.
        View swipingView;
        float initialXPosition;
        VelocityTracker velocityTracker;

        // Returned from onInterceptTouchEvent; true makes RecyclerView send the rest of the
        // gesture to onTouchEvent instead of scrolling.
        boolean cellIsMobile = false;

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent event) {
            if (swipingView == null) return;
            // Obtained lazily on the first event this listener handles, then recycled when the
            // gesture ends so each swipe gets a fresh tracker.
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            if (mRecyclerViewWidth <= 0) {
                mRecyclerViewWidth = rv.getWidth();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    float rawX = event.getRawX();
                    // Offset from the ACTION_DOWN position: a finger pressed at x=100 and now at
                    // x=160 moves the row 60 pixels right.
                    float deltaX = rawX - initialXPosition;
                    velocityTracker.addMovement(event);
                    swipingView.setTranslationX(deltaX);
                    break;
                }
                case MotionEvent.ACTION_UP:
                    cellIsMobile = false;
                    manageEndSwipe(rv, event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cellIsMobile = false;
                    swipingView.setTranslationX(0f);
                    // A cancelled gesture snaps the row back without animation and frees the
                    // tracker.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    break;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
            // Swipes are ignored while the list is scrolling, so a vertical fling cannot turn into
            // a removal.
            if (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE)
                return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialXPosition = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float rawX = event.getRawX();
                    // Absolute distance, so swipes to the left and to the right are treated the
                    // same.
                    float mSwipeDistanceX = Math.abs(initialXPosition - rawX);
                    if (mSlop <= 0) {
                        return false;
                    }
                    if (mSwipeDistanceX > mSlop) {
                        cellIsMobile = true;
                        swipingView = rv.findChildViewUnder(rawX, event.getY());
                        if (swipingView == null) {
                            cellIsMobile = false;
                            return false;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    cellIsMobile = false;
                    break;
            }
            return cellIsMobile;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        private void manageEndSwipe(final RecyclerView rv, MotionEvent event) {
            if (velocityTracker == null) return;
            velocityTracker.addMovement(event);
            // Units of 1000 give pixels per second, comparable with the ViewConfiguration fling
            // limits.
            velocityTracker.computeCurrentVelocity(1000);
            float mFlingVelocityX = Math.abs(velocityTracker.getXVelocity());
            float mFlingVelocityY = Math.abs(velocityTracker.getYVelocity());
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;

            // With a 1000 px wide list, a 600 px swipe always removes; a 250 px swipe removes only
            // if its horizontal speed is within the fling limits and greater than its vertical
            // speed, since 250 is at least 20% of the width.
            final float mSwipeDistanceX = Math.abs(initialXPosition - event.getRawX());
            // Remove the item on a long swipe or a fast horizontal fling, otherwise bounce it back
            if (mSwipeDistanceX > mRecyclerViewWidth/2
                    || ( mMinFlingVelocity <= mFlingVelocityX
                    && mFlingVelocityX <=  mMaxFlingVelocity
                    && mFlingVelocityY < mFlingVelocityX
                    && mSwipeDistanceX >= mRecyclerViewWidth * .2f)) {

                // Captured now because the row is only removed after the animation, which looks
                // the cursor up again by this position.
                final int position = rv.getChildViewHolder(swipingView).getPosition();

                ViewPropertyAnimatorCompat swipeAnimator = ViewCompat.animate(swipingView);

                // The row leaves in the direction it was dragged; a translation of zero or less
                // sends it off to the left.
                float translationAmount = swipingView.getTranslationX() <= 0
                        ?  -swipingView.getWidth()
                        :  swipingView.getWidth();

                swipingView.clearAnimation();
                swipeAnimator.translationX(translationAmount)
                        .setDuration(300)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot))
                        .setListener(new ViewPropertyAnimatorListener() {

                            // Set by onAnimationCancel; a cancelled slide restores the row rather
                            // than deleting the song.
                            boolean hasBeenCanceled = false;

                            @Override
                            public void onAnimationStart(View view) {

                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                if (hasBeenCanceled){
                                    view.setTranslationX(0f);
                                    return;
                                }
                                // Removal uses the playlist member id from the MappedCursor, not
                                // the song id, so only this entry of the playlist is removed.
                                long playlistMemberId = ((MappedCursor) ((EditPlaylistSongsAdapter) mAdapter).getCursorAtAdapterPosition(position)).getPlaylistMemberId();
                                mPlaylist.removeMedia(playlistMemberId);
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                hasBeenCanceled = true;
                            }
                        })
                        .start();
            } else {
                // A swipe too short or too slow springs the row back to its resting place over the
                // platform's short animation time.
                ViewCompat.animate(swipingView).translationX(0)
                        .setDuration(mAnimationTime)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
                        .start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analysis, search, sort and automix menus do not apply to editing a playlist.
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        setHasSortOrderOptions(false);
        setHasAutomixOptions(false);

        Bundle args = getArguments();
        if (args != null) {
            mPlaylistName = args.getString("playlist_name");
        }
        // The title names the playlist only when a name was passed in the arguments; otherwise the
        // inherited title is kept.
        if (!TextUtils.isEmpty(mPlaylistName)) {
            mTitle = getString(R.string.edit_stuff, mPlaylistName);
        }

        mPlaylist = new MediaPlaylist(getActivity(), mContentUri);
        // getDimension converts the resource to pixels, the same units as the raw touch
        // coordinates it is compared with.
        mSlop = getResources().getDimension(R.dimen.min_swipe_touch_slop);
        ViewConfiguration vc = ViewConfiguration.get(getActivity());
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Rows are ordered by play order, so adapter positions line up with the positions handed to
     * mPlaylist.move.
     */
    private static final String SORT_ORDER = MediaStore.Audio.Playlists.Members.PLAY_ORDER;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        PlaylistSongsLoader loader = new PlaylistSongsLoader(getActivity(), mContentUri, null, null, null, SORT_ORDER, false, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After the superclass handles the load, the adapter switches to the new cursor, which is
        // also what swipe removal reads from.
        super.onLoadFinished(loader, data);
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset can arrive when no adapter exists; otherwise the cursor is detached so the
        // adapter stops using data the loader is releasing.
        if (mAdapter == null) return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // Starts with no cursor; rows appear once onLoadFinished supplies one.
        return new EditPlaylistSongsAdapter(getActivity(), null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.edit_playlist_songs_fragment, container, false);
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        recyclerView.setHasFixedSize(true);
        ((DragAndDropRecyclerView) recyclerView).setOnMoveListener(mOnMoveListener);
        recyclerView.addOnItemTouchListener(mOnTouchListener);
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Sorting is disabled for this screen, so no sort preference names or columns are
        // supplied.
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }
}
