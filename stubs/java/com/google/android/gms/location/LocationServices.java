// Stand-in for Google Play services' LocationServices: the location settings check is answered by the Play services app, which is not here.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
