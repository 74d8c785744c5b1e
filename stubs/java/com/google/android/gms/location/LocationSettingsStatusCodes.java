// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

/** Status codes of a location-settings check. */
public final class LocationSettingsStatusCodes {
    /** The GPS provider is on. */
    public static final int SUCCESS = 0;
    /** The GPS provider is off; the user can turn it on in the location settings. */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The device has no GPS provider, so no setting can fix it. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
