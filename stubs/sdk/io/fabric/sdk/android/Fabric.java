// Stand-in for the Fabric SDK (io.fabric.sdk.android): with() only keeps the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Kit[] sKits;

    public static void with(Context context, Kit... kits) {
        sKits = kits;
    }
}
