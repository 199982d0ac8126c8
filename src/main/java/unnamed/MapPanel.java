package unnamed;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.OSMTileFactoryInfo;
import org.jxmapviewer.input.CenterMapListener;
import org.jxmapviewer.input.PanMouseInputListener;
import org.jxmapviewer.input.ZoomMouseWheelListenerCenter;
import org.jxmapviewer.painter.Painter;
import org.jxmapviewer.viewer.DefaultTileFactory;
import org.jxmapviewer.viewer.GeoPosition;

import systems.oblazo.theme.HpUI;

/**
 * OpenStreetMap tile viewer with a two-colour marker model.
 *
 * <ul>
 *   <li><b>GPS fix</b> — the user's own position, drawn in {@link HpUI#ACCENT}. Placed by
 *       {@link #setGpsFix(double, double)}; the map re-centres on it on the first call (and on
 *       {@link #centerOnGpsFix()}).</li>
 *   <li><b>Towers</b> — cell sites, drawn in {@link HpUI#HP_ALARM}.
 *       Placed by {@link #addPoint(double, double, String)}; the map does <i>not</i> recentre as
 *       towers arrive.</li>
 * </ul>
 *
 * For every tower a dashed line to the GPS fix is drawn with the straight-line
 * {@link #distanceKm(double, double, double, double) distance} and compass
 * {@link #bearingDeg(double, double, double, double) bearing}/
 * {@link #compassPoint(double) heading} labelled on it.
 */
public class MapPanel extends JPanel {
    private final JXMapViewer map = new JXMapViewer();
    private final List<MapPoint> points = new ArrayList<>();
    private MapPoint gpsFix;

    public MapPanel() {
        super(new BorderLayout());

        // OpenStreetMap tiles over HTTPS.
        OSMTileFactoryInfo info = new OSMTileFactoryInfo() {
            @Override
            public String getTileUrl(int x, int y, int zoom) {
                return super.getTileUrl(x, y, zoom).replaceFirst("^http://", "https://");
            }
        };
        DefaultTileFactory tileFactory = new DefaultTileFactory(info);
        tileFactory.setThreadPoolSize(4);
        map.setTileFactory(tileFactory);
        // In JXMapViewer a higher zoom number shows a wider area, so 15 starts far out and the 4
        // used later is close in.
        map.setZoom(15);
        // No location until a GPS fix arrives — the view starts zoomed out over the world.
        map.setAddressLocation(new GeoPosition(20, 0));

        PanMouseInputListener panListener = new PanMouseInputListener(map);
        map.addMouseListener(panListener);
        map.addMouseMotionListener(panListener);
        map.addMouseListener(new CenterMapListener(map));
        map.addMouseWheelListener(new ZoomMouseWheelListenerCenter(map));

        map.setOverlayPainter(new TrackOverlay());
        add(map, BorderLayout.CENTER);
    }

    // ---- GPS fix ----

    /** Places (or moves) the GPS-fix marker; the first fix also centres the map on it at zoom 4. */
    public void setGpsFix(double lat, double lon) {
        // Only the first fix moves the view. Later fixes move the marker but leave the user's pan
        // and zoom alone, unless clearGpsFix resets it to null.
        boolean first = gpsFix == null;
        gpsFix = new MapPoint(lat, lon, "GPS fix", PointKind.GPS);
        if (first) {
            map.setAddressLocation(gpsFix.toGeoPosition());
            map.setZoom(4);
        }
        map.repaint();
    }

    /** Re-centres the map on the last GPS fix (no-op if there is none). */
    public void centerOnGpsFix() {
        if (gpsFix != null) {
            map.setAddressLocation(gpsFix.toGeoPosition());
            map.repaint();
        }
    }

    public void clearGpsFix() {
        gpsFix = null;
        map.repaint();
    }

    // ---- towers ----

    public void clearPoints() {
        points.clear();
        map.repaint();
    }

    /** Adds one tower marker. Does not move the map. */
    public void addPoint(double latitude, double longitude, String label) {
        points.add(new MapPoint(latitude, longitude, label, PointKind.TOWER));
        map.repaint();
    }

    /** Fits the view to everything on the map — the GPS fix and all towers. No-op when empty. */
    public void zoomToFit() {
        Set<GeoPosition> positions = new HashSet<>();
        if (gpsFix != null) {
            positions.add(gpsFix.toGeoPosition());
        }
        for (MapPoint point : points) {
            positions.add(point.toGeoPosition());
        }
        if (positions.isEmpty()) {
            return;
        }
        // A single position has no extent to fit, so it is centred at the fix zoom instead.
        if (positions.size() == 1) {
            map.setAddressLocation(positions.iterator().next());
            map.setZoom(4);
        } else {
            map.zoomToBestFit(positions, 0.7);
        }
        map.repaint();
    }

    // ---- geodesy ----

