package adsdk.core.push;

import android.content.Context;

/**
 * Plain stand-in for the push SDK (not rebuilt): it schedules no notification.
 */
public class PushUtil {

    public static void startSpecial(Context context, int id, String title, String content, int icon, int delay,
                                    String titleColor, String contentColor, String callback, String target) {
    }
}
