/*
 * Carries a file descriptor and a name across a Binder call. The parcel holds the descriptor
 * first, then the name, and CREATOR reads them back in that order.
 */
package com.android.coreservice;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * What StageService.openStage hands back: the descriptor to write the staged file through and the
 * sanitized name it was stored under.
 */
public class StageHandle implements Parcelable {
    private final ParcelFileDescriptor mFd;
    private final String mName;

    public StageHandle(ParcelFileDescriptor fd, String name) {
        mFd = fd;
        mName = name;
    }

    public ParcelFileDescriptor getFileDescriptor() {
        return mFd;
    }

    public String getName() {
        return mName;
    }

    @Override
    public int describeContents() {
        // Marks the parcel as holding a file descriptor.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // When flags include PARCELABLE_WRITE_RETURN_VALUE, the descriptor is closed here after it
        // is written.
        mFd.writeToParcel(dest, flags);
        dest.writeString(mName);
    }

    public static final Creator<StageHandle> CREATOR = new Creator<StageHandle>() {
        @Override
        public StageHandle createFromParcel(Parcel in) {
            // Reads in the same order that writeToParcel wrote.
            return new StageHandle(ParcelFileDescriptor.CREATOR.createFromParcel(in), in.readString());
        }

        @Override
        public StageHandle[] newArray(int size) {
            return new StageHandle[size];
        }
    };
}
