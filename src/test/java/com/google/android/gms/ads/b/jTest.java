/*
 * Checks that j survives a Parcel round trip: writeToParcel, rewind, then j.CREATOR. One case uses
 * a true flag with a live Binder and the other a false flag with no binder.
 */
package com.google.android.gms.ads.b;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class jTest {

    private static j roundTrip(j original) {
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so reading must start again from 0.
        parcel.setDataPosition(0);
        return j.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void videoFlagAndBinderComeBackFromTheParcel() {
        Binder binder = new Binder();
        j copy = roundTrip(new j(true, binder));
        assertTrue(copy.a());
        assertSame(binder, copy.b().asBinder());

        copy = roundTrip(new j(false, null));
        assertFalse(copy.a());
        assertNull(copy.b());
    }
}
