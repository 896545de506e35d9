/*
 * Screen that lets the user pick tracks in an embedded fragment and appends them to an existing
 * playlist. onCreate first checks storage write permission. If it is granted, onCreate reads the
 * playlist URI and name from the launching intent and attaches the picker fragment once. The OK
 * button pulls the chosen track ids from the fragment and passes them to
 * performInsertTrackOperation. That method builds rows off the main thread and bulk-inserts them
 * after the playlist's current last play order. It then reports the outcome in a toast and closes
 * the activity.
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
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.evlevan.crossdj.fragments.concrete.AddPlaylistSongsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddPlaylistSongsActivity extends AppCompatActivity {

    private AddPlaylistSongsFragment mFragment;
    private Uri mPlaylistUri;
    /**
     * Kept in step by addRemoveTrackId; being a HashSet, adding the same id twice keeps a single
     * copy.
     */
    private Set<Long> mTrackToAddIds = new HashSet<>();
    private String mPlaylistName;
    /**
     * This tag lets onCreate find a fragment the FragmentManager restored after recreation, so a
     * second copy is not added.
     */
    private static final String FRAGMENT_TAG = "addSongsFragment";

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    finish();
                    break;
                case R.id.ok_btn:
                    // The guard keeps the OK button inert if no fragment has been attached.
                    if (mFragment != null) {
                        Set<Long> trackToAdd = mFragment.retrieveTrackIdsAdded();
                        performInsertTrackOperation(trackToAdd);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without write permission the activity hands off to the splash screen and finishes before
        // inflating the layout, so none of the fields below get set and no buttons are wired.
        if (ContextCompat.checkSelfPermission(AddPlaylistSongsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            Intent showSplashScreen = new Intent(AddPlaylistSongsActivity.this, SplashScreenActivity.class);
            startActivity(showSplashScreen);
            finish();
            return;
        }
        setContentView(R.layout.playlist_edit_add_activity);
        Intent intent = getIntent();
        mPlaylistUri = intent.getParcelableExtra("playlist_uri");
        mPlaylistName = intent.getStringExtra("playlist_name");
        // On recreation the previous fragment is reattached by tag, which keeps the user's
        // selection. Only on first launch is a new one built, with the playlist URI and the "add
        // to" title as arguments.
        mFragment = (AddPlaylistSongsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (mFragment == null) {
            mFragment = new AddPlaylistSongsFragment();
            Bundle args = new Bundle();
            args.putParcelable("playlist_uri", mPlaylistUri);
            args.putString("titleName", getString(R.string.add_to, mPlaylistName));
            mFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mFragment, FRAGMENT_TAG)
                    .commit();
        }
        View okButton = findViewById(R.id.ok_btn);
        View cancelButton = findViewById(R.id.cancel_btn);

        okButton.setOnClickListener(mOnClickListener);
        cancelButton.setOnClickListener(mOnClickListener);
    }

    private void performInsertTrackOperation(final Set<Long> trackIds) {

        final ContentResolver cv = getContentResolver();
        final int numberOfTracks = trackIds.size();

        // An empty selection closes the screen without touching the provider or showing a progress
        // dialog.
        if (numberOfTracks <= 0) {
            finish();
            return;
        }

        // This indeterminate dialog stays up until onPostExecute dismisses it.
        final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.add_to, mPlaylistName), getString(R.string.adding_tracks_), true);

        AsyncTask<Void, Void, Boolean> addSongsTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                List<ContentValues> values = new ArrayList<>();
                int nextLocalPlayOrder = 0;
                // The last row's play_order plus one is taken as the first free slot. For example,
                // a last play_order of 7 gives new tracks 8, 9 and 10. An empty or null cursor
                // starts numbering at 0.
                Cursor cursor = cv.query(mPlaylistUri, new String[]{"play_order"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToLast()) {
                        nextLocalPlayOrder = cursor.getInt(0) + 1;
                    }
                    cursor.close();
                }

                for (Long id : trackIds) {
                    // Inside the loop, cv names the row being built and hides the captured
                    // resolver. After the loop, cv is the ContentResolver again.
                    ContentValues cv = new ContentValues();
                    cv.put("audio_id", id);
                    cv.put("play_order", nextLocalPlayOrder);
                    nextLocalPlayOrder++;
                    values.add(cv);
                }


                // Success means the provider reports exactly as many inserted rows as ids were
                // selected. Any shortfall is reported as tracks not added.
                int insertedTrackNumber = cv.bulkInsert(mPlaylistUri, values.toArray(new ContentValues[values.size()]));

                return insertedTrackNumber == numberOfTracks;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // The pluralised count text is followed directly by the playlist name.
                    String title = getResources().getQuantityString(R.plurals.number_of_tracks_added_to, numberOfTracks, numberOfTracks) + mPlaylistName;
                    Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.some_tracks_have_not_been_added_to, mPlaylistName), Toast.LENGTH_SHORT).show();
                }
                pd.dismiss();
                finish();
            }
        };
        addSongsTask.execute();
    }

    /**
     * Removing an absent id or adding one already present leaves the set unchanged.
     */
    public void addRemoveTrackId(long trackId, boolean addTrackId) {
        if (addTrackId) {
            mTrackToAddIds.add(trackId);
        } else {
            mTrackToAddIds.remove(trackId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home closes the screen, but the event still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
