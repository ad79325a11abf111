// Stand-in for Google Mobile Ads: a video controller, as returned by mediation.m.
package com.google.android.gms.internal;

public interface anp {
}
