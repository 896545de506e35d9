/*
 * Static helpers shared across the app: API-level checks, a feedback email built with device and
 * audio-engine diagnostics, a connectivity check, colors for locators and song rows, unique file
 * names, cover-image capture or picking, height animations and remote-path detection. The methods
 * are independent of each other except that launchImagePickIntent relies on createImageUri to
 * reserve a MediaStore entry for the camera to write into. Several of them read static state from
 * other classes, such as CollectionActivity's track markers and the mix session singletons.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.adapters.holders.SongViewHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * CrossUtils class
 * Used to provide a set of methods that are useful in app
 */
public final class CrossUtils {

    /**
     * Fixed ARGB colors with full alpha.
     */
    public static final int CROSS_DARK_GRAY = 0xff808080;
    public static final int CROSS_LIGHT_GRAY = 0xff999999;
    public static final int CROSS_WHITE = 0xffE5E5E5;
    public static final int CROSS_GREEN = 0xffa4c739;

    /**
     * Player indexes
     */
    public static final int PLAYER_A = 0;
    public static final int PLAYER_B = 1;
    /**
     * Value meaning both players; it is kept apart from the 0 and 1 player indexes.
     */
    public static final int BOTH = 10;

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * 16 and 21 are the API levels of Jelly Bean and Lollipop.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * The deprecation warnings come from reading Build.CPU_ABI and Build.CPU_ABI2 below.
     */
    @SuppressWarnings("deprecation")
    public static void sendEmail(Context context, String message) {
        String appName = context.getResources().getString(R.string.app_name);
        String appversion;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appversion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the version is left blank in the report instead of
            // aborting the email.
            appversion = "";
        }
        String line_separator = System.getProperty("line.separator");
        Locale locale = Locale.getDefault();

        // The body is the user's message, then blank lines, then a "System information" block with
        // app, locale, device, memory and cache details.
        StringBuilder bodyBuilder = new StringBuilder(message + line_separator)
                .append(line_separator)
                .append(line_separator)
                .append(line_separator)
                .append("-----------" + line_separator)
                .append("System information :" + line_separator)
                .append(appName + " : " + appversion + line_separator)
                .append("Tracks : " + SongsSynchronizer.numberOfTracks + line_separator)
                .append("Locale : " + locale.getDisplayName() + line_separator)
                .append("Country : " + locale.getISO3Country() + " (" + locale.getCountry() + ")"
                        + line_separator)
                .append("Language : " + locale.getISO3Language() + " (" + locale.getLanguage() + ")"
                        + line_separator)
                .append("API Level : " + Build.VERSION.SDK_INT + line_separator)
                .append("Model : " + Build.MODEL + line_separator)
                .append("Brand : " + Build.BRAND + line_separator)
                .append("Manufacturer : " + Build.MANUFACTURER + line_separator)
                .append("Product : " + Build.PRODUCT + line_separator)
                .append("Device : " + Build.DEVICE + line_separator)
                .append("Cpu abi : " + Build.CPU_ABI + " , " + Build.CPU_ABI2 + line_separator)
                .append("Serial : " + Build.SERIAL + line_separator)
                .append("RAM : " + MemoryUtils.GetRAMSizeString(context) + line_separator)
                .append("External ROM : " + MemoryUtils.getAvailableExternalMemorySizeString() + "/"
                        + MemoryUtils.getTotalExternalMemorySizeString() + line_separator)
                .append("Internal ROM : " + MemoryUtils.getAvailableInternalMemorySizeString() + "/"
                        + MemoryUtils.getTotalInternalMemorySizeString() + line_separator)
                .append("Cache Memory Used : "
                        + MixSession.getDjMixInstance().engine().getTotalMemoryUsedForCaching()
                        + line_separator);

