/* Stand-in for the Google Play services ResultCallback. */
package com.google.android.gms.common.api;

/**
 * Receives a {@link PendingResult}'s result.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
