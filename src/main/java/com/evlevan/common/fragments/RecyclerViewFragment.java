/*
 * Base fragment that binds a RecyclerView from its layout and switches between a progress
 * container and the list container. The adapter, scroll listener and item decorations may be set
 * before the view exists; they are stored in fields and applied once ensureRecyclerView binds the
 * view in onViewCreated, and again after the view is destroyed and recreated. Item clicks pass
 * through one internal listener: a click on the item menu button opens a popup filled by subclass
 * hooks, and any other click goes first to an optional outside listener, then to
 * onRecyclerItemClick.
 */
package com.evlevan.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.mvlib.R;

import java.util.HashSet;
import java.util.Set;

public abstract class RecyclerViewFragment extends Fragment {
    private static final String TAG = "TabRecyclerViewFragment";
    public static final String ARG_DATA_INFO = "data_info";

    public interface ItemClickFromFragmentListener {
        /**
         * Returning true means the outside listener handled the click, and the fragment's own
         * onRecyclerItemClick is then skipped.
         */
        boolean onRecyclerItemClick(RecyclerViewFragment View, RecyclerView.ViewHolder vh, int realPosition, View clickedView);
    }

    protected ItemClickFromFragmentListener mItemClickFromFragmentListener;

    protected RecyclerViewAdapter<?> mAdapter;

    /**
     * A set, so adding the same decoration twice has no effect; it outlives onDestroyView so
     * decorations are reattached to a recreated RecyclerView.
     */
    protected Set<RecyclerView.ItemDecoration> mItemDecorations = new HashSet<>();

    public void setItemClickFromFragmentListener(ItemClickFromFragmentListener itemClickFromFragmentListener) {
        this.mItemClickFromFragmentListener = itemClickFromFragmentListener;
    }

