package com.evlevan.common.objects;

import java.util.Map;

/**
 * Stands in for the missing RemoteMediaDesc of the common library: one result of a remote media
 * query (a track or a folder of a remote service), as RemoteMediaLoader builds it from the
 * engine's query result properties, with the service's metadata (title, artist, duration, bpm,
 * artworkUrl...) readable by name.
 */
public class RemoteMediaDesc {

    private final String name;
    private final String downloadUrl;
    private final String trackUniqueID;
    private final String fullpath;
    private final boolean mightContainSubItems;
    private final boolean mightContainSubFolders;
    private final Map<String, String> metaData;

    public RemoteMediaDesc(String name, String downloadUrl, String trackUniqueID, String fullpath,
                           boolean mightContainSubItems, boolean mightContainSubFolders,
                           Map<String, String> metaData) {
        this.name = name;
        this.downloadUrl = downloadUrl;
        this.trackUniqueID = trackUniqueID;
        this.fullpath = fullpath;
        this.mightContainSubItems = mightContainSubItems;
        this.mightContainSubFolders = mightContainSubFolders;
        this.metaData = metaData;
    }

    public String getName() {
        return name;
    }

    public String getTrackUniqueID() {
        return trackUniqueID;
    }

    public String getFullpath() {
        return fullpath;
    }

    public boolean mightContainSubItems() {
        return mightContainSubItems;
    }

    public boolean mightContainSubFolders() {
        return mightContainSubFolders;
    }

    /** The metadata value stored under key, or null when the service gave none. */
    public String getProperty(String key) {
        return metaData == null ? null : metaData.get(key);
    }
}
