package com.elrenia.mixer.turntable.djmixer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

/**
 * Window setup shared by the ad-shell dialogs.
 */
public class Utility {

    /**
     * Before show: a transparent window 90% of the screen wide, as high as its content.
     */
    public static void setUpDialog(Dialog dialog, Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout((int) (metrics.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
