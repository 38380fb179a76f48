// Stands for the USGS earthquake event web service (FDSN event, GeoJSON output) at
// https://earthquake.usgs.gov/fdsnws/event/1/query. It serves the events of
// stubs/data/usgs_catalogue.txt and really filters them by the query parameters.
package com.example.android.qLocator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UsgsEventService {

    public static final String PATH = "/fdsnws/event/1/query";

    private static final long HOUR_MS = 3600_000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    private static final Set<String> KNOWN = new HashSet<>(Arrays.asList("format", "eventtype",
            "starttime", "endtime", "minmagnitude", "minmag", "maxmagnitude", "maxmag",
            "mindepth", "maxdepth", "latitude", "longitude", "maxradiuskm", "minlatitude",
            "maxlatitude", "minlongitude", "maxlongitude", "limit", "orderby"));

    // yyyy-M-d, optionally followed by T (or a space) and H:mm[:ss[.SSS]], optionally Z.
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})"
            + "(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.\\d{1,3})?)?)?Z?");

    /** One catalogue line; the numbers are kept as written for the output. */
    private static final class Event {
        String id;
        String type;
        long time;
        double mag;
        double lat;
        double lon;
        double depth;
        String magText;
        String latText;
        String lonText;
        String depthText;
        String tz;
        String place;
    }

    /** A parameter value that can't be used: answered with 400. */
    private static final class BadRequest extends Exception {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    private final List<Event> events = new ArrayList<>();
    private final HttpServer server;

    /** Loads the catalogue with event times counted back from startMillis, and starts serving. */
    public UsgsEventService(long startMillis) {
        for (String[] row : StubHttp.readRows(StubHttp.dataFile("usgs_catalogue.txt"), 9)) {
            Event e = new Event();
            e.id = row[0];
            e.type = row[1];
            e.time = startMillis - Math.round(Double.parseDouble(row[2]) * HOUR_MS);
            e.magText = row[3];
            e.mag = StubHttp.number(row[3]);
            e.latText = row[4];
            e.lat = StubHttp.number(row[4]);
            e.lonText = row[5];
            e.lon = StubHttp.number(row[5]);
            e.depthText = row[6];
            e.depth = StubHttp.number(row[6]);
            e.tz = row[7].equals("null") ? "null" : String.valueOf(Integer.parseInt(row[7]));
            e.place = row[8];
            events.add(e);
        }
        server = StubHttp.start("usgs-stub", PATH, this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String fail = System.getProperty(StubServices.USGS_FAIL_PROPERTY);
            if (fail != null) {
                // A test asked for a server failure.
                StubHttp.send(exchange, Integer.parseInt(fail), "text/plain",
                        "Error " + fail + ": service unavailable\n");
            } else if (!exchange.getRequestURI().getPath().equals(PATH)) {
                StubHttp.send(exchange, 404, "text/plain", "Error 404: Not Found\n");
            } else if (!exchange.getRequestMethod().equals("GET")) {
                StubHttp.send(exchange, 405, "text/plain", "Error 405: Method Not Allowed\n");
            } else {
                String body;
                try {
                    body = answer(StubHttp.query(exchange.getRequestURI().getRawQuery()),
                            System.currentTimeMillis());
                } catch (BadRequest e) {
                    StubHttp.send(exchange, 400, "text/plain",
                            "Error 400: Bad Request\n\n" + e.getMessage() + "\n");
                    return;
                }
                StubHttp.send(exchange, 200, "application/json", body);
            }
        } catch (RuntimeException e) {
            StubHttp.send(exchange, 500, "text/plain", "Error 500: " + e + "\n");
        } finally {
            exchange.close();
        }
    }

    private String answer(Map<String, String> q, long now) throws BadRequest {
        for (String key : q.keySet()) {
            if (!KNOWN.contains(key)) {
                throw new BadRequest("Invalid parameter '" + key + "'");
            }
        }
        // The long names are the same filters as minmag and maxmag.
        if (q.containsKey("minmagnitude")) {
            q.putIfAbsent("minmag", q.get("minmagnitude"));
        }
        if (q.containsKey("maxmagnitude")) {
            q.putIfAbsent("maxmag", q.get("maxmagnitude"));
        }

        // A request without format=geojson gets a 400 here, while the USGS service answers it with
        // QuakeML by default and also serves other formats such as csv and text.
        String format = q.getOrDefault("format", "quakeml");
        if (!format.equals("geojson")) {
            throw new BadRequest("Bad format value \"" + format + "\": only geojson is served");
        }
        Set<String> types = null;
        if (q.containsKey("eventtype")) {
            types = new HashSet<>(Arrays.asList(q.get("eventtype").toLowerCase().split(",")));
        }
        long start = q.containsKey("starttime") ? date(q, "starttime") : now - 30 * DAY_MS;
        long end = q.containsKey("endtime") ? date(q, "endtime") : now;
        double minMag = number(q, "minmag", Double.NEGATIVE_INFINITY, -1000, 1000);
        double maxMag = number(q, "maxmag", Double.POSITIVE_INFINITY, -1000, 1000);
        double minDepth = number(q, "mindepth", Double.NEGATIVE_INFINITY, -100, 1000);
        double maxDepth = number(q, "maxdepth", Double.POSITIVE_INFINITY, -100, 1000);
        double minLat = number(q, "minlatitude", -90, -90, 90);
        double maxLat = number(q, "maxlatitude", 90, -90, 90);
        double minLon = number(q, "minlongitude", -180, -360, 360);
        double maxLon = number(q, "maxlongitude", 180, -360, 360);
        boolean circle = q.containsKey("latitude") || q.containsKey("longitude")
                || q.containsKey("maxradiuskm");
        double lat = number(q, "latitude", 0, -90, 90);
        double lon = number(q, "longitude", 0, -180, 180);
        double radius = number(q, "maxradiuskm", 20001.6, 0, 20001.6);
        int limit = 20000;
        if (q.containsKey("limit")) {
            if (!q.get("limit").trim().matches("\\d{1,9}")) {
                throw new BadRequest("Bad limit value \"" + q.get("limit") + "\"");
            }
            limit = (int) number(q, "limit", 0, 1, 20000);
        }
        String orderBy = q.getOrDefault("orderby", "time");

        Comparator<Event> newest = Comparator.comparingLong((Event e) -> e.time).reversed();
        Comparator<Event> order;
        switch (orderBy) {
            case "time":
                order = newest;
                break;
            case "time-asc":
                order = Comparator.comparingLong(e -> e.time);
                break;
            case "magnitude":
                order = Comparator.comparingDouble((Event e) -> e.mag).reversed().thenComparing(newest);
                break;
            case "magnitude-asc":
                order = Comparator.comparingDouble((Event e) -> e.mag).thenComparing(newest);
                break;
            default:
                throw new BadRequest("Bad orderby value \"" + orderBy + "\"");
        }

        List<Event> found = new ArrayList<>();
        for (Event e : events) {
            boolean keep = (types == null || types.contains(e.type))
                    && e.time >= start && e.time <= end
                    && e.mag >= minMag && e.mag <= maxMag
                    && e.depth >= minDepth && e.depth <= maxDepth
                    && e.lat >= minLat && e.lat <= maxLat
                    && inLongitudes(e.lon, minLon, maxLon)
                    && (!circle || StubHttp.distanceKm(lat, lon, e.lat, e.lon) <= radius);
            if (keep) {
                found.add(e);
            }
        }
        found.sort(order);
        // Results past the limit, including the default 20000, are silently cut off here, while
        // the USGS service answers a query matching more than 20000 events with a 400.
        if (found.size() > limit) {
            found = found.subList(0, limit);
        }
        return geoJson(found, now);
    }

    /** Longitude range test that also allows ranges past +-180 or crossing the date line. */
    private static boolean inLongitudes(double lon, double min, double max) {
        if (min > max) {
            return lon >= min || lon <= max;
        }
        return (lon >= min && lon <= max) || (lon + 360 >= min && lon + 360 <= max)
                || (lon - 360 >= min && lon - 360 <= max);
    }

    private static double number(Map<String, String> q, String key, double absent,
            double min, double max) throws BadRequest {
        String s = q.get(key);
        if (s == null) {
            return absent;
        }
        // Plain decimals only (Double.parseDouble alone would take "5d", "NaN" or hex).
        if (!s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            throw new BadRequest("Bad " + key + " value \"" + s + "\"");
        }
        double v = Double.parseDouble(s.trim());
        if (v < min || v > max) {
            throw new BadRequest("Bad " + key + " value \"" + s + "\": must be between "
                    + min + " and " + max);
        }
        return v;
    }

    /** A date in UTC: yyyy-M-d with an optional time, as in 2026-1-5T10:00:00. */
    private static long date(Map<String, String> q, String key) throws BadRequest {
        String s = q.get(key).trim();
        Matcher m = DATE.matcher(s);
        if (m.matches()) {
            try {
                LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                        m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                        m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                        m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
                return t.toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeException e) {
                // falls through to the 400 below
            }
        }
        throw new BadRequest("Bad " + key + " value \"" + s + "\"");
    }

    private static String geoJson(List<Event> found, long now) {
        StringBuilder sb = new StringBuilder();
        // The metadata holds only generated, title, status and count, while the USGS GeoJSON
        // output also carries fields such as url and api, plus a top-level bbox.
        sb.append("{\"type\":\"FeatureCollection\",\"metadata\":{\"generated\":").append(now)
                .append(",\"title\":\"USGS Earthquakes\",\"status\":200,\"count\":")
                .append(found.size()).append("},\"features\":[");
        for (int i = 0; i < found.size(); i++) {
            Event e = found.get(i);
            if (i > 0) {
                sb.append(',');
            }
            // Each feature's properties hold only mag, place, time, tz, url, type and title; the
            // USGS feed adds many more, such as updated, status, magType, sig and detail, so
            // client code reading them finds them missing here.
            sb.append("{\"type\":\"Feature\",\"properties\":{\"mag\":").append(e.magText)
                    .append(",\"place\":").append(StubHttp.json(e.place))
                    .append(",\"time\":").append(e.time)
                    .append(",\"tz\":").append(e.tz)
                    .append(",\"url\":").append(StubHttp.json(
                            "https://earthquake.usgs.gov/earthquakes/eventpage/" + e.id))
                    .append(",\"type\":").append(StubHttp.json(e.type))
                    .append(",\"title\":").append(StubHttp.json("M " + e.magText + " - " + e.place))
                    .append("},\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
                    .append(e.lonText).append(',').append(e.latText).append(',')
                    .append(e.depthText).append("]},\"id\":").append(StubHttp.json(e.id))
                    .append('}');
        }
        return sb.append("]}").toString();
    }
}
