// Stand-in for Huawei Map Kit's MarkerOptions: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps.model;

public class MarkerOptions {
    private BitmapDescriptor icon;
    private String snippet;

    /**
     * Ignores position, anchor, title and clusterable, which Map Kit keeps.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions clusterable(boolean clusterable) {
        return this;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
