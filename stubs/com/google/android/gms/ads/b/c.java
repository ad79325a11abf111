// Stand-in for Google Mobile Ads: a native ad, whose a() gives the object it wraps.
package com.google.android.gms.ads.b;

public abstract class c {
    public abstract Object a();
}
