// Stand-in for Huawei Map Kit's CameraUpdate: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLngBounds;

public class CameraUpdate {
    public final LatLngBounds bounds;
    public final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
