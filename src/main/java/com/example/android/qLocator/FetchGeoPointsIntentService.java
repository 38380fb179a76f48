package com.example.android.qLocator;

import android.content.Intent;
import android.location.Address;
import android.net.Uri;

import com.hohomobiapp.android.qLocator.free.rel.R;

import java.util.List;

/**
 * Looks up the bounds of the region in the extra "addressData". The platform Geocoder gives no
 * bounds, so only the web service is asked. The result is "NElat,NElng,SWlat,SWlng".
 */
public class FetchGeoPointsIntentService extends AddressLookupService {

    public FetchGeoPointsIntentService() {
        super(FetchGeoPointsIntentService.class.getSimpleName(), true);
    }

    @Override
    protected List<Address> queryGeocoder(Intent intent) {
        return null;
    }

    @Override
    protected void onAddressesFound(List<Address> addresses, Intent intent) {
    }

    @Override
    protected String buildRequestUrl(Intent intent) {
        return Uri.parse(FetchGeoPointIntentService.GEOCODING_URL).buildUpon()
                .appendQueryParameter("address", intent.getStringExtra("addressData"))
                .toString();
    }

    @Override
    protected String parseResult(String json) {
        return HttpJsonFetcher.parseViewportBounds(json);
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
