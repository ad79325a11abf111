// Stand-in for Google Mobile Ads: the base of its Parcelable classes.
package com.google.android.gms.internal;

import android.os.Parcelable;

public abstract class qs implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
