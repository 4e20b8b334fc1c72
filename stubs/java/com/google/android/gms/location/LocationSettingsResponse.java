// Stand-in for Google Play services' LocationSettingsResponse: the location settings check is answered by the Play services app, which is not here.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
