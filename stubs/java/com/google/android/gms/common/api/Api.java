/* Stand-in for the Google Play services Api token handed to GoogleApiClient.Builder.addApi. */
package com.google.android.gms.common.api;

/**
 * Names an API a client uses.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
