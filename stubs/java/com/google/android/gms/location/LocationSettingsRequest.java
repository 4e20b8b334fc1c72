// Stand-in for Google Play services' LocationSettingsRequest: the location settings check is answered by the Play services app, which is not here.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        /**
         * The request is dropped in this stub, unlike Play services, which keeps it.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
