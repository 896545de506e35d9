/*
 * Describes one store pack: its identity, text, artwork and download URLs, price and ownership. It
 * can be passed between Android components as a Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order, because a Parcel holds values without names. Android rebuilds
 * instances through CREATOR. The constructor sets only productID; callers assign every other field
 * directly.
 */
package com.evlevan.crossdj.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class PackStoreDesc implements Parcelable {

    /**
     * These are the allowed packType values; the Parcel carries packType as a plain int, so
     * nothing checks the range.
     */
    public static final int PACK_TYPE_DOWNLOAD_BEATSNAP = 2;
    public static final int PACK_TYPE_PRELOADED_ONELINE = 1;
    public static final int PACK_TYPE_DOWNLOAD_ONELINE = 0;
    /**
     * This is the only final field and the one value required at construction.
     */
    public final String productID;

    public String packTitle;
    public String packDescription;
    public int packType;

    public String artworkHighURL;
    public String cellArtworkURL;
    public String artworkURL;
    public String previewURL;
    public String downloadURL;

    public long creationTimeInMs;

    public int priceDiscount;
    public String priceStr;
    public long priceInMicro;
    public String priceCurrency;
    public boolean ownedByUser;
    public int packNumSamples;
    public String subCategory;
    public int genreCategoryID;
    public List<String> tags;

    public static final Parcelable.Creator<PackStoreDesc> CREATOR = new Parcelable.Creator<PackStoreDesc>() {
        @Override
        public PackStoreDesc createFromParcel(Parcel source) {
            return new PackStoreDesc(source);
        }

        @Override
        public PackStoreDesc[] newArray(int size) {
            return new PackStoreDesc[size];
        }
    };

    public PackStoreDesc(String productID) {
        this.productID = productID;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go at the same
     * position in both methods, or every later field is read from the wrong bytes.
     */
    protected PackStoreDesc(Parcel source) {
        productID = source.readString();
        packTitle = source.readString();
        packDescription = source.readString();
        packType = source.readInt();
        // The flag arrives as one byte written as 1 or 0; any non-zero byte reads as true.
        ownedByUser = source.readByte() != 0x00;

        // createStringArrayList is the reading counterpart of writeStringList used when writing.
        tags = source.createStringArrayList();
        genreCategoryID = source.readInt();
        subCategory = source.readString();
        packNumSamples = source.readInt();
        artworkURL = source.readString();
        artworkHighURL = source.readString();
        cellArtworkURL = source.readString();
        previewURL = source.readString();
        downloadURL = source.readString();
        creationTimeInMs = source.readLong();
        priceDiscount = source.readInt();
        priceStr = source.readString();
        priceInMicro = source.readLong();
        priceCurrency = source.readString();
    }


    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productID);
        dest.writeString(packTitle);
        dest.writeString(packDescription);
        dest.writeInt(packType);
        // Written as a single byte to match the readByte in the Parcel constructor.
        dest.writeByte((byte) (ownedByUser ? 0x01 : 0x00));

        dest.writeStringList(tags);
        dest.writeInt(genreCategoryID);
        dest.writeString(subCategory);
        dest.writeInt(packNumSamples);
        dest.writeString(artworkURL);
        dest.writeString(artworkHighURL);
        dest.writeString(cellArtworkURL);
        dest.writeString(previewURL);
        dest.writeString(downloadURL);
        dest.writeLong(creationTimeInMs);
        dest.writeInt(priceDiscount);
        dest.writeString(priceStr);
        dest.writeLong(priceInMicro);
        dest.writeString(priceCurrency);

    }
}
