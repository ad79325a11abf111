// Stand-in for Google Mobile Ads: the delegate that a native ad view holder hands its ad to.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface ash {
    void a(com.google.android.gms.a.a_2 nativeAd) throws RemoteException;
}
