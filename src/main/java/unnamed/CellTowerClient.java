package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up cell towers by PCI in OpenCelliD's area query around a position.
 */
public final class CellTowerClient {
    /**
     * Half the side of the search box in degrees of latitude: about 0.99 km, so a box of about
     * 1.98 km × 1.98 km (3.93 km²), under OpenCelliD's 4 km² area limit at any latitude.
     */
    private static final double HALF_BOX_DEG = 0.0089;

    private CellTowerClient() {
    }

    /** One tower from OpenCelliD; accuracy is its range in metres, or null. */
    public static final class CellTower {
        public final double lat;
        public final double lon;
        public final Integer accuracy;

        CellTower(double lat, double lon, Integer accuracy) {
            this.lat = lat;
            this.lon = lon;
            this.accuracy = accuracy;
        }
    }

    /**
     * The cells near (lat, lon) of the given network whose PCI (OpenCelliD's "unit") is pci. Any
     * failure gives an empty list.
     */
    public static List<CellTower> fetchTowers(double lat, double lon, int mcc, int mnc, String net, int pci,
                                              String key) {
        List<CellTower> out = new ArrayList<>();
        try {
            double dLon = HALF_BOX_DEG / Math.max(0.01, Math.cos(Math.toRadians(lat)));
            String bbox = String.format(Locale.ROOT, "%.6f,%.6f,%.6f,%.6f",
                    lat - HALF_BOX_DEG, lon - dLon, lat + HALF_BOX_DEG, lon + dLon);
            String url = "https://opencellid.org/cell/getInArea?key="
                    + java.net.URLEncoder.encode(key, java.nio.charset.StandardCharsets.UTF_8)
                    + "&BBOX=" + bbox + "&mcc=" + mcc + "&mnc=" + mnc + "&radio=" + net + "&format=json";
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
            String body = client.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20))
                    .GET().build(), HttpResponse.BodyHandlers.ofString()).body();
            // Each cell is one flat JSON object; an error reply has no "cells" array.
            if (!body.contains("\"cells\"")) return out;
            Matcher cell = Pattern.compile("\\{[^{}]*\\}").matcher(body.substring(body.indexOf("\"cells\"")));
            while (cell.find()) {
                String c = cell.group();
                Double cLat = number(c, "lat");
                Double cLon = number(c, "lon");
                Double unit = number(c, "unit");
                if (cLat == null || cLon == null || unit == null || unit.intValue() != pci) continue;
                Double range = number(c, "range");
                out.add(new CellTower(cLat, cLon, range == null ? null : range.intValue()));
            }
        } catch (Exception e) {
            // No network, a bad key or a malformed reply: nothing found.
            return new ArrayList<>();
        }
        return out;
    }

    private static Double number(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(-?[0-9.]+)").matcher(json);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }
}
