// Stand-in for Google Mobile Ads: an ad size in dp, converted to pixels for a context.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public final class d {
    private final int width;
    private final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int b(Context context) {
        return toPixels(width, context);
    }

    public int a(Context context) {
        return toPixels(height, context);
    }

    private static int toPixels(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
