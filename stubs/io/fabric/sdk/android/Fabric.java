// Stand-in for Fabric: there is no crash-reporting service here, so starting kits only logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {
    private Fabric() {
    }

    /**
     * Returns void here, while Fabric's own with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("Fabric", "Kit started: " + kit.getClass().getSimpleName());
        }
    }
}
