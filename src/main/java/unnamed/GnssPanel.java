/*
 * Shows GNSS readings from each DeviceStatus as labelled values and on a map, and offers buttons
 * that start or stop GNSS, copy the coordinates, open them in a browser map, and recenter the map.
 * showStatus is the only writer of the shared state: the active flag plus the latitude and
 * longitude that the button handlers read later. The start/stop button acts on the state from the
 * last status, so its label and action change only when the next status arrives.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GnssPanel extends JPanel {
    private final ModemController modem;

    private final JButton startStopButton  = new JButton("Start GNSS");
    private final JButton copyCoordsButton = new JButton("Copy lat, lon");
    private final JButton openMapButton    = new JButton("Open in Google Maps");
    private final JButton centerMapButton  = new JButton("Center map");
    private final MapPanel mapView         = new MapPanel();

    private final JLabel fixLabel        = createValueLabel();
    private final JLabel latitudeLabel   = createValueLabel();
    private final JLabel longitudeLabel  = createValueLabel();
    private final JLabel altitudeLabel   = createValueLabel();
    private final JLabel speedLabel      = createValueLabel();
    private final JLabel courseLabel     = createValueLabel();
    private final JLabel hdopLabel       = createValueLabel();
    private final JLabel satellitesLabel = createValueLabel();
    private final JLabel utcTimeLabel    = createValueLabel();
    private final JLabel dateLabel       = createValueLabel();

    /**
     * These start as off and null: before the first status, the start/stop button calls startGnss,
     * and the copy and map handlers do nothing.
     */
    private volatile boolean gnssActive = false;
    private volatile Double latitude;
    private volatile Double longitude;

    private static JLabel createValueLabel() {
        JLabel label = new JLabel("—");
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    public GnssPanel(ModemController modem) {
        super(new BorderLayout(12, 12));
        this.modem = modem;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JPanel center = new JPanel(new BorderLayout(12, 12));
        center.setOpaque(false);
        center.add(createPositionSection(), BorderLayout.WEST);
        mapView.setPreferredSize(new Dimension(580, 380));
        center.add(UiStyles.card("Map — GPS fix (OpenStreetMap)", mapView), BorderLayout.CENTER);

        add(createControls(), BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);

        JLabel tip = new JLabel("<html>GNSS needs the GPS antenna connected and a clear sky view; first fix can take a minute or more.<br>GNSS is independent of the cellular side — it works with <b>no SIM card</b> inserted. Map tiles need internet.</html>");
        tip.setForeground(UiStyles.mutedTextColor());
        add(tip, BorderLayout.SOUTH);
    }

    private JComponent createControls() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        panel.setOpaque(false);
        // The branch follows the flag from the last status rather than the button text, and only
        // showStatus changes the text.
        startStopButton.addActionListener(e -> {
            if (gnssActive) modem.stopGnss();
            else            modem.startGnss();
        });
        copyCoordsButton.addActionListener(e -> {
            // Both coordinates must be present, or the click does nothing. The clipboard gets
            // Double's full string form: 12.3456789 is copied as "12.3456789" while the label
            // shows "12.345679".
            if (latitude != null && longitude != null) {
                String coords = latitude + ", " + longitude;
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(coords), null);
                modem.log("Copied coordinates: " + coords);
            }
        });
        // The search URL uses the same full-precision values as "lat,lon"; any failure, including
        // a desktop without browse support, is logged through the controller instead of shown in a
        // dialog.
        openMapButton.addActionListener(e -> {
            if (latitude != null && longitude != null) {
                try {
                    Desktop.getDesktop().browse(new URI(
                            "https://www.google.com/maps?q=" + latitude + "," + longitude));
                } catch (Exception ex) {
                    modem.log("Open map failed: " + ex.getMessage());
                }
            }
        });
        centerMapButton.addActionListener(e -> mapView.centerOnGpsFix());
        // These three start disabled and are enabled only by a status that carries both latitude
        // and longitude.
        copyCoordsButton.setEnabled(false);
        openMapButton.setEnabled(false);
        centerMapButton.setEnabled(false);
        panel.add(startStopButton);
        panel.add(copyCoordsButton);
        panel.add(openMapButton);
        panel.add(centerMapButton);
        return panel;
    }

    private JComponent createPositionSection() {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(5, 6, 5, 18);
        int row = 0;
        row = addRow(grid, gc, row, "Fix", fixLabel);
        row = addRow(grid, gc, row, "Latitude", latitudeLabel);
        row = addRow(grid, gc, row, "Longitude", longitudeLabel);
        row = addRow(grid, gc, row, "Altitude", altitudeLabel);
        row = addRow(grid, gc, row, "Speed", speedLabel);
        row = addRow(grid, gc, row, "Course", courseLabel);
        row = addRow(grid, gc, row, "HDOP", hdopLabel);
        row = addRow(grid, gc, row, "Satellites", satellitesLabel);
        row = addRow(grid, gc, row, "UTC time", utcTimeLabel);
        row = addRow(grid, gc, row, "Date", dateLabel);
        // Placing the grid in the NORTH of a BorderLayout keeps the rows at the top of the card
        // instead of centring them in the extra height.
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.add(grid, BorderLayout.NORTH);
        return UiStyles.card("GNSS Position", wrap);
    }

    /**
     * Nothing in this class changes gridwidth, so the constraints' default of 1 applies. The
     * caption goes in column 0, the value in column 1, and the next row index is returned.
     */
    private int addRow(JPanel grid, GridBagConstraints gc, int row, String labelText, JLabel valueLabel) {
        JLabel label = UiStyles.mutedLabel(labelText);
        gc.gridx = 0; gc.gridy = row;
        grid.add(label, gc);
        gc.gridx = 1; gc.gridy = row;
        grid.add(valueLabel, gc);
        return row + 1;
    }

    // ===== Public update API =====

    public void showStatus(DeviceStatus status) {
        // Only Boolean.TRUE counts as active. A null gnssOn flag reads as off.
        gnssActive = Boolean.TRUE.equals(status.gnssOn);
        startStopButton.setText(gnssActive ? "Stop GNSS" : "Start GNSS");

        // The reported fix type wins; without one the label reads "Acquiring…" while GNSS is on
        // and "GNSS off" otherwise.
        fixLabel.setText(status.gpsFixType != null ? status.gpsFixType : (gnssActive ? "Acquiring…" : "GNSS off"));
        latitude  = status.gpsLat;
        longitude = status.gpsLon;
        // A fix needs both coordinates; a status with only one disables the copy and map actions
        // even though that single value is still displayed.
        boolean hasFix = status.gpsLat != null && status.gpsLon != null;

        // String.format uses the default locale, so the decimal separator in these values follows
        // it.
        latitudeLabel.setText(status.gpsLat != null ? String.format("%.6f", status.gpsLat) : "—");
        longitudeLabel.setText(status.gpsLon != null ? String.format("%.6f", status.gpsLon) : "—");
        altitudeLabel.setText(status.gpsAlt != null ? String.format("%.1f m", status.gpsAlt) : "—");
        speedLabel.setText(status.gpsSpeedKmh != null ? String.format("%.1f km/h", status.gpsSpeedKmh) : "—");
        courseLabel.setText(status.gpsCourse != null ? String.format("%.0f°", status.gpsCourse) : "—");
        hdopLabel.setText(status.gpsHdop != null ? String.valueOf(status.gpsHdop) : "—");
        satellitesLabel.setText(status.gpsSats != null ? String.valueOf(status.gpsSats) : "—");
        utcTimeLabel.setText(status.gpsUtc != null ? status.gpsUtc : "—");
        dateLabel.setText(status.gpsDate != null ? status.gpsDate : "—");

        copyCoordsButton.setEnabled(hasFix);
        openMapButton.setEnabled(hasFix);
        centerMapButton.setEnabled(hasFix);

        // The map is updated only when there is a fix, so after losing one it keeps what it last
        // received while the labels switch to "—".
        if (hasFix) mapView.setGpsFix(status.gpsLat, status.gpsLon);
    }
}
