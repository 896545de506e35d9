/*
 * Shows the songs of one content URI in a list and lets the user play them, queue them or add them
 * to playlists. A CursorLoader runs a query built from the base class state, which is the URI, the
 * filter text, the sort column index and the sort direction. The resulting cursor goes into the
 * adapter, and the same pass updates the empty view and the track-count subtitle. Tapping a row
 * hands the track, plus an unfiltered automix query built from the same URI and sort, to the
 * hosting CollectionActivity. Each row's popup menu adds the track to a MediaStore playlist
 * (existing or newly named) or, once the automix purchase is owned, to the shared MediaQueue.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dj.mixer.providers.CrossContentProvider;
import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;
import com.evlevan.crossdj.utils.MvLibPortUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class SongsFragment extends AbstractSongsFragment<Cursor> {

    /**
     * Created lazily on the first row click and only ever written here; it holds the last clicked
     * adapter position under the key "cursorPosition".
     */
    private Bundle mDataToSave;

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.songs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base setup runs first, then the empty view gets the copy-music hint; the layout must
        // supply a TextView there or the cast fails.
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.use_usb_wire_to_copy_music_from_your_computer_to_your_device);
    }

    /**
     * The loader id and args are ignored; every load uses the default song columns, the current
     * filter and the current sort, so a restarted loader picks up changed filter or sort state.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();
        queryInfo.contentMediaUri = mContentUri;
        queryInfo.columnNames = CrossContentProvider.defaultSongColumns;

        computeFilterToLocalQuery(queryInfo);
        computeColumnSortToLocalQuery(queryInfo);

        return new CursorLoader(getActivity(), queryInfo.contentMediaUri, queryInfo.columnNames, queryInfo.selectionAndFilterStr, queryInfo.selectionAndFilterArgs, queryInfo.sortOrder);
    }

    /**
     * With an empty or null filter, selection and arguments stay unset and every row of the URI is
     * returned. Otherwise title, album and artist are each matched twice: once against the
     * NFD-decomposed text and once against the raw text. For "café", NFD gives "cafe" plus a
     * combining accent, so rows stored in either form match. A % or _ typed by the user acts as a
     * LIKE wildcard, because nothing escapes it.
     */
    private void computeFilterToLocalQuery(LocalQueryMediaInfo queryInfo) {
        if (!TextUtils.isEmpty(mFilterText)) {

            String textForFilterWithNoHighligt = Normalizer.normalize(mFilterText,
                    Normalizer.Form.NFD);
            // The six placeholders come in pairs per column, so the argument array below must keep
            // the order decomposed, raw, decomposed, raw, decomposed, raw.
            queryInfo.selectionAndFilterStr = "(title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";
            queryInfo.selectionAndFilterArgs= new String[] { "%"+textForFilterWithNoHighligt+"%",
                    "%"+mFilterText+"%","%"+textForFilterWithNoHighligt+"%" ,
                    "%"+mFilterText+"%" ,  "%"+textForFilterWithNoHighligt+"%" ,
                    "%"+mFilterText+"%" } ;


        }
    }

    /**
     * Starts from title and switches to the chosen column only when the sort columns exist and the
     * index is inside the array, then appends the direction. Index 3 with descending order gives
     * "bpm DESC ". An index of 6 or more falls back to "title" but keeps the direction.
     */
    protected void computeColumnSortToLocalQuery(LocalQueryMediaInfo queryInfo) {
        queryInfo.sortOrder = MediaStore.Audio.Media.TITLE;

        if (mSortColumns != null) {
            if (mSortColumnIndex < mSortColumns.length) {
                queryInfo.sortOrder = mSortColumns[mSortColumnIndex]
                        .columnDBName;
            }
        }

        queryInfo.sortOrder += mAscendantOrder ? " ASC " : " DESC ";
    }

    /**
     * Same rule as computeColumnSortToLocalQuery, but the result goes into the playlist
     * parameter's optionalOrder; both must stay in step so a playlist built from this screen keeps
     * the on-screen order.
     */
    protected void computeColumnSortToPlaylistParameter(PlaylistManager.AddPlaylistParameter parameter) {
        parameter.optionalOrder = MediaStore.Audio.Media.TITLE;

        if (mSortColumns != null) {
            if (mSortColumnIndex < mSortColumns.length) {
                parameter.optionalOrder = mSortColumns[mSortColumnIndex]
                        .columnDBName;
            }
        }

        parameter.optionalOrder += mAscendantOrder ? " ASC " : " DESC ";
    }

    @Override
    protected LocalQueryMediaInfo computeAnalysisQuery() {

        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();
        queryInfo.contentMediaUri = mContentUri;
        queryInfo.columnNames = new String[]{
                "track_id",
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION};

        computeFilterToLocalQuery(queryInfo);
        computeColumnSortToLocalQuery(queryInfo);

        return queryInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.songs);
        }
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        // Starts without a cursor; the data arrives in onLoadFinished and is swapped in there.
        return new SongsAdapter(getActivity(), null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        Activity activity = getActivity();

        // the fragment may already be gone when the load finishes
        if (activity == null || isDetached()) {
            return;
        }

        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);

        boolean emptyViewManaged;
        // A null cursor and a cursor with zero rows are both treated as empty, which shows the
        // empty view and clears the subtitle.
        if (data == null || data.getCount() <= 0) {
            emptyViewManaged = true;
        } else {
            emptyViewManaged = false;
        }

        manageEmptyView(emptyViewManaged);

        if (!emptyViewManaged) {
            // The plural resource picks its wording from the count and also formats the count in,
            // so 1 and 12 tracks get different phrasing.
            mSubtitle = getResources()
                    .getQuantityString(R.plurals.number_of_tracks,
                            data.getCount(), data.getCount());
        } else {
            mSubtitle = "";
        }

        // Called after mSubtitle is set so the action bar shows the new count or the cleared
        // subtitle.
        onActionBarTitleChanged();
    }

    /**
     * Builds the automix label from the URI. An exact match with the collection URI means all
     * tracks. A URI containing the collection URI plus "/album" means an album, and one containing
     * the playlists URI means a playlist. Any other URI is labelled a genre. The last three cases
     * prefix the action bar title, and the container text is then formatted into the automixing
     * string.
     */
    private String getAutomixDescription() {
        String container;

        if (mContentUri.equals(CrossMediaStore.Collection.CONTENT_URI)) {
            container = getString(R.string.all_tracks);
        } else if (mContentUri.toString().contains(
                CrossMediaStore.Collection.CONTENT_URI.toString() + "/album")) {
            container = getActionBar().getTitle() + " ( " + getString(R.string.album) + " )";
        } else if (mContentUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString
                ())) {
            container = getActionBar().getTitle() + " ( " + getString(R.string.playlist) + " )";
        } else {
            container = getActionBar().getTitle() + " ( " + getString(R.string.genre) + " )";
        }

        return getString(R.string.automixing, container);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter == null) {
            return;
        }

        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View v) {
        super.onRecyclerItemClick(viewHolder, position, v);
        //save the view position
        if (mDataToSave == null) {
            mDataToSave = new Bundle();
        }
        mDataToSave.putInt("cursorPosition", position);

        Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition(position);
        // moveToFirst is tried only when the cursor sits before its first row; an empty cursor
        // ends the click here without notifying the host.
        if (cursor.getPosition() < 0 && !cursor.moveToFirst()) {
            return;
        }

        // retrieve the media info in the Android Cursor
        MediaInfo mediaInfo = MvLibPortUtils.getMediaInfoFromCursor
                (cursor);
        //indicate where we clicked on the list
        mediaInfo.tmpQueueIndex = mAdapter.getPositionForContent
                (position);

        // The automix query carries no filter, so automix spans the whole container even while a
        // search narrows the list.
        LocalQueryMediaInfo localQueryMediaInfo = computeAutomixQueryInfo();

        ((CollectionActivity) getActivity()).onMediaSelected(this, mediaInfo, localQueryMediaInfo,
                getAutomixDescription());
    }


    /**
     * Fills only the URI and sort order; columns and selection stay unset, so the query returns
     * every row of the container in the current order.
     */
    protected LocalQueryMediaInfo computeAutomixQueryInfo() {
        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();
        queryInfo.contentMediaUri = mContentUri;
        computeColumnSortToLocalQuery(queryInfo);
        return queryInfo;
    }

    @Override
    protected SortColumnItem[] getSortColumns() {
        SortColumnItem[] columns = new SortColumnItem[6];
        columns[0] = new SortColumnItem();
        columns[0].columnPresentableNameIndex = getString(R.string.title);
        columns[0].columnDBName = MediaStore.Audio.Media.TITLE;

        columns[1] = new SortColumnItem();
        columns[1].columnPresentableNameIndex = getString(R.string.artists);
        columns[1].columnDBName = MediaStore.Audio.Media.ARTIST;

        columns[2] = new SortColumnItem();
        columns[2].columnPresentableNameIndex = getString(R.string.albums);
        columns[2].columnDBName = MediaStore.Audio.Media.ALBUM;

        columns[3] = new SortColumnItem();
        columns[3].columnPresentableNameIndex = getString(R.string.bpm);
        columns[3].columnDBName = "bpm";

        columns[4] = new SortColumnItem();
        columns[4].columnPresentableNameIndex = getString(R.string.duration);
        columns[4].columnDBName = MediaStore.Audio.Media.DURATION;

        columns[5] = new SortColumnItem();
        columns[5].columnPresentableNameIndex = getString(R.string.key);
        columns[5].columnDBName = "harmonic_key";

        return columns;
    }

    /**
     * Rebuilds the current sort order straight from shared preferences, for callers without a
     * fragment instance. Any stored orientation other than "ASC" counts as descending. Index 1
     * with "DESC" gives "artist DESC ".
     */
    public static String currentSongOrder(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String[] columnsName = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, "bpm", MediaStore.Audio.Media.DURATION,
                "harmonic_key"};

        int index = sharedPreferences.getInt("sort_column_index", 0);
        String order = sharedPreferences.getString("sort_orientation_order", "ASC");
        boolean isAscendant = "ASC".equals(order);
        String currentAudioOrder = columnsName[index] + (isAscendant ? " ASC " : " DESC ");

        return currentAudioOrder;
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.Collection.CONTENT_URI;
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater inflater, Menu menu, RecyclerView
            .ViewHolder viewHolder, int position) {
        inflater.inflate(R.menu.songs_menu, menu);
    }

    @Override
    public void performSelection(int i) {
        // not used at the moment
    }

    /**
     * Popup menu containing Add to playlist / Add to queue
     */

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item, RecyclerView.ViewHolder viewHolder,
                                              int position) {
        // Returns true for both handled actions, including when no cursor exists for the row.
        // Returning false for other items leaves them to other handlers.
        switch (item.getItemId()) {
            case R.id.action_add_to_playlist: {
                Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition
                        (position);
                if (cursor == null) {
                    return true;
                }
                // The playlist branch reads the track_id column, while the queue branch below
                // reads _ID.
                int idCol = cursor.getColumnIndex("track_id");
                long id = cursor.getLong(idCol);
                displayAddToPlaylist(id);
            }
            return true;
            case R.id.action_add_to_queue: {
                Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter).getCursorAtAdapterPosition
                        (position);
                if (cursor == null) {
                    return true;
                }

                // Queueing needs the "automix" in-app purchase. Without it the purchase flow
                // starts and nothing is queued.
                if (!InAppBillingManager.isInAppPurchased("automix")) {
                    CrossDJApplication.iabManager.buyInapp("automix",
                            getActivity());
                    return true;
                }

                // A MEDIA-type parameter carrying the single track id is added to the process-wide
                // MediaQueue singleton.
                PlaylistManager.AddPlaylistParameter parameter = new PlaylistManager
                        .AddPlaylistParameter();
                int idCol = cursor.getColumnIndex(MediaStore.Audio.Media
                        ._ID);
                parameter.id = cursor.getLong(idCol);
                parameter.addType = PlaylistManager.AddTypes.MEDIA;
                MediaQueue.getInstance().add(parameter);
            }
            return true;
            default:
                return false;
        }
    }

    /**
     * Shows a chooser whose first entry creates a new playlist, followed by the existing playlists
     * sorted by name. Picking one appends the song at the end of that playlist.
     */
    private void displayAddToPlaylist(final long songId) {
        final AlertDialog.Builder  alertDialog = new AlertDialog.Builder (getActivity());

        // get All Playlist
        final ContentResolver resolver = getActivity().getContentResolver();
        // Column 0 is the playlist id and column 1 its name; the loop below reads them by these
        // fixed indexes.
        Cursor playlistCursor = resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null,
                null, MediaStore.Audio.Playlists.NAME);
        final List<CharSequence> listTitle= new ArrayList<>();
        final List<Long> listId = new ArrayList<>();

        // The create entry is added first, so each title at index n lines up with listId at index
        // n - 1.
        listTitle.add(getString(R.string.create_new_playlist));
        if (playlistCursor != null) {
            if (playlistCursor.getCount() > 0) {
                playlistCursor.moveToFirst();
                long playlistId;
                String playlistTitle;
                do {
                    playlistTitle = playlistCursor.getString(1);
                    listTitle.add(playlistTitle);
                    playlistId = playlistCursor.getLong(0);
                    listId.add(playlistId);
                } while (playlistCursor.moveToNext());
            }
            // The cursor is closed once ids and names are copied into the lists that the click
            // handler captures.
            playlistCursor.close();
        }

        alertDialog.setItems(listTitle.toArray(new CharSequence[listTitle
                .size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri playlistUri;
                int idOrder = 0;
                // Choice 0 opens a separate name dialog; all other choices map to an existing
                // playlist.
                if (which == 0) {

                    final Dialog dat = new Dialog(getActivity(), R.style
                            .CrossDJDialogSpecial);
                    dat.setContentView(R.layout.dialog_with_edit_text);
                    dat.setTitle(R.string.create_new_playlist);
                    final TextView playlistNameField = (TextView) dat
                            .findViewById(R.id.playlistNameField);
                    Button buttonOk = (Button) dat.findViewById(R.id.buttonOkCreatePlaylist);
                    Button buttonCancel = (Button) dat.findViewById
                            (R.id.buttonCancelCreatePlaylist);

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks for a playlist that already has the typed name. If none
                            // exists, the playlist is created, the URI returned by insert is used
                            // and play order stays 0. If one exists, its members URI is used and
                            // the song is appended at the current track count.
                            String newName = playlistNameField.getText().toString();
                            Uri playlistUri;
                            int idOrder = 0;

                            // check that a playlist doesn't exist with same title
                            ContentResolver resolver = getActivity()
                                    .getContentResolver();
                            Cursor cursorCheck = resolver.query(
                                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    null, MediaStore.Audio.Playlists.NAME + " = ?", new String[]{newName
                                    }, null);
                            // A duplicate name reuses the existing playlist instead of creating a
                            // second one with the same title.
                            if (cursorCheck.getCount() <= 0) {

                                ContentValues contentvalues = new ContentValues();
                                contentvalues
                                        .put(MediaStore.Audio.Playlists.NAME,
                                                newName);
                                playlistUri = resolver
                                        .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                                contentvalues);

                            } else {
                                cursorCheck.moveToFirst();
                                int colID = cursorCheck
                                        .getColumnIndexOrThrow
                                                (MediaStore.Audio.Playlists._ID);
                                long playlistId = cursorCheck
                                        .getLong(colID);

                                playlistUri = MediaStore.Audio.Playlists.Members
                                        .getContentUri("external",
                                                playlistId);

                                // get existing number of tracks
                                // when inserting as
                                // playOrder index
                                idOrder = retrieveNumPlaylistTracks(playlistUri);

                            }
                            cursorCheck.close();
                            // The next one saves the data in the
                            // Database
                            insertSongToPlaylist(songId, idOrder, playlistUri);
                            dat.dismiss();
                        }
                    });

                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel closes the name dialog without inserting anything.
                            dat.cancel();

                        }
                    });

                    dat.show();

                } else {
                    // Shifts the choice back by one to skip the create entry at index 0.
                    long id = listId.get(which - 1);
                    // Only positive ids are accepted; any other id throws instead of writing to a
                    // wrong playlist.
                    if (id > 0)
                        playlistUri = MediaStore.Audio.Playlists.Members
                                .getContentUri("external", id);
                    else {
                        throw new IllegalArgumentException("No id found for " +
                                "playlist Selected");
                    }

                    // The next one saves the data in the Database
                    // get existing number of tracks when inserting
                    // as playOrder index
                    idOrder = retrieveNumPlaylistTracks(playlistUri);
                    insertSongToPlaylist(songId, idOrder, playlistUri);
                }
                // Closes the chooser; for choice 0 the name dialog stays open on its own.
                dialog.dismiss();

            }
        });

        alertDialog.show();
    }

    /**
     * Counts the rows the playlist URI returns; a null cursor counts as 0.
     */
    protected int retrieveNumPlaylistTracks(Uri playlistUri) {

        ContentResolver resolver = getActivity().getContentResolver();
        Cursor cursor = resolver.query(playlistUri, null, null, null,
                null);
        int idOrder = 0;

        if (cursor == null) {
            return idOrder;
        }

        idOrder = cursor.getCount();
        cursor.close();
        return idOrder;
    }

    /**
     * Does nothing once the fragment has no activity. With a null URI it shows an error toast.
     * Otherwise it inserts one member row linking the audio id to the given play order.
     */
    protected void insertSongToPlaylist(long songId, int idOrder,
                                        Uri playlistUri) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (playlistUri == null) {
            Toast.makeText(activity, R.string.issue_insert_song_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        ContentValues m = new ContentValues();
        m.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        m.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, idOrder);

        getActivity().getContentResolver().insert(playlistUri, m);
    }

    @Override
    protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
        LocalQueryMediaInfo localQueryMediaInfo = computeAutomixQueryInfo();

        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager
                .AddPlaylistParameter();
        addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
        addPlaylistParameter.localQueryMediaInfo = localQueryMediaInfo;
        return addPlaylistParameter;
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_tracks;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        return "sort_column_index";
    }

    @Override
    protected String getSortOrientationPrefName() {
        return "sort_orientation_order";
    }

}
