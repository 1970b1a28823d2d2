/*
 * Stands in for the name service (DNS) of the hosts whose servers get a stand-in here: a host
 * name is mapped to a port on this machine for the run, and URLs in the code stay as they are.
 * HttpURLConnection offers no resolver hook, so an https URL stream handler is installed once per
 * JVM: an https URL of a mapped host is opened as plain http to 127.0.0.1:port (same path and
 * query), any other URL as usual. The map lives in the system properties, the one place that all
 * Robolectric sandboxes of the JVM share.
 */
package hostmap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostMap {
  private static final String PORTS = "hostmap.ports";
  private static final String INSTALLED = "hostmap.installed";

  private HostMap() {}

  /** From now on https://host/... reaches 127.0.0.1:port. */
  public static void map(String host, int port) {
    ports().put(host.toLowerCase(Locale.ROOT), port);
    install();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Integer> ports() {
    synchronized (System.getProperties()) {
      Object ports = System.getProperties().get(PORTS);
      if (ports == null) {
        ports = new ConcurrentHashMap<String, Integer>();
        System.getProperties().put(PORTS, ports);
      }
      return (Map<String, Integer>) ports;
    }
  }

  private static void install() {
    synchronized (System.getProperties()) {
      if (System.getProperties().get(INSTALLED) != null) return;
      try {
        // Made before the factory is set, this URL keeps the JDK's own https handler, which URLs
        // built on it inherit.
        URL plain = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Handler(plain) : null);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      System.getProperties().put(INSTALLED, Boolean.TRUE);
    }
  }

  private static final class Handler extends URLStreamHandler {
    private final URL plain;

    Handler(URL plain) {
      this.plain = plain;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      Integer port = ports().get(url.getHost().toLowerCase(Locale.ROOT));
      if (port == null) return new URL(plain, url.toExternalForm()).openConnection();
      return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
    }

    @Override
    protected int getDefaultPort() {
      return 443;
    }
  }
}
