/*
 * Turns a position into a one-line address by filling in the hooks of AddressLookupService. The
 * Geocoder query and the web-service URL both read the position through getLatitudeLongitude, so
 * they use the same extras. A found address is joined into text and delivered with code 0. No
 * result delivers code 1 with a message, while bad input only sets errorMessage.
 */
package com.example.android.qLocator;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a position, given as the Location extra "locationData" or as the
 * {latitude, longitude} extra "LatitudeLongitudeData". The result is the address text.
 */
public class FetchAddressIntentService extends AddressLookupService {

    public FetchAddressIntentService() {
        super(FetchAddressIntentService.class.getSimpleName());
    }

    /**
     * Returns {latitude, longitude}. When both extras are set, the Location wins. The array extra
     * is returned as stored, so its first element must be the latitude.
     */
    private static double[] getLatitudeLongitude(Intent intent) {
        Location location = intent.getParcelableExtra("locationData");
        if (location != null) {
            return new double[]{location.getLatitude(), location.getLongitude()};
        }
        return intent.getDoubleArrayExtra("LatitudeLongitudeData");
    }

    @Override
    protected List<Address> queryGeocoder(Intent intent) throws IOException {
        double[] latitudeLongitude = getLatitudeLongitude(intent);
        return new Geocoder(this, Locale.getDefault())
                .getFromLocation(latitudeLongitude[0], latitudeLongitude[1], 1);
    }

    @Override
    protected void onAddressesFound(List<Address> addresses, Intent intent) {
        Address address = addresses.get(0);
        List<String> addressLines = new ArrayList<>();
        // The maximum index is inclusive, hence the <=. For an address with no lines it is -1, and
        // the joined text is empty.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addressLines.add(address.getAddressLine(i));
        }
        deliverResult(0, TextUtils.join(", ", addressLines));
    }

    @Override
    protected String buildRequestUrl(Intent intent) {
        double[] latitudeLongitude = getLatitudeLongitude(intent);
        // For latitude 34.07 and longitude -118.29 this appends latlng=34.07%2C-118.29, because
        // appendQueryParameter percent-encodes the comma.
        return Uri.parse(FetchGeoPointIntentService.GEOCODING_URL).buildUpon()
                .appendQueryParameter("latlng", latitudeLongitude[0] + "," + latitudeLongitude[1])
                .toString();
    }

    @Override
    protected String parseResult(String json) {
        return HttpJsonFetcher.parseFormattedAddress(json);
    }

    @Override
    protected void onInvalidInput(Intent intent) {
        errorMessage = getString(R.string.invalid_lat_long_used);
    }

    @Override
    protected void onNoResult(Intent intent) {
        deliverResult(1, getString(R.string.no_address_found));
    }
}
