/* Stand-in for the Google Play services GoogleApiClient: connect() always succeeds, reporting
   onConnected(null) on the main thread. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * A connection to Google Play services, here to nothing but the platform.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /**
     * Starts connecting; onConnected(null) follows at the next turn of the main looper unless
     * disconnect() comes first. Does nothing while connected or connecting.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The application context, for the location stand-ins. */
    public Context getContext() {
        return context;
    }

    public static class Builder {

        private final Context context;
        private final ConnectionCallbacks callbacks;

        /** The failure listener is never called: the stand-in always connects. */
        public Builder(Context context, ConnectionCallbacks callbacks,
                       OnConnectionFailedListener failedListener) {
            Context application = context.getApplicationContext();
            this.context = application != null ? application : context;
            this.callbacks = callbacks;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }
}
