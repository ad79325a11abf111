/*
 * Passes a native ad to a delegate on behalf of a weakly held container view, and registers itself
 * in a static map keyed by that view.
 */
package com.google.android.gms.ads.b;

import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.internal.ash;
import com.google.android.gms.internal.kk;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class f {
    /**
     * Keys are held weakly, so an entry vanishes once its view is collected.
     */
    public static WeakHashMap<View, f> a;
    private ash delegate;
    private WeakReference<View> containerView;

    static {
        f.a = new WeakHashMap<View, f>();
    }

    /**
     * Returns early if the view is gone; otherwise it keeps any holder already mapped to the view
     * and calls the delegate only if one is set, logging a RemoteException.
     */
    public final void a(final c nativeAd) {
        final View view = (this.containerView != null) ? this.containerView.get() : null;
        if (view == null) {
            kk.e("NativeAdViewHolder.setNativeAd containerView doesn't exist, returning");
            return;
        }
        if (!f.a.containsKey(view)) {
            f.a.put(view, this);
        }
        if (this.delegate != null) {
            try {
                this.delegate.a((com.google.android.gms.a.a_2) nativeAd.a());
            }
            catch (RemoteException ex) {
                kk.b("Unable to call setNativeAd on delegate", ex);
            }
        }
    }
}
