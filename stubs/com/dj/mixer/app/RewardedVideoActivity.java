package com.dj.mixer.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for the rewarded-video ad screen (ads are not rebuilt): no video plays and no
 * reward is granted; it closes at once with RESULT_CANCELED, so recording stays gated.
 */
public class RewardedVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
