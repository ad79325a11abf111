// Stand-in for Google Mobile Ads: holds an ad view's listener, ad sizes and ad unit id.
package com.google.android.gms.internal;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.d;

public final class anz {
    private a_2 adListener;
    private d[] adSizes;
    private String adUnitId;

    public void a(a_2 adListener) {
        this.adListener = adListener;
    }

    public a_2 b() {
        return adListener;
    }

    public void a(d[] adSizes) {
        this.adSizes = adSizes;
    }

    public d c() {
        return (adSizes == null || adSizes.length == 0) ? null : adSizes[0];
    }

    public void a(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String e() {
        return adUnitId;
    }
}
