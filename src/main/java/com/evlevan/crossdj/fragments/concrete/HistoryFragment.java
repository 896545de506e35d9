/*
 * Shows the recorded sessions from CrossMediaStore.History, newest first, and lets the user
 * create, rename and delete them. The base fragment drives the loader callbacks. onCreateLoader
 * builds a name filter, onLoadFinished hands the cursor to a HistoryAdapter and sets the session
 * count as the subtitle, and onLoaderReset releases the cursor. Tapping a session opens a
 * HistorySongsFragment on that session's tracks and passes this fragment's state for the way back.
 * The options menu starts new sessions and the row popup menu renames or deletes them; each change
 * goes through the content resolver, with duplicate names checked by a query first.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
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

import com.evlevan.common.adapters.RecyclerViewAdapter;
import com.evlevan.common.adapters.RecyclerViewCursorAdapter;
import com.evlevan.common.db.SessionManager;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.fragments.generic.AbstractSongsFragment;

import java.text.Normalizer;

public final class HistoryFragment extends AbstractSongsFragment<Cursor> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the new-session action is added.
        setHasOptionsMenu(true);
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasAutomixOptions(false);

        mTitle = getString(R.string.history);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        String selectionString = null;
        String[] args = null;
        // The name is matched in NFD-decomposed form and as typed, each wrapped in % for a
        // substring match on the name column. With no filter both values stay null and all
        // sessions load.
        if (!TextUtils.isEmpty(mFilterText)) {
            args = new String[]{"%"
                    + Normalizer.normalize(mFilterText, Normalizer.Form.NFD)
                    + "%", "%" + mFilterText + "%"};
            selectionString = "(" + "name" + " LIKE ? OR "
                    + "name" + " LIKE ?)";
        }
        // A null projection returns every column of the history table. Sorting by creation_time
        // DESC puts the most recent session first.
        return new CursorLoader(getActivity(), mContentUri,
                null, selectionString, args, "creation_time DESC");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) mEmptyView).setText(R.string.no_previous_sessions_found);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);

        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(data);
        // With 2 rows the subtitle is the number_of_sessions plural for quantity 2, and
        // onActionBarTitleChanged then pushes it to the action bar. An empty or null result keeps
        // the old subtitle and shows the empty view.
        boolean empty = data == null || data.getCount() <= 0;
        manageEmptyView(empty);
        if (!empty && data != null) {
            mSubtitle = getResources().getQuantityString(
                    R.plurals.number_of_sessions, data.getCount(),
                    data.getCount());
            onActionBarTitleChanged();

        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Guards against a reset arriving after the adapter is gone. Otherwise the cursor is
        // released by swapping in null.
        if (mAdapter == null)
            return;
        ((RecyclerViewCursorAdapter) mAdapter).changeCursor(null);
    }

    @Override
    protected RecyclerViewAdapter<?> onCreateRecyclerViewAdapter() {
        return new HistoryAdapter(getActivity(), null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.songs_fragment, parent, false);
    }

    @Override
    protected Uri getDefaultContentUri() {
        return CrossMediaStore.History.CONTENT_URI;
    }

    @Override
    protected boolean isIntendedToDisplayAds() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.history_action_menu, menu);
    }

    @Override
    protected void onPopulatePopupMenu(MenuInflater popupMenuInflater, Menu pm,
                                       RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        super.onPopulatePopupMenu(popupMenuInflater, pm, viewHolder, adapterPosition);
        // Item ids 0, 1 and 2 must match the cases in the onPopupMenuItemSelected switch, so
        // changing one means changing the other.
        pm.add(0, 0, 0, R.string.open_this_session);
        pm.add(0, 1, 0, R.string.rename_this_session);
        pm.add(0, 2, 0, R.string.delete_this_session);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Only the new-session action is handled here. Any other item returns false, leaving it
        // unconsumed.
        switch (item.getItemId()) {
            case R.id.history_new_session:
                displayNewSession();
                consumed = true;
                break;
        }
        return consumed;
    }

    @Override
    protected boolean onPopupMenuItemSelected(MenuItem item,
                                              RecyclerView.ViewHolder viewHolder, int adapterPosition) {

        // The id and name are copied out of the row before the switch, so the dialogs receive
        // plain values rather than the cursor.
        final Cursor cursor = ((RecyclerViewCursorAdapter) mAdapter)
                .getCursorAtAdapterPosition(adapterPosition);
        long sessionId = cursor.getLong(cursor
                .getColumnIndex(MediaStore.Audio.Playlists._ID));
        String sessionName = cursor
                .getString(cursor.getColumnIndex("name"));

        boolean consumed = false;
        switch (item.getItemId()) {
            case 0:
                //Open session
                consumed = true;
                break;

            case 1:
                //Rename session
                displayRenameSession(sessionId, sessionName);
                consumed = true;
                break;

            case 2:
                //Remove session
                displayRemoveSession(sessionId, sessionName);
                consumed = true;
                break;

            default:
                break;
        }
        return consumed;
    }

    @Override
    protected void onRecyclerItemClick(RecyclerView.ViewHolder viewHolder, int adapterPosition,
                                       View v) {
        // The base class handler runs first. Then the session's _id selects its track list through
        // HistoryTracks.
        super.onRecyclerItemClick(viewHolder, adapterPosition, v);
        final Cursor cursor = ((RecyclerViewCursorAdapter) getRecyclerViewAdapter())
                .getCursorAtAdapterPosition(adapterPosition);
        // MediaStore.Audio.Genres.NAME is the column "name", the same column the filter searches,
        // and is used here as the session title.
        final String titleName = cursor.getString(cursor
                .getColumnIndex(MediaStore.Audio.Genres.NAME));
        long sessionId = cursor
                .getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
        Uri sessionUri = CrossMediaStore.HistoryTracks.getContentUri(sessionId);
        Bundle args = new Bundle();
        args.putString("titleName", titleName);
        args.putParcelable("content_uri", sessionUri);
        args.putParcelable("parent_content_uri", mContentUri);
        // Saving the state and class name lets the child fragment rebuild this list on the way
        // back.
        Parcelable stateFragment = getFragmentManager()
                .saveFragmentInstanceState(this);
        args.putParcelable("parent_saved_state", stateFragment);
        args.putString("parent_class_name", this.getClass().getName());
        HistorySongsFragment sessionSongFragment = new HistorySongsFragment();
        sessionSongFragment.setArguments(args);
        // And change the current fragment
        if (mChangeFragmentListener != null)
            mChangeFragmentListener.onNeedToChangeFragment(this, sessionSongFragment, null);
    }


    /**
     * Asks for confirmation before deleting. Only the positive button calls internalRemoveSession,
     * and every other button just dismisses. Touching outside does not cancel, so one of the two
     * buttons must be chosen.
     */
    protected void displayRemoveSession(final long historyId, String sessionName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        internalRemoveSession(historyId);
                        dialog.dismiss();
                        break;
                    }
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNegativeButton(R.string.cancel, onClickListener);
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete_this_session, sessionName));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Builds a dialog from the shared edit-text layout. The OK handler checks the name and starts
     * the session, and cancel only dismisses.
     */
    protected void displayNewSession() {

        final Dialog createNewSessionDialog = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        createNewSessionDialog.setContentView(R.layout.dialog_with_edit_text);
        createNewSessionDialog.setTitle(R.string.create_new_session);
        final TextView playlistNameTextField = ((TextView) createNewSessionDialog
                .findViewById(R.id.playlistNameField));

        Button buttonOk = ((Button) createNewSessionDialog.findViewById(R.id.buttonOkCreatePlaylist));
        buttonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String sessionName = playlistNameTextField.getText().toString();
                // An empty name does nothing and leaves the dialog open for another try.
                if (sessionName != null && !sessionName.isEmpty()) {
                    // Looks up sessions with exactly this name. A null cursor means the query
                    // failed, so the dialog closes with an error toast.
                    Cursor existingSessions = getActivity()
                            .getContentResolver().query(
                                    CrossMediaStore.History.CONTENT_URI,
                                    new String[]{"_id"}, "name = ?", new String[]{sessionName},
                                    null);

                    if (existingSessions == null) {
                        Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT)
                                .show();
                        createNewSessionDialog.dismiss();
                        return;
                    }

                    // Zero matches means the name is free, so startNewSession is called with false
                    // and the typed name; a false return is reported as a failure. A match shows
                    // the already-exists toast instead. In both cases the cursor is closed and the
                    // dialog dismissed.
                    if (existingSessions.getCount() <= 0) {
                        if (!SessionManager.getInstance(getActivity()).startNewSession(false, sessionName)) {
                            Toast.makeText(getActivity(), R.string.session_cannot_be_created, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.session_already_exist, Toast.LENGTH_SHORT)
                                .show();
                    }
                    existingSessions.close();
                    createNewSessionDialog.dismiss();
                }
            }
        });
        Button buttonCancel = ((Button) createNewSessionDialog
                .findViewById(R.id.buttonCancelCreatePlaylist));

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewSessionDialog.dismiss();
            }
        });

        createNewSessionDialog.show();
    }

    /**
     * Prefills the current name. OK checks the new name against existing sessions before writing,
     * and cancel only dismisses.
     */
    protected void displayRenameSession(final long sessionId,
                                        String sessionName) {
        final Dialog renameSession = new Dialog(getActivity(), R.style.CrossDJDialogSpecial);
        renameSession.setContentView(R.layout.dialog_with_edit_text);
        renameSession.setTitle(R.string.rename_session);
        final TextView playlistNameTextField = ((TextView) renameSession
                .findViewById(R.id.playlistNameField));
        playlistNameTextField.setText(sessionName);
        Button buttonOk = ((Button) renameSession
                .findViewById(R.id.buttonOkCreatePlaylist));
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This alert is prepared first but shown only when the name is taken. Its single
                // button just closes it, leaving the rename dialog open for editing.
                AlertDialog.Builder builder = new AlertDialog.Builder (getActivity());
                builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                String sessionName = playlistNameTextField.getText()
                        .toString();
                // An empty field is ignored and the dialog stays open.
                if (TextUtils.isEmpty(sessionName)) {
                    return;
                }
                Cursor existingSessions = getActivity()
                        .getContentResolver()
                        .query(CrossMediaStore.History.CONTENT_URI,
                                new String[]{"_id"}, "name=?", new String[]{sessionName},
                                null);
                // A null cursor skips the duplicate check and the rename goes ahead. Any match
                // stops the rename, including the session's own unchanged name.
                if (existingSessions != null) {
                    if (existingSessions.getCount() > 0) {
                        existingSessions.close();
                        builder.setMessage(R.string.session_already_exist);
                        builder.show();
                        return;
                    }
                    existingSessions.close();
                }
                internalRenameSession(sessionId, sessionName);
                renameSession.dismiss();
            }
        });
        Button buttonCancel = ((Button) renameSession
                .findViewById(R.id.buttonCancelCreatePlaylist));
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameSession.dismiss();
            }
        });
        renameSession.show();
    }

    /**
     * Updates the name of the row with this _id and returns true when at least one row changed.
     */
    private boolean internalRenameSession(long sessionId, String newName) {
        ContentValues cv_newName = new ContentValues();
        cv_newName.put("name", newName);
        int success = getActivity()
                .getContentResolver().update(CrossMediaStore.History.CONTENT_URI,
                        cv_newName, "_id=?", new String[]{String.valueOf(sessionId)});
        return success > 0;
    }

    /**
     * Deletes the history row whose _id matches the given session id.
     */
    private void internalRemoveSession(final long sessionId) {
        getActivity()
                .getContentResolver().delete(CrossMediaStore.History.CONTENT_URI,
                "_id=?", new String[]{String.valueOf(sessionId)});
    }

    @Override
    protected int getDefaultSearchHintRes() {
        return R.string.search_for_sessions;
    }

    @Override
    protected String getSortColumnIndexPrefName() {
        // Sorting is turned off in onCreate, so no preference names or columns are given.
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
