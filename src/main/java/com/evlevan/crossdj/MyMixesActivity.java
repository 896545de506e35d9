/*
 * Hosts the saved mixes screen and hands a chosen mix back to its caller to load on deck A or B.
 * Without write storage permission it redirects to the splash screen and closes; otherwise it
 * shows an empty layout titled My Mixes. A pick comes back through onMediaSelected or
 * loadTrackInDeck, both of which end in setResult RESULT_OK and finish.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.evlevan.common.media.MediaInfo;

public class MyMixesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission is checked first, so nothing else is set up when it is denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        } else {
            setContentView(R.layout.empty_activity);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle(R.string.my_mixes);
        }
    }

    public void onMediaSelected(final MediaInfo mediaInfo) {
        // A duration of zero or less is refused with an alert, and no result is returned.
        if (mediaInfo.durationMs <= 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.invalid_track_the_duration_is_0)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.load_mix_in_deck);
            alert.setItems(new String[]{getString(R.string.load_mix_in_deck_s, "A"),
                            getString(R.string.load_mix_in_deck_s, "B")},
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 is deck A and any other item is deck B, giving player index 0
                            // or 1.
                            int playerIdx = which == 0 ? 0 : 1;
                            Intent loadMixResultIntent = new Intent();
                            loadMixResultIntent.putExtra("playerIdx", playerIdx);
                            // The chosen deck index and the media info travel back in the result
                            // intent under these keys.
                            loadMixResultIntent.putExtra("mediaInfoKey", mediaInfo);
                            setResult(RESULT_OK, loadMixResultIntent);
                            finish();
                        }
                    });
            alert.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the deck index and the my mixes table URI to an intent built by the caller, then
     * returns it as the result and closes.
     */
    public void loadTrackInDeck(Intent loadTrackResultIntent, int playerIdx) {
        loadTrackResultIntent.putExtra("playerIdx", playerIdx);
        loadTrackResultIntent.putExtra("tableUri", CrossMediaStore.MyMixes.CONTENT_URI.toString());
        setResult(RESULT_OK, loadTrackResultIntent);
        finish();
    }

    /**
     * On some older LG devices the menu key is consumed here and the options menu is opened on key up instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
     * True only for the menu key on LGE devices running Jelly Bean or older; both key handlers use
     * it, so the menu opens once, on key up.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU &&
                "LGE".equalsIgnoreCase(Build.BRAND) &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
