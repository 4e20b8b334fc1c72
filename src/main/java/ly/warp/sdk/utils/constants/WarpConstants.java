/*
 * Compile-time constants: DEBUG is false, and a Huawei Maps bounding box runs from its south-west
 * corner (34.7, 19.3) to its north-east corner (41.8, 29.7).
 */
package ly.warp.sdk.utils.constants;

import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public class WarpConstants {

    public static final boolean DEBUG = false;

    public static final LatLngBounds GREECE_BOUNDS_HUAWEI = new LatLngBounds(new LatLng(34.7, 19.3), new LatLng(41.8, 29.7));
}
