package com.example.android.qLocator;

/**
 * Looks up the bounds of the region in the extra "addressData". The platform Geocoder gives no
 * bounds, so only the web service is asked. The result is "NElat,NElng,SWlat,SWlng".
 */
public class FetchGeoPointsIntentService extends FetchGeoPointIntentService {

    public FetchGeoPointsIntentService() {
        super(FetchGeoPointsIntentService.class.getSimpleName(), true);
    }

    @Override
    protected String parseResult(String json) {
        return HttpJsonFetcher.parseViewportBounds(json);
    }
}
