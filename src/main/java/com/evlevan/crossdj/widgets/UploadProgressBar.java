package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stands in for the missing progress bar of a mix upload row (MixUploadLayout): the upload task
 * calls taskStarted and taskProgressListener (percent 0..100), possibly off the UI thread.
 */
public class UploadProgressBar extends ProgressBar {

    public UploadProgressBar(Context context) {
        super(context);
    }

    public UploadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UploadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void taskStarted(String serviceName) {
        setProgress(0);
    }

    public void taskProgressListener(float progress) {
        setProgress((int) progress);
    }
}
