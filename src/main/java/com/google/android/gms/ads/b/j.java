/*
 * Parcelable pair of a video flag and an optional binder interface; writeToParcel writes the flag
 * as field 1 and the binder as field 2.
 */
package com.google.android.gms.ads.b;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ak;
import com.google.android.gms.internal.ana;
import com.google.android.gms.internal.anb;
import com.google.android.gms.internal.qs;
import com.google.android.gms.internal.qv;

@ak
public final class j extends qs {
    public static final Parcelable.Creator<j> CREATOR;
    private final boolean videoEnabled;
    private final ana binderInterface;

    static {
        CREATOR = new m();
    }

    /**
     * A null binder leaves binderInterface null, and writeToParcel then leaves field 2 out.
     */
    j(final boolean videoEnabled, final IBinder binder) {
        this.videoEnabled = videoEnabled;
        this.binderInterface = ((binder == null) ? null : anb.a(binder));
    }

    public final boolean a() {
        return this.videoEnabled;
    }

    public final ana b() {
        return this.binderInterface;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int flags) {
        // The value from this first call is passed to the last qv.a call, so those two calls must
        // stay paired around the field writes.
        final int start = qv.a(parcel);
        qv.a(parcel, 1, this.a());
        IBinder binder;
        if (this.binderInterface == null) {
            binder = null;
        }
        else {
            // asBinder turns the interface back into the raw IBinder that the parcel stores.
            binder = this.binderInterface.asBinder();
        }
        qv.a(parcel, 2, binder, false);
        qv.a(parcel, start);
    }
}
