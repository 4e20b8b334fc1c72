// Stand-in for Huawei Map Kit's BitmapDescriptorFactory: Map Kit is not served here and needs HMS Core on a device.
package com.huawei.hms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
