// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.common;

/**
 * The outcome of a connection attempt or an availability check: 0 for success, otherwise an
 * error code.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    /** The device has no location service this stand-in can use. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
