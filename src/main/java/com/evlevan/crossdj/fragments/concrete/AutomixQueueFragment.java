/*
 * Shows the automix queue as a list loaded from the queue content URI through a CursorLoader, and
 * lets the user run and edit that queue. Each loaded cursor goes to the queue adapter. A swipe
 * removes a track by its _id through MediaQueue, a drag reorders tracks by position, and a tap
 * starts automix at the row's play order or jumps to it. Transport buttons share one click
 * listener that drives the application's AutomixEngine; play, previous and next need the automix
 * purchase. Between onStart and onStop the fragment follows MixSession mode changes: it drops its
 * engine listeners before a change, then re-registers them and resyncs the button states after it.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.widgets.DragAndDropRecyclerView;
import com.evlevan.crossdj.AutomixEngine;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.AutomixQueueAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

/**
 * Listens to three sources: MixSession mode changes, automix start and stop, and automix track
 * changes. Mode changes decide when it is registered for the other two.
 */
public final class AutomixQueueFragment extends AbstractSongsFragment<Cursor>
        implements MixSession.ModeListener, AutomixEngine.AutomixStateListener,
        AutomixEngine.AutomixTrackListener {

    /* Layout */
    private ImageButton automixPlayStop;
    private ImageButton automixNextTrack;
    private ImageButton automixPrevTrack;
    private ImageButton automixShuffle;
    private ImageButton automixRepeat;
    private TextView automixClear;

    /**
     * Created in onCreateRecyclerViewAdapter with no cursor. It receives each loaded cursor in
     * onLoadFinished and is the source of the row cursors read by the click, swipe and drag
     * handlers.
     */
    private AutomixQueueAdapter automixQueueAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four base-class option groups are turned off, which is why the sort, search and hint
        // getters below return empty values.
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        // The minimum horizontal travel in pixels before the custom touch listener claims a row
        // for swiping. A value of zero or less makes it never intercept.
        mSlop = getContext().getResources().getDimensionPixelSize(R.dimen.min_swipe_touch_slop);
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        // No sorting
        return new SortColumnItem[0];
    }

    @Nullable
    @Override
    protected String getSortColumnIndexPrefName() {
        // No sorting
        return null;
    }

    @Nullable
    @Override
    protected String getSortOrientationPrefName() {
        // No sorting
        return null;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        // No searching
        return 0;
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The cursor starts as null and is only set once the loader delivers data.
        automixQueueAdapter = new AutomixQueueAdapter(getContext(), null);
        return automixQueueAdapter;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        final View mainView = inflater.inflate(R.layout.fragment_automix_queue, container, false);

        automixPlayStop = (ImageButton) mainView.findViewById(R.id.automix_play_stop);
        automixNextTrack = (ImageButton) mainView.findViewById(R.id.automix_next);
        automixPrevTrack = (ImageButton) mainView.findViewById(R.id.automix_prev);
        automixShuffle = (ImageButton) mainView.findViewById(R.id.automix_shuffle);
        automixRepeat = (ImageButton) mainView.findViewById(R.id.automix_repeat);
        automixClear = (TextView) mainView.findViewById(R.id.automix_clear);

        // getActivity can be null once the fragment is detached, so the finish call is guarded.
        mainView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        // All six controls share one listener, which tells them apart by view id.
        automixPlayStop.setOnClickListener(onAutomixTransportClickListener);
        automixNextTrack.setOnClickListener(onAutomixTransportClickListener);
        automixPrevTrack.setOnClickListener(onAutomixTransportClickListener);
        automixShuffle.setOnClickListener(onAutomixTransportClickListener);
        automixRepeat.setOnClickListener(onAutomixTransportClickListener);
        automixClear.setOnClickListener(onAutomixTransportClickListener);

        Drawable selectableShuffle = automixShuffle.getDrawable();
        Drawable chosenShuffle = DrawableCompat.wrap(selectableShuffle);
        // The first state set that matches wins. Selected views get the first color, and the empty
        // state set matches everything else, giving opaque white. Putting the empty set first
        // would hide the selected color.
        ColorStateList selectedColorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[0]
                },
                new int[]{
                        0xffa4c739,
                        0xffffffff
                }
        );
        // The tint goes on the wrapped drawable, which is also the one displayed; the repeat
        // button below does the same. Keep both in mind when changing either, since
        // which object carries the tint depends on the support library wrapping.
        DrawableCompat.setTintList(chosenShuffle, selectedColorStateList);
        automixShuffle.setImageDrawable(chosenShuffle);

        // Uses the same selected/unselected tint list as the shuffle button, so both toggles show
        // their state the same way.
        Drawable selectableRepeat = automixRepeat.getDrawable();
        Drawable chosenRepeat = DrawableCompat.wrap(selectableRepeat);
        DrawableCompat.setTintList(chosenRepeat, selectedColorStateList);
        automixRepeat.setImageDrawable(chosenRepeat);

        return mainView;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.AutomixQueue.CONTENT_URI;
    }

    @Override
    public
    @NonNull
    Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // With no sort order, projection or selection, the loader returns every column and row in
        // the provider's default order.
        String sortOrder = null;
        return new CursorLoader(getContext(), mContentUri, null,
                null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        automixQueueAdapter.changeCursor(data);
        // The empty view shows both when there is no cursor and when the queue has zero rows.
        manageEmptyView(data == null || data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // A reset can arrive before the adapter has been created, and then there is nothing to
        // clear.
        if (automixQueueAdapter == null) return;
        automixQueueAdapter.changeCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop. The mode callbacks in turn
        // attach and detach the engine listeners.
        MixSession.registerModeListener(this);
    }

    @Override
    public void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    @Override
    protected void onRecyclerViewCreated(RecyclerView recyclerView) {
        super.onRecyclerViewCreated(recyclerView);
        recyclerView.setHasFixedSize(true);
        final DragAndDropRecyclerView dndReyclerView = ((DragAndDropRecyclerView) recyclerView);
        // Reordering goes through the drag-and-drop view's own move listener. The ItemTouchHelper
        // below gets zero drag flags, so it only handles left and right swipes.
        dndReyclerView.setOnMoveListener(mOnMoveListener);
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false means ItemTouchHelper never performs a move itself.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //remove item
                final int position = viewHolder.getAdapterPosition();
                // The swiped row's _id is read from the cursor and removed from MediaQueue. This
                // callback does not notify the adapter; the list changes only when a new cursor is
                // delivered.
                final Cursor cursorAtAdapterPosition = automixQueueAdapter.getCursorAtAdapterPosition(position);
                final long mediaId = cursorAtAdapterPosition.getLong(cursorAtAdapterPosition.getColumnIndex("_id"));
                MediaQueue.getInstance().removeMedia(mediaId);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View view) {
        super.onRecyclerItemClick(viewHolder, position, view);
        // play_order is read as a 1-based rank: a row with play_order 3 gives engine index 2.
        final Cursor cursorAtAdapterPosition = automixQueueAdapter.getCursorAtAdapterPosition(position);
        int column = cursorAtAdapterPosition.getColumnIndex("play_order");
        final int playOrder = cursorAtAdapterPosition.getInt(column);

        AutomixEngine automixEngine = ((CrossDJApplication) getContext().getApplicationContext()).automixEngine;
        // If automix is stopped, it starts at the tapped track. If it is already running, the
        // engine's position moves there instead.
        if (!automixEngine.isAutomixStarted()){
            automixEngine.startAutoMix(playOrder - 1, true);
        } else {
            automixEngine.setIndexPosition(playOrder -1, true);
        }
    }

    @Override
    public void automixTrackStarted(int trackIndex, MediaInfo trackInfo) {
        // Rebinds every row whenever a new track starts playing.
        automixQueueAdapter.notifyDataSetChanged();
    }

    @Override
    public void automixTrackLoaded(int index, MediaInfo mediaInfo) {
    }

    @Override
    public void modeWillChange() {
        // Detaches from the engine before the mode switch. modeHasChanged looks the engine up
        // again and re-registers, so the calls must stay paired.
        if (getActivity() != null) {
            final AutomixEngine automixEngine =
                    ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
            automixEngine.unregisterAutomixTrackListener(this);
            automixEngine.unRegisterAutomixStateListener(this);
        }
    }

    @Override
    public void modeHasChanged() {
        // With no activity there is no application context to reach the engine, so nothing is
        // registered or synced.
        if (getActivity() == null) {
            return;
        }

        final AutomixEngine automixEngine =
                ((CrossDJApplication) getActivity().getApplicationContext()).automixEngine;
        automixEngine.registerAutomixTrackListener(this);
        automixEngine.registerAutomixStateListener(this);

        // Brings the three toggle buttons in line with the engine state, which may have changed
        // while this fragment was not listening.
        automixPlayStop.setSelected(automixEngine.isAutomixStarted());
        automixShuffle.setSelected(automixEngine.isInShuffle());
        automixRepeat.setSelected(automixEngine.isInRepeat());
    }

    @Override
    public void automixChanged(boolean isStarted) {
        automixPlayStop.setSelected(isStarted);
        // Rows are rebound only when automix stops; starting only updates the play button.
        if (!isStarted) automixQueueAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener onAutomixTransportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing when detached or when no mix session exists.
            if (getActivity() == null || MixSession.getInstance() == null) {
                return;
            }

            // Play/stop, previous and next open the purchase flow while "automix" is not bought.
            // Shuffle, repeat and clear always reach the engine.
            if (!InAppBillingManager.isInAppPurchased("automix")
                    && (v.getId() == R.id.automix_play_stop || v.getId() == R.id.automix_prev ||
                    v.getId() == R.id.automix_next)) {
                CrossDJApplication.iabManager.buyInapp("automix", getActivity());
            } else {
                AutomixEngine automixEngineModule = ((CrossDJApplication) getActivity()
                        .getApplicationContext()).automixEngine;
                switch (v.getId()) {
                    case R.id.automix_play_stop: {
                        if (automixEngineModule.isAutomixStarted()) {
                            automixEngineModule.stopAutoMix();
                        } else {
                            // A fresh start from the play button always begins at queue index 0.
                            automixEngineModule.startAutoMix(0, true);
                        }
                        break;
                    }
                    case R.id.automix_next:
                        automixEngineModule.nextTrack();
                        break;

                    case R.id.automix_prev:
                        automixEngineModule.previousTrack();
                        break;

                    case R.id.automix_shuffle:
                        automixEngineModule.toggleShuffle();
                        // Selection is read back from the engine after toggling, rather than
                        // flipped locally, so the button matches the real state.
                        v.setSelected(automixEngineModule.isInShuffle());
                        break;

                    case R.id.automix_repeat:
                        automixEngineModule.toggleRepeat();
                        v.setSelected(automixEngineModule.isInRepeat());
                        break;

                    case R.id.automix_clear:
                        // Automix is stopped before the queue is emptied.
                        automixEngineModule.stopAutoMix();
                        MediaQueue.getInstance().reset();
                        break;
                }
            }
        }
    };

    /**
     * Width of the list in pixels, read lazily on the first handled touch event. Zero means not
     * yet measured.
     */
    private int mRecyclerViewWidth = 0;
    private float mSlop;
    /**
     * Lower and upper bounds in pixels per second for a fling to count as a dismiss in
     * manageEndSwipe.
     */
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Duration of the snap-back animation when a swipe does not dismiss.
     */
    private long mAnimationTime;
    /**
     * While dragging, the adapter shows rows as floating and tracks the hovered slot. The queue
     * itself is only changed once, when the drag ends.
     */
    private DragAndDropRecyclerView.OnMoveElementListener mOnMoveListener = new DragAndDropRecyclerView.OnMoveElementListener() {
        @Override
        public void startMove(int draggedItemPosition) {
            automixQueueAdapter.setElementsAreFloating(true, draggedItemPosition);
        }

        @Override
        public void onElementMoved(int draggedItemPosition, int hoveredItemPosition) {
            automixQueueAdapter.updateFloatingElements(draggedItemPosition, hoveredItemPosition);
        }

        @Override
        public void endMove(int draggedItemFrom, int draggedItemTo) {
            // A negative index on either end means the drag gives no valid move, so the queue is
            // left untouched; the floating rows are reset either way.
            automixQueueAdapter.setElementsAreFloating(false, -1);
            if (draggedItemFrom >= 0 && draggedItemTo >= 0) {
                MediaQueue.getInstance().move(draggedItemFrom, draggedItemTo);
            }
        }
    };
    /**
     * Hand-written swipe-to-remove. It intercepts a gesture once the horizontal travel passes
     * mSlop, moves the row with the finger, and on release either slides the row out and removes
     * its track or springs it back.
     */
    private RecyclerView.OnItemTouchListener mOnTouchListener = new RecyclerView.OnItemTouchListener() {
        // Row under the finger when the swipe was claimed. It stays set after the gesture ends
        // until a later claim replaces it.
        View swipingView;
        float initialXPosition;
        // Created lazily in onTouchEvent and recycled at the end of each gesture.
        VelocityTracker velocityTracker;
        // The value returned from onInterceptTouchEvent. While it is true, later events go to
        // onTouchEvent.
        boolean cellIsMobile = false;

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            // No swipe can start while the list is scrolling or settling.
            if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen X is stored so later moves can be measured against it.
                    initialXPosition = event.getRawX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float x = event.getRawX();
                    float deltaX = Math.abs(initialXPosition - x);

                    if (mSlop > 0.0f) {
                        // With mSlop 24, a move of 30 px from the down point claims the row under
                        // the finger. If no child is there, the claim is dropped.
                        if (deltaX > mSlop) {
                            cellIsMobile = true;
                            swipingView = recyclerView.findChildViewUnder(x, event.getY());
                            if (swipingView == null) {
                                cellIsMobile = false;
                            }
                        }
                    } else {
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    cellIsMobile = false;
                    break;
            }
            return cellIsMobile;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerViewview, MotionEvent event) {
            // Without a claimed row there is nothing to translate.
            if (swipingView == null) {
                return;
            }

            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            if (mRecyclerViewWidth <= 0) {
                mRecyclerViewWidth = recyclerViewview.getWidth();
            }

            switch (event.getAction()) {

                case MotionEvent.ACTION_MOVE: {
                    // The row follows the finger. With a down at x 100 and a move to x 160, the
                    // row is shifted 60 px right.
                    float translateX = event.getRawX() - initialXPosition;
                    velocityTracker.addMovement(event);
                    swipingView.setTranslationX(translateX);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    cellIsMobile = false;
                    manageEndSwipe(recyclerViewview, event);
                    break;
                }
                // A cancelled gesture puts the row back at once and releases the tracker.
                case MotionEvent.ACTION_CANCEL: {
                    cellIsMobile = false;
                    swipingView.setTranslationX(0f);
                    velocityTracker.recycle();
                    velocityTracker = null;
                    break;
                }
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private void manageEndSwipe(RecyclerView recyclerViewview, MotionEvent event) {
            // Returns without animating when no tracker exists.
            if (velocityTracker == null) {
                return;
            }

            velocityTracker.addMovement(event);
            // Units of 1000 give velocities in pixels per second, matching the fling bounds.
            velocityTracker.computeCurrentVelocity(1000);

            float xVelocity = Math.abs(velocityTracker.getXVelocity());
            float yVelocity = Math.abs(velocityTracker.getYVelocity());

            // The tracker is released before the decision, so the next gesture obtains a fresh
            // one.
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
            float endEventX = event.getRawX();
            // With a width of 1000, a 600 px swipe always dismisses. A 300 px swipe dismisses only
            // if its X velocity lies within the fling bounds and exceeds its Y velocity. Anything
            // under 200 px springs back.
            float swipeLength = Math.abs(initialXPosition - endEventX);

            // Dismiss on a long swipe or a fast, mostly horizontal fling
            if (swipeLength > mRecyclerViewWidth / 2 ||
                    (mMinFlingVelocity <= xVelocity && xVelocity <= mMaxFlingVelocity && yVelocity < xVelocity
                            && swipeLength >= 0.20f * mRecyclerViewWidth)) {

                // The position is captured now because the removal happens after the animation
                // ends.
                final int position = recyclerViewview.getChildViewHolder(swipingView).getLayoutPosition();

                ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = ViewCompat.animate(swipingView);
                // The row slides out toward the side it was dragged to; zero or negative
                // translation goes left.
                float destX = (swipingView.getTranslationX() <= 0) ? -swipingView.getWidth() : swipingView.getWidth();
                swipingView.clearAnimation();
                viewPropertyAnimatorCompat.translationX(destX)
                        .setDuration(300)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.overshoot))
                        .setListener(new ViewPropertyAnimatorListener() {
                            // Set when the animation is cancelled. The row is then restored and
                            // its track is kept.
                            boolean hasBeenCanceled = false;

                            @Override
                            public void onAnimationStart(View view) {

                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                if (hasBeenCanceled) {
                                    view.setTranslationX(0);
                                    return;
                                }
                                final int column;
                                // The row's _id is read when the animation ends and removed from
                                // MediaQueue; the adapter is not changed directly here.
                                final Cursor cursorAtAdapterPosition =
                                        automixQueueAdapter.getCursorAtAdapterPosition(position);
                                column =
                                        cursorAtAdapterPosition
                                                .getColumnIndex("_id");
                                final long mediaId = cursorAtAdapterPosition.getLong(column);

                                MediaQueue.getInstance().removeMedia(mediaId);
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                                hasBeenCanceled = true;
                            }
                        })
                        .start();
            } else {
                // A short or slow swipe returns the row to its resting position.
                ViewCompat.animate(swipingView)
                        .translationX(0)
                        .setDuration(mAnimationTime)
                        .setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.interpolator.bounce))
                        .start();
            }
        }
    };
}
