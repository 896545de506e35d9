/*
 * Lists one remote SoundCloud path page by page and opens what the user taps. onCreate registers
 * the fragment as the adapter's pagination listener. onCreateLoader builds a RemoteMediaLoader
 * from the offset in its arguments. onLoadFinished replaces the list for offset 0 and appends for
 * a later offset. The adapter's footer calls onPaginationRequested, which restarts the same loader
 * with the adapter's forward index, so each later page comes back through onLoadFinished. A tapped
 * folder opens a new instance on its path, and a tapped track has its URL resolved in the
 * background before it goes to CollectionActivity.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.loaders.RemoteMediaLoader;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.util.List;

/**
 * SoundCloud tracks and folders of one remote path (the root, a folder, or the search path with
 * the search text), read through RemoteMediaLoader page by page. A folder opens another instance
 * on its path; a track goes to the library host like a local one.
 */
public class SoundCloudLibraryFragment extends AbstractSongsFragment<List<RemoteMediaDesc>>
        implements RemoteMediaAdapter.OnPaginationListener {

    /**
     * Bundle key carrying the page offset from onPaginationRequested to onCreateLoader; when the
     * key is absent, loading starts at offset 0.
     */
    private static final String INDEX_OFFSET_KEY = "index_offset";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The remote list offers no sort, analysis, automix or fast-scroll menus, which matches
        // the null sort preferences and columns further down.
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);
        setHasFastScrollerOptions(false);
        mTitle = "SoundCloud";
        ((RemoteMediaAdapter) mAdapter).setOnPaginationListener(this);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The adapter starts with no data, and the three ids are its row view types; the click
        // switch handles only content and folder rows, so a tap on the footer does nothing there.
        return new RemoteMediaAdapter(getActivity(), null,
                new int[]{R.id.media_content, R.id.media_folder, R.id.media_footer});
    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {
        // A page after the first is asked for by the adapter's footer through
        // onPaginationRequested; a new search or the first load starts at 0.
        int indexOffset = args == null ? 0 : args.getInt(INDEX_OFFSET_KEY, 0);
        ((RemoteMediaAdapter) mAdapter).setSearchQuery(mFilterText);
        // The last argument is true only when a page after the first is loaded.
        return new RemoteMediaLoader(getActivity(), DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
                mContentUri, mFilterText, indexOffset, indexOffset > 0);
    }

    @Override
    public void onLoadFinished(Loader<List<RemoteMediaDesc>> loader, List<RemoteMediaDesc> data) {
        super.onLoadFinished(loader, data);
        if (getActivity() == null) return;

        RemoteMediaAdapter adapter = (RemoteMediaAdapter) mAdapter;
        // The offset is read back from the loader, not from the arguments, so the list is updated
        // according to the loader that actually produced this data.
        int indexOffset = ((RemoteMediaLoader) loader).getIndexOffset();
        if (indexOffset > 0) {
            // The second argument is the end index of this page (offset plus one page). On these
            // later pages the pagination flag is left as it was set by the first load.
            adapter.addRemoteMediaDescList(data, indexOffset + RemoteMediaLoader.TRACK_LIMIT);
        } else {
            adapter.changeRemoteMediaDescList(data);
            // A full page may have a next one: the footer then asks for it when it is shown.
            adapter.setPaginationActive(data != null && data.size() >= RemoteMediaLoader.TRACK_LIMIT);
        }

        // Emptiness is judged on the adapter's whole list, so an empty later page does not show
        // the empty view over tracks already listed.
        boolean isEmpty = adapter.getTotalRemoteMediaDesc() <= 0;
        // The cast assumes the layout's empty view is a TextView.
        if (isEmpty && mEmptyView != null) {
            // Nothing found while no account is signed in: the empty text asks for the sign-in and
            // starts it, as the welcome screen's login item does.
            boolean signedIn = MixSession.getInstance() != null
                    && MixSession.getInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
            ((TextView) mEmptyView).setText(signedIn ? R.string.no_tracks_found : R.string.log_in);
            // When an account is signed in, the listener is cleared, so tapping "no tracks found"
            // does nothing.
            mEmptyView.setOnClickListener(signedIn ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The session may no longer exist by the time of the tap, so the login is then
                    // skipped.
                    if (MixSession.getInstance() == null) return;
                    MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
                }
            });
        }
        manageEmptyView(isEmpty);
    }

    @Override
    public void onLoaderReset(Loader<List<RemoteMediaDesc>> loader) {
        // A reset can arrive after the adapter is gone, so the guard avoids a null dereference.
        if (mAdapter == null) return;
        ((RemoteMediaAdapter) mAdapter).changeRemoteMediaDescList(null);
    }

    @Override
    public void onPaginationRequested() {
        Bundle args = new Bundle();
        // The adapter's forward index becomes the new offset. Restarting the same loader id
        // replaces the previous loader, so only the new page is delivered and then appended.
        args.putInt(INDEX_OFFSET_KEY, ((RemoteMediaAdapter) mAdapter).getPaginationForwardIndex());
        getLoaderManager().restartLoader(R.id.loader_content, args, this);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);
        RemoteMediaDesc remoteMediaDesc = ((RemoteMediaAdapter) mAdapter).getRemoteMediaAtAdapterPosition(position);
        // Rows that carry no remote media, such as the footer, give null here and are ignored.
        if (remoteMediaDesc == null) return;

        switch (holder.getItemViewType()) {
            case R.id.media_folder:
                // The child fragment gets the folder's path as its content URI, along with this
                // fragment's saved state and class name, so the host can return to this list.
                Bundle args = new Bundle();
                args.putParcelable(CONTENT_URI_KEY, Uri.parse(remoteMediaDesc.getFullpath()));
                args.putParcelable(PARENT_SAVED_STATE_KEY, getFragmentManager().saveFragmentInstanceState(this));
                args.putString(PARENT_CLASS_NAME, getClass().getName());
                SoundCloudLibraryFragment fragment = new SoundCloudLibraryFragment();
                fragment.setArguments(args);
                ((CollectionActivity) getActivity()).replaceFragment(fragment);
                break;
            case R.id.media_content:
                MediaInfo mediaInfo = new MediaInfo();
                mediaInfo.sourceType = MediaInfo.srcType_Soundcloud;
                // Same form as the cloud collection's track_code_id (see RemoteMediaAdapter).
                mediaInfo.mvUniqueId = remoteMediaDesc.getTrackUniqueID().replace("@", "-").replace(":", "-")
                        .replace("\\", "-").replace("/", "-");
                // The title falls back to the item name when the "title" property is empty.
                mediaInfo.title = TextUtils.isEmpty(remoteMediaDesc.getProperty("title"))
                        ? remoteMediaDesc.getName() : remoteMediaDesc.getProperty("title");
                mediaInfo.artist = remoteMediaDesc.getProperty("artist");
                mediaInfo.genre = remoteMediaDesc.getProperty("genre");
                mediaInfo.artworkPath = remoteMediaDesc.getProperty("artworkUrl");
                String duration = remoteMediaDesc.getProperty("duration");
                // isDigitsOnly is true for an empty string, hence the empty check first. A value
                // such as "215000" becomes 215000 ms, and any other value leaves durationMs unset.
                if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
                    mediaInfo.durationMs = Long.parseLong(duration);
                }
                mediaInfo.filePath = remoteMediaDesc.getFullpath();
                // The adapter position is mapped to an index among content rows, so folder and
                // footer rows do not shift the queue index.
                mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent(position);

                // The remote path is turned into a playable URL off the main thread, as the
                // history list does for its SoundCloud entries.
                final ProgressDialog progress = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);
                new AsyncTask<MediaInfo, Void, MediaInfo>() {
                    @Override
                    protected MediaInfo doInBackground(MediaInfo... params) {
                        MediaInfo selected = params[0];
                        // The remote path is replaced by a playable URL here, off the main thread,
                        // because resolving it goes through the remote service.
                        selected.filePath = MixSession.getDjMixInstance().remoteMedia().getUrl(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, selected.filePath);
                        return selected;
                    }

                    @Override
                    protected void onPostExecute(MediaInfo selected) {
                        // The dialog is dismissed before the activity check, so it never stays up
                        // after the fragment is detached.
                        if (progress != null) progress.dismiss();
                        // If the fragment has been detached meanwhile, the selection is dropped
                        // instead of reaching a missing activity.
                        if (getActivity() == null) return;
                        ((CollectionActivity) getActivity()).onMediaSelected(SoundCloudLibraryFragment.this, selected, null, null);
                    }
                }.execute(mediaInfo);
                break;
        }
    }

    @Override
    protected Uri getDefaultContentUri() {
        // This is the root remote path listed when no content URI is given.
        return Uri.parse("remote-track://SoundCloud");
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // There is no stored sort preference, because the remote list is shown in the service's
        // own order.
        return null;
    }

    @Override
    protected String getSortOrientationPrefName() {
        return null;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        return null;
    }
}
