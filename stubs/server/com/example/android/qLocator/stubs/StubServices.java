// Entry point of the stand-ins for the host's part of a run or a test: starts the USGS event
// service and the Google Geocoding web service stand-ins and installs the network redirect.
package com.example.android.qLocator.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class StubServices {

    public static final String USGS_PORT_PROPERTY = "qlocator.stub.usgs.port";
    public static final String GEOCODE_PORT_PROPERTY = "qlocator.stub.geocode.port";
    /** Epoch ms the catalogue ages count back from. */
    public static final String START_MILLIS_PROPERTY = "qlocator.stub.start.millis";
    public static final String REDIRECT_INSTALLED_PROPERTY = "qlocator.stub.redirect.installed";
    /** Folder of the data files; stubs/data (relative to the working directory) when unset. */
    public static final String DATA_DIR_PROPERTY = "qlocator.stub.data.dir";
    /** When set to an HTTP status, the USGS stand-in answers every request with it. */
    public static final String USGS_FAIL_PROPERTY = "qlocator.stub.usgs.fail";
    /** The path and query of the latest request each stand-in got. */
    public static final String USGS_LAST_QUERY_PROPERTY = "qlocator.stub.usgs.last";
    public static final String GEOCODE_LAST_QUERY_PROPERTY = "qlocator.stub.geocode.last";

    private StubServices() {
    }

    /**
     * Starts both servers unless they already answer (state lives in system properties, as
     * Robolectric sandboxes don't share statics), then installs the redirect. Safe to call often.
     */
    public static synchronized void start() {
        if (System.getProperty(START_MILLIS_PROPERTY) == null) {
            System.setProperty(START_MILLIS_PROPERTY, String.valueOf(System.currentTimeMillis()));
        }
        if (!answers(USGS_PORT_PROPERTY)) {
            UsgsEventService usgs = new UsgsEventService(catalogueStartMillis());
            System.setProperty(USGS_PORT_PROPERTY, String.valueOf(usgs.port()));
        }
        if (!answers(GEOCODE_PORT_PROPERTY)) {
            GeocodingService geocode = new GeocodingService();
            System.setProperty(GEOCODE_PORT_PROPERTY, String.valueOf(geocode.port()));
        }
        NetworkRedirect.install();
    }

    /** The time the catalogue's ages count back from: an event's time is this minus its age. */
    public static long catalogueStartMillis() {
        return Long.parseLong(System.getProperty(START_MILLIS_PROPERTY));
    }

    /** Makes the USGS stand-in answer every request with this HTTP status; 0 ends it. */
    public static void failUsgsWith(int status) {
        if (status == 0) {
            System.clearProperty(USGS_FAIL_PROPERTY);
        } else {
            System.setProperty(USGS_FAIL_PROPERTY, String.valueOf(status));
        }
    }

    /** Path and query of the last request to the USGS stand-in, or null. */
    public static String lastUsgsRequest() {
        return System.getProperty(USGS_LAST_QUERY_PROPERTY);
    }

    /** Path and query of the last request to the geocoding stand-in, or null. */
    public static String lastGeocodeRequest() {
        return System.getProperty(GEOCODE_LAST_QUERY_PROPERTY);
    }

    /** True when the port property is set and something listens there. */
    private static boolean answers(String portProperty) {
        String port = System.getProperty(portProperty);
        if (port == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 1000);
            return true;
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }
}
