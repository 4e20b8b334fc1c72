// Stand-in for Huawei Map Kit's LatLng: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps.model;

public class LatLng {
    /**
     * Drops both values; Map Kit's LatLng keeps them.
     */
    public LatLng(double latitude, double longitude) {
    }
}
