/*
 * Carries a mix's summary (name, tags, duration, average key and BPM, artwork, saved flag) plus an
 * offset in ms for each named media, and passes it between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, with
 * positionInfos sent as a count followed by name/offset pairs. Two instances are equal when their
 * ids match, whatever the other fields hold.
 */
package com.evlevan.common.media;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MixInfo implements Parcelable {

	public static class PositionInfo {
		public String mediaName;
		public double positionOffsetMs;
	}

	public long id;
	public String name;
	public String description;
	public ArrayList<String> tags;
	public long totalDurationMs;
	public int numTracks;
	public String avgKey;
	public long avgBpm;
	public String genre;
	public String artworkPath;
	public boolean isSaved;

	public ArrayList<PositionInfo> positionInfos;


	//********************************************************************************************
	// PARCELABLE INTERFACE
	//********************************************************************************************

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(description);
		// writeStringList writes a length marker first, so a null tags list comes back null from
		// createStringArrayList.
		dest.writeStringList(tags);
		dest.writeLong(totalDurationMs);
		dest.writeInt(numTracks);
		dest.writeString(avgKey);
		dest.writeLong(avgBpm);
		dest.writeString(genre);
		dest.writeString(artworkPath);
		// Booleans are written as 1 or 0; the reader treats only 1 as true.
		dest.writeInt(isSaved ? 1 : 0);
		// -1 marks a null list so it differs from an empty one: null stays null and an empty list
		// comes back empty.
		if (positionInfos == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(positionInfos.size());
			for (PositionInfo info : positionInfos) {
				dest.writeString(info.mediaName);
				dest.writeDouble(info.positionOffsetMs);
			}
		}
	}

	public static final Creator<MixInfo> CREATOR = new Creator<MixInfo>() {
		@Override
		public MixInfo createFromParcel(Parcel source) {
			return new MixInfo(source);
		}

		@Override
		public MixInfo[] newArray(int size) {
			return new MixInfo[size];
		}
	};

	public MixInfo(Parcel source) {

		id = source.readLong();
		name = source.readString();
		description = source.readString();
		tags = source.createStringArrayList();
		totalDurationMs = source.readLong();
		numTracks = source.readInt();
		avgKey = source.readString();
		avgBpm = source.readLong();
		genre = source.readString();
		artworkPath = source.readString();
		isSaved = (source.readInt() == 1);
		int positionCount = source.readInt();
		// A -1 count leaves positionInfos null, unlike the no-argument constructor, which creates
		// empty lists.
		if (positionCount >= 0) {
			positionInfos = new ArrayList<PositionInfo>(positionCount);
			for (int i = 0; i < positionCount; i++) {
				PositionInfo info = new PositionInfo();
				info.mediaName = source.readString();
				info.positionOffsetMs = source.readDouble();
				positionInfos.add(info);
			}
		}
	}

	public MixInfo() {
		tags = new ArrayList<String>();
		positionInfos = new ArrayList<PositionInfo>();
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) return true;
		if(!(other instanceof MixInfo)) return false;
		MixInfo mixInfo = (MixInfo)other;
		// Identity is the id alone; name, tags and the other fields are ignored.
		return mixInfo.id == this.id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by xor-ing its halves, as Long.hashCode does, so equal
		// ids hash alike.
		return (int)(id ^ (id >>> 32));
	}
}
