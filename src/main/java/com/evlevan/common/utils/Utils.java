package com.evlevan.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.evlevan.crossdj.utils.CollectionUtils;

/**
 * Stands in for the missing Utils of the common library: platform version checks, the mirrored
 * layout of the right-hand deck's views, and toasts from any thread.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Lays the view (and its children) out right to left, mirroring the left deck's layout. */
    public static void invertLeftToRightLayout(View view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /** Shows the string as a short toast, on the main thread whichever thread asks. */
    public static void showToast(final Context context, final int stringRes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), stringRes, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The deck and list time display; CollectionUtils holds the rule. */
    public static String convertTimeToPresentableString(long timeMs, boolean useLeadingZeroForMinutes) {
        return CollectionUtils.convertTimeToPresentableString(timeMs, useLeadingZeroForMinutes);
    }

    public static String convertTimeToPresentableString(double timeMs, boolean useLeadingZeroForMinutes) {
        return CollectionUtils.convertTimeToPresentableString((long) timeMs, useLeadingZeroForMinutes);
    }
}
