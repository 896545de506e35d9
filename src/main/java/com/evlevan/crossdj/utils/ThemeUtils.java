/*
 * Holds the color themes of players A and B as static state shared across the app.
 * initPlayerThemes must run first: it reads each player's theme index from the default
 * SharedPreferences, looks up the matching ThemeDesc in sColorThemes, copies three colors from
 * that style's PlayerTheme attributes into static fields, writes the indices back and loads a
 * typeface. The getters then serve those fields by player id, 0 for A and 1 for B. Before
 * initialization the color fields hold 0.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.evlevan.crossdj.R;

public final class ThemeUtils {

    //region INIT

    public static void initPlayerThemes(Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored values must parse as integers and be keys of sColorThemes (0 to 6); otherwise
        // parseInt throws or the SparseArray lookup yields null and the field access throws.
        final int ColorA_ID = Integer.parseInt(defaultPrefs.getString(PLAYER_A_STYLE_KEY, "0"));
        final int ColorB_ID = Integer.parseInt(defaultPrefs.getString(PLAYER_B_STYLE_KEY, "1"));

        //region Theme ID init
        sPlayerAThemeStyle = sColorThemes.get(ColorA_ID).themeStyleId;
        sPlayerBThemeStyle = sColorThemes.get(ColorB_ID).themeStyleId;
        //endregion

        //region Theme Color Init
        TypedArray attrs;
        //region Player A Color Init
        attrs = context.obtainStyledAttributes(sColorThemes.get(ColorA_ID).themeStyleId, R.styleable.PlayerTheme);
        // Positions in the R.styleable.PlayerTheme array: 2 feeds the main color, 0 the bright
        // gradient and 1 the dark gradient. -1 is returned when the style lacks the attribute.
        sPlayerAColor = attrs.getColor(2, -1);
        sPlayerABrightGradient = attrs.getColor(0, -1);
        sPlayerADarkGradient = attrs.getColor(1, -1);
        // The TypedArray goes back to the system pool and must not be read afterwards.
        attrs.recycle();
        //endregion
        //region Player B Color Init
        attrs = context.obtainStyledAttributes(sColorThemes.get(ColorB_ID).themeStyleId, R.styleable.PlayerTheme);
        sPlayerBColor = attrs.getColor(2, -1);
        sPlayerBBrightGradient = attrs.getColor(0, -1);
        sPlayerBDarkGradient = attrs.getColor(1, -1);
        attrs.recycle();
        //endregion
        //endregion

        SharedPreferences.Editor editor = defaultPrefs.edit();
        // Writing the indices back stores the defaults "0" and "1" on first run; commit() writes
        // synchronously.
        editor.putString(PLAYER_A_STYLE_KEY, String.valueOf(ColorA_ID));
        editor.putString(PLAYER_B_STYLE_KEY, String.valueOf(ColorB_ID));
        editor.commit();

        try {
            sRobotoBoldItalicTf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Callers must allow for a null typeface when the asset cannot be loaded.
            sRobotoBoldItalicTf = null;
        }
    }
    //endregion

    //region STATIC ACCESS

    public static int getPlayerColor(int playerID) {
        switch (playerID) {
            case 0:
                return sPlayerAColor;
            case 1:
                return sPlayerBColor;
            default:
                return -1;
        }
    }

    public static int getDarkerPlayerColor(int playerID, float colorDivider) {
        // Each RGB channel is scaled by 1/(colorDivider+1) while alpha is kept: colorDivider 1
        // gives 0.5, so red 200 becomes 100.
        float divider = 1/(colorDivider + 1);
        int playerColor;
        switch (playerID) {
            case 0:
                playerColor = sPlayerAColor;
                break;
            case 1:
                playerColor = sPlayerBColor;
                break;
            default:
                // -1 has every channel at 255, so an unknown id is darkened from opaque white.
                playerColor = -1;
                break;
        }
        return Color.argb(Color.alpha(playerColor),
                (int) ((Color.red(playerColor)) * divider),
                (int) ((Color.green(playerColor)) * divider),
                (int) ((Color.blue(playerColor)) * divider));
    }

    public static int getBrighterPlayerColor(int playerID, float colorDivider) {
        // Each channel moves toward 255 by scaling its distance from 255: with colorDivider 1, red
        // 100 gives 255 - (int)(155*0.5) = 255 - 77 = 178.
        float divider = 1/(colorDivider + 1);
        int playerColor;
        switch (playerID) {
            case 0:
                playerColor = sPlayerAColor;
                break;
            case 1:
                playerColor = sPlayerBColor;
                break;
            default:
                playerColor = -1;
                break;
        }
        return Color.argb(Color.alpha(playerColor),
                255 - (int) ((255 - Color.red(playerColor)) * divider),
                255 - (int) ((255 - Color.green(playerColor)) * divider),
                255 - (int) ((255 - Color.blue(playerColor)) * divider));
    }

    /**
     * Ids 0 and 1 map to the players, 10 to a fixed constant, and any other index gives 0 (fully
     * transparent).
     */
    public static int getPadBrightGradientColor(int index) {
        switch (index) {
            case 0:
                return sPlayerABrightGradient;
            case 1:
                return sPlayerBBrightGradient;
            case 10:
                return 0xff6a6d73;
            default:
                return 0;
        }
    }

    public static int getPadDarkGradientColor(int index) {
        switch (index) {
            case 0:
                return sPlayerADarkGradient;
            case 1:
                return sPlayerBDarkGradient;
            case 10:
                return 0xff6a6d73;
            default:
                return 0;
        }
    }
    //endregion

    //region SHARED DATA

    public static Typeface sRobotoBoldItalicTf;

    final public static String PLAYER_A_STYLE_KEY = "player_a_color";
    final public static String PLAYER_B_STYLE_KEY = "player_b_color";

    /**
     * Keys are the indices stored under PLAYER_A_STYLE_KEY and PLAYER_B_STYLE_KEY; each value
     * pairs a style with its display-name string.
     */
    final public static SparseArray<ThemeDesc> sColorThemes = new SparseArray<>();

    static {
        sColorThemes.append(0, new ThemeDesc(R.style.CrossDJTheme_Orange, R.string.orange));
        sColorThemes.append(1, new ThemeDesc(R.style.CrossDJTheme_Blue, R.string.blue));
        sColorThemes.append(2, new ThemeDesc(R.style.CrossDJTheme_Yellow, R.string.yellow));
        sColorThemes.append(3, new ThemeDesc(R.style.CrossDJTheme_Red, R.string.red));
        sColorThemes.append(4, new ThemeDesc(R.style.CrossDJTheme_Purple, R.string.purple));
        sColorThemes.append(5, new ThemeDesc(R.style.CrossDJTheme_Green, R.string.green));
        sColorThemes.append(6, new ThemeDesc(R.style.CrossDJTheme_Pink, R.string.pink));
    }

    private static int sPlayerAColor;
    private static int sPlayerABrightGradient;
    private static int sPlayerADarkGradient;

    private static int sPlayerBColor;
    private static int sPlayerBBrightGradient;
    private static int sPlayerBDarkGradient;

    /**
     * These defaults hold only until initPlayerThemes overwrites them; B's default here is Red,
     * while the preference default "1" selects Blue.
     */
    public static int sPlayerAThemeStyle = R.style.CrossDJTheme_Orange;

    public static int sPlayerBThemeStyle = R.style.CrossDJTheme_Red;
    //endregion

    //region INNER CLASS

    public static final class ThemeDesc {

        /**
         * Pairs a theme style resource with the string resource that names it.
         */
        public ThemeDesc(int themeStyleId, int themeDescId) {
            this.themeStyleId = themeStyleId;
            this.themeDescId = themeDescId;
        }

        public final int themeStyleId;
        public final int themeDescId;
    }
    //endregion
}
