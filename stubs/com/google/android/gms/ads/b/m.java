// Stand-in for Google Mobile Ads: j's Parcelable.Creator. It reads back the length-prefixed,
// numbered fields that j.writeToParcel writes through qv: 1 the video flag, 2 the binder.
package com.google.android.gms.ads.b;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class m implements Parcelable.Creator<j> {
    @Override
    public j createFromParcel(Parcel parcel) {
        int length = parcel.readInt();
        int end = parcel.dataPosition() + length;
        boolean videoEnabled = false;
        IBinder binder = null;
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            if (field == 1) {
                videoEnabled = parcel.readInt() != 0;
            } else if (field == 2) {
                binder = parcel.readStrongBinder();
            } else {
                parcel.setDataPosition(end);
            }
        }
        return new j(videoEnabled, binder);
    }

    @Override
    public j[] newArray(int size) {
        return new j[size];
    }
}
