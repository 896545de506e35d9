/*
 * Supplies the layout and message resources the base analysis screen needs, and writes each
 * analysis result into the collection. When the base class signals a finished analysis,
 * onBpmAndKeyAnalyzed reads BPM and key from the shared mix session analyser. It then updates the
 * collection row whose track_id equals mCurrentAnalysisAudioId. Menu key events are intercepted on
 * a narrow set of devices.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;

import com.evlevan.common.app.AbstractAnalysisActivity;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.KeyUtils;

/**
 * Stores the analysed BPM and key of each track into the collection.
 */
public class AnalysisActivity extends AbstractAnalysisActivity {

    @Override
    public void setMainContentView() {
        setContentView(R.layout.activity_analysis);
    }

    @Override
    public void onBpmAndKeyAnalyzed() {
        ContentValues values = new ContentValues();
        float bpm = MixSession.getDjMixInstance().analyser().getAnalysedBpm();
        String keyId = MixSession.getDjMixInstance().analyser().getAnalysedKey();
        // The stored key is the key's position in KeyUtils.CamelotKeys. When indexOf returns -1
        // for an unknown key, only the BPM is written and any earlier harmonic_key stays.
        int intKey = KeyUtils.CamelotKeys.indexOf(keyId);
        ContentResolver cv = getContentResolver();
        values.put("bpm", bpm);
        if (intKey >= 0) {
            values.put("harmonic_key", intKey);
        }

        // Zero rows updated means no collection entry has this track id; this is only logged, not
        // retried.
        int updated = cv.update(CrossMediaStore.Collection.CONTENT_URI, values, "track_id = ?", new String[]{mCurrentAnalysisAudioId});

        if (updated <= 0) {
            Log.w("Analysis", "BPM not inserted for track Id : " + mCurrentAnalysisAudioId);
        }
    }

    @Override
    public int getAnalysisCurrentlyRunningTextRes() {
        return R.string.an_analysis_is_currently_running_in_a_deck_we_are_waiting_for_its_completion;
    }

    @Override
    public int getAnalysisPleaseWaitTextRes() {
        return R.string.currently_analysing_wait;
    }

    @Override
    public int getCurrentAnalysisTextRes() {
        return R.string.currently_analysing;
    }

    @Override
    public int getTotalProgressAnalysisTextRes() {
        return R.string.total_progress_analysis_collection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mightCrash(keyCode))
            return true;

        else
            return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (mightCrash(keyCode)) {
            openOptionsMenu();

            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Returns true only for the menu key on LGE-branded devices at API level 16 or lower. On those
     * devices key-down is consumed and key-up opens the options menu directly instead of passing
     * through default handling.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= 16;
    }
}
