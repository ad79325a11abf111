// Stand-in for Google Mobile Ads' ad request: it carries nothing, as there is no ad server here.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
