// Stand-in for Google Mobile Ads: a binder interface.
package com.google.android.gms.internal;

import android.os.IInterface;

public interface ana extends IInterface {
}
