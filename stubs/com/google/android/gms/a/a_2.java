// Stand-in for Google Mobile Ads: the object wrapper that a native ad hands to its delegate.
package com.google.android.gms.a;

public interface a_2 {
}
