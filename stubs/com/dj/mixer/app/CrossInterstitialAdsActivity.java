package com.dj.mixer.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain stand-in for the interstitial ad screen (ads are not rebuilt): it shows nothing and closes
 * at once, answering RESULT_CANCELED to a caller that waits for a result.
 */
public class CrossInterstitialAdsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
