// Stand-in for Huawei Map Kit's CameraUpdate: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps;

public class CameraUpdate {
}
