package com.evlevan.crossdj;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.evlevan.crossdj.services.UploadService;

/**
 * Dialog handler that shuts the app down on the positive button.
 */
final class CrossDJActivity$4 implements DialogInterface.OnClickListener {
    final Activity activity;

    CrossDJActivity$4(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE; other buttons do nothing.
        if (-1 == which) {
            ((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            activity.stopService(new Intent(activity, UploadService.class));
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }
}
