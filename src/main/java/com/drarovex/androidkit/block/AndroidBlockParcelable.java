/*
 * Native code reports content flags and writes this object's fields into a Parcel.
 */
package com.drarovex.androidkit.block;

import android.os.Parcel;
import android.os.Parcelable;

public class AndroidBlockParcelable implements Parcelable {
    @Override
    public native int describeContents();

    @Override
    public native void writeToParcel(Parcel dest, int flags);
}
