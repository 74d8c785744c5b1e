// Stand-in for Google Play services, for running the app under Robolectric (no Play-services host).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is already known when the call returns. As with the real services, the callback
 * is never run inside setResultCallback: it is posted to the main looper and runs when that looper
 * next runs its queue (under Robolectric's paused looper, when the test idles the main looper).
 */
public class PendingResult<R> {
    private final R result;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        if (callback == null) {
            throw new NullPointerException("callback");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
