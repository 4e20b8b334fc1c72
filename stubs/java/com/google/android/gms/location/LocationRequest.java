// Stand-in for Google Play services' LocationRequest: the location settings check is answered by the Play services app, which is not here.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * The priority is ignored here, unlike Play services, which keeps it.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
