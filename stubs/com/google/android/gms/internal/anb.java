// Stand-in for Google Mobile Ads: wraps a binder as an ana.
package com.google.android.gms.internal;

import android.os.IBinder;

public final class anb {
    private anb() {
    }

    public static ana a(IBinder binder) {
        return () -> binder;
    }
}
