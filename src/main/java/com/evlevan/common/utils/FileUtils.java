package com.evlevan.common.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.utils.CrossUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the missing FileUtils of the common library: file copies, directory clearing,
 * JSON files, the app's external directories, and the copy of bundled assets to storage.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies in to out, then closes both. */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /** Deletes everything inside dir, sub-directories included; with deleteDir, dir itself too. */
    public static void clearContent(File dir, boolean deleteDir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    clearContent(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }

    public static JSONObject readJSONFile(File file) throws IOException, JSONException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        copyFile(new FileInputStream(file), content);
        return new JSONObject(content.toString("UTF-8"));
    }

    /** Path of the app's external files sub-directory name (created), or null without one. */
    public static String getDirExternal(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        return dir == null ? null : dir.getPath();
    }

    /**
     * Copies the APK's assets folder assetPath, sub-folders included, into destDir, replacing the
     * files already there. False when any part fails.
     */
    public static boolean updateFilesFromApk(Context context, String assetPath, File destDir) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list(assetPath);
            if (names == null || (!destDir.isDirectory() && !destDir.mkdirs())) {
                return false;
            }
            for (String name : names) {
                String child = assetPath + "/" + name;
                String[] grandChildren = assets.list(child);
                if (grandChildren != null && grandChildren.length > 0) {
                    if (!updateFilesFromApk(context, child, new File(destDir, name))) {
                        return false;
                    }
                } else {
                    copyFile(assets.open(child), new FileOutputStream(new File(destDir, name)));
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String generateNonExistentFilename(File folder, String filename, String ext, int maxTry) {
        return CrossUtils.generateNonExistentFilename(folder, filename, ext, maxTry);
    }

    public static File getApplicationDataDir(Context context) {
        return CrossDJApplication.getApplicationDataDir(context);
    }
}
