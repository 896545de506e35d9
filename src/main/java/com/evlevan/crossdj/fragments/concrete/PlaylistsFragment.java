/*
 * Lists the device's MediaStore playlists, filtered by name and sorted by name or date added,
 * through a CursorLoader feeding a PlaylistsAdapter. Tapping a row builds a PlaylistSongsFragment
 * for that playlist's members URI and hands it to the change-fragment listener, along with this
 * fragment's saved state. The popup menu deletes a playlist, or, once the "automix" in-app item is
 * owned, adds it to the media queue or restarts automix with it, in the song order
 * PlaylistSongsFragment saved. A create button opens a dialog that inserts a new playlist unless
 * that name already exists.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.PlaylistsAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class PlaylistsFragment extends AbstractSongsFragment<Cursor> {

	/**
	 * Argument and extra keys read by PlaylistSongsFragment and the activities it launches.
	 */
	public static final String PLAYLIST_URI_KEY = "playlist_uri";
	public static final String PLAYLIST_NAME_KEY = "playlist_name";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The playlist list itself offers no analysis or automix options; automix is reached
		// through the popup menu instead.
		setHasAnalysisOptions(false);
		setHasAutomixOptions(false);

		mTitle = getString(R.string.playlists);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String sortColumnOrder = null;
		// Falls back to sorting by name when no valid sort column is set, keeping the chosen
		// direction.
		if (mSortColumns != null && mSortColumnIndex < mSortColumns.length) {
			sortColumnOrder = mSortColumns[mSortColumnIndex].columnDBName + (mAscendantOrder ? " ASC" : " DESC");
		} else {
			sortColumnOrder = MediaStore.Audio.Playlists.NAME + (mAscendantOrder ? " ASC" : " DESC");
		}

		String selectionStr = null;
		String[] selectionArgs = null;

		// Matches the name against both the NFD-normalized and the raw filter text, each wrapped
		// in % for substring LIKE.
		if (!TextUtils.isEmpty(mFilterText)) {
			String normalizedFilterText = Normalizer.normalize(mFilterText, Normalizer.Form.NFD);
			selectionStr = "(" + MediaStore.Audio.Playlists.NAME + " LIKE ? OR "
					+ MediaStore.Audio.Playlists.NAME + " LIKE ?)";
			selectionArgs = new String[]{
					'%' + normalizedFilterText + '%', //search the filter accent insensitive
					'%' + mFilterText + '%',  //search the filter accent sensitive
			};
		}
		return new CursorLoader(getActivity(), mContentUri, null, selectionStr, selectionArgs, sortColumnOrder);
	}


	@Override
	protected void onPopulatePopupMenu(MenuInflater menuInflater, Menu menu, RecyclerView.ViewHolder viewHolder, int position) {
		super.onPopulatePopupMenu(menuInflater, menu, viewHolder, position);
		menuInflater.inflate(R.menu.playlist_menu, menu);
	}

	@Override
	protected boolean onPopupMenuItemSelected(MenuItem menuItem, RecyclerView.ViewHolder viewHolder, int position) {
		// When detached, it returns false and touches no cursor or resolver.
		if (getActivity() == null)
			return false;

		final int id = menuItem.getItemId();
		if (id == R.id.action_remove_playlist) {
			RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) getRecyclerViewAdapter();
			Cursor cursor = adapter.getCursorAtAdapterPosition(position);
			long playlistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
			Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));
			ContentResolver contentResolver = getContext().getContentResolver();
			// Deletes the playlist row by _id. The returned row count picks the success or failure
			// toast.
			int removedPlaylist = contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
					, MediaStore.Audio.Playlists._ID + " =?", new String[]{"" + playlistId});
			if (removedPlaylist > 0) {
				Toast.makeText(getContext(), getString(R.string.playlist_deleted ,playlistName), Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getContext(), getString(R.string.issue_delete_playlist), Toast.LENGTH_LONG).show();
			return true;
		} else {
			// Every popup item other than remove needs the "automix" purchase. Without it the
			// purchase flow starts and the click counts as handled.
			if (!InAppBillingManager.isInAppPurchased("automix")) {
				CrossDJApplication.iabManager.buyInapp("automix", getActivity());
				return true;
			}
			PlaylistsAdapter adapter = (PlaylistsAdapter) mAdapter;
			Cursor cursor = adapter.getCursorAtAdapterPosition(position);
			PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();
			addPlaylistParameter.addType = PlaylistManager.AddTypes.PLAYLIST;
			addPlaylistParameter.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
			// Reuses the sort saved by PlaylistSongsFragment, so the queue or automix follows the
			// same order that list shows.
			addPlaylistParameter.optionalOrder = PlaylistSongsFragment.currentSongOrder(getActivity());
			if (id == R.id.action_add_to_queue) {
				MediaQueue.getInstance().add(addPlaylistParameter);
			} else if (id == R.id.action_start_automixing) {
				CrossDJApplication crossApplication = (CrossDJApplication) getActivity().getApplicationContext();
				crossApplication.automixEngine.restartAutomixWithListParameter(addPlaylistParameter);
			}
			return super.onPopupMenuItemSelected(menuItem, viewHolder, position);
		}
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);

		Activity activity = getActivity();
		if (activity == null)
			return;

		RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
		adapter.changeCursor(data);

		// The subtitle only changes when rows exist, so after the list becomes empty the previous
		// count stays in the action bar.
		boolean isEmptyAdapter = data == null || data.getCount() <= 0;
		manageEmptyView(isEmptyAdapter);
		if (!isEmptyAdapter) {
			mSubtitle = getResources().getQuantityString(R.plurals.number_of_playlists, data.getCount(), data.getCount());
			onActionBarTitleChanged();
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// The null check covers a reset arriving before the adapter exists. Clearing the cursor
		// releases the old one from the adapter.
		if (mAdapter == null)
			return;

		RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) mAdapter;
		adapter.changeCursor(null);
	}

	@Override
	protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
		// The adapter starts without a cursor, and onLoadFinished supplies it later.
		return new PlaylistsAdapter(getActivity(), null);
	}

	private static final int SORTCOL_NAME = 0;
	private static final int SORTCOL_CREATION_DATE = 1;

	@Override
	protected SortColumnItem[] getSortColumns() {
		// Array order must match SORTCOL_NAME and SORTCOL_CREATION_DATE, the indices stored in
		// this fragment's sort preference.
		SortColumnItem[] list = new SortColumnItem[2];
		list[SORTCOL_NAME] = new SortColumnItem();
		list[SORTCOL_NAME].columnPresentableNameIndex = getString(R.string.name);
		list[SORTCOL_NAME].columnDBName = MediaStore.Audio.Playlists.NAME;

		list[SORTCOL_CREATION_DATE] = new SortColumnItem();
		list[SORTCOL_CREATION_DATE].columnPresentableNameIndex = getString(R.string.creation_date);
		list[SORTCOL_CREATION_DATE].columnDBName = MediaStore.Audio.Playlists.DATE_ADDED;

		return list;
	}

	@Override
	protected View createMainView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.playlists_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView) mEmptyView).setText(R.string.no_playlists_found);

		View createPlaylistBtn = view.findViewById(R.id.create_playlist_btn);
		createPlaylistBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final EditText edittext = new EditText(getActivity());
				edittext.setHint(R.string.playlist_name);
				builder.setTitle(R.string.create_new_playlist);

				builder.setView(edittext);
				final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String playlistName = edittext.getText().toString();

								if (getActivity() == null)
									return;


								ContentResolver contentResolver = getActivity().getContentResolver();
								// An exact name match blocks creation. A null cursor is reported
								// as an error and closes the dialog.
								Cursor cursorFindExisting = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Playlists.NAME + " = ?"
										, new String[]{playlistName}, null);
								if (cursorFindExisting == null) {
									Toast.makeText(getActivity(), R.string.an_error_occured_this_playlist_cannot_be_created, Toast.LENGTH_SHORT).show();
									dialog.dismiss();
									return;
								}
								// A duplicate name shows a toast and returns before any insert,
								// without an explicit dismiss.
								if (cursorFindExisting.getCount() > 0) {
									Toast.makeText(getActivity(), R.string.this_playlist_already_exists, Toast.LENGTH_SHORT).show();
									cursorFindExisting.close();
									return;
								}
								cursorFindExisting.close();
								ContentValues contentValues = new ContentValues();
								// Only the name is set; the provider fills the other columns.
								contentValues.put(MediaStore.Audio.Playlists.NAME, playlistName);
								contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues);
								dialog.dismiss();
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								dialog.cancel();
								break;
						}
					}
				};
				builder.setPositiveButton(R.string.ok, dialogClickListener);
				builder.setNegativeButton(R.string.cancel, dialogClickListener);
				builder.show();
			}
		});
	}

	@Override
	protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int position, View view) {
		RecyclerViewCursorAdapter adapter = (RecyclerViewCursorAdapter) getRecyclerViewAdapter();
		Cursor cursor = adapter.getCursorAtAdapterPosition(position);
		String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
		// The members URI of this playlist becomes the child's content_uri. Its own URI and saved
		// state are passed as the parent, so it can be rebuilt on return.
		Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID)));

		final Bundle args = new Bundle();
		args.putString("titleName", playlistName);
		args.putParcelable("content_uri", playlistUri);
		args.putParcelable("parent_content_uri", mContentUri);
		args.putParcelable("parent_saved_state",
				getFragmentManager().saveFragmentInstanceState(this));
		args.putString("parent_class_name", getClass().getName());
		args.putString(PLAYLIST_NAME_KEY, playlistName);

		PlaylistSongsFragment playlistSongsFragment = new PlaylistSongsFragment();
		playlistSongsFragment.setArguments(args);

		// Without a listener the child fragment is built but never shown.
		if (mChangeFragmentListener != null)
			mChangeFragmentListener.onNeedToChangeFragment(this, playlistSongsFragment, null);
	}

	@Override
	protected int getDefaultSearchHintRes() {
		return R.string.search_for_playlists;
	}

	/**
	 * Playlists on external storage; the members URI for each row is derived from it by id.
	 */
	@Override
	protected Uri getDefaultContentUri() {
		return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
	}

	/**
	 * Separate from PlaylistSongsFragment's keys, so the two screens keep independent sorts.
	 */
	@Override
	protected String getSortColumnIndexPrefName() {
		return "playlist_name_sort_column_index";
	}

	@Override
	protected String getSortOrientationPrefName() {
		return "playlist_name_sort_orientation_order";
	}
}
