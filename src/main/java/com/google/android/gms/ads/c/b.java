/*
 * A view group that centres its first child and, when no child is visible, takes its size from the
 * ad size held by an anz delegate, which also stores the listener, ad size and ad unit id.
 */
package com.google.android.gms.ads.c;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.d;
import com.google.android.gms.internal.ak;
import com.google.android.gms.internal.anz;
import com.google.android.gms.internal.kk;

@ak
public final class b extends ViewGroup {
    private anz delegate;

    public final com.google.android.gms.ads.a_2 getAdListener() {
        return this.delegate.b();
    }

    public final d getAdSize() {
        return this.delegate.c();
    }

    public final String getAdUnitId() {
        return this.delegate.e();
    }

    protected b() {
        super(null);
        this.delegate = new anz();
    }

    @Override
    protected final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final View child = this.getChildAt(0);
        // A gone child gets no layout call.
        if (child == null || child.getVisibility() == View.GONE) {
            return;
        }
        final int measuredWidth = child.getMeasuredWidth();
        final int measuredHeight = child.getMeasuredHeight();
        // Offsets are relative to this view and split the spare space evenly; with width 320 and a
        // child 300 wide, childLeft is 10, and odd remainders round down.
        final int childLeft = (right - left - measuredWidth) / 2;
        final int childTop = (bottom - top - measuredHeight) / 2;
        child.layout(childLeft, childTop, measuredWidth + childLeft, measuredHeight + childTop);
    }

    @Override
    protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final View child = this.getChildAt(0);
        int width;
        int height;
        // With no visible child, width and height come from adSize.b and adSize.a; if getting the
        // ad size throws NullPointerException, 0 by 0 is used.
        if (child == null || child.getVisibility() == View.GONE) {
            d adSize;
            try {
                adSize = this.getAdSize();
            }
            catch (NullPointerException ex) {
                kk.b("Unable to retrieve ad size.", ex);
                adSize = null;
            }
            width = 0;
            height = 0;
            if (adSize != null) {
                final Context context = this.getContext();
                width = adSize.b(context);
                height = adSize.a(context);
            }
        }
        else {
            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();
        }
        // The size is first raised to the suggested minimum; then resolveSize makes an EXACTLY
        // spec win and lets an AT_MOST spec cap the size.
        this.setMeasuredDimension(resolveSize(Math.max(width, this.getSuggestedMinimumWidth()), widthMeasureSpec), resolveSize(Math.max(height, this.getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    public final void setAdListener(final com.google.android.gms.ads.a_2 adListener) {
        this.delegate.a(adListener);
    }

    public final void setAdSize(final d adSize) {
        // The single size is wrapped in a one-element array for the delegate.
        this.delegate.a(new d[] { adSize });
    }

    public final void setAdUnitId(final String adUnitId) {
        this.delegate.a(adUnitId);
    }
}
