/*
 * Static HTTP and JSON helpers. fetchUrl sends a GET with fixed timeouts and returns the UTF-8
 * body of a 200 reply. The parse methods read fields from two JSON shapes: parseEarthquakes turns
 * a "features" array into Earthquake objects, and the other three read the first entry of a
 * "results" array and return a string, or "" when nothing usable is found. lastResponseCode is
 * static state shared by all callers, and each fetch that gets a status overwrites it.
 */
package com.example.android.qLocator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HttpJsonFetcher {

    private static final String TAG = HttpJsonFetcher.class.getSimpleName();
    /**
     * Holds the status of the latest fetchUrl call that got a reply. A fetch that fails before
     * that keeps the old value.
     */
    private static int lastResponseCode;

    private HttpJsonFetcher() {
    }

    static int getLastResponseCode() {
        return lastResponseCode;
    }

    /**
     * readLine drops line terminators, so lines are joined with nothing between them. The JSON
     * stays valid because raw newlines can only sit between tokens, never inside strings.
     */
    private static String readStream(InputStream input) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        boolean readEnded = false;
        while (!readEnded) {
            String line = reader.readLine();
            if (line != null) {
                builder.append(line);
            } else {
                readEnded = true;
            }
        }
        return builder.toString();
    }

    /**
     * Returns null for a malformed URL, "" for a non-200 status or a caught I/O, argument or
     * security failure, and the body otherwise. Only close() in the finally block can throw an
     * IOException out of this method.
     */
    static String fetchUrl(String uri) throws IOException {

        final URL url = toUrl(uri);
        String response = null;

        if (url != null) {

            response = "";
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;

            try {

                urlConnection = (HttpURLConnection) url.openConnection();
                configureConnection(urlConnection);
                urlConnection.connect();
                lastResponseCode = urlConnection.getResponseCode();

                // Any status other than 200, such as 404, is logged and leaves response as "".
                if (lastResponseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                    response = readStream(inputStream);
                } else {
                    inputStream = null;
                    Log.e(TAG, "Unsuccessful status code: " + lastResponseCode);
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException ", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Timeout parameters should be positive", e);
            } catch (SecurityException e) {
                Log.e(TAG, "SecurityException", e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        return response;
    }

    /**
     * Timeouts are in milliseconds: 15 s to connect and 10 s per read. setRequestMethod declares
     * ProtocolException.
     */
    private static void configureConnection(HttpURLConnection urlConnection) throws ProtocolException {
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setRequestMethod("GET");
    }

    static List<Earthquake> parseEarthquakes(String jsonResponse) {

        List<Earthquake> earthquakes = new ArrayList<>();

        try {

            // Expects {"features":[{"properties":{...},"geometry":{"coordinates":[...]}}]}. A
            // missing key or a wrong type throws JSONException, which ends the loop, and the
            // method returns the earthquakes added so far.
            JSONArray jsonArray = new JSONObject(jsonResponse).getJSONArray("features");

            for (int i = 0, len = jsonArray.length(); i < len; i++) {

                JSONObject featureObject = (JSONObject) jsonArray.get(i);
                JSONObject propertiesObject = (JSONObject) featureObject.get("properties");
                JSONObject geoObject = (JSONObject) featureObject.get("geometry");
                JSONArray coordinatesArray = geoObject.getJSONArray("coordinates");

                // Create a new earthquake object with the magnitude, place, time, and url from the
                // JSON response.
                Earthquake earthquake = new Earthquake(propertiesObject.getString("mag"),
                        propertiesObject.getString("place"), propertiesObject.getString("time"),
                        propertiesObject.getString("url"));

                // Get the timezone offset from the JSON response
                String timezoneOffset = propertiesObject.getString("tz");

                // Earthquake object setter for timezone offset
                if (timezoneOffset.equals("null")) {
                    // org.json's getString turns a JSON null into the text "null", so that text is
                    // mapped back to a real null here.
                    earthquake.setTimezoneOffset(null);
                } else {
                    earthquake.setTimezoneOffset(timezoneOffset);
                }

                // Earthquake object setter for earthquake epicenter coordinates
                earthquake.setCoordinates(coordinatesArray.getString(0),
                        coordinatesArray.getString(1), coordinatesArray.getString(2));

                // Add the new earthquake to the list of earthquakes.
                earthquakes.add(earthquake);
            }

        } catch (JSONException e) {
            Log.e("TAG", "Problem parsing the earthquake JSON results", e);
        }

        return earthquakes;
    }

    static String parseFormattedAddress(String json) {

        String address = "";

        // json must not be null. An empty string skips parsing and returns "".
        if (!json.isEmpty()) {

            try {

                JSONObject jsonObject = new JSONObject(json);
                JSONArray resultsArray = jsonObject.getJSONArray("results");

                if (resultsArray.length() != 0) {
                    // Only the first result is used; later matches are ignored.
                    JSONObject addressObject = (JSONObject) resultsArray.get(0);
                    address = addressObject.getString("formatted_address");
                } else {
                    Log.e(TAG, "JSON response does not contain any addresses!");
                }

            } catch (JSONException e) {
                Log.e("TAG", "Problem parsing the earthquake JSON results", e);
            }
        }

        // return an empty string if this is not a valid json response
        return address;
    }

    static String parseLatLng(String json) {

        String latLng = "";

        if (!json.isEmpty()) {

            try {

                JSONObject jsonObject = new JSONObject(json);
                JSONArray resultsArray = jsonObject.getJSONArray("results");

                if (resultsArray.length() != 0) {
                    JSONObject resultObject = (JSONObject) resultsArray.get(0);
                    JSONObject geoObject = resultObject.getJSONObject("geometry");
                    JSONObject locationObject = geoObject.getJSONObject("location");
                    String lat = locationObject.getString("lat");
                    String lng = locationObject.getString("lng");

                    // Example: lat 12.5 and lng -3.25 give "12.5,-3.25".
                    latLng = lat + "," + lng;
                } else {
                    Log.e(TAG, "JSON response does not contain any geo point!");
                }

            } catch (JSONException e) {
                Log.e("TAG", "Problem parsing the earthquake JSON results", e);
            }
        }

        // return an empty string if this is not a valid json response
        return latLng;
    }

    static String parseViewportBounds(String json) {

        String bounds = "";

        if (!json.isEmpty()) {

            try {

                JSONObject jsonObject = new JSONObject(json);
                JSONArray resultsArray = jsonObject.getJSONArray("results");

                if (resultsArray.length() != 0) {
                    JSONObject resultObject = (JSONObject) resultsArray.get(0);
                    JSONObject geoObject = resultObject.getJSONObject("geometry");
                    // optJSONObject returns null when "bounds" is absent, and then "viewport" is
                    // used. If the viewport is also missing, JSONException is thrown and "" is
                    // returned.
                    JSONObject boundsObject = geoObject.optJSONObject("bounds");
                    JSONObject coordsObjectNE;
                    JSONObject coordsObjectSW;

                    if (boundsObject == null) {

                        JSONObject viewportObject = geoObject.getJSONObject("viewport");
                        coordsObjectNE = viewportObject.getJSONObject("northeast");
                        coordsObjectSW = viewportObject.getJSONObject("southwest");

                    } else {
                        coordsObjectNE = boundsObject.getJSONObject("northeast");
                        coordsObjectSW = boundsObject.getJSONObject("southwest");
                    }
                    String northEastCorner = coordsObjectNE.getString("lat") + "," + coordsObjectNE.getString("lng");
                    String southWestCorner = coordsObjectSW.getString("lat") + "," + coordsObjectSW.getString("lng");
                    // The order is NE lat, NE lng, SW lat, SW lng, e.g. "10,20,5,15".
                    bounds = northEastCorner + "," + southWestCorner;
                } else {
                    Log.e(TAG, "JSON response does not contain any geo point!");
                }

            } catch (JSONException e) {
                Log.e("TAG", "Problem parsing the earthquake JSON results", e);
            }
        }

        // return an empty string if this is not a valid json response
        return bounds;
    }

    /**
     * Returns null instead of throwing, and fetchUrl treats that as nothing fetched.
     */
    private static URL toUrl(String urlString) {

        URL url;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.e(TAG, "invalid url", e);
            url = null;
        }

        return url;
    }
}
