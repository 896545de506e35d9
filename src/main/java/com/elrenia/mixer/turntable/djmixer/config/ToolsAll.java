package com.elrenia.mixer.turntable.djmixer.config;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Stands in for the missing ToolsAll of the app template: resources looked up by name in the
 * app's package (ids, layouts, drawables), and the store and feedback-mail intents. com.ToolsAll
 * is the same class under the name the deck views import.
 */
public class ToolsAll {

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int findViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getIdLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getIdDrawable(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static Drawable getDrawbaableByName(Context context, String name) {
        return context.getDrawable(getIdDrawable(context, name));
    }

    public static void gotoMarket(Context context) {
        launchToMarketAppPro(context, context.getPackageName());
    }

    /** Opens the store page of the package, in the store app or else in a browser. */
    public static void launchToMarketAppPro(Context context, String packageName) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void showEmailFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getApplicationInfo().loadLabel(context.getPackageManager()) + " feedback");
        try {
            startActivity(context, intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
