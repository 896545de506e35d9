/*
 * Browses a folder on external storage as a list of subfolders and audio files. mContentUri holds
 * the current folder as a plain path string parsed into a Uri. A FileLoader is built from that
 * path, the filter text and the sort string, and its FolderContainer result is pushed into a
 * FileAdapter in onLoadFinished, which also rebuilds the subtitle and the path label. Tapping a
 * folder pushes a new instance of this fragment for the child path. Tapping a file hands it, with
 * a query over the whole current folder, to the hosting CollectionActivity for playback. Popup and
 * options menus add entries to system playlists, the queue or automix, scan the folder, or switch
 * to another storage root.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.os.EnvironmentCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.loaders.FileLoader;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ScanFoldersTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@SuppressWarnings("WeakerAccess")
public final class FileExplorerFragment extends AbstractSongsFragment<FolderContainer> {

    /**
     * Shared by every instance and backed by a single thread, so folder scans started from any
     * explorer run one after another rather than in parallel.
     */
    private static Executor scanThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "File Scan Thread");
        }
    });

    /**
     * Shows the current folder path. It is filled in onViewCreated and again after every load,
     * because the path can change without the view being recreated.
     */
    private TextView mFolderPathTextView;
    /**
     * Floating button that navigates up by delegating to the activity's back handling.
     */
    private View mFABParentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getString(R.string.folder_explorer);
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.scan_folder_menu, menu);

        /** hide open storage button in case we only have the primary external storage*/
        File storages[] = ContextCompat.getExternalFilesDirs(getActivity(), null);
        if (storages == null || storages.length <= 1) {
            menu.removeItem(R.id.action_open_storage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan_folder) {
            ScanFoldersTask scanFoldersTask = new ScanFoldersTask(getActivity());
            // The current folder path is turned back into a File for the scan, and the task runs
            // on the shared single scan thread.
            scanFoldersTask.executeOnExecutor(scanThreadExecutor, new File(mContentUri.toString()));
            return true;
        } else if (item.getItemId() == R.id.action_open_storage) {
            File storages[] = ContextCompat.getExternalFilesDirs(getActivity(), null);
            List<String> storagesNames = new ArrayList<>();
            // Sized for every volume, but only the first stoItIndex slots get filled. Those slots
            // stay index-aligned with storagesNames, so a dialog position picks the matching path;
            // unfilled slots stay null.
            final String[] storagePaths = new String[storages.length];

            /** build a list of storages description[name ,path]. */
            String defaultStoragePath = Environment.getExternalStorageDirectory().getPath();

            // stoItIndex counts accepted volumes. itOtherStorageIndex numbers the non-default ones
            // from 1, e.g. primary plus two cards gives the default label, then other 1, then
            // other 2.
            int stoItIndex = 0, itOtherStorageIndex = 1;
            for (File storage : storages) {
                // Null entries are skipped, and only volumes whose state is mounted or mounted
                // read-only are listed.
                if (storage != null && (TextUtils.equals(EnvironmentCompat.getStorageState(storage), Environment.MEDIA_MOUNTED)
                        || TextUtils.equals(EnvironmentCompat.getStorageState(storage), Environment.MEDIA_MOUNTED_READ_ONLY))) {
                    // The loop moves to the parent before testing, so the starting directory
                    // itself is never compared. For example,
                    // /storage/sdcard1/Android/data/pkg/files climbs to /storage/sdcard1/Android,
                    // and the step after the loop yields /storage/sdcard1.
                    do {
                        /** since we know each storage is in subfolder named Android
                         * let go look above until there to find the real parent storage*/
                        storage = storage.getParentFile();
                    }while(storage != null && !TextUtils.equals(storage.getName(), "Android"));

                    // No ancestor named Android was found, so this volume is left out and neither
                    // index advances.
                    if(storage == null){
                        continue;
                    }

                    storage = storage.getParentFile();
                    if(storage != null) {
                        storagePaths[stoItIndex] = storage.getPath();
                        // The root is labelled as the default storage only when its path equals
                        // the primary external storage directory.
                        if (TextUtils.equals(storage.getPath(), defaultStoragePath)) {
                            storagesNames.add(getString(R.string.default_storage));
                        } else {
                            storagesNames.add(getString(R.string.other_storage, itOtherStorageIndex));
                            ++itOtherStorageIndex;
                        }
                        stoItIndex++;

                    }
                }
            }

            android.support.v7.app.AlertDialog.Builder storagesDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, storagesNames);

            storagesDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is a position in storagesNames. An empty path shows an error toast.
                    // Otherwise the path becomes the new folder, and restarting the loader makes
                    // onCreateLoader build a FileLoader on it.
                    if (TextUtils.isEmpty(storagePaths[which])) {
                        Toast.makeText(getActivity(), getString(R.string.error_access_storage), Toast.LENGTH_SHORT).show();
                    } else {
                        mContentUri = Uri.parse(storagePaths[which]);
                        getLoaderManager().restartLoader(R.id.loader_content, null, FileExplorerFragment.this);
                    }
                }
            });

            storagesDialog.setNegativeButton(R.string.cancel, null);
            storagesDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        View result = inflater.inflate(R.layout.file_explorer_fragment, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_files_found);

        mFolderPathTextView = (TextView) view.findViewById(R.id.current_path_text_view);
        if (mContentUri != null) {
            mFolderPathTextView.setText(mContentUri.toString());
        }

        mFABParentFolder = view.findViewById(R.id.FAB_back_btn);
        // The cast assumes the host activity is a CollectionActivity.
        mFABParentFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CollectionActivity) getActivity()).onBackPressed();
            }
        });
        // Only before Lollipop is the button background tinted, using the theme's colorAccent
        // value combined with an ADD color filter.
        if (!Utils.hasLollipop()) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            int color = typedValue.data;
            Drawable background = mFABParentFolder.getBackground();
            background.setColorFilter(color, PorterDuff.Mode.ADD);
        }
    }

    /**
     * Does nothing, so no ad view is attached to this fragment's root view.
     */
    protected void addAdViewToRootView(View rootView) {

    }

    protected void removeAdViewFromRootView(View rootView) {

    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // The adapter starts with no data; onLoadFinished fills it through changeData.
        return new FileAdapter(getActivity(), null);
    }

    /**
     * Folders get the queue and automix menu, and files get the songs menu. Nothing is inflated
     * when the adapter has no entry at that position.
     */
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView.ViewHolder viewHolder, int manualPosition) {

        final FileAdapter adapter = (FileAdapter) mAdapter;
        FileDesc fileDesc = adapter.getFileDescAtAdapterPosition(manualPosition);
        if (fileDesc == null) {
            return;
        }

        if (fileDesc.isDirectory()) {
            inflater.inflate(R.menu.add_and_start_queue_menu, menu);
        } else {
            inflater.inflate(R.menu.songs_menu, menu);
        }
    }

    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder viewHolder, int manualPosition) {
        // Returns false while detached, since every branch below needs the activity.
        if (getActivity() == null)
            return false;

        final int itemId = item.getItemId();

        FileAdapter adapter = (FileAdapter) mAdapter;

        FileDesc fileDesc = adapter.getFileDescAtAdapterPosition(manualPosition);
        // A missing entry consumes the selection without doing anything.
        if (fileDesc == null)
            return true;


        if (itemId == R.id.action_add_to_playlist) {
            // A folder cannot be added to a system playlist, so the item is reported as not
            // handled.
            if (fileDesc.isDirectory()) {
                return false;
            }
            displayAddToPlaylist(fileDesc.mediaInfo);
            return true;
        } else if (itemId == R.id.action_add_to_queue) {
            // Queueing requires the "automix" in-app purchase. Without it the purchase flow is
            // started and the selection is consumed.
            if (!InAppBillingManager.isInAppPurchased("automix")) {
                CrossDJApplication.iabManager.buyInapp("automix", getActivity());
                return true;
            }
            final PlaylistManager.AddPlaylistParameter param = new PlaylistManager.AddPlaylistParameter();
            // A folder is queued as LOCAL_FOLDER by absolute path, using the song list's current
            // order. A single file is queued as MEDIA by its media id.
            if (fileDesc.isDirectory()) {
                param.addType = PlaylistManager.AddTypes.LOCAL_FOLDER;
                param.path = fileDesc.getAbsolutePath();
                param.optionalOrder = SongsFragment.currentSongOrder(getActivity());
            } else {
                param.addType = PlaylistManager.AddTypes.MEDIA;
                param.id = fileDesc.mediaInfo.Id;
            }
            //Add to queue
            MediaQueue mediaQueue = MediaQueue.getInstance();
            mediaQueue.add(param);

        } else if (itemId == R.id.action_start_automixing) {
            // Same purchase gate as queueing.
            if (!InAppBillingManager.isInAppPurchased("automix")) {
                CrossDJApplication.iabManager.buyInapp("automix", getActivity());
                return true;
            }
            // The entry's absolute path is sent as a LOCAL_FOLDER parameter in the current song
            // order, and the application's automix engine is restarted with it.
            PlaylistManager.AddPlaylistParameter param = new PlaylistManager.AddPlaylistParameter();
            param.addType = PlaylistManager.AddTypes.LOCAL_FOLDER;
            param.path = fileDesc.getAbsolutePath();
            param.optionalOrder = SongsFragment.currentSongOrder(getActivity());
            CrossDJApplication crossDJApplication = (CrossDJApplication) getActivity().getApplicationContext();
            crossDJApplication.automixEngine.restartAutomixWithListParameter(param);
        }

        return true;
    }

    /**
     * Shows the MediaStore playlists, sorted by name, beneath a create-new entry. The track is
     * inserted with a play order equal to the chosen playlist's current member count, or at play
     * order 0 when a new playlist is created.
     */
    private void displayAddToPlaylist(final MediaInfo mediaInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String[] projection = new String[]{MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME};

        Cursor cProjection = getActivity().getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Playlists.NAME);

        List<CharSequence> playListsTitle = new ArrayList<>();
        final List<Long> playListsIds = new ArrayList<>();

        // Index 0 is reserved for creating a playlist, so dialog position i maps to playListsIds
        // at index i - 1.
        playListsTitle.add(getString(R.string.create_new_playlist));

        // A null cursor leaves only the create entry in the list.
        if (cProjection != null) {
            if (cProjection.getCount() > 0) {
                cProjection.moveToFirst();
                do {
                    playListsTitle.add(cProjection.getString(1));
                    playListsIds.add(cProjection.getLong(0));
                } while (cProjection.moveToNext());

            }
            cProjection.close();
        }

        CharSequence[] playListsSeq = playListsTitle.toArray(new CharSequence[playListsTitle.size()]);

        builder.setItems(playListsSeq, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                if (i == 0) {
                    final Dialog createPlaylistDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
                    createPlaylistDialog.setContentView(R.layout.dialog_with_edit_text);
                    createPlaylistDialog.setTitle(R.string.create_new_playlist);

                    final TextView playlistNameField = (TextView) createPlaylistDialog.findViewById(R.id.playlistNameField);
                    Button buttonOK = (Button) createPlaylistDialog.findViewById(R.id.buttonOkCreatePlaylist);
                    buttonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String playlistName = playlistNameField.getText().toString();
                            Uri insertedPlaylistUri;

                            ContentResolver cr = getActivity().getContentResolver();
                            String where = MediaStore.Audio.Playlists.NAME + " = ?";
                            String[] params = new String[]{playlistName};
                            // Looks up an existing playlist with the typed name, so a repeated
                            // name reuses that playlist instead of inserting a second one.
                            Cursor playlistCursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    null, where, params, null);

                            int startPos = 0;

                            // No match: a playlist row is inserted with that name, and the track
                            // gets play order 0.
                            if (playlistCursor.getCount() <= 0) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Audio.Playlists.NAME, playlistName);

                                insertedPlaylistUri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

                            } else {
                                playlistCursor.moveToFirst();
                                // Match: the first row's id gives the members URI, and the track
                                // is appended at the current member count.
                                long playlistId = playlistCursor.getLong(playlistCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                                insertedPlaylistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                                startPos = retrieveNumPlaylistTracks(insertedPlaylistUri);
                            }

                            playlistCursor.close();

                            // mvUniqueId must parse as an integer audio id; a non-numeric value
                            // throws NumberFormatException inside the click handler.
                            insertSongToPlaylist(Integer.parseInt(mediaInfo.mvUniqueId), startPos, insertedPlaylistUri);

                            createPlaylistDialog.dismiss();
                        }
                    });


                    Button buttonCancel = (Button) createPlaylistDialog.findViewById(R.id.buttonCancelCreatePlaylist);
                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            createPlaylistDialog.cancel();
                        }
                    });

                    createPlaylistDialog.show();

                } else {
                    long playlistIdSelected = playListsIds.get(i - 1);
                    // An id of zero or below is rejected with an IllegalArgumentException.
                    if (playlistIdSelected <= 0) {
                        throw new IllegalArgumentException("No id found for playlist Selected");
                    }
                    Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistIdSelected);
                    // For example, a playlist with 4 members gets the new track at play order 4.
                    int startPos = retrieveNumPlaylistTracks(playlistUri);

                    insertSongToPlaylist(Integer.parseInt(mediaInfo.mvUniqueId), startPos, playlistUri);
                }

                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Returns the number of rows behind the members URI, which callers use as the next play order.
     * A null cursor counts as 0.
     */
    protected int retrieveNumPlaylistTracks(Uri playlistUri) {
        int startPos = 0;

        Cursor countCursor = getActivity().getContentResolver().query(playlistUri, null, null, null, null);
        if (countCursor == null)
            return 0;

        startPos = countCursor.getCount();
        countCursor.close();
        return startPos;
    }

    /**
     * Inserts a single member row holding the audio id and play order; the returned URI is not
     * used.
     */
    protected void insertSongToPlaylist(long audioId, int startPos, Uri insertedPlaylistUri) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        insertValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, startPos);

        ContentResolver cr = getActivity().getContentResolver();
        cr.insert(insertedPlaylistUri, insertValues);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder holder, int position, View view) {
        super.onRecyclerItemClick(holder, position, view);

        FileAdapter fileAdapter = (FileAdapter) mAdapter;
        // May be null; only the file branch checks for that.
        FileDesc fileDesc = fileAdapter.getFileDescAtAdapterPosition(position);

        switch (holder.getItemViewType()) {
            case R.id.media_file:
                if (fileDesc == null)
                    break;

                // The query covers the whole current folder with the same filter and sort as the
                // list, so playback has the rest of the folder available. tmpQueueIndex stores the
                // adapter's getPositionForContent value for this row rather than the raw adapter
                // position.
                LocalQueryMediaInfo localQueryInfo = computeAnalysisQuery();
                fileDesc.mediaInfo.tmpQueueIndex = ((FileAdapter) mAdapter).getPositionForContent(position);

                // Built from the folder's last path segment, e.g. /storage/emulated/0/Music gives
                // Music followed by the folders label in parentheses, inside the automixing
                // string.
                String fragmentName = getString(R.string.automixing, new File(mContentUri.toString()).getName() + "(" + getString(R.string.folders) + ")");

                ((CollectionActivity) getActivity()).onMediaSelected(
                        this, fileDesc.mediaInfo,
                        localQueryInfo, fragmentName);
                break;

            case R.id.media_folder:
                // The child gets its own path, this folder as its parent, this fragment's saved
                // instance state and its class name. The change is made only when a listener is
                // set.
                Bundle fragmentArgs = new Bundle();

                fragmentArgs.putParcelable("content_uri", Uri.parse(fileDesc.getAbsolutePath()));
                fragmentArgs.putParcelable("parent_content_uri", mContentUri);

                fragmentArgs.putParcelable("parent_saved_state",
                        getFragmentManager().saveFragmentInstanceState(FileExplorerFragment.this));
                fragmentArgs.putString("parent_class_name", getClass().getName());

                FileExplorerFragment fragment = new FileExplorerFragment();
                fragment.setArguments(fragmentArgs);


                if (mChangeFragmentListener != null) {
                    mChangeFragmentListener.onNeedToChangeFragment(this, fragment, null);
                }
                break;
        }
    }

    @Override
    public Loader<FolderContainer> onCreateLoader(int id, Bundle args) {
        // Reads the current path, filter text, sort string and direction. A restartLoader call
        // after a path change re-invokes this method with the new path.
        return new FileLoader(getActivity(), mContentUri, mFilterText, getColumnSort(), mAscendantOrder);
    }

    @Override
    public void onLoadFinished(Loader<FolderContainer> loader, FolderContainer data) {
        super.onLoadFinished(loader, data);
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        /* assign our new data to our inner adapter new data */
        FileAdapter fileAdapter = (FileAdapter) mAdapter;
        fileAdapter.changeData(data);

        // Null data and a zero count are both treated as empty. The empty view is toggled, and the
        // subtitle is cleared.
        boolean isEmpty = data == null || data.getCount() <= 0;

        manageEmptyView(isEmpty);

        if (!isEmpty) {
            int numFolders = data.getNumFolders();
            int numFiles = data.getNumFiles();

            // The subtitle joins the folder phrase and then the file phrase with no separator,
            // e.g. 2 subfolders and no files gives the plural for 2 followed by the no-audio-file
            // string.
            String numFilesStr = numFiles <= 0 ? getString(R.string.no_audio_file)
                    : getResources().getQuantityString(R.plurals.audio_file_quantity, numFiles, numFiles);
            String numFoldersStr = numFolders <= 0 ? getString(R.string.no_subfolder)
                    : getResources().getQuantityString(R.plurals.subfolder_quantity, numFolders, numFolders);

            mSubtitle = numFoldersStr + numFilesStr;
        } else {
            mSubtitle = "";
        }


        // Refreshed here as well as in onViewCreated, because picking another storage changes
        // mContentUri without rebuilding the view.
        if (mContentUri != null && mFolderPathTextView != null) {
            mFolderPathTextView.setText(mContentUri.toString());
        }

        onActionBarTitleChanged();

    }

    @Override
    public void onLoaderReset(Loader<FolderContainer> loader) {
        // Drops the adapter's data when the loader is reset; skipped when no adapter exists yet.
        if (mAdapter == null)
            return;
        ((FileAdapter) mAdapter).changeData(null);
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected Uri getDefaultContentUri() {
        // The default root is the primary external storage directory path.
        return Uri.parse(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Falls back to the title column when no sort columns exist or the index is past the end, then
     * appends the direction. For example, index 3 ascending gives "bpm ASC".
     */
    public String getColumnSort() {
        String mySortOrder = MediaStore.Audio.Media.TITLE;

        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            mySortOrder = mSortColumns[mSortColumnIndex].columnDBName;
        }

        mySortOrder += mAscendantOrder ? " ASC" : " DESC";
        return mySortOrder;
    }

    /**
     * Array positions are the stored sort index. Positions 3 and 5 use the columns "bpm" and
     * "harmonic_key", which are not MediaStore column constants.
     */
    protected AbstractSongsFragment.SortColumnItem[] getSortColumns() {
        AbstractSongsFragment.SortColumnItem[] result = new AbstractSongsFragment.SortColumnItem[6];

        result[0] = new AbstractSongsFragment.SortColumnItem();
        result[0].columnPresentableNameIndex = getString(R.string.title);
        result[0].columnDBName = MediaStore.Audio.Media.TITLE;

        result[1] = new AbstractSongsFragment.SortColumnItem();
        result[1].columnPresentableNameIndex = getString(R.string.artists);
        result[1].columnDBName = MediaStore.Audio.Media.ARTIST;

        result[2] = new AbstractSongsFragment.SortColumnItem();
        result[2].columnPresentableNameIndex = getString(R.string.albums);
        result[2].columnDBName = MediaStore.Audio.Media.ALBUM;

        result[3] = new AbstractSongsFragment.SortColumnItem();
        result[3].columnPresentableNameIndex = getString(R.string.bpm);
        result[3].columnDBName = "bpm";

        result[4] = new AbstractSongsFragment.SortColumnItem();
        result[4].columnPresentableNameIndex = getString(R.string.duration);
        result[4].columnDBName = MediaStore.Audio.Media.DURATION;

        result[5] = new AbstractSongsFragment.SortColumnItem();
        result[5].columnPresentableNameIndex = getString(R.string.key);
        result[5].columnDBName = "harmonic_key";

        return result;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        PlaylistManager.AddPlaylistParameter param = new PlaylistManager.AddPlaylistParameter();

        param.path = mContentUri.toString();
        param.addType = PlaylistManager.AddTypes.LOCAL_FOLDER;

        String orderKey = "title";
        if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
            orderKey = mSortColumns[mSortColumnIndex].columnDBName;
        }
        orderKey += mAscendantOrder ? " ASC " : " DESC ";

        param.optionalOrder = orderKey;

        return param;
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {
        LocalQueryMediaInfo result = new LocalQueryMediaInfo();

        result.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        result.columnNames = new String[]{"track_id", MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};

        CollectionUtils.generateFilterForDataPath(result, new File(mContentUri.toString()), mFilterText);

        result.sortOrder = getColumnSort();

        return result;
    }
}
