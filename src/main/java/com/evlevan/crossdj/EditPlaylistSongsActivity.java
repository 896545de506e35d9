/*
 * Edits a playlist through a temporary copy: EditPlaylistSongsFragment is pointed at the temporary
 * playlist Uri, so changes land there while the original stays as it was. OK replaces the original
 * playlist's songs with the temporary ones in a background task; cancel, back and the up button
 * discard them. Both paths delete every playlist named temporaryPlaylistName, set the result and
 * finish.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.evlevan.crossdj.fragments.concrete.EditPlaylistSongsFragment;

public class EditPlaylistSongsActivity extends AppCompatActivity {

    /**
     * Key to retrieve the URI to the playlist we're editing
     */
    public static final String ORIGINAL_PLAYLIST_URI_KEY = "original_playlist_uri";
    /**
     * Intent key for the temporary playlist Uri that the fragment edits.
     */
    public static final String TEMPORARY_PLAYLIST_URI_KEY = "temp_playlist_uri";
    /**
     * Deletion matches on this exact name, so every playlist bearing it is removed when editing
     * ends.
     */
    public static final String temporaryPlaylistName = "Cross_Temp_Playlist";
    private static final String FRAGMENT_TAG = "edit_playlist_fragment";

    private EditPlaylistSongsFragment mFragment;
    private Uri mOriginalPlaylistUri, mTemporaryPlaylistUri;
    /**
     * Routes the two bottom buttons: cancel discards the edits, OK commits them.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    finishPlaylistEditing(false);
                    break;

                case R.id.ok_btn:
                    finishPlaylistEditing(true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.playlist_edit_add_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String playlistName = getIntent().getStringExtra("playlist_name");

        mTemporaryPlaylistUri = getIntent().getParcelableExtra(TEMPORARY_PLAYLIST_URI_KEY);
        mOriginalPlaylistUri = getIntent().getParcelableExtra(ORIGINAL_PLAYLIST_URI_KEY);

        if (mTemporaryPlaylistUri == null || mOriginalPlaylistUri == null) {
            finish();
        }
        // After recreation the fragment is found by its tag and reused, so it is not added twice.
        mFragment = (EditPlaylistSongsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new EditPlaylistSongsFragment();
            Bundle args = new Bundle();
            args.putParcelable("playlist_uri", mTemporaryPlaylistUri);
            // Both keys get the temporary Uri, so the fragment reads from and writes to the copy
            // only.
            args.putParcelable("content_uri", mTemporaryPlaylistUri);
            args.putString("playlist_name", playlistName);
            mFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, mFragment, FRAGMENT_TAG);
            transaction.commit();
            // Runs the add at once, so the fragment is attached before onCreate continues.
            getSupportFragmentManager().executePendingTransactions();
        }
        View okButton = findViewById(R.id.ok_btn);
        View cancelButton = findViewById(R.id.cancel_btn);
        okButton.setOnClickListener(mOnClickListener);
        cancelButton.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    /**
     * Ends the playlist editing: when committing, the original playlist's
     * songs are replaced by those of the temporary playlist. The temporary
     * playlist is deleted in both cases.
     *
     * @param commitChanges whether you want to commit changes or not
     */
    public void finishPlaylistEditing(boolean commitChanges) {
        // Add songs from temp playlist to actual playlist
        final ContentResolver contentResolver = getContentResolver();
        // The copy runs off the main thread; the progress dialog can't be canceled, which keeps
        // the user from leaving before the copy ends.
        if (commitChanges) {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                ContentResolver currentContentResolver = null;
                ProgressDialog progress = null;

                @Override
                protected void onPreExecute() {
                    currentContentResolver = getContentResolver();
                    progress = new ProgressDialog(EditPlaylistSongsActivity.this);
                    progress.setMessage(getString(R.string.loading));
                    progress.setCanceledOnTouchOutside(false);
                    progress.setCancelable(false);
                    progress.show();

                }

                @Override
                protected Void doInBackground(Void... params) {

                    //First clear out old playlist.
                    currentContentResolver.delete(mOriginalPlaylistUri, null, null);

                    // Rows are read in play_order, so the insert array follows the temporary
                    // order; three temporary rows give a three-element array with their audio_id
                    // and play_order copied unchanged.
                    Cursor tempCursor = currentContentResolver.query(mTemporaryPlaylistUri, null, null, null,
                            "play_order");
                    if (tempCursor != null) {
                        // An empty temporary playlist inserts nothing, which leaves the original
                        // empty because it was already cleared.
                        if (tempCursor.moveToFirst()) {
                            ContentValues[] valuesInsertArray = new ContentValues[tempCursor.getCount()];
                            int index = 0;
                            final int ID_column = tempCursor.getColumnIndex("audio_id");
                            final int playorder_column = tempCursor.getColumnIndex("play_order");
                            do {
                                valuesInsertArray[index] = new ContentValues();
                                valuesInsertArray[index].put("audio_id", tempCursor.getLong(ID_column));
                                valuesInsertArray[index].put("play_order", tempCursor.getInt(playorder_column));
                                index++;
                            } while (tempCursor.moveToNext());
                            currentContentResolver.bulkInsert(mOriginalPlaylistUri, valuesInsertArray);
                        }
                        tempCursor.close();
                    }

                    return null;
                }

                // Runs on the main thread after the copy; the temporary playlist is removed only
                // now because the copy reads from it.
                @Override
                protected void onPostExecute(Void aVoid) {
                    if (progress != null)
                        progress.dismiss();
                    //Delete temp playlist
                    contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            "name = ?",
                            new String[]{temporaryPlaylistName});
                    setResult(RESULT_OK);
                    finish();
                }
            };
            asyncTask.execute();
        } else {
            //Delete temp playlist
            contentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    "name = ?",
                    new String[]{temporaryPlaylistName});
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        finishPlaylistEditing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button discards the edits; the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finishPlaylistEditing(false);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key on the brand and versions matched by mightCrash is consumed on key down and
        // opens the options menu on key up.
        return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * True only for KEYCODE_MENU on the brand named in the check with an SDK of at most
     * JELLY_BEAN.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
