// Stand-in for Huawei Map Kit's CameraUpdateFactory: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * Bounds and padding are dropped here, unlike Map Kit.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate();
    }
}
