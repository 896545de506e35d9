package com.evlevan.common.objects;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stands in for the missing LocalQueryMediaInfo of the common library: the content query (uri,
 * projection, selection and its arguments, sort order) that describes a list of local tracks. It
 * travels in Intents (analysis) and inside PlaylistManager.AddPlaylistParameter, hence Parcelable.
 */
public class LocalQueryMediaInfo implements Parcelable {

    public Uri contentMediaUri;
    public String[] columnNames;
    public String selectionAndFilterStr;
    public String[] selectionAndFilterArgs;
    public String sortOrder;

    public LocalQueryMediaInfo() {
    }

    protected LocalQueryMediaInfo(Parcel in) {
        contentMediaUri = in.readParcelable(Uri.class.getClassLoader());
        columnNames = in.createStringArray();
        selectionAndFilterStr = in.readString();
        selectionAndFilterArgs = in.createStringArray();
        sortOrder = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(contentMediaUri, flags);
        dest.writeStringArray(columnNames);
        dest.writeString(selectionAndFilterStr);
        dest.writeStringArray(selectionAndFilterArgs);
        dest.writeString(sortOrder);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocalQueryMediaInfo> CREATOR = new Creator<LocalQueryMediaInfo>() {
        @Override
        public LocalQueryMediaInfo createFromParcel(Parcel in) {
            return new LocalQueryMediaInfo(in);
        }

        @Override
        public LocalQueryMediaInfo[] newArray(int size) {
            return new LocalQueryMediaInfo[size];
        }
    };
}
