// Stand-in for Google Mobile Ads: the marker annotation on its internal classes.
package com.google.android.gms.internal;

public @interface ak {
}
