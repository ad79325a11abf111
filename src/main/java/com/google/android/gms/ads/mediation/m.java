/*
 * Declares a single method, getVideoController, which returns an anp.
 */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.anp;

public interface m {
    anp getVideoController();
}
