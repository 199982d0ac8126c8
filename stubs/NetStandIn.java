// Stand-in for the web services the program reaches over HTTPS (servers not reachable from this
// machine): fast.com and its API and targets, speed.cloudflare.com, api.ipify.org and
// checkip.amazonaws.com, OpenCelliD's area query, the APN profile database on appstudio.example
// and OpenStreetMap tiles. One HTTPS server on 127.0.0.1:443 answers by Host header; the program
// reaches it through -Djdk.net.hosts.file=stubs/hosts and the trust store this program writes.
// Run: java stubs/NetStandIn.java [TLS_DIR]  (default target/stubs-tls; it prints "ready").
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class NetStandIn {
    static final String TOKEN = "StandInToken42";
    static final String PASS = "changeit";
    static final Path STUBS = Path.of(System.getProperty("stubs.dir", "stubs"));

    public static void main(String[] args) throws Exception {
        Path tls = Path.of(args.length > 0 ? args[0] : "target/stubs-tls");
        Path keystore = makeCertificate(tls);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", NetStandIn::handle);
        server.start();
        System.out.println("ready");
    }

    /** Makes the server key (for every stand-in host name) and a trust store holding its certificate. */
    static Path makeCertificate(Path dir) throws Exception {
        Path keystore = dir.resolve("server.p12");
        if (Files.exists(dir.resolve("trust.p12"))) return keystore;
        Files.createDirectories(dir);
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(STUBS.resolve("hosts"))) {
            if (line.startsWith("#") || line.isBlank()) continue;
            String[] p = line.trim().split("\\s+");
            for (int i = 1; i < p.length; i++) names.add("dns:" + p[i]);
        }
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=RM520 stand-in", "-ext", "SAN=" + String.join(",", names) + ",ip:127.0.0.1",
                "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "standin", "-keystore", keystore.toString(), "-storepass", PASS,
                "-file", dir.resolve("standin.cer").toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", dir.resolve("standin.cer").toString(),
                "-keystore", dir.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", PASS);
        return keystore;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", cmd));
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            ex.getRequestBody().transferTo(OutputStream.nullOutputStream());
            switch (host) {
                case "fast.com" -> {
                    if (path.equals("/")) send(ex, 200, "text/html", "<html><script src=\"/app-5f3a9c.js\"></script></html>");
                    else if (path.equals("/app-5f3a9c.js")) send(ex, 200, "application/javascript", "var c={https:!0,token:\"" + TOKEN + "\",urlCount:5};");
                    else send(ex, 404, "text/plain", "not found");
                }
                case "api.fast.com" -> {
                    if (!TOKEN.equals(q.get("token"))) { send(ex, 403, "application/json", "{\"error\":\"bad token\"}"); return; }
                    int n = Integer.parseInt(q.getOrDefault("urlCount", "1"));
                    StringJoiner targets = new StringJoiner(",");
                    for (int i = 1; i <= n; i++) {
                        targets.add("{\"name\":\"https:\\/\\/oca.nflxvideo.net\\/speedtest\\/" + i + "\",\"url\":\"https:\\/\\/oca.nflxvideo.net\\/speedtest\\/" + i
                                + "?c=lb\",\"location\":{\"city\":\"Beirut\",\"country\":\"LB\"}}");
                    }
                    send(ex, 200, "application/json", "{\"client\":{\"ip\":\"127.0.0.1\"},\"targets\":[" + targets + "]}");
                }
                case "oca.nflxvideo.net" -> {
                    if (ex.getRequestMethod().equals("POST")) send(ex, 200, "text/plain", "ok");
                    else stream(ex, 25L << 20);
                }
                case "speed.cloudflare.com" -> {
                    if (path.equals("/__down")) stream(ex, Long.parseLong(q.getOrDefault("bytes", "0")));
                    else send(ex, 200, "text/plain", "ok");
                }
                case "api.ipify.org", "checkip.amazonaws.com" ->
                        send(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
                case "opencellid.org" -> send(ex, 200, "application/json", cells(q));
                case "appstudio.example" -> {
                    if (path.equals("/rm520/apn-profiles.csv")) send(ex, 200, "text/csv", Files.readString(STUBS.resolve("apn-profiles.csv")));
                    else send(ex, 404, "text/plain", "not found");
                }
                case "tile.openstreetmap.org" -> {
                    // Every tile request gets the same plain 256x256 PNG whatever its zoom and
                    // coordinates. The real tile server serves map content for each path.
                    BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = tile.createGraphics();
                    g.setColor(new Color(0xE8, 0xE4, 0xD8));
                    g.fillRect(0, 0, 256, 256);
                    g.setColor(new Color(0xC8, 0xC4, 0xB8));
                    g.drawRect(0, 0, 255, 255);
                    g.dispose();
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(tile, "png", png);
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    ex.sendResponseHeaders(200, png.size());
                    ex.getResponseBody().write(png.toByteArray());
                }
                default -> send(ex, 404, "text/plain", "unknown host " + host);
            }
        } catch (IOException e) {
            // The client went away mid-stream (a speed test stopping its workers).
        }
    }

    /**
     * OpenCelliD getInArea: the rows of cells.csv inside BBOX with the asked mcc, mnc and radio; an
     * error reply when the BBOX covers more than 4 km².
     */
    static String cells(Map<String, String> q) throws IOException {
        if (q.getOrDefault("key", "").isBlank()) return "{\"code\":1,\"error\":\"API key is missing\"}";
        String[] box = q.getOrDefault("BBOX", "0,0,0,0").split(",");
        double latMin = Double.parseDouble(box[0]), lonMin = Double.parseDouble(box[1]);
        double latMax = Double.parseDouble(box[2]), lonMax = Double.parseDouble(box[3]);
        double km = 111.32, midLat = Math.toRadians((latMin + latMax) / 2);
        if ((latMax - latMin) * km * (lonMax - lonMin) * km * Math.cos(midLat) > 4.0) {
            return "{\"code\":4,\"error\":\"Requested area is bigger than 4 km2\"}";
        }
        StringJoiner found = new StringJoiner(",");
        int count = 0;
        for (String row : Files.readAllLines(STUBS.resolve("cells.csv"))) {
            String[] f = row.split(",");
            if (f[0].equals("radio") || row.startsWith("#")) continue;
            double lat = Double.parseDouble(f[6]), lon = Double.parseDouble(f[7]);
            if (!f[0].equals(q.get("radio")) || !f[1].equals(q.get("mcc")) || !f[2].equals(q.get("mnc"))
                    || lat < latMin || lat > latMax || lon < lonMin || lon > lonMax) continue;
            count++;
            // averageSignalStrength is always 0 and samples always 12. OpenCelliD reports these
            // per cell from its measurements.
            found.add("{\"lat\":" + lat + ",\"lon\":" + lon + ",\"mcc\":" + f[1] + ",\"mnc\":" + f[2] + ",\"lac\":" + f[3]
                    + ",\"cellid\":" + f[4] + ",\"averageSignalStrength\":0,\"range\":" + f[8] + ",\"samples\":12,"
                    + "\"changeable\":1,\"radio\":\"" + f[0] + "\",\"rnc\":0,\"cid\":0,\"tac\":0,\"sid\":0,\"nid\":0,\"bid\":0,\"unit\":" + f[5] + "}");
        }
        return "{\"count\":" + count + ",\"cells\":[" + found + "]}";
    }

    static void stream(HttpExchange ex, long bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, bytes);
        byte[] chunk = new byte[65536];
        OutputStream out = ex.getResponseBody();
        for (long left = bytes; left > 0; left -= chunk.length) out.write(chunk, 0, (int) Math.min(chunk.length, left));
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
