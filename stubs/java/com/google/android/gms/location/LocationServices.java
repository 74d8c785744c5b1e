// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry points of the location stand-in. */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
