/*
 * Builds a FolderContainer describing one directory: its visible subfolders, each with counts of
 * what it holds, and the audio tracks that the media collection lists under that path.
 * loadInBackground first checks that the path is an existing directory. It then runs the folder
 * scan (a File listing through SoundtrackFilter) and the content-resolver track query in an order
 * chosen by isAscendant, and both append to the same container. A path that is missing or is not a
 * directory yields null. Each start forces a fresh load and each stop cancels it.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Locale;

public class FileLoader extends AsyncTaskLoader<FolderContainer> {

    private String mFilePath;
    /**
     * Title filter handed to the track query; when it is non-empty the folder scan adds no
     * folders, so only matching tracks are listed.
     */
    private String mTrackFilter = null;
    private String mOrderBy = null;
    /**
     * True puts folders before tracks in the container, false puts tracks first; it defaults to
     * false.
     */
    private boolean isAscendant;

    public FileLoader(Context context) {
        super(context);
    }

    public FileLoader(Context context, String filePath) {
        super(context);
        mFilePath = filePath;
    }

    public FileLoader(Context context, String filePath, String trackTitleFilter
            , String orderBy, boolean isAscendant) {
        super(context);
        mFilePath = filePath;
        mTrackFilter = trackTitleFilter;
        mOrderBy = orderBy;
        this.isAscendant = isAscendant;

    }

    public FileLoader(Context context, Uri uri, String trackFilter
            , String orderBy, boolean isAscendant) {
        super(context);
        // The Uri's string form is used as the file path unchanged.
        this.mFilePath = uri.toString();
        this.mTrackFilter = trackFilter;
        this.mOrderBy = orderBy;
        this.isAscendant = isAscendant;

    }

    @Override
    public FolderContainer loadInBackground() {
        FolderContainer result = null;

        File rootFile = new File(mFilePath);
        if (rootFile.exists() && rootFile.isDirectory()) {
            result = new FolderContainer();
            // The order of the two calls sets the order in which entries are appended to result.
            if (isAscendant) {
                extractFoldersFromListFiles(rootFile, result);
                extractFilesFromQuery(rootFile, result);
            } else {
                extractFilesFromQuery(rootFile, result);
                extractFoldersFromListFiles(rootFile, result);
            }
        }

        return result;
    }


    protected void extractFoldersFromListFiles(File path, FolderContainer result) {
        SoundtrackFilter filter = new SoundtrackFilter();
        // The filter accepts audio files as well as non-hidden folders, so files can hold both
        // kinds; it is null if the path cannot be listed.
        File[] files = path.listFiles(filter);

        if (files != null) {
            // Sorts by File's natural ordering, the abstract pathname, so folders are added in
            // path order.
            Arrays.sort(files);

            for (int i = 0; i < files.length; i++) {
                // One filter instance is reused, so its counters are reset before each child
                // listing; the counts passed to addFolder then describe only that child, e.g. a
                // folder holding 2 subfolders and 3 .mp3 files gives 2 and 3.
                filter.clearFileAndFolderCount();
                File folder = files[i];
                // listFiles returns null for an accepted audio file, which is how non-directory
                // entries are skipped here.
                File[] searchInfofiles = folder.listFiles(filter);
                if (searchInfofiles != null && TextUtils.isEmpty(mTrackFilter)) {
                    result.addFolder(folder, filter.getNumFolders(), filter.getNumFiles());
                }
            }
        }
    }

    protected void extractFilesFromQuery(File path, FolderContainer result) {
        LocalQueryMediaInfo queryMediaInfo = new LocalQueryMediaInfo();
        queryMediaInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        // The positional getString, getLong and getInt reads below depend on the column order of
        // this projection.
        queryMediaInfo.columnNames = CollectionUtils.songsColumnsProjection;
        // Fills the selection string and its arguments from the path and the title filter.
        CollectionUtils.generateFilterForDataPath(queryMediaInfo, path, mTrackFilter);
        queryMediaInfo.sortOrder = mOrderBy;

        Cursor cParent = getContext().getContentResolver().query(queryMediaInfo.contentMediaUri,
                queryMediaInfo.columnNames,
                queryMediaInfo.selectionAndFilterStr,
                queryMediaInfo.selectionAndFilterArgs,
                queryMediaInfo.sortOrder);

        if (cParent != null) {
            // Base URI for artwork; each track's artwork path is this URI with the value of column
            // 4 appended as an id.
            Uri mUriSearchAlbum = Uri.parse("content://media/external/audio/albumart");

            while (cParent.moveToNext()) {
                MediaInfo local = new MediaInfo();
                local.filePath = cParent.getString(7);
                local.title = cParent.getString(2);
                local.album = cParent.getString(3);
                local.artist = (cParent.getString(5));
                local.mvUniqueId = cParent.getString(1);
                local.Id = cParent.getLong(0);
                // Provisional value, replaced below when the same column reads as a string of
                // digits only.
                local.Bpm = cParent.getLong(10);
                int keyIdx = cParent.getInt(11);

                try {
                    // Key stays unset when the result is null or empty; a NumberFormatException is
                    // printed and the track is still added.
                    String key = KeyUtils.getKeyFromIndex(keyIdx);
                    if (!TextUtils.isEmpty(key))
                        local.Key = key;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                Uri uri = ContentUris.withAppendedId(mUriSearchAlbum, cParent.getLong(4));
                local.artworkPath = uri.toString();
                String duration = cParent.getString(8);
                try {
                    // A null or non-numeric duration throws here; the error is printed, durationMs
                    // keeps its default and the track is still added.
                    long durationMs = Long.parseLong(duration);
                    local.durationMs = durationMs;
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                String bpm = cParent.getString(10);
                // Only a string made of digits is parsed, e.g. "128" sets Bpm to 128.
                if (bpm != null && TextUtils.isDigitsOnly(bpm)) {
                    local.Bpm = Long.parseLong(bpm);
                }

                result.addMediaInfoFile(local);
            }
            // Closed only after every row has been turned into a MediaInfo.
            cParent.close();
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Loads on every start rather than delivering an earlier result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {

        cancelLoad();
    }

    /**
     * FileFilter for the folder scan that also counts what it accepts, so one instance must be
     * cleared between listings whose counts are read.
     */
    public static class SoundtrackFilter
            implements FileFilter {
        private static final String[] audioFile = new String[]{".3gp", ".mp4", ".m4a", ".aac", ".flac", ".mp3", ".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".ogg", ".wav"};
        private int numFolders = 0;
        private int numFiles = 0;

        // Accepts non-hidden folders and known audio files, counting each kind
        @Override
        public boolean accept(File paramFile) {
            String str = paramFile.getName();
            if (paramFile.isDirectory()) {
                // Only directories are rejected for a leading dot; a file's name is matched on its
                // extension alone.
                if (str.startsWith(".")) {
                    return false;
                }
                numFolders++;
                return true;
            }

            for (int k = 0; k < audioFile.length; k++) {
                // Lower-casing with Locale.ROOT makes the match case-insensitive whatever the
                // device locale, e.g. "Song.MP3" matches ".mp3".
                if (str.toLowerCase(Locale.ROOT).endsWith(audioFile[k])) {
                    numFiles++;
                    return true;
                }
            }
            return false;
        }

        public void clearFileAndFolderCount() {
            numFolders = 0;
            numFiles = 0;
        }

        public int getNumFolders() {
            return numFolders;
        }

        public int getNumFiles() {
            return numFiles;
        }
    }
}
