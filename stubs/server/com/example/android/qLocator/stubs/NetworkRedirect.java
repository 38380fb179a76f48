// Stands for the device's network: https://earthquake.usgs.gov/... goes to the USGS event service
// stand-in and https://maps.googleapis.com/... to the geocoding stand-in, both on 127.0.0.1 at the
// ports held in system properties; any other https host can't be reached.
package com.example.android.qLocator.stubs;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

public final class NetworkRedirect implements URLStreamHandlerFactory {

    private NetworkRedirect() {
    }

    /**
     * Installs the factory once per JVM. Robolectric gives each sandbox its own statics, while the
     * factory is JVM-global, so a system property remembers that it is set.
     */
    public static synchronized void install() {
        if (System.getProperty(StubServices.REDIRECT_INSTALLED_PROPERTY) != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(new NetworkRedirect());
        System.setProperty(StubServices.REDIRECT_INSTALLED_PROPERTY, "true");
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // null leaves every other protocol to the JDK's own handler.
        return "https".equals(protocol) ? new Handler() : null;
    }

    /** The port property of a host that has a stand-in, else null. */
    static String portProperty(String host) {
        switch (host.toLowerCase(Locale.ROOT)) {
            case "earthquake.usgs.gov":
                return StubServices.USGS_PORT_PROPERTY;
            case "maps.googleapis.com":
                return StubServices.GEOCODE_PORT_PROPERTY;
            default:
                return null;
        }
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String property = portProperty(u.getHost());
            // The port is read now, so a server started or restarted later is found.
            String port = property == null ? null : System.getProperty(property);
            if (port == null) {
                throw new NoRouteToHostException("No route to host: " + u.getHost());
            }
            return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile())
                    .openConnection();
        }
    }
}
