// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult, on the main thread. */
public interface ResultCallback<R> {
    void onResult(R result);
}
