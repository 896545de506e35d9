/*
 * Wraps a File so that directory checks, the name and the absolute path are read from it, while
 * callers fill in the public counts and the media info.
 */
package com.evlevan.crossdj.objects;

import com.evlevan.common.media.MediaInfo;

import java.io.File;

public class FileDesc {

    public int numFiles;
    public int numFolders;
    public MediaInfo mediaInfo;
    private final File mFile;

    public FileDesc(File file) {
        this.mFile = file;
    }

    public boolean isDirectory() {
		return mFile.isDirectory();
	}

	public String getFileName() {
		return mFile.getName();
	}

	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}
}
