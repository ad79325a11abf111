// Stand-in for Google Mobile Ads: the ad listener that com.google.android.gms.ads.c.b holds.
package com.google.android.gms.ads;

public abstract class a_2 {
}
