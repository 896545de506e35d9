/*
 * Presents a list of RemoteMediaDesc items in a RecyclerView as track rows and folder rows,
 * followed by an optional footer row that asks for the next page. changeRemoteMediaDescList
 * replaces the list and addRemoteMediaDescList appends a page to it. getItemViewType treats the
 * index equal to the list size as the footer and splits every other item into folder or track.
 * Binding the footer calls the OnPaginationListener. An empty page passed to
 * addRemoteMediaDescList turns the footer off again. Each track bind starts an AsyncTask that
 * looks up BPM and key in the cloud collection provider and updates that row when it finishes.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.holders.ClickableViewHolder;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.holders.ItemViewHolder;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.KeyUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * State shared by all methods: the owned item list, the footer flag mPaginationActive, the page
 * index paginationForwardIndex and the search query used for highlighting.
 */
public final class RemoteMediaAdapter extends RecyclerViewAdapter<ClickableViewHolder> {
    @Override
    public void onBindViewTypeToViewHolder(ClickableViewHolder holder, int position, int viewType, List<Object> payloads) {
        // The adapter position is mapped through the base class's getPositionForContent before
        // indexing the list. A view type other than these three cases is left unbound.
        int rPos = getPositionForContent(position);
        switch (viewType) {
            case R.id.media_content:
                onBindRemoteDescToViewHolder((SongViewHolder) holder, mRemoteMediaDescList.get(rPos));
                break;
            case R.id.media_folder:
                onBindRemoteFolderToViewHolder((ItemViewHolder) holder, mRemoteMediaDescList.get(rPos));
                break;
            case R.id.media_footer:
                onBindOtherTypeToViewHolder(holder, rPos, viewType);
                break;
        }
    }

    /**
     * Binding the footer row is what triggers loading. Each bind asks the listener for the next
     * page. Without a listener, pagination is switched off instead. The holder, position and view
     * type are not used.
     */
    public void onBindOtherTypeToViewHolder(ClickableViewHolder holder, int position, int viewType) {
        if (mOnPaginationListener != null) {
            mOnPaginationListener.onPaginationRequested();
        } else {
            mPaginationActive = false;
        }
    }

    /**
     * Fills a track row from string properties of the description, loads its artwork with Picasso,
     * and starts an asynchronous BPM/key lookup whose result may later overwrite the BPM and key
     * texts.
     */
    private void onBindRemoteDescToViewHolder(SongViewHolder holder, RemoteMediaDesc mediaDesc) {
        final SongViewHolder titleCacheONLY = holder;
        titleCacheONLY.songTitleTextView.setText(mediaDesc.getProperty("title"));
        titleCacheONLY.songArtistAlbumTextView.setText(mediaDesc.getProperty("artist"));

        String trackDuration = mediaDesc.getProperty("duration");
        String bpm = mediaDesc.getProperty("bpm");

        // Clearing the key first keeps a recycled holder from showing the previous track's key
        // while the lookup runs.
        titleCacheONLY.songKeyTextView.setText("");
        // The duration is shown only when the property is all digits. For example, "215000" is
        // parsed as a long and formatted. In any other case the duration view is left unchanged.
        if (!TextUtils.isEmpty(trackDuration) && TextUtils.isDigitsOnly(trackDuration)) {
            titleCacheONLY.songDurationTextView.setText(Utils.convertTimeToPresentableString(Long.parseLong(trackDuration), true));
        }
        // The BPM from the description is shown at once. The lookup replaces it only if it finds a
        // non-empty value.
        titleCacheONLY.songBpmTextView.setText(bpm);

        String coverUrl = mediaDesc.getProperty("artworkUrl");
        Picasso.get().load(Uri.parse(coverUrl)).resizeDimen(R.dimen.cover_size, R.dimen.cover_size).centerCrop().placeholder(R.drawable.artwork_default).into(titleCacheONLY.songArtworkImageView);

        // A recycled holder may still have a lookup pending for its previous track. Cancelling it
        // means AsyncTask calls onCancelled instead of onPostExecute, so the stale result never
        // reaches this row. With false, a doInBackground that is already running is not
        // interrupted.
        if (titleCacheONLY.currentTask != null) {
            titleCacheONLY.currentTask.cancel(false);
        }

        // Looks up the analysed BPM and key of this track in the cloud collection
        AsyncTask<String, Void, String[]> keyTask = new AsyncTask<String, Void, String[]>() {
            @Override
            protected String[] doInBackground(String... strings) {
                // Returning null makes onPostExecute leave the row as it was bound.
                if (mContext == null) {
                    return null;
                }
                String trackID = strings[0];
                if (isCancelled()) {
                    return null;
                }

                // Asks for the bpm and key columns of the cloud collection row whose track_code_id
                // equals the sanitised id. Only the first matching row is read.
                Cursor c = mContext.getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI,
                        new String[]{"bpm", "key"},
                        "track_code_id =?",
                        new String[]{trackID}, null);

                if (c == null) {
                    return null;
                }
                // answer holds {bpm, key name}. Either entry stays null when it is absent, so an
                // empty cursor yields both nulls.
                String[] answer = new String[2];
                if (c.moveToFirst()) {
                    answer[0] = c.getString(0);
                    String key = c.getString(1);
                    // A key is converted only when its column text is digits. For example, "5" is
                    // read with getInt as 5 and turned into a name by KeyUtils.getKeyFromIndex.
                    if (!TextUtils.isEmpty(key) && TextUtils.isDigitsOnly(key)) {
                        int keyIndex = c.getInt(1);
                        if (keyIndex >= 0) {
                            String sKey = KeyUtils.getKeyFromIndex(keyIndex);
                            answer[1] = sKey;
                        }
                    }
                }
                c.close();
                return answer;
            }

            @Override
            protected void onPostExecute(String[] key) {
                super.onPostExecute(key);
                if (key == null || mContext == null) {
                    return;
                }
                String bpm = key[0];
                String keysound = key[1];
                if (!TextUtils.isEmpty(bpm)) {
                    titleCacheONLY.songBpmTextView.setText(bpm);
                }
                // A found key is shown after a ♪ character. An empty or absent key clears the
                // view.
                if (!TextUtils.isEmpty(keysound)) {
                    titleCacheONLY.songKeyTextView.setText("\u266A" + keysound);
                } else {
                    titleCacheONLY.songKeyTextView.setText("");
                }
            }
        };
        // Kept on the holder so the next bind of this holder can cancel it.
        titleCacheONLY.currentTask = keyTask;
        String trackID = mediaDesc.getTrackUniqueID();
        // Each '@', ':', '\' and '/' becomes '-' before the query. For example, "a:b/c" is looked
        // up as "a-b-c".
        trackID = trackID.replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");
        // execute runs the task on AsyncTask's shared serial executor, so lookups for different
        // rows run one after another.
        keyTask.execute(trackID);


