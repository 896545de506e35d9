/*
 * Lists recorded mixes from a content provider in a RecyclerView, filtered by the search text, and
 * lets each row be previewed, edited, shared or selected. A CursorLoader query fills the adapter;
 * row clicks are routed by view id either to an in-place MediaPlayer preview with a seek bar and a
 * fading bottom bar, to edit or share activities that receive a Bundle of the row's columns, or to
 * a background MediaStore lookup that hands a MediaInfo to the hosting activity. The player,
 * handler and position runnable are shared state: startPlay prepares the file and starts a 500 ms
 * seek bar refresh loop, stopPlay ends that loop, and onPause and onStop release the player.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.MyMixesActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.io.IOException;
import java.text.Normalizer;

public class MyMixesFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Keys of the Bundle built by retrieveBundleInfosAtPosition, which is itself put into the edit
     * and share intents under MIX_INFOS_KEY.
     */
    public static final String MIX_COVER_KEY = "mix_cover";
    public static final String MIX_ID_KEY = "mix_id";
    public static final String MIX_TITLE_KEY = "mix_title";
    public static final String MIX_COMMENT_KEY = "mix_comment";
    public static final String MIX_PATH_KEY = "mix_path";
    public static final String MIX_INFOS_KEY = "mix_infos";

    /**
     * Bound to the looper of the thread that constructs the fragment; it runs the periodic seek
     * bar refresh.
     */
    private final Handler mHandler = new Handler();
    private MediaPlayer mPlayer;
    /**
     * Runs when a preview reaches its end: it resets the player, rewinds the seek bar and clears
     * the adapter's playing marker with -1.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionlistener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlay();
            if (mMediaSeekBar != null) mMediaSeekBar.setProgress(0);
            if (mAdapter != null) {
                ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
            }
        }
    };
    private SeekBar mMediaSeekBar;
    private TextView mTitleMixPlayTextView;
    private View mBottomBar;
    /**
     * Delay in milliseconds between two seek bar refreshes, passed to postDelayed.
     */
    private static final int UPDATE_FREQUENCY = 500;
    /**
     * Each run calls updatePosition, which posts this runnable again, so the refresh loop
     * continues until stopPlay removes the pending callback.
     */
    private final Runnable updatePositionRunnable = new Runnable() {
        @Override
        public void run() {
            updatePosition();
        }
    };

    /**
     * Stops any preview and releases the player, so mPlayer is null afterwards and startPlay must
     * build a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlay();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Releases the player if it is still held; after onPause it is already null and nothing
        // happens.
        super.onStop();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Pauses and stops only when audio is playing, but always resets, which returns the player to
     * the idle state that setDataSource in startPlay requires. Works when mPlayer is null.
     */
    private void stopPlay() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayer.stop();
            }
            mPlayer.reset();
        }
        if (mMediaSeekBar != null) mMediaSeekBar.setProgress(0);
        mHandler.removeCallbacks(updatePositionRunnable);
    }

    /**
     * Plays the mix at an adapter position, reading its title and file path from the row's cursor.
     * prepare is synchronous, so the calling thread waits until the file is ready.
     */
    private void startPlay(int position) {
        stopPlay();

        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        mTitleMixPlayTextView.setText(cursor.getString(cursor.getColumnIndex("title")));

        // The player is null after onPause or onStop released it, so it is created lazily here.
        if (mPlayer == null) mPlayer = new MediaPlayer();

        // Errors are logged and the player is reset, so getDuration and start below are skipped
        // when the player could not be prepared.
        try {
            mPlayer.setDataSource(cursor.getString(cursor.getColumnIndex("_data")));
            mPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mPlayer.reset();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mPlayer.reset();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.reset();
            return;
        }

        // The seek bar range equals the duration in milliseconds, so progress maps directly to
        // seekTo: a 180000 ms mix gives max 180000, and 90 s of playback puts the thumb halfway.
        mMediaSeekBar.setMax(mPlayer.getDuration());
        mPlayer.setOnCompletionListener(mOnCompletionlistener);
        mPlayer.start();

        // Starts the refresh loop that keeps the seek bar in step with playback.
        updatePosition();
    }

    private void updatePosition() {
        // Removing any pending run first keeps repeated calls from stacking two refresh loops.
        mHandler.removeCallbacks(updatePositionRunnable);
        mMediaSeekBar.setProgress(mPlayer.getCurrentPosition());
        mHandler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
    }

    public MyMixesFragment() {
        mPlayer = new MediaPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasSortOrderOptions(false);
        setHasFastScrollerOptions(false);
        setHasAutomixOptions(false);
        // Sorting, fast scroller and automix menus from the base class are turned off for this
        // list.
        mTitle = getString(R.string.my_mixes);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String where = null;
        String[] params = null;
        // With a filter, two patterns are matched: the NFD form splits an accented letter into
        // base letter plus combining mark, and the raw text matches titles stored in composed
        // form. Results are newest first by _id DESC.
        if (!TextUtils.isEmpty(mFilterText)) {
            params = new String[]{"%" + Normalizer.normalize(mFilterText, Normalizer.Form.NFD) + "%",
                    "%" + mFilterText + "%"};
            where = "(title LIKE ? OR title LIKE ?)";
        }
        return new CursorLoader(getActivity(), CrossMediaStore.MyMixes.CONTENT_URI,
                null, where, params, "_id DESC");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.you_haven_t_recorded_any_mixes_yet);
        mBottomBar = view.findViewById(R.id.myMixBottomLayout);
        mMediaSeekBar = (SeekBar) view.findViewById(R.id.myMixSeekBar);
        mMediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; otherwise each setProgress from updatePosition would seek
                // the player to its own position every 500 ms.
                if (fromUser && mPlayer != null) {
                    mPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mTitleMixPlayTextView = (TextView) view.findViewById(R.id.selectedMix);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        // The load can finish after the fragment detaches, when resources and the adapter's
        // context are no longer usable.
        if (getActivity() == null) return;

        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // A null cursor counts as empty. The subtitle is refreshed only when rows exist, for
        // example 3 rows gives the plural string formatted with 3.
        boolean noData = data == null || data.getCount() <= 0;
        manageEmptyView(noData);
        if (!noData) {
            mSubtitle = getResources().getQuantityString(R.plurals.number_of_records, data.getCount(), data.getCount());
            onActionBarTitleChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null lets the adapter drop its reference to the cursor the loader is about
        // to close.
        if (mAdapter == null) return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new MyMixesAdapter(getActivity(), null);
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View view) {
        // The share, play and edit buttons each have their own action; a click on any other view
        // of the row selects the mix as media.
        switch (view.getId()) {
            case R.id.shareMixButton:
                showShareDialog(position);
                break;
            case R.id.playMixButton:
                // A play button that is not selected starts the preview; a selected one stops it.
                playMixAtPosition(position, !view.isSelected());
                break;
            case R.id.editMixButton:
                showEditDialog(position);
                break;
            default:
                Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
                MediaInfo mediaInfo = new MediaInfo();
                mediaInfo.Id = cursor.getLong(cursor.getColumnIndex("_id"));
                mediaInfo.title = cursor.getString(cursor.getColumnIndex("title"));
                mediaInfo.artist = getActivity().getString(R.string.personal_mix);
                mediaInfo.artworkPath = cursor.getString(cursor.getColumnIndex("cover_art"));
                mediaInfo.sourceType = 1;
                mediaInfo.filePath = cursor.getString(cursor.getColumnIndex("_data"));
                mediaInfo.durationMs = cursor.getLong(cursor.getColumnIndex("duration"));
                // The adapter position is mapped to a position in the content before it is stored
                // as the queue index.
                mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);
                retrieveMediaIdAndSelectMix(mediaInfo);
                break;
        }
    }

    /**
     * Shows an indeterminate progress dialog, then looks up the MediaStore audio row whose file
     * path equals the mix's path. The background step returns the first matching _ID, or -1 when
     * the cursor is null or empty; the result is stored as a string in mvUniqueId before the mix
     * is handed to the host activity.
     */
    private void retrieveMediaIdAndSelectMix(final MediaInfo mediaInfo) {
        // Captured here so the dialog can still be checked against its activity when getActivity
        // returns null in onPostExecute.
        final Activity host = getActivity();
        final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
        new AsyncTask<Void, Void, Long>() {

            @Override
            protected Long doInBackground(Void... params) {
                Cursor mediaCursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]
                        {
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.DURATION
                        }, MediaStore.Audio.Media.DATA + " = ?", new String[]
                        {
                                mediaInfo.filePath
                        }, null);
                if (mediaCursor != null) {
                    if (mediaCursor.moveToFirst()) {
                        long mediaId = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        mediaCursor.close();
                        return mediaId;
                    } else {
                        mediaCursor.close();
                        return -1L;
                    }
                }
                return -1L;
            }

            @Override
            protected void onPostExecute(Long mediaId) {
                // The task can finish after the fragment detaches. In that case it dismisses the
                // progress dialog while its activity lives (a destroyed one has removed it already)
                // and returns before touching the activity.
                if (progress != null && !host.isDestroyed()) progress.dismiss();
                if (getActivity() == null) return;
                mediaInfo.mvUniqueId = String.valueOf(mediaId);
                // A CollectionActivity host receives the fragment along with the mix; any other
                // host is cast to MyMixesActivity.
                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity) getActivity()).onMediaSelected(MyMixesFragment.this, mediaInfo, null, null);
                } else {
                    ((MyMixesActivity) getActivity()).onMediaSelected(mediaInfo);
                }
            }
        }.execute();
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return null;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_recorded_mixes;
    }

    @Override
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        return null;
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.my_mixes_fragment, container, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.MyMixes.CONTENT_URI;
    }

    private void playMixAtPosition(int position, boolean play) {
        // Stopping clears the adapter's playing marker and fades the bottom bar out, playing marks
        // the position and fades it in. Each fade runs only on a visibility change, so starting a
        // second mix while the bar is shown does not animate again.
        if (!play) {
            stopPlay();
            ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(-1);
            if (mBottomBar.getVisibility() != View.GONE) {
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                mBottomBar.setVisibility(View.GONE);
            }
        } else {
            startPlay(position);
            ((MyMixesAdapter) mAdapter).setCurrentMixIdPlaying(position);
            if (mBottomBar.getVisibility() != View.VISIBLE) {
                mBottomBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                mBottomBar.setVisibility(View.VISIBLE);
            }

        }
    }

    private void showEditDialog(int position) {
        Intent intent = new Intent(getActivity(), EditMyMixActivity.class);
        intent.putExtra(MIX_INFOS_KEY, retrieveBundleInfosAtPosition(position));
        startActivity(intent);
    }

    private void showShareDialog(int position) {
        Intent intent = new Intent(getActivity(), ShareActivity.class);
        intent.putExtra(MIX_INFOS_KEY, retrieveBundleInfosAtPosition(position));
        startActivity(intent);
    }

    /**
     * Copies the row's id, cover art, title, comments and file path into a Bundle under the MIX_
     * keys above, for the edit and share screens.
     */
    private Bundle retrieveBundleInfosAtPosition(int position) {
        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        Bundle mixBundle = new Bundle();
        mixBundle.putLong(MIX_ID_KEY, cursor.getLong(cursor.getColumnIndex("_id")));
        mixBundle.putString(MIX_COVER_KEY, cursor.getString(cursor.getColumnIndex("cover_art")));
        mixBundle.putString(MIX_TITLE_KEY, cursor.getString(cursor.getColumnIndex("title")));
        mixBundle.putString(MIX_COMMENT_KEY, cursor.getString(cursor.getColumnIndex("comments")));
        mixBundle.putString(MIX_PATH_KEY, cursor.getString(cursor.getColumnIndex("_data")));
        return mixBundle;
    }
}
