/*
 * Resolves an address request carried in an Intent on the IntentService worker thread, and leaves
 * the query, parsing and result handling to subclasses. onHandleIntent first stores the caller's
 * ResultReceiver from the "resultReceiver" extra. It then tries the platform Geocoder through
 * queryGeocoder, unless the Geocoder is disabled or absent. A failed or empty query, or an
 * IllegalStateException from onAddressesFound, goes to fallbackLookup, which fetches
 * buildRequestUrl over HTTP and hands the body to parseResult. A non-empty parsed string is sent
 * with code 0 under "resultData"; otherwise onNoResult is called.
 */
package com.example.android.qLocator;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.IOException;
import java.util.List;

public abstract class AddressLookupService extends IntentService {

    protected final String TAG = AddressLookupService.class.getSimpleName();

    protected ResultReceiver resultReceiver;
    protected String errorMessage;

    private boolean geocoderDisabled;

    /**
     * Creates a IntentService.  Invoked by your subclass's constructor.
     *
     * @param name The name of the worker thread.
     */
    protected AddressLookupService(String name) {
        super(name);
        // Redelivery makes the system restart the service with the same Intent if its process dies
        // before onHandleIntent returns, so a pending lookup is not dropped.
        setIntentRedelivery(true);
        geocoderDisabled = false;
    }

    /**
     * Passing true skips the Geocoder, so every request goes straight to fallbackLookup.
     */
    protected AddressLookupService(String name, boolean geocoderDisabled) {
        super(name);
        setIntentRedelivery(true);
        this.geocoderDisabled = geocoderDisabled;
    }


    private void handleAddresses(List<Address> addresses, Intent intent) {

        if (addresses.isEmpty()) {
            fallbackLookup(intent);
        } else {
            try {
                onAddressesFound(addresses, intent);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException", e);
                fallbackLookup(intent);
            }
        }
    }

    private void fallbackLookup(Intent intent) {
        String resultMessage = lookupViaGoogle(intent);
        // A null or empty string from a failed fetch, a non-200 reply or a parse that found
        // nothing counts as no result.
        if (!TextUtils.isEmpty(resultMessage)) {
            deliverResult(0, resultMessage);
        } else {
            onNoResult(intent);
        }
    }

    private String lookupViaGoogle(Intent intent) {
        String json = null;
        String result = null;
        try {
            // fetchUrl returns null for a malformed URL and "" for a non-200 reply or a caught
            // connection error, and both skip parsing. Only an IOException from closing the stream
            // reaches the catch below.
            json = HttpJsonFetcher.fetchUrl(buildRequestUrl(intent));
            if (!TextUtils.isEmpty(json)) {
                result = parseResult(json);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
        }

        return result;
    }

    protected abstract String parseResult(String json);

    /**
     * resultReceiver is assigned only in onHandleIntent, so this must run while a request is being
     * handled.
     */
    protected void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("resultData", message);
        resultReceiver.send(resultCode, bundle);
    }

    protected abstract void onInvalidInput(Intent intent);

    protected abstract void onAddressesFound(List<Address> addresses, Intent intent);

    protected abstract List<Address> queryGeocoder(Intent intent) throws IOException;

    protected abstract void onNoResult(Intent intent);

    protected abstract String buildRequestUrl(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {

        resultReceiver = intent.getParcelableExtra("resultReceiver");
        List<Address> addresses = null;
        String errorMessage = "";

        if (!geocoderDisabled && Geocoder.isPresent()) {
            try {
                addresses = queryGeocoder(intent);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                errorMessage = getString(R.string.network_or_io_problem);
                Log.e(TAG, errorMessage, ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid input values.
                onInvalidInput(intent);
                // onInvalidInput runs first so a subclass can set the errorMessage field, which is
                // then copied here for the log.
                errorMessage = this.errorMessage;
                Log.e(TAG, errorMessage, illegalArgumentException);
            }

            if (addresses == null) {

                if (errorMessage.isEmpty()) {
                    errorMessage = getString(R.string.no_backend_geocoding_service);
                }

                fallbackLookup(intent);

            } else {
                handleAddresses(addresses, intent);
            }

        } else {
            fallbackLookup(intent);
        }
    }
}
