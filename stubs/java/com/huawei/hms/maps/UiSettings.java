// Stand-in for Huawei Map Kit's UiSettings: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

public class UiSettings {
    private boolean zoomControls;
    private boolean zoomGestures;
    private boolean compass;
    private boolean myLocationButton;
    private boolean mapToolbar;
    private boolean tiltGestures;
    private boolean rotateGestures;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
