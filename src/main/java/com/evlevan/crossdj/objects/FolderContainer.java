/*
 * Collects folder entries and media-file entries in one list, kept in the order they were added.
 * Separate tallies let callers tell how many of each kind were added, and getCount is their sum.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderContainer {

    private List<FileDesc> mFiles = new ArrayList<>();

    private int mNumFolders = 0;
    private int mNumFiles = 0;

    public void addFolder(File file, int numFolders, int numFiles) {
        // The counts passed in are stored on the entry only; they do not change this container's
        // tallies.
        FileDesc descFile = new FileDesc(file);
        descFile.numFolders = numFolders;
        descFile.numFiles = numFiles;
        mFiles.add(descFile);
        mNumFolders++;
    }

    public void addMediaInfoFile(MediaInfo mediaInfo) {
        // The File is built from the media path, so the entry's name and path come from
        // mediaInfo.filePath.
        FileDesc descFile = new FileDesc(new File(mediaInfo.filePath));
        descFile.mediaInfo = mediaInfo;
        mFiles.add(descFile);
        mNumFiles++;
    }

    public int getCount() {
        return mFiles.size();
    }

    public int getNumFiles() {
        return mNumFiles;
    }

    public int getNumFolders() {
        return mNumFolders;
    }

    public FileDesc getFileDescAt(int position) {
        // Positions at or past the end return null instead of throwing.
        if (position >= mFiles.size()) {
            return null;
        } else {
            return mFiles.get(position);
        }
    }
}
