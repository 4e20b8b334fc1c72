// Stand-in for Huawei Map Kit's MapsInitializer: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

import android.content.Context;

public final class MapsInitializer {
    /**
     * No-op here; Map Kit's initializes the SDK.
     */
    public static void initialize(Context context) {
    }
}
