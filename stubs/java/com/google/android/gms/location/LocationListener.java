// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

import android.location.Location;

/** Receives fused location fixes, on the main thread. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
