/*
 * Holds one track's metadata and its mix-in and mix-out transition settings, and carries them
 * across Android Parcels. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order and with the same types, or every later field is read out of step. CREATOR
 * rebuilds each instance through that constructor. Equality looks only at mvUniqueId and
 * sourceType.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {

    /**
     * Values stored in sourceType to tell which source the track comes from.
     */
    public static final int srcType_Local = 0, srcType_MyMix = 1, srcType_Rdio = 2, srcType_Soundcloud = 3;
    public long Id;
    public String mvUniqueId;
    public String filePath;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public double durationMs;
    public boolean Favorite;
    public long Bpm;
    public String Key;
    public int sourceType;
    public String artworkPath;
    public String artistPortraitPath;
    public boolean hidden;
    public int transitionId;

    public int transitionLength;
    /**
     * Each MediaInfo gets its own pair of areas, and both start unset at -1 until assigned or read
     * from a Parcel.
     */
    public TransitionArea mixInTransitionArea = new TransitionArea();
    public TransitionArea mixOutTransitionArea = new TransitionArea();

    public int tmpQueueIndex;

    public MediaInfo() {
    }

    static public final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {

        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }

    };

    public MediaInfo(Parcel in) {
        Id = in.readLong();
        mvUniqueId = in.readString();
        filePath = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        durationMs = in.readDouble();
        // Booleans travel as ints (1 or 0, written below), so any positive value reads back as
        // true.
        Favorite = in.readInt() > 0;
        Bpm = in.readLong();
        Key = in.readString();
        sourceType = in.readInt();
        artworkPath = in.readString();
        artistPortraitPath = in.readString();
        hidden = in.readInt() > 0;
        transitionId = in.readInt();
        transitionLength = in.readInt();
        // The two transition areas are flattened into four doubles: mix-in position, mix-in
        // length, mix-out position, mix-out length.
        mixInTransitionArea.mixPos = in.readDouble();
        mixInTransitionArea.mixLength = in.readDouble();
        mixOutTransitionArea.mixPos = in.readDouble();
        mixOutTransitionArea.mixLength = in.readDouble();

        tmpQueueIndex = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(Id);
        dest.writeString(mvUniqueId);
        dest.writeString(filePath);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        dest.writeDouble(durationMs);
        dest.writeInt(Favorite ? 1 : 0);
        dest.writeLong(Bpm);
        dest.writeString(Key);
        dest.writeInt(sourceType);
        dest.writeString(artworkPath);
        dest.writeString(artistPortraitPath);
        dest.writeInt(hidden ? 1 : 0);
        dest.writeInt(transitionId);
        dest.writeInt(transitionLength);
        dest.writeDouble(mixInTransitionArea.mixPos);
        dest.writeDouble(mixInTransitionArea.mixLength);
        dest.writeDouble(mixOutTransitionArea.mixPos);
        dest.writeDouble(mixOutTransitionArea.mixLength);
        // Written last, matching the last read in the Parcel constructor.
        dest.writeInt(tmpQueueIndex);
    }


    public class TransitionArea {

        public double mixPos = -1;
        public double mixLength = -1;

        public boolean isValid() {
            // -1 marks an unset value, so both must be set; for example mixPos 0 with mixLength -1
            // gives false.
            return (mixPos != -1 && mixLength != -1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaInfo)) {
            return false;
        }

        MediaInfo mediaInfo = (MediaInfo) o;

        // Two entries match when they have the same unique id and source type, even if Id, path or
        // tags differ.
        if (!mvUniqueId.equals(mediaInfo.mvUniqueId) || sourceType != mediaInfo.sourceType) {
            return false;
        }

        return true;
    }
}
