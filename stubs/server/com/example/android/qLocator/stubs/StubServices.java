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
    /** When set to an HTTP status, the USGS stand-in answers every request with it. */
    public static final String USGS_FAIL_PROPERTY = "qlocator.stub.usgs.fail";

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
    private static long catalogueStartMillis() {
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
