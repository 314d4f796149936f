/*
 * Parcelable record of one folder's name, size, creation time text and mode, written and read
 * field by field in the same order.
 */
package com.elberen.bt.service.map;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a provider's folder listing, as sent to a MAP client.
 */
public class FolderInfo implements Parcelable {
    /**
     * Strings start empty, but a null string written to the parcel reads back as null.
     */
    public String mFolderName = "";
    public long mFolderSizeBytes;
    public String mCreatedDateTimeMS = "";
    public int mMode;

    public FolderInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: name, size, time, mode.
     */
    private FolderInfo(Parcel in) {
        mFolderName = in.readString();
        mFolderSizeBytes = in.readLong();
        mCreatedDateTimeMS = in.readString();
        mMode = in.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mFolderName);
        out.writeLong(mFolderSizeBytes);
        out.writeString(mCreatedDateTimeMS);
        out.writeInt(mMode);
    }

    public static final Parcelable.Creator<FolderInfo> CREATOR = new Parcelable.Creator<FolderInfo>() {
        public FolderInfo createFromParcel(Parcel in) {
            return new FolderInfo(in);
        }

        public FolderInfo[] newArray(int size) {
            return new FolderInfo[size];
        }
    };
}
