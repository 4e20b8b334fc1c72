// Stand-in for Huawei Map Kit's Marker: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps.model;

public class Marker {
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
