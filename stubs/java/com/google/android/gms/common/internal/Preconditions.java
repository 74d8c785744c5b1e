// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.common.internal;

/** Argument checks. */
public final class Preconditions {
    private Preconditions() {
    }

    /** Returns ref, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T ref) {
        if (ref == null) {
            throw new NullPointerException("null reference");
        }
        return ref;
    }
}
