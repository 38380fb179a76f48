package com.example.android.qLocator;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the point of the address in the extra "addressData". The result is
 * "latitude,longitude".
 */
public class FetchGeoPointIntentService extends AddressLookupService {

    /** The Google Geocoding web service that the address lookups fall back to. */
    static final String GEOCODING_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    public FetchGeoPointIntentService() {
        super(FetchGeoPointIntentService.class.getSimpleName());
    }

    /** For a lookup of an address that may leave out the platform Geocoder. */
    protected FetchGeoPointIntentService(String name, boolean geocoderDisabled) {
        super(name, geocoderDisabled);
    }

    @Override
    protected List<Address> queryGeocoder(Intent intent) throws IOException {
        return new Geocoder(this, Locale.getDefault())
                .getFromLocationName(intent.getStringExtra("addressData"), 1);
    }

    @Override
    protected void onAddressesFound(List<Address> addresses, Intent intent) {
        // getLatitude and getLongitude throw IllegalStateException for an address without them,
        // which sends the lookup to the web service.
        Address address = addresses.get(0);
        deliverResult(0, address.getLatitude() + "," + address.getLongitude());
    }

    @Override
    protected String buildRequestUrl(Intent intent) {
        return Uri.parse(GEOCODING_URL).buildUpon()
                .appendQueryParameter("address", intent.getStringExtra("addressData"))
                .toString();
    }

    @Override
    protected String parseResult(String json) {
        return HttpJsonFetcher.parseLatLng(json);
    }

    @Override
    protected void onInvalidInput(Intent intent) {
        errorMessage = getString(R.string.invalid_address_used);
    }

    @Override
    protected void onNoResult(Intent intent) {
        deliverResult(1, getString(R.string.no_geo_point_found));
    }
}
