/* Stand-in for the Google Play services PendingResult: the result is known at once and handed
   to the callback on the main thread. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result to be delivered to a callback.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Calls back with the result at the next turn of the main looper. */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
