/*
 * Shows the tracks of one playlist, whose members URI arrives as mContentUri, with text filtering
 * and sorting by play order, title, artist, album, bpm, duration or harmonic key. onCreateLoader
 * builds the filter and sort for a PlaylistSongsLoader. For bpm or key the member rows are sorted
 * by audio_id, and useSecondarySort plus the bpm/key order are handed to the loader.
 * onLoadFinished keeps the loader's final where clause in mTrackSelectionStr, so the automix and
 * current-playlist parameters can query the collection provider with the same track selection.
 * Editing first copies the playlist into a temporary system playlist on a background task, then
 * opens the edit screen.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.AddPlaylistSongsActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.EditPlaylistSongsActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;

import java.text.Normalizer;

public class PlaylistSongsFragment extends SongsFragment {
	/**
	 * Final where clause of the last playlist load, used by the automix query when sorting by bpm or key
	 */
	private String mTrackSelectionStr;
	/**
	 * Read from the fragment arguments in onCreate and forwarded to the add and edit activities.
	 * It stays null when no arguments were set.
	 */
	private String mPlaylistName;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView) mEmptyView)
				.setText(R.string.this_playlist_does_not_contain_any_tracks_n_add_tracks_by_clicking_add_button);
	}

	/**
	 * Reads the members URI directly. audio_id is the track id, not the member row _id that
	 * removal deletes by.
	 */
	@Override
	protected LocalQueryMediaInfo computeAnalysisQuery() {
		LocalQueryMediaInfo queryMediaInfo = new LocalQueryMediaInfo();
		queryMediaInfo.contentMediaUri = mContentUri;
		queryMediaInfo.columnNames = new String[]{
				"audio_id",
				"_data",
				"title",
				"duration"
		};
		return queryMediaInfo;
	}

	@Override
	protected LocalQueryMediaInfo computeAutomixQueryInfo() {
		LocalQueryMediaInfo queryMediaInfo = new LocalQueryMediaInfo();
		// bpm and harmonic_key are not columns of the playlist members table. So these sorts query
		// the collection provider, limited by the where clause captured in onLoadFinished. That
		// clause is null until a load has finished. Every other sort queries the members URI
		// itself.
		if (mSortColumnIndex == SORTCOL_BPM || mSortColumnIndex == SORTCOL_KEY){
			queryMediaInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
			queryMediaInfo.selectionAndFilterStr = mTrackSelectionStr;
		} else {
			queryMediaInfo.contentMediaUri = mContentUri;
		}
		computeColumnSortToLocalQuery(queryMediaInfo);
		return queryMediaInfo;
	}


	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		String sortColumnOrder = null;
		String order = null;
		final boolean useSecondarySort;
		// If no sort columns are set or the index is out of range, the list falls back to
		// play_order with no direction.
		if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
			// Example: key, descending, gives order "harmonic_key DESC ". The member query itself
			// is sorted by audio_id, and useSecondarySort is true.
			if (mSortColumnIndex == SORTCOL_BPM || mSortColumnIndex == SORTCOL_KEY) {
				//to get the bpm and the key we will have to join the playlist cp table with the collection contentprovider
				order = mSortColumns[mSortColumnIndex].columnDBName + (mAscendantOrder ? " ASC " : " DESC ");
				sortColumnOrder = "audio_id";
				useSecondarySort = true;
			} else {
				// Example: title, ascending, gives "title ASC " directly on the member query.
				sortColumnOrder = mSortColumns[mSortColumnIndex].columnDBName + (mAscendantOrder ? " ASC " : " DESC ");
				useSecondarySort = false;
			}
		} else {
			sortColumnOrder = "play_order";
			useSecondarySort = false;
		}

		String selectionStr = null;
		String[] selectionArgs = null;

		LocalQueryMediaInfo queryFullInfo = new LocalQueryMediaInfo();
		queryFullInfo.contentMediaUri = mContentUri;
		queryFullInfo.sortOrder = sortColumnOrder;

		// Each of title, album and artist is matched twice, once with the NFD form and once with
		// the raw text, both wrapped in % for a substring LIKE. Example: under NFD "é" becomes "e"
		// followed by a combining accent, so the two patterns differ.
		if (!TextUtils.isEmpty(mFilterText)) {
			String normalizedFilterText = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
			selectionStr = "(title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";
			selectionArgs = new String[]{
					'%' + normalizedFilterText + '%', //search the filter accent insensitive
					'%' + mFilterText + '%',  //search the filter accent sensitive
					'%' + normalizedFilterText + '%', //accent insensitive
					'%' + mFilterText + '%',  //accent sensitive
					'%' + normalizedFilterText + '%', //accent insensitive
					'%' + mFilterText + '%',  //accent sensitive
			};

			queryFullInfo.selectionAndFilterStr = selectionStr;
			queryFullInfo.selectionAndFilterArgs = selectionArgs;

		}

		// A null projection requests all columns. The last two arguments carry the bpm/key
		// ordering chosen above.
		return new PlaylistSongsLoader(getActivity(), queryFullInfo.contentMediaUri, null, queryFullInfo.selectionAndFilterStr, queryFullInfo.selectionAndFilterArgs, queryFullInfo.sortOrder, useSecondarySort, order);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// The cast holds because onCreateLoader always returns a PlaylistSongsLoader.
		mTrackSelectionStr = ((PlaylistSongsLoader) loader).getFinalWhereClause();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// PlaylistsFragment.onRecyclerItemClick fills these arguments, including
		// PLAYLIST_NAME_KEY.
		Bundle arguments = getArguments();
		if (arguments != null){
			mPlaylistName = arguments.getString(PlaylistsFragment.PLAYLIST_NAME_KEY);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.action_edit_playlist:
				// Edits work on a temporary copy. The original URI goes to the edit screen
				// together with the copy's URI.
				new CreateTempPlaylistTask(getActivity(), mContentUri).execute();
				return true;
			case R.id.action_add_to_playlist: {
				Intent addIntent = new Intent(getActivity(), AddPlaylistSongsActivity.class);
				addIntent.putExtra(PlaylistsFragment.PLAYLIST_NAME_KEY, mPlaylistName);
				addIntent.putExtra(PlaylistsFragment.PLAYLIST_URI_KEY, mContentUri);
				startActivity(addIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder viewHolder, int position) {
		menuInflater.inflate(R.menu.playlist_songs_popup_menu, menu);
	}

	@Override
	protected boolean onPopupMenuItemSelected(MenuItem menuItem, RecyclerView.ViewHolder viewHolder, int position) {
		int id = menuItem.getItemId();
		if (id == R.id.action_remove_from_playlist) {
			RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
			// The adapter's cursor is a MappedCursor, and getPlaylistMemberId supplies the member
			// row id that removeSongFromPlaylist deletes by _id.
			MappedCursor cursor = (MappedCursor) adapter.getCursorAtAdapterPosition(position);
			removeSongFromPlaylist(cursor.getPlaylistMemberId());
			return true;
		}
		return super.onPopupMenuItemSelected(menuItem, viewHolder, position);
	}

	/**
	 * The argument is the _id of a row in the members URI, not a playlist id. Deleting "_id = id"
	 * on mContentUri therefore removes just that one entry from the playlist.
	 */
	protected void removeSongFromPlaylist(long playlistId) {


		Activity context = getActivity();
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(mContentUri, "_id = " + playlistId, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.playlist_songs_menu, menu);
	}

	/**
	 * These indices must match the array order in getSortColumns and in currentSongOrder. They are
	 * the values stored under playlist_sort_column_index.
	 */
	private static final int SORTCOL_PLAY_ORDER = 0;
	private static final int SORTCOL_TITLE = 1;
	private static final int SORTCOL_ARTISTS = 2;
	private static final int SORTCOL_ALBUMS = 3;
	private static final int SORTCOL_BPM = 4;
	private static final int SORTCOL_DURATION = 5;
	private static final int SORTCOL_KEY = 6;

	@Override
	protected SortColumnItem[] getSortColumns() {
		SortColumnItem[] list = new SortColumnItem[7];

		list[SORTCOL_PLAY_ORDER] = new SortColumnItem();
		list[SORTCOL_PLAY_ORDER].columnPresentableNameIndex = getString(R.string.play_order);
		list[SORTCOL_PLAY_ORDER].columnDBName = "play_order";

		list[SORTCOL_TITLE] = new SortColumnItem();
		list[SORTCOL_TITLE].columnPresentableNameIndex = getString(R.string.title);
		list[SORTCOL_TITLE].columnDBName = "title";

		list[SORTCOL_ARTISTS] = new SortColumnItem();
		list[SORTCOL_ARTISTS].columnPresentableNameIndex = getString(R.string.artists);
		list[SORTCOL_ARTISTS].columnDBName = "artist";

		list[SORTCOL_ALBUMS] = new SortColumnItem();
		list[SORTCOL_ALBUMS].columnPresentableNameIndex = getString(R.string.albums);
		list[SORTCOL_ALBUMS].columnDBName = "album";

		list[SORTCOL_BPM] = new SortColumnItem();
		list[SORTCOL_BPM].columnPresentableNameIndex = getString(R.string.bpm);
		list[SORTCOL_BPM].columnDBName = "bpm";

		list[SORTCOL_DURATION] = new SortColumnItem();
		list[SORTCOL_DURATION].columnPresentableNameIndex = getString(R.string.duration);
		list[SORTCOL_DURATION].columnDBName = "duration";

		list[SORTCOL_KEY] = new SortColumnItem();
		list[SORTCOL_KEY].columnPresentableNameIndex = getString(R.string.key);
		list[SORTCOL_KEY].columnDBName = "harmonic_key";

		return list;
	}

	/**
	 * Runs on a background thread: it deletes every earlier "Cross_Temp_Playlist", creates a new
	 * one, and copies each member's audio_id and play_order into it. It returns the new members
	 * URI, or null, which then opens the edit activity. The progress dialog is built in the
	 * constructor on the calling thread and dismissed in onPostExecute.
	 */
	private class CreateTempPlaylistTask extends AsyncTask<Void, Void, Uri> {

		final ContentResolver contentResolver;
		final Uri originalPlaylistUri;
		ProgressDialog progress = null;

		public CreateTempPlaylistTask(Context context, Uri playlistUri) {
			contentResolver = context.getContentResolver();
			progress = new ProgressDialog(context);
			progress.setMessage(getString(R.string.loading));
			progress.setCanceledOnTouchOutside(false);

			originalPlaylistUri = playlistUri;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progress != null) {
				progress.show();
			}
		}

		@Override
		protected Uri doInBackground(Void... params) {
			if (contentResolver == null)
				return null;

			ContentValues values = new ContentValues();

			Uri uriPlaylist = null;
			// we first delete all temporary playlists
			Cursor cur = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Playlists._ID},
					MediaStore.Audio.Playlists.NAME + " = ?", new String[]{"Cross_Temp_Playlist"}, null);

			if (cur != null) {
				if (cur.getCount() > 0) {
					contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
							MediaStore.Audio.Playlists.NAME + " = ?", new String[]{"Cross_Temp_Playlist"});
				}
				cur.close();
			}

			values.put(MediaStore.Audio.Playlists.NAME, "Cross_Temp_Playlist");
			uriPlaylist = contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

			// insert returns the new playlist's row URI. A null or base-URI result is treated as
			// failure, so null is returned and no activity opens.
			if (uriPlaylist != null && uriPlaylist != MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI) {
				//copy the original playlist into the new temp Playlist
				Cursor playListCursor = contentResolver.query(originalPlaylistUri, new String[]{"audio_id", "play_order"}, null, null, null);

				if (playListCursor != null) {
					int playListCount = playListCursor.getCount();
					if (playListCount > 0) {
						playListCursor.moveToFirst();
						// Copying play_order as well as audio_id keeps the original ordering in
						// the copy. An empty playlist skips bulkInsert but still yields the empty
						// copy's URI.
						ContentValues[] arrayInsertValues = new ContentValues[playListCursor.getCount()];
						int index = 0;
						do {
							arrayInsertValues[index] = new ContentValues();
							arrayInsertValues[index].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, playListCursor.getLong(0));
							arrayInsertValues[index++].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playListCursor.getInt(1));
						} while (playListCursor.moveToNext());

						contentResolver.bulkInsert(uriPlaylist, arrayInsertValues);
					}
					playListCursor.close();
				}

				// Example: a new row at .../playlists/12 becomes .../playlists/12/members, the
				// members URI the edit screen works on.
				return uriPlaylist.buildUpon().appendPath(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY).build();
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Uri uri) {
			if (progress != null)
				progress.dismiss();

			if (uri != null)
				openEditPlaylistActivity(uri);
		}
	}

	/**
	 * Returns early when detached or given a null URI. The temp and original URIs travel as
	 * parcelable extras under plain string keys.
	 */
	private void openEditPlaylistActivity(Uri tempPlaylistUri) {
		if (getActivity() == null)
			return;

		if (tempPlaylistUri == null)
			return;

		Intent intent = new Intent(getActivity(), EditPlaylistSongsActivity.class);

		intent.putExtra("temp_playlist_uri", tempPlaylistUri);
		intent.putExtra("original_playlist_uri", mContentUri);
		intent.putExtra(PlaylistsFragment.PLAYLIST_NAME_KEY, mPlaylistName);
		startActivity(intent);
	}

	/**
	 * Recomputes this fragment's saved sort from preferences, without needing an instance, so
	 * other screens can order a playlist the same way. It reads the same keys as
	 * getSortColumnIndexPrefName and getSortOrientationPrefName. The stored index must lie in
	 * 0..6. Defaults give "play_order ASC ". Example: index 4 with "DESC" gives "bpm DESC ".
	 */
	public static String currentSongOrder(Context context) {
		String[] SORTABLE_COLUMN_DB = {
				MediaStore.Audio.Playlists.Members.PLAY_ORDER,
				"title",
				"artist",
				"album",
				"bpm",
				"duration",
				"harmonic_key"
		};

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		int sortColumnIndex = preferences.getInt("playlist_sort_column_index", 0);
		boolean ascendantOrder = "ASC".equals(preferences.getString("playlist_sort_orientation_order", "ASC"));

		String sortColumnOrder = SORTABLE_COLUMN_DB[sortColumnIndex] + (ascendantOrder ? " ASC " : " DESC ");
		return sortColumnOrder;
	}

	/**
	 * A members URI contains the playlists base URI string, so it is passed as a PLAYLIST path
	 * with its sort order. The collection URI used for bpm/key sorts is passed as a LOCAL_QUERY
	 * carrying the full query info.
	 */
	@Override
	protected PlaylistManager.AddPlaylistParameter getCurrentPlaylistParameter() {
		LocalQueryMediaInfo queryMediaInfo = computeAutomixQueryInfo();
		PlaylistManager.AddPlaylistParameter errorPlaylistParameter = new PlaylistManager.AddPlaylistParameter();

		if (queryMediaInfo.contentMediaUri.toString().contains(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString())) {
			errorPlaylistParameter.path = queryMediaInfo.contentMediaUri.toString();
			errorPlaylistParameter.addType = PlaylistManager.AddTypes.PLAYLIST;
			errorPlaylistParameter.optionalOrder = queryMediaInfo.sortOrder;
		} else {
			errorPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
			errorPlaylistParameter.localQueryMediaInfo = queryMediaInfo;
		}

		return errorPlaylistParameter;
	}

	/**
	 * These keys are shared with currentSongOrder and differ from PlaylistsFragment's own sort
	 * keys.
	 */
	@Override
	protected String getSortColumnIndexPrefName() {
		return "playlist_sort_column_index";
	}

	@Override
	protected String getSortOrientationPrefName() {
		return "playlist_sort_orientation_order";
	}
}