        // The text colour is computed from the unsanitised track id, not the one used for the
        // query.
        CrossUtils.computeTextColor(titleCacheONLY, mediaDesc.getTrackUniqueID());

        // This runs after the texts are set, so the spans are applied to the property values. It
        // is skipped when the query is null or empty.
        if (!TextUtils.isEmpty(mSearchQuery)) {
            computeSearchHighLight(titleCacheONLY.songTitleTextView);
            computeSearchHighLight(titleCacheONLY.songArtistAlbumTextView);
        }
        titleCacheONLY.contextMenuImageButton.setVisibility(View.VISIBLE);
    }

    /**
     * Highlights only the first case-insensitive match of mSearchQuery, with both strings
     * lowercased in the default locale. For example, title "Deep House" with query "house" is
     * found at index 5 and coloured over 5 to 10. When nothing matches, the text is left as it is.
     */
    private void computeSearchHighLight(TextView titleTextView) {
        String title = titleTextView.getText().toString();
        Spannable spanTitleName = new SpannableString(title);
        String matchingSearch = title.toLowerCase(Locale.getDefault());
        int foundIndex = TextUtils.indexOf(matchingSearch, mSearchQuery.toLowerCase(Locale.getDefault()));
        if (foundIndex >= 0) {
            spanTitleName.setSpan(new ForegroundColorSpan(0xFFF77811), foundIndex, foundIndex + mSearchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleTextView.setText(spanTitleName);
        }
    }

    /**
     * Folder rows get their icon from the full path and hide the context-menu button, which track
     * rows make visible.
     */
    private void onBindRemoteFolderToViewHolder(ItemViewHolder folderHolder, RemoteMediaDesc mediaDesc) {
        int drawableId = retrieveRessourceForUri(mediaDesc.getFullpath());
        final ItemViewHolder titleCacheONLY = folderHolder;
        titleCacheONLY.titleTextView.setText(mediaDesc.getName());
        titleCacheONLY.artworkImageView.setImageResource(drawableId);
        titleCacheONLY.contextMenuImageButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Five fixed remote-track paths have dedicated icons. Any other path, including null, gets the
     * generic folder icon because equals is called on the literal.
     */
    private int retrieveRessourceForUri(String fullpath) {
        if ("remote-track://SoundCloud/explore".equals(fullpath)) {
            return R.drawable.picto_explore_grand;
        }
        if ("remote-track://SoundCloud/tracks".equals(fullpath)) {
            return R.drawable.picto_tracks_grand;
        }
        if ("remote-track://SoundCloud/streams".equals(fullpath)) {
            return R.drawable.picto_stream;
        }
        if ("remote-track://SoundCloud/sets".equals(fullpath)) {
            return R.drawable.picto_playlists;
        }
        if ("remote-track://SoundCloud/favorites".equals(fullpath)) {
            return R.drawable.picto_favorites_grand;
        }
        return R.drawable.picto_folder;
    }

    /**
     * The footer position gets id -1. Every other row uses its adapter position as id, so ids
     * follow positions rather than content.
     */
    @Override
    public long getItemIdForViewType(int position, int viewType) {
        return getPositionForContent(position) == mRemoteMediaDescList.size() ? -1 : position;
    }

    @Override
    public ClickableViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType, RecyclerView.LayoutManager layoutManager) {
        ViewGroup v = null;
        switch (viewType) {
            case R.id.media_content:
                // create a new view
                v = (ViewGroup) mInflater
                        .inflate(R.layout.row_soundcloud_song_item, viewGroup, false);
                return new SongViewHolder(v, this);
            case R.id.media_folder:
                v = (ViewGroup) mInflater
                        .inflate(R.layout.row_folder_item, viewGroup, false);
                ItemViewHolder folderHolder = new ItemViewHolder(v, this);
                folderHolder.subtitleTextView.setVisibility(View.GONE);
                return folderHolder;
            case R.id.media_footer:
                v = (ViewGroup) mInflater
                        .inflate(R.layout.refresh_remote_list_footer, viewGroup, false);
                ItemViewHolder footerHolder = new ItemViewHolder(v, this);
                return footerHolder;
        }
        return null;
    }

    @Override
    public int getItemCountFor(int viewType) {
        switch (viewType) {
            case R.id.media_content:
                return mRemoteMediaDescList.size();
            case R.id.media_footer:
                return mPaginationActive ? 1 : 0;
        }
        return 0;
    }

    public int getTotalRemoteMediaDesc() {
        return mRemoteMediaDescList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mRemoteMediaDescList.size()) {
            return R.id.media_footer;
        }
        RemoteMediaDesc remoteMediaDesc = mRemoteMediaDescList.get(position);
        if (remoteMediaDesc.mightContainSubFolders() || remoteMediaDesc.mightContainSubItems()) {
            return R.id.media_folder;
        }
        return R.id.media_content;
    }

    /**
     * Returns null for the footer position or anything past the list end.
     */
    public RemoteMediaDesc getRemoteMediaAtAdapterPosition(int adapterPosition) {
        int rPos = getPositionForContent(adapterPosition);
        if (rPos >= mRemoteMediaDescList.size()) {
            return null;
        }
        return mRemoteMediaDescList.get(rPos);
    }

    public static interface OnPaginationListener {
        void onPaginationRequested();
    }

    protected OnPaginationListener mOnPaginationListener;
    /**
     * Starts at 100. addRemoteMediaDescList sets it to the caller's next value after a non-empty
     * page and resets it to 100 after an empty one. getPaginationForwardIndex exposes it.
     */
    private int paginationForwardIndex = 100;

    /**
     * Clearing the listener also hides the footer and refreshes the list.
     */
    public void setOnPaginationListener(@Nullable OnPaginationListener onPaginationListener) {
        mOnPaginationListener = onPaginationListener;
        if (mOnPaginationListener == null) {
            mPaginationActive = false;
            notifyDataSetChanged();
        }
    }

    /**
     * The adapter's own list. The replace and append methods copy element references into it, so
     * later changes to a caller's list are not seen here.
     */
    private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<>();
    private String mSearchQuery = null;
    private boolean mPaginationActive = false;

    /**
     * A null list leaves the adapter empty. Pagination state and the page index are not touched.
     */
    public void changeRemoteMediaDescList(List<RemoteMediaDesc> newmRemoteMediaDescList) {
        this.mRemoteMediaDescList.clear();
        if (newmRemoteMediaDescList != null) {
            this.mRemoteMediaDescList.addAll(newmRemoteMediaDescList);
        }
        notifyDataSetChanged();
    }

    private boolean isFolder(RemoteMediaDesc remoteMediaDesc) {
        return remoteMediaDesc.mightContainSubFolders() || remoteMediaDesc.mightContainSubItems();
    }

    /**
     * A non-empty page is appended and its next index stored. For example, 20 items plus a page of
     * 20 with next index 40 gives 40 items and index 40. A null or empty page ends pagination and
     * resets the index to 100.
     */
    public void addRemoteMediaDescList(List<RemoteMediaDesc> newmRemoteMediaDescList, int paginationNextForward) {
        if (newmRemoteMediaDescList != null && newmRemoteMediaDescList.size() > 0) {
            paginationForwardIndex = paginationNextForward;
            mRemoteMediaDescList.addAll(newmRemoteMediaDescList);
        } else {
            mPaginationActive = false;
            paginationForwardIndex = 100;
        }
        notifyDataSetChanged();
    }

    public RemoteMediaAdapter(@NonNull Context context, List<RemoteMediaDesc> nremoteMediaDescList) {
        // Registers only the content and footer view types.
        this(context, nremoteMediaDescList, new int[]{R.id.media_content, R.id.media_footer});
    }

    public RemoteMediaAdapter(@NonNull Context context, List<RemoteMediaDesc> nremoteMediaDescList, int[] viewTypes) {
        super(context, viewTypes);
        // The inflater is set before changeRemoteMediaDescList, which notifies observers.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        changeRemoteMediaDescList(nremoteMediaDescList);
    }

    public void setPaginationActive(boolean active) {
        mPaginationActive = active;
        notifyDataSetChanged();
    }

    protected LayoutInflater mInflater;


    /**
     * Does not notify. The new query is used on the next bind.
     */
    public void setSearchQuery(@Nullable String searchQuery) {
        this.mSearchQuery = searchQuery;
    }

    public int getPaginationForwardIndex() {
        return paginationForwardIndex;
    }
}
