// Stand-in for Huawei Map Kit's OnMapReadyCallback: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
