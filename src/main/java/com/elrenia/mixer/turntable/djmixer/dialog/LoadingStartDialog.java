/*
 * Shows a bare, title-less dialog whose only content is an indeterminate spinner centred in a
 * frame; it keeps no state and never dismisses itself.
 */
package com.elrenia.mixer.turntable.djmixer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading screen that AdsUtil shows while a start-up ad is pending.
 */
public class LoadingStartDialog extends Dialog {

    public LoadingStartDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView sets up the window's decor;
        // requesting it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout content = new FrameLayout(getContext());
        content.addView(new ProgressBar(getContext()), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
    }
}
