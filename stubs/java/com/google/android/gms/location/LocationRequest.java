// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.location;

/**
 * Settings for fused location updates. FusedLocationProviderApi reads them when updates are
 * requested, so later changes take effect only with the next request.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private long interval = 60 * 60 * 1000;
    private long fastestInterval = 10 * 60 * 1000;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float smallestDisplacement = 0;

    public LocationRequest() {
    }

    /**
     * No setter checks its argument here; Play services throws IllegalArgumentException for a
     * negative interval, fastest interval or smallest displacement, and for an unknown priority.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