    /** Great-circle (haversine) distance between two lat/lon points, in kilometres. */
    public static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in kilometres.
        final double radius = 6371.0088;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return radius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial compass bearing from point 1 to point 2, in degrees clockwise from true north (0–360). */
    public static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        // atan2 yields -180..180. Adding 360 and taking the remainder maps this to 0..360, so -90
        // becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** Eight-point compass name for a bearing in degrees, e.g. {@code 0} → {@code "N"}, {@code 225} → {@code "SW"}. */
    public static String compassPoint(double bearingDeg) {
        String[] points = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // Each name covers 45°, centred on its heading. The modulo folds values near 360 back to
        // N, so 350 gives round(7.78) = 8, then 8 % 8 = 0, which is "N". A negative bearing would
        // give a negative index, so input must be 0 or more.
        return points[(int) Math.round(bearingDeg / 45) % 8];
    }

    // ---- model ----

    public enum PointKind { GPS, TOWER }

    public record MapPoint(double lat, double lon, String label, PointKind kind) {
        GeoPosition toGeoPosition() {
            return new GeoPosition(lat, lon);
        }
    }

    /** Paints connector lines + distance labels, then tower markers, then the GPS-fix marker on top. */
    private class TrackOverlay implements Painter {
        public void drawOverlay(Graphics2D g, JXMapViewer map, int width, int height) {
            // A copy is used so that the translate, stroke and font set here do not leak into the
            // viewer's own painting. It is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle bounds = map.getViewportBounds();
            // geoToPixel returns world-pixel coordinates. Shifting by the viewport origin turns
            // them into panel coordinates.
            g2.translate(-bounds.x, -bounds.y);

            // Connectors need a fix to run from. Without one, only the tower markers are drawn.
            if (gpsFix != null) {
                // Connector lines first, so the markers are drawn above them.
                Point2D fixPixel = map.getTileFactory().geoToPixel(gpsFix.toGeoPosition(), map.getZoom());

                g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                        1f, new float[]{6f, 5f}, 0f));
                for (MapPoint tower : points) {
                    Point2D towerPixel = map.getTileFactory().geoToPixel(tower.toGeoPosition(), map.getZoom());
                    g2.setColor(HpUI.withAlpha(HpUI.ACCENT, 200));
                    g2.drawLine((int) fixPixel.getX(), (int) fixPixel.getY(),
                            (int) towerPixel.getX(), (int) towerPixel.getY());

                    double distance = distanceKm(gpsFix.lat(), gpsFix.lon(), tower.lat(), tower.lon());
                    double bearing = bearingDeg(gpsFix.lat(), gpsFix.lon(), tower.lat(), tower.lon());
                    String text = String.format("%.2f km · %.0f° %s", distance, bearing, compassPoint(bearing));
                    // The distance and bearing label sits at the midpoint of the connector line.
                    int labelX = (int) ((fixPixel.getX() + towerPixel.getX()) / 2);
                    int labelY = (int) ((fixPixel.getY() + towerPixel.getY()) / 2);
                    drawLabel(g2, labelX, labelY, text);
                }
            }

            for (MapPoint point : points) {
                Point2D pixel = map.getTileFactory().geoToPixel(point.toGeoPosition(), map.getZoom());
                drawMarker(g2, (int) pixel.getX(), (int) pixel.getY(), HpUI.HP_ALARM, point.label());
            }

            if (gpsFix != null) {
                Point2D pixel = map.getTileFactory().geoToPixel(gpsFix.toGeoPosition(), map.getZoom());
                drawMarker(g2, (int) pixel.getX(), (int) pixel.getY(), HpUI.ACCENT, gpsFix.label());
            }
            g2.dispose();
        }

        /**
         * A translucent halo 24 px across is drawn behind a solid dot 12 px across with a white
         * rim. The label is centred 18 px above the point.
         */
        private void drawMarker(Graphics2D g2, int x, int y, Color colour, String label) {
            float size = 12;
            g2.setColor(HpUI.withAlpha(colour, 70));
            g2.fill(new Ellipse2D.Float(x - size, y - size, size * 2, size * 2));
            g2.setColor(colour);
            g2.fill(new Ellipse2D.Float(x - size / 2, y - size / 2, size, size));
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(2f));
            g2.draw(new Ellipse2D.Float(x - size / 2, y - size / 2, size, size));
            if (label != null && !label.isBlank()) {
                drawLabel(g2, x, y - 18, label);
            }
        }

        /**
         * The rounded box is centred on (x, y), with 5 px of horizontal padding. The text baseline
         * sits one ascent below the box top.
         */
        private void drawLabel(Graphics2D g2, int x, int y, String text) {
            g2.setFont(HpUI.font(Font.BOLD, 11f));
            FontMetrics fm = g2.getFontMetrics();
            int textWidth = fm.stringWidth(text);
            int textHeight = fm.getHeight();
            int padding = 5;
            int left = x - textWidth / 2 - padding;
            int top = y - textHeight / 2 - 1;
            g2.setColor(HpUI.withAlpha(HpUI.HP_TILE, 235));
            g2.fillRoundRect(left, top, textWidth + padding * 2, textHeight, 8, 8);
            g2.setColor(HpUI.HP_BORDER);
            g2.drawRoundRect(left, top, textWidth + padding * 2, textHeight, 8, 8);
            g2.setColor(HpUI.HP_TEXT);
            g2.drawString(text, x - textWidth / 2, top + fm.getAscent());
        }

        @Override
        public void paint(Graphics2D g, Object component, int width, int height) {
            drawOverlay(g, (JXMapViewer) component, width, height);
        }
    }
}
