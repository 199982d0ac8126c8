package unnamed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enumerates the host's IPv4 addresses, classifies adapters, and creates HTTP
 * clients / sockets that bind to a specific source IP, so traffic can be sent
 * out through a chosen adapter.
 */
public final class NetInterfaces {

    private NetInterfaces() {}

    /** One usable (non-loopback) IPv4 address. */
    public record InterfaceEntry(String name, InetAddress address) {
        @Override
        public String toString() {
            return name + "  —  " + address.getHostAddress();
        }

        public String getName() {
            return name;
        }

        public InetAddress getAddress() {
            return address;
        }
    }

    /**
     * Produces one entry per IPv4 address of each up, non-loopback interface, so an adapter with
     * two addresses appears twice. An enumeration error returns the entries gathered up to that
     * point.
     */
    public static List<InterfaceEntry> listIpv4Addresses() {
        List<InterfaceEntry> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    if (!(a instanceof Inet4Address) || a.isLoopbackAddress()) continue;
                    out.add(new InterfaceEntry(ni.getDisplayName(), a));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Resolve the address to bind traffic to: the saved IP if it still belongs to a
     * local interface, otherwise the first usable IPv4 of the cellular modem adapter.
     */
    public static java.net.InetAddress resolveBindAddress(String savedIp) {
        // Respect an explicitly configured interface ONLY if it is still present.
        if (savedIp != null && !savedIp.isBlank() && !savedIp.startsWith("0.")) {
            try {
                // A literal IP parses without a lookup, but a host name would be resolved. A
                // non-null interface means the address is still assigned locally.
                java.net.InetAddress a = java.net.InetAddress.getByName(savedIp.trim());
                if (java.net.NetworkInterface.getByInetAddress(a) != null) return a;
            } catch (Exception ignored) {}
        }
        // Fallback: first usable address of a modem adapter (Quectel / cellular / WWAN).
        InterfaceEntry best = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                // Display name and system name are matched together in lower case, so a keyword in
                // either one qualifies.
                String n = (ni.getDisplayName() + " " + ni.getName()).toLowerCase();
                if (!n.contains("quectel") && !n.contains("cellular") && !n.contains("rmnet")
                        && !n.contains("mobile broadband") && !n.contains("wwan")) continue;
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    InetAddress a = ia.getAddress();
                    // Link-local 169.254.x.x addresses are skipped; an adapter holding only such
                    // an address yields no candidate.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
                        best = new InterfaceEntry(ni.getDisplayName(), a); break;
                    }
                }
                if (best != null) break;
            }
        } catch (Exception ignored) {}
        // Null means no candidate; createHttpClient and measureLatency then fall back to the
        // default route.
        return best == null ? null : best.address();
    }

    /** Classify an interface so the UI can label it nicely. */
    public static String classifyInterface(InterfaceEntry e) {
        // A null entry classifies as "Other". The first match wins, so modem keywords take
        // precedence over Ethernet ones for a name containing both.
        String n = e == null ? "" : e.getName().toLowerCase();
        if (n.contains("quectel") || n.contains("rmnet") || n.contains("cellular") ||
                n.contains("mobile broadband") || n.contains("wwan")) {
            return "USB-C · Quectel";
        }
        if (n.contains("realtek") || n.contains("rtl8125") || n.contains("2.5g") ||
                n.contains("ethernet")) {
            return "Ethernet · RJ45";
        }
        if (n.contains("wi-fi") || n.contains("wireless") || n.contains("wlan")) {
            return "Wi-Fi";
        }
        return "Other";
    }

    /**
     * Compares against the exact labels returned by classifyInterface; changing a label there
     * changes these results.
     */
    public static boolean isUsbModem(InterfaceEntry e) {
        return "USB-C · Quectel".equals(classifyInterface(e));
    }

    public static boolean isEthernet(InterfaceEntry e) {
        return "Ethernet · RJ45".equals(classifyInterface(e));
    }

    /** Human-readable name of the adapter that owns {@code bindAddress}. */
    public static String getInterfaceName(InetAddress bindAddress) {
        if (bindAddress == null) return null;
        try {
            NetworkInterface ni = NetworkInterface.getByInetAddress(bindAddress);
            return ni == null ? null : ni.getDisplayName();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Measure TCP-connect latency (ms) to host:port, bound to {@code bindAddress} so it goes out the
     * selected NIC. Returns -1 on failure.
     */
    public static long measureLatency(InetAddress bindAddress, String host, int port, int timeoutMs) {
        try (Socket s = new Socket()) {
            // Port 0 picks an ephemeral local port; binding before connect fixes the source
            // address and with it the outgoing adapter.
            if (bindAddress != null) s.bind(new InetSocketAddress(bindAddress, 0));
            long t0 = System.nanoTime();
            // The host name resolves here, after t0, so DNS lookup time is included. The result is
            // rounded to whole ms, e.g. 12.6 ms becomes 13.
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            return Math.round((System.nanoTime() - t0) / 1_000_000.0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** HttpClient bound to {@code bindAddress} if non-null. */
    public static HttpClient createHttpClient(InetAddress bindAddress) {
        // HTTP/1.1 gives each concurrent request its own TCP connection instead of sharing one
        // multiplexed HTTP/2 connection, so parallel speed-test streams stay separate.
        HttpClient.Builder b = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NORMAL);
        // With null, the OS routing table chooses the source address.
        if (bindAddress != null) b.localAddress(bindAddress);
        return b.build();
    }

    /**
     * Fetch the public/WAN IP by asking an external "what is my IP" service,
     * bound to {@code bindAddress} so it reflects THAT interface's path.
     * Returns the address or null on failure. Uses plain-text echo services.
     */
    public static String fetchPublicIp(InetAddress bindAddress) {
        String[] endpoints = {
                "https://api.ipify.org",
                "https://checkip.amazonaws.com",
        };
        // Endpoints are tried in order. The first 2xx response wins; a non-2xx status or an error
        // moves on. Each attempt can take up to 8 s to connect plus 8 s for the response.
        for (String url : endpoints) {
            try {
                HttpClient c = createHttpClient(bindAddress);
                HttpResponse<String> r = c.send(
                        HttpRequest.newBuilder(URI.create(url))
                                .timeout(Duration.ofSeconds(8)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                if (r.statusCode() / 100 == 2) {
                    // Trim drops a trailing newline from the plain-text body. The body is returned
                    // as-is, without checking that it is an address.
                    return r.body().trim();
                }
            } catch (InterruptedException e) {
                // An interrupt stops the lookup and stays set for the caller.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
