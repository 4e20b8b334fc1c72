// Stand-in for Huawei Map Kit's LatLngBounds: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps.model;

public class LatLngBounds {
    /**
     * Drops both corners; Map Kit's LatLngBounds keeps them.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
    }
}
