// Stands for the Google Geocoding web service at https://maps.googleapis.com/maps/api/geocode/json.
// address= finds the first place of stubs/data/gazetteer.txt whose name or formatted address
// contains the text (case aside); latlng=lat,lng finds the nearest place within NEAR_KM.
package com.example.android.qLocator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GeocodingService {

    public static final String PATH = "/maps/api/geocode/json";

    /** Reverse lookups find places up to this far away (great-circle km). */
    public static final double NEAR_KM = 100.0;

    /** One gazetteer line; the numbers are kept as written for the output. */
    private static final class Place {
        String name;
        String address;
        double lat;
        double lng;
        String latText;
        String lngText;
        String[] viewport;
        String[] bounds;
    }

    private final List<Place> places = new ArrayList<>();
    private final HttpServer server;

    public GeocodingService() {
        for (String[] row : StubHttp.readRows(StubHttp.dataFile("gazetteer.txt"), 6)) {
            Place p = new Place();
            p.name = row[0];
            p.address = row[1];
            p.latText = row[2];
            p.lat = StubHttp.number(row[2]);
            p.lngText = row[3];
            p.lng = StubHttp.number(row[3]);
            p.viewport = corners(row[4]);
            p.bounds = row[5].equals("-") ? null : corners(row[5]);
            places.add(p);
        }
        server = StubHttp.start("geocode-stub", PATH, this::handle);
    }

    /** "neLat,neLng,swLat,swLng", each checked to be a number. */
    private static String[] corners(String field) {
        String[] c = field.split(",");
        if (c.length != 4) {
            throw new IllegalStateException("gazetteer: bad corners " + field);
        }
        for (int i = 0; i < 4; i++) {
            c[i] = c[i].trim();
            StubHttp.number(c[i]);
        }
        return c;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals(PATH)) {
                StubHttp.send(exchange, 404, "text/plain", "Not Found\n");
                return;
            }
            Map<String, String> q;
            try {
                q = StubHttp.query(exchange.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException e) {
                StubHttp.send(exchange, 400, "application/json", reply(null, "INVALID_REQUEST"));
                return;
            }
            // Any API key or other parameter is ignored here, whereas Google's Geocoding service
            // refuses a request without a valid key.
            String address = q.get("address");
            String latlng = q.get("latlng");
            if (address != null && !address.trim().isEmpty()) {
                // The stub's matching is a case-insensitive substring test that takes the first
                // gazetteer hit, so at most one result comes back, where the real service may
                // return several ranked results.
                Place p = byText(address.trim());
                StubHttp.send(exchange, 200, "application/json",
                        reply(p, p == null ? "ZERO_RESULTS" : "OK"));
            } else if (latlng != null && parseLatLng(latlng) != null) {
                double[] ll = parseLatLng(latlng);
                // Only the nearest gazetteer place within NEAR_KM is given, else ZERO_RESULTS;
                // Google's reverse geocoding may return several results for one point.
                Place p = nearest(ll[0], ll[1]);
                StubHttp.send(exchange, 200, "application/json",
                        reply(p, p == null ? "ZERO_RESULTS" : "OK"));
            } else {
                StubHttp.send(exchange, 400, "application/json", reply(null, "INVALID_REQUEST"));
            }
        } catch (RuntimeException e) {
            StubHttp.send(exchange, 500, "text/plain", "Error 500: " + e + "\n");
        } finally {
            exchange.close();
        }
    }

    private Place byText(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        for (Place p : places) {
            if (p.name.toLowerCase(Locale.ROOT).contains(t)
                    || p.address.toLowerCase(Locale.ROOT).contains(t)) {
                return p;
            }
        }
        return null;
    }

    private Place nearest(double lat, double lng) {
        Place best = null;
        double bestKm = NEAR_KM;
        for (Place p : places) {
            double km = StubHttp.distanceKm(lat, lng, p.lat, p.lng);
            if (km <= bestKm) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /** "lat,lng" within range, else null. */
    private static double[] parseLatLng(String s) {
        String[] parts = s.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String reply(Place p, String status) {
        StringBuilder sb = new StringBuilder("{\"results\":[");
        if (p != null) {
            // Each result here holds only formatted_address and geometry, while the real service
            // also sends address_components, place_id, types and geometry.location_type.
            sb.append("{\"formatted_address\":").append(StubHttp.json(p.address))
                    .append(",\"geometry\":{\"location\":{\"lat\":").append(p.latText)
                    .append(",\"lng\":").append(p.lngText).append("},\"viewport\":");
            box(sb, p.viewport);
            if (p.bounds != null) {
                sb.append(",\"bounds\":");
                box(sb, p.bounds);
            }
            sb.append("}}");
        }
        return sb.append("],\"status\":").append(StubHttp.json(status)).append('}').toString();
    }

    private static void box(StringBuilder sb, String[] c) {
        sb.append("{\"northeast\":{\"lat\":").append(c[0]).append(",\"lng\":").append(c[1])
                .append("},\"southwest\":{\"lat\":").append(c[2]).append(",\"lng\":").append(c[3])
                .append("}}");
    }
}
