// Stand-in for Google Play services' LocationSettingsStatusCodes: the location settings check is answered by the Play services app, which is not here.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8506;
}