    private RecyclerViewAdapter.OnItemClickListener mOnItemClickListener = new RecyclerViewAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final RecyclerView.ViewHolder viewHolder, int realPosition, View clickedView) {
            // Positions given to the popup hooks and click handlers are adjusted ones, not raw
            // adapter positions.
            final int position = getAdjustedPositionFromWrapperIfNeeded(realPosition);

            if (clickedView.getId() == R.id.item_menu_image_button) {
                PopupMenu popupMenu = new PopupMenu(getActivity(), clickedView, Gravity.CENTER);
                onPopulatePopupMenu(popupMenu.getMenuInflater(), popupMenu.getMenu(), viewHolder, position);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onPopupMenuItemSelected(item, viewHolder, position);
                    }
                });
                popupMenu.show();
            } else {
                // True here means the fragment should handle the click itself: with no outside
                // listener it always does, and if the listener returns true this becomes false and
                // onRecyclerItemClick is not called.
                boolean consumed = true;
                if (mItemClickFromFragmentListener != null) {
                    consumed = !mItemClickFromFragmentListener.onRecyclerItemClick(RecyclerViewFragment.this, viewHolder, position, clickedView);
                }
                if (consumed) {
                    onRecyclerItemClick(viewHolder, position, clickedView);
                }
            }
        }
    };

    /////////////////////start of list things
    private RecyclerView mRecyclerView;
    /**
     * True when the list container is showing rather than the progress container; reset on destroy
     * so the next binding starts over.
     */
    private boolean mRecyclerViewShown;
    private ViewGroup mProgressContainer;
    private ViewGroup mRecyclerViewContainer;
    protected View mEmptyView;
    private RecyclerView.OnScrollListener mScrollListener;


    public RecyclerView getRecyclerView() {
        ensureRecyclerView();
        return mRecyclerView;
    }


    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            if (mRecyclerView.getHandler() != null) {
                // Passing null drops every pending callback and message on the handler of the
                // window the list is attached to.
                mRecyclerView.getHandler().removeCallbacksAndMessages(null);
            }
            // Only view references are cleared; the adapter, decorations and scroll listener
            // remain so ensureRecyclerView can reattach them to the next view.
            mRecyclerView = null;
        }
        mRecyclerViewShown = false;
        mRecyclerViewContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        super.onDestroyView();
    }


    /**
     * Before the view exists the adapter is only stored and ensureRecyclerView attaches it later;
     * the click listener must be attached again because each adapter carries its own.
     */
    protected void setRecyclerAdapter(RecyclerViewAdapter<?> newAdapter) {
        boolean hasAdapter = mAdapter != null;
        mAdapter = newAdapter;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(newAdapter);
            mAdapter.setOnItemClickListener(mOnItemClickListener);
            // Only the first adapter reveals a hidden list, animating only when the view is
            // attached to a window (non-null token).
            if (!mRecyclerViewShown && !hasAdapter) {
                setRecyclerViewShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public RecyclerViewAdapter<?> getRecyclerViewAdapter() {
        return mAdapter;
    }

    public boolean changeRecyclerLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(layoutManager);
            // Recycled holders were laid out for the old manager, so the pool is emptied;
            // decorations are removed and forgotten, so callers must add them again. Returns false
            // with nothing changed if no view is bound yet.
            mRecyclerView.getRecycledViewPool().clear();
            for (RecyclerView.ItemDecoration itemDecoration : mItemDecorations) {
                mRecyclerView.removeItemDecoration(itemDecoration);
            }
            mItemDecorations.clear();
            return true;
        } else {
            return false;
        }
    }

    public void addRecyclerItemDecoration(RecyclerView.ItemDecoration decoration) {
        boolean shouldAdd = mItemDecorations.add(decoration);
        if (mRecyclerView != null && shouldAdd) {
            // A new decoration is attached now if the view exists; otherwise ensureRecyclerView
            // attaches it once the view is bound.
            mRecyclerView.addItemDecoration(decoration);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here because getView() returns the layout only after onCreateView has
        // returned.
        ensureRecyclerView();
    }

    protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder vh, int position) {

    }

    protected boolean onPopupMenuItemSelected(MenuItem menuItem, RecyclerView.ViewHolder vh, int position) {
        return false;
    }

    protected void onRecyclerItemClick(RecyclerView.ViewHolder vh, int position, View view) {

    }

    public void setRecyclerViewShown(boolean shown) {
        setRecyclerViewShown(shown, true);
    }

    public void setRecyclerViewShownNoAnimation(boolean shown) {
        setRecyclerViewShown(shown, false);
    }

    public RecyclerView.ViewHolder findViewHolderForPosition(int pos) {
        // Uses the field directly, so it needs a bound view, that is, a call after onViewCreated.
        return mRecyclerView.findViewHolderForPosition(pos);
    }

    private void setRecyclerViewShown(boolean shown, boolean animate) {
        ensureRecyclerView();
        if (getActivity() == null) {
            return;
        }
        if (mProgressContainer == null) {
            Log.e(TAG, "Can't be used without progressContainer");
        }
        // Repeating the current state is a no-op, so fades are not replayed.
        if (mRecyclerViewShown == shown) {
            return;
        }
        mRecyclerViewShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            } else {
                // Without animation, any fade still running is cleared so it cannot finish over
                // the new visibility.
                mProgressContainer.clearAnimation();
                mRecyclerViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mRecyclerViewContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mRecyclerViewContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mRecyclerViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mRecyclerViewContainer.setVisibility(View.GONE);
        }
    }

    public void setRecyclerScrollListener(RecyclerView.OnScrollListener scrollListener) {
        // Kept in a field so a recreated view also gets it in ensureRecyclerView.
        this.mScrollListener = scrollListener;
        if (mRecyclerView != null) {
            mRecyclerView.setOnScrollListener(mScrollListener);
        }
    }

    public void manageEmptyView(boolean show) {
        // No empty view exists when the root itself is the RecyclerView or the layout has no
        // android.R.id.empty.
        if (mEmptyView == null) {
            return;
        }

        mEmptyView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when it binds a new view; returns false when one is already bound or the
     * root view does not exist yet, and throws when the layout lacks R.id.recycler_view.
     */
    private boolean ensureRecyclerView() {
        if (mRecyclerView != null) {
            return false;
        }
        View rootView = getView();
        if (rootView == null) {
            Log.e(TAG, "Content View not yet created.");
            return false;
        }
        // When the root itself is the RecyclerView, no companion views are looked up.
        if (rootView instanceof RecyclerView) {
            mRecyclerView = (RecyclerView) rootView;
        } else {
            mRecyclerView = (RecyclerView) rootView.findViewById(
                    R.id.recycler_view);
            if (mRecyclerView == null) {
                throw new RuntimeException("Your content must have a RecyclerView whose id attribute is " + "'R.id.recycler_view'");

            }
            mEmptyView = rootView.findViewById(android.R.id.empty);
            mProgressContainer = (ViewGroup) rootView.findViewById(R.id.progress_container);
            mRecyclerViewContainer = (ViewGroup) rootView.findViewById(R.id.recycler_container);
        }
        // Assumes the list is showing, then corrects: with an adapter and a visible progress
        // container, the flag is set false so setRecyclerViewShown(true, true) passes its equality
        // check and fades the list in; with no adapter, the progress container is shown at once.
        mRecyclerViewShown = true;
        if (mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(mOnItemClickListener);

            if (!mItemDecorations.isEmpty()) {
                for (RecyclerView.ItemDecoration itemDecoration : mItemDecorations) {
                    mRecyclerView.addItemDecoration(itemDecoration);
                }
            }

            if (mProgressContainer != null && mProgressContainer.getVisibility() == View.VISIBLE) {
                mRecyclerViewShown = false;
                setRecyclerViewShown(true, true);
            }
        } else {
            if (mProgressContainer != null) {
                setRecyclerViewShown(false, false);
            }
        }
        // Reapplies the stored listener, which is null if none was set.
        mRecyclerView.setOnScrollListener(mScrollListener);

        registerForContextMenu(mRecyclerView);
        // Runs last, so subclasses can replace the default LinearLayoutManager on a view that
        // already has its adapter and decorations.
        onRecyclerViewCreated(mRecyclerView);
        return true;
    }

    protected void onRecyclerViewCreated(RecyclerView view) {
        // Without an activity there is no context for the layout manager, so none is set.
        if (getActivity() == null) {
            return;
        }

        view.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Subclasses whose adapter wraps another can override this to map a raw adapter position to a
     * data position; by default the position passes through unchanged.
     */
    protected int getAdjustedPositionFromWrapperIfNeeded(int position) {
        return position;
    }
}
