// Stand-in for Google Mobile Ads: a parcel writer. a(Parcel) opens a length-prefixed block and
// a(Parcel, int) closes it; in between each field is written as its number, then its value.
package com.google.android.gms.internal;

import android.os.IBinder;
import android.os.Parcel;

public final class qv {
    private qv() {
    }

    public static int a(Parcel parcel) {
        int start = parcel.dataPosition();
        parcel.writeInt(0);
        return start;
    }

    public static void a(Parcel parcel, int field, boolean value) {
        parcel.writeInt(field);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void a(Parcel parcel, int field, IBinder binder, boolean writeNull) {
        if (binder != null || writeNull) {
            parcel.writeInt(field);
            parcel.writeStrongBinder(binder);
        }
    }

    public static void a(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - start - 4);
        parcel.setDataPosition(end);
    }
}