        // The array is read by position, matching the labels: index 0 is the sampling rate, 1 the
        // buffer size and 2 the Neon value, so at least three elements are required.
        int[] dspTab = DjMixSession.instance.getInfoForEmail();
        bodyBuilder.append("Neon : " + dspTab[2] + line_separator)
                .append(
                        "SamplingRate : " + dspTab[0] + "   BufferSize : "
                                + dspTab[1] + line_separator);

        Intent sendmail = new Intent(android.content.Intent.ACTION_SEND);
        sendmail.setType("text/plain");
        sendmail.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "support@app.example" });
        sendmail.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Android] 3D DJ feedback");
        sendmail.putExtra(android.content.Intent.EXTRA_TEXT, bodyBuilder.toString());

        try {
            // A chooser lets the user pick the mail app; ActivityNotFoundException is caught when
            // no app can send the message.
            context.startActivity(Intent
                    .createChooser(sendmail, context.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException activityEx) {
            Toast.makeText(
                    context, R.string.there_are_no_email_clients_installed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only Wi-Fi and mobile networks are checked. A null NetworkInfo, returned when the device has
     * no such network type, counts as not connected.
     */
    public static boolean doWeHaveInternet(Context activityContext) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activityContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetWorkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkINfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiNetWorkInfo != null && wifiNetWorkInfo.isConnected()) ||
                (mobileNetworkINfo != null && mobileNetworkINfo.isConnected());

    }

    /**
     * Ids 0 to 5 map to fixed opaque colors; any other id gets black.
     */
    public static int getLocatorColor(int id) {
        switch (id) {
            case 0: //cyan
                return Color.argb(0xff, 0, 0xcc, 0xcc);
            case 1: //green
                return Color.argb(0xff, 0x99, 0xff, 0);
            case 2: //pink
                return Color.argb(0xff, 0xcc, 0, 0x99);
            case 3: //blue
                return Color.argb(0xff, 0, 0, 0xcc);
            case 4: //green
                return Color.argb(0xff, 0, 0x66, 0);
            case 5: //purple
                return Color.argb(0xff, 0x99, 0x66, 0xff);
        }
        return Color.BLACK;
    }

    /**
     * Checks run in priority order: the track playing in automix, then the track loaded on player
     * A, then player B, then tracks already played, and white otherwise. A null path returns early
     * and leaves the holder's current colors as they are.
     */
    public static void computeTextColor(SongViewHolder holder, String trackPath) {
        if (trackPath == null) return;

        if (trackPath.equals(CollectionActivity.trackAutomixPlayingStr)) {
            holder.songTitleTextView.setTextColor(CROSS_GREEN);
            holder.songArtistAlbumTextView.setTextColor(Color.WHITE);
        } else if (trackPath.equals(CollectionActivity.trackLoadedPlayerAStr)) {
            holder.songTitleTextView.setTextColor(ThemeUtils.getPlayerColor(PLAYER_A));
            holder.songArtistAlbumTextView.setTextColor(Color.WHITE);
        } else if (trackPath.equals(CollectionActivity.trackLoadedPlayerBStr)) {
            holder.songTitleTextView.setTextColor(ThemeUtils.getPlayerColor(PLAYER_B));
            holder.songArtistAlbumTextView.setTextColor(Color.WHITE);
        } else if (CollectionActivity.trackPlayed.contains(trackPath)) {
            holder.songTitleTextView.setTextColor(Color.GRAY);
            holder.songArtistAlbumTextView.setTextColor(Color.GRAY);
        } else {
            holder.songTitleTextView.setTextColor(Color.WHITE);
            holder.songArtistAlbumTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Returns a file name, extension included, that does not exist in folder. If filename plus ext
     * is free it is returned as is; otherwise a counter suffix like "(1)" is tried. A maxTry of 0
     * or less means no limit.
     */
    public static String generateNonExistentFilename(File folder, final String filename, String ext, int maxTry) {
        File file = new File(folder, filename + (ext != null ? ext : ""));
        String nonExistentName = filename;
        // A trailing "(digits)" group is stripped so numbering restarts from the base. Example:
        // "mix(3)" with ".wav" already present becomes base "mix", then "mix(1).wav" is tried. A
        // "(" at position 0 or an empty "()" leaves the name unchanged.
        if (nonExistentName.lastIndexOf(")") == nonExistentName.length() - 1) {
            int indexOpen = nonExistentName.lastIndexOf("(");
            if (indexOpen > 0 && indexOpen + 1 < nonExistentName.lastIndexOf(")")) {
                String digitString = nonExistentName.substring(indexOpen + 1, nonExistentName.lastIndexOf(")"));
                if (digitString.matches("\\d*")) {
                    nonExistentName = nonExistentName.substring(0, indexOpen);
                }
            }
        }

        // With maxTry 2, at most "name(1)" and "name(2)" are tried before null is returned.
        int i = 1;
        while (file.exists()) {
            // Gives up with null once the counter passes maxTry.
            if (maxTry > 0 && i > maxTry) return null;
            file = new File(folder, nonExistentName + "(" + i + ")" + (ext != null ? ext : ""));
            i++;
        }
        return file.getName();
    }

    /**
     * Shows a dialog to choose between picking from the gallery (request code 0) and taking a
     * photo (request code 1). When a fragment is given, the result goes to that fragment instead
     * of the activity. The method returns at once, before the user chooses.
     */
    public static Uri launchImagePickIntent(final Activity activity, long mixID, final Fragment fragment) {
        Intent imagePickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        File pictureFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "mix_cover_" + mixID + ".png");
        // The MediaStore row is inserted before the dialog appears and is returned, so the caller
        // knows where the camera writes its output. The row exists whichever option is chosen,
        // even if the dialog is cancelled.
        final Uri saveUri = createImageUri(activity, mixID);

        final Intent choiceIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        AlertDialog.Builder chooseBuilder = new AlertDialog.Builder(activity);
        chooseBuilder.setTitle(R.string.select_the_action);
        chooseBuilder.setItems(R.array.imageChooserActions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent chosenIntent;
                int requestCode;
                switch (which) {
                    case 0:
                        chosenIntent = choiceIntent;
                        requestCode = 0;
                        break;
                    case 1:
                        chosenIntent = captureIntent;
                        requestCode = 1;
                        break;
                    default:
                        // Any other item index starts nothing.
                        return;
                }

                if (fragment != null) {
                    fragment.startActivityForResult(chosenIntent, requestCode);
                } else {
                    activity.startActivityForResult(chosenIntent, requestCode);
                }
            }
        });
        chooseBuilder.show();
        return saveUri;
    }

    private static Uri createImageUri(Activity activity, long mixId) {
        // The title joins the app name, "_coverart", the mix id and a timestamp down to the
        // second, so repeated picks for the same mix get distinct titles.
        DateFormat currentDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String imgTitle = activity.getString(R.string.app_name) + "_coverart" + mixId + currentDateFormat
                .format(Calendar.getInstance().getTime());
        ContentResolver contentResolver = activity.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.TITLE, imgTitle);
        // Returns the uri of the new row as given by the content resolver.
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    public static void expand(final View v) {
        // Measures the view to find the natural height it will grow to.
        v.measure(-1, -2);
        final int targtetHeight = v.getMeasuredHeight();

        // Height is set to 0 before the view is made visible, so it starts fully collapsed and
        // does not flash at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT instead of the fixed target,
                // so the view can still resize if its content changes later.
                v.getLayoutParams().height = interpolatedTime == 1f ? WindowManager.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Starts from the last measured height, so the view must already have been laid out.
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1f) {
                    // The last frame hides the view instead of setting its height to 0. The layout
                    // height keeps the last intermediate value until expand resets it.
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Paths with an http, https or remote-track scheme count as remote; a null path does not.
     */
    public static boolean isRemoteTrack(String trackPath) {
        if (trackPath == null) return false;
        return trackPath.startsWith("https://") ||
                trackPath.startsWith("remote-track://") ||
                trackPath.startsWith("http://");
    }
}
