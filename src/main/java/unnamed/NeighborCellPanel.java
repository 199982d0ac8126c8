/*
 * Builds a two-by-two Swing dashboard that sends modem scans and band commands, then turns the raw
 * AT replies into ranked, clickable lists. The scan buttons hand showNeighbors or showOperators to
 * the controller as callbacks. Those methods parse the text into NeighborCell or OperatorEntry
 * rows, score each one and remember the top row, which the shared star renderer highlights by
 * reference. Selecting a neighbour builds an explanation from the same weighted signal formula
 * that produced its score. Locating a cell needs the operator code stored by updateServingInfo
 * plus a typed or GPS center; the OpenCelliD query runs on its own thread and pins the result on
 * the map.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import systems.oblazo.theme.HpUI;

/**
 * Neighbour-cell scan, cell-tower map and band tools.
 *
 * <ul>
 *   <li><b>Scan neighbour cells</b> &mdash; serving-network neighbours (PCI, RAT, EARFCN,
 *       RSRP/RSRQ/SINR), the likely fastest starred; the selected one can be located on the
 *       map via OpenCelliD.</li>
 *   <li><b>Scan operators</b> &mdash; operators in range + registration status + RAT.</li>
 *   <li><b>Carrier aggregation</b> &mdash; one line per aggregated carrier from <code>AT+QCAINFO</code>.</li>
 *   <li><b>Bands</b> &mdash; read current bands, restore max performance (AUTO + 5G), lock to
 *       selected LTE/NR bands, or benchmark bands.</li>
 * </ul>
 */
public class NeighborCellPanel extends JPanel {

    /**
     * Controller that the scans, band commands and log messages go through; callbacks passed to it
     * deliver the raw reply text back to the show methods.
     */
    private final ModemController modem;

    // Neighbour list; the best-scoring cell is starred.
    private final DefaultListModel<NeighborCell> neighborModel = new DefaultListModel<>();
    /**
     * The renderer compares rows with bestNeighbor by reference, so whenever this model is rebuilt
     * that field must be reset too.
     */
    private final JList<NeighborCell> neighborList = new JList<>(neighborModel);
    /**
     * Set by showNeighbors to the first highest-scoring cell. The scan button clears it so that no
     * stale star survives into a new scan.
     */
    private NeighborCell bestNeighbor; // currently-best neighbour, for ★ highlight

    // Operator list; the most advanced radio tech is starred.
    private final DefaultListModel<OperatorEntry> operatorModel = new DefaultListModel<>();
    private final JList<OperatorEntry> operatorList = new JList<>(operatorModel);
    /**
     * Chosen in showOperators. It is null while a scan is pending or when no operator was parsed,
     * and then the detail text is blank.
     */
    private OperatorEntry bestOperator;

    // OpenCelliD API key — used to map the selected cell's PCI to a location on the map.
    // Get a free key at opencellid.org.
    private final JTextField apiKeyField = new JTextField(20);
    /**
     * Per-user preferences node that keeps the API key under opencellid.key. The key is read when
     * the panel is built and written when a lookup is tried with a non-empty key.
     */
    private final java.util.prefs.Preferences prefs =
            java.util.prefs.Preferences.userRoot().node("systems/oblazo/rm520");

    // Search center (lat,lon), lookup status, neighbour summary, detail areas and band-lock fields.
    private final JTextField centerField = new JTextField(16);
    /**
     * Status line shared by scans, lookups and map hints. The single space gives it text height
     * while idle.
     */
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel neighborSummaryLabel = new JLabel(" ");
    private final JTextArea neighborDetailArea = new JTextArea(3, 40);
    private final JTextArea operatorDetailArea = new JTextArea(3, 40);
    /**
     * Output for band reads and carrier aggregation; each action replaces the whole text.
     */
    private final JTextArea bandsArea = new JTextArea(2, 40);
    /**
     * Free-form band lists such as 3,28, which bandsToColonList turns into the colon form that the
     * lock calls receive.
     */
    private final JTextField lockLteField = new JTextField(10);
    private final JTextField lockNrField = new JTextField(10);

    /** Serving-network context learned from status updates, used to auto-fill the search. */
    private volatile String servingPlmn;
    private volatile String servingOperatorName;
    private volatile String servingTech;
    // Last GPS fix — pre-fills the search center.
    private volatile Double gpsLatitude;
    private volatile Double gpsLongitude;

    // Built-in map + the coordinates of the most recently located cell.
    private final MapPanel mapView = new MapPanel();
    /**
     * A new array is set on the event thread after each successful lookup, and Clear pins sets it
     * to null. The Google Maps button reads it to build its query.
     */
    private volatile double[] pinnedLatLon; // [lat, lon] of the last located PCI, or null

    public NeighborCellPanel(ModemController modem) {
        // The layout has two equal-weight columns. Rows 0 and 1 get no vertical weight, so the
        // cards keep their preferred heights.
        super(new GridBagLayout());
        this.modem = modem;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTH;
        c.weightx = 0.5;
        c.weighty = 0.0;

        // Row 0: Neighbor cells (left) | Located Cell map (right)
        c.gridx = 0; c.gridy = 0; c.insets = new Insets(0, 0, 12, 6);
        add(buildNeighborPanel(), c);
        c.gridx = 1; c.gridy = 0; c.insets = new Insets(0, 6, 12, 0);
        add(buildMapPanel(), c);

        // Row 1: Operators (left) | Bands & Performance (right)
        c.gridx = 0; c.gridy = 1; c.insets = new Insets(0, 0, 0, 6);
        add(buildOperatorPanel(), c);
        c.gridx = 1; c.gridy = 1; c.insets = new Insets(0, 6, 0, 0);
        add(buildBandsPanel(), c);

        // Row 2: spacer absorbs vertical extra.
        c.gridx = 0; c.gridy = 2; c.gridwidth = 2; c.weighty = 1.0; c.insets = new Insets(0, 0, 0, 0);
        add(Box.createGlue(), c);
    }

    // ---- UI builders ----

    private JComponent buildNeighborPanel() {
        JButton scan = new JButton("Scan neighbor cells");
        scan.addActionListener(e -> {
            // The list and the best marker are cleared before the asynchronous scan so old rows
            // are not shown while it runs; showNeighbors refills both when the reply arrives.
            neighborModel.clear();
            bestNeighbor = null;
            statusLabel.setText("Scanning…");
            modem.neighbourCellScan(this::showNeighbors);
        });
        neighborSummaryLabel.setForeground(UiStyles.mutedTextColor());

        neighborList.setVisibleRowCount(5);
        neighborList.setFont(UiStyles.monospaceFont(12f));
        neighborList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The anonymous subclass reads bestNeighbor at paint time, so the star follows the field
        // whenever the list repaints.
        neighborList.setCellRenderer(new BestCellRenderer() {
            @Override boolean isBest(Object v) { return v == bestNeighbor; }
        });
        // Show the selected cell's details.
        neighborList.addListSelectionListener(e -> {
            // Adjusting events are skipped, so the detail is rebuilt once per settled selection,
            // including the automatic selection made by showNeighbors.
            if (!e.getValueIsAdjusting()) showNeighborDetail(neighborList.getSelectedValue());
        });
        neighborDetailArea.setEditable(false);
        neighborDetailArea.setFont(UiStyles.monospaceFont(12f));
        neighborDetailArea.setLineWrap(true);
        neighborDetailArea.setWrapStyleWord(true);

        JButton showMap = new JButton("Locate selected on map");
        showMap.addActionListener(e -> locateSelected());

        // API key row (persisted) + where-to-get-it link. Needed only for the map lookup.
        JPanel keyRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 2));
        keyRow.setOpaque(false);
        keyRow.add(new JLabel("OpenCelliD key:"));
        // Restores the saved key. With no saved preference the field starts empty, and
        // locateSelected answers that with the key dialog.
        apiKeyField.setText(prefs.get("opencellid.key", ""));
        keyRow.add(apiKeyField);
        JButton keyHelp = new JButton("Get key");
        keyHelp.setToolTipText("Open opencellid.org to register a free API key");
        keyHelp.addActionListener(e -> openUrl("https://opencellid.org/register.php"));
        keyRow.add(keyHelp);

        // Search-center row: auto-filled from the GPS fix when available; type lat,lon to override.
        JPanel centerRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 2));
        centerRow.setOpaque(false);
        centerRow.add(new JLabel("Search center (lat,lon):"));
        centerRow.add(centerField);
        centerRow.add(showMap);

        statusLabel.setForeground(UiStyles.mutedTextColor());
        JComponent tip = UiStyles.htmlLabel(
                "★ = estimated fastest neighbor (by SINR / RSRP / RSRQ + a 5G bonus — a signal "
                        + "estimate, not a measured speed). Pick a cell + Show on Google Maps to map "
                        + "its PCI via OpenCelliD (center auto-filled from your GPS fix).");

        // Assemble: button+summary on top, the cell list in the middle, and a footer that
        // stacks the "Why" detail, the key and center rows, and the status/tip lines.
        JPanel top = new JPanel(new BorderLayout(8, 4)); top.setOpaque(false);
        JPanel scanRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0)); scanRow.setOpaque(false);
        scanRow.add(scan);
        top.add(scanRow, BorderLayout.NORTH); top.add(neighborSummaryLabel, BorderLayout.SOUTH);

        JPanel south = new JPanel(); south.setOpaque(false);
        south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
        JScrollPane detailScroll = new JScrollPane(neighborDetailArea);
        detailScroll.setBorder(BorderFactory.createTitledBorder("Why (selected cell)"));
        // BoxLayout lines children up by their X alignment, so every row gets 0 to sit flush left.
        for (JComponent r : new JComponent[] { detailScroll, keyRow, centerRow, statusLabel, tip }) r.setAlignmentX(0f);
        south.add(detailScroll);
        south.add(keyRow);
        south.add(centerRow);
        south.add(statusLabel);
        south.add(tip);

        JPanel card = new JPanel(new BorderLayout(0, 6)); card.setOpaque(false);
        card.add(top, BorderLayout.NORTH);
        card.add(new JScrollPane(neighborList), BorderLayout.CENTER);
        card.add(south, BorderLayout.SOUTH);
        return UiStyles.card("Neighbor Cells  →  select one, map it  (★ = likely fastest)", card);
    }

    /** Map panel: the built-in map with the located PCI pinned. */
    private JComponent buildMapPanel() {
        // The map's preferred size sets the height of row 0, because that row gets no extra
        // vertical space.
        mapView.setPreferredSize(new Dimension(460, 320));
        JButton fit = new JButton("Fit");
        fit.addActionListener(e -> mapView.zoomToFit());
        JButton openGoogle = new JButton("Open in Google Maps");
        openGoogle.addActionListener(e -> {
            if (pinnedLatLon != null) {
                // Coordinates are joined with Java's default double text as the q parameter, for
                // example q=33.89,35.5.
                openUrl("https://www.google.com/maps?q=" + pinnedLatLon[0] + "," + pinnedLatLon[1]);
            } else {
                statusLabel.setText("Locate a cell first (select a neighbor, then 'Locate selected on map').");
            }
        });
        JButton clear = new JButton("Clear pins");
        // Clearing pinnedLatLon together with the map points stops the Google Maps button from
        // opening a cell that is no longer shown.
        clear.addActionListener(e -> { mapView.clearPoints(); pinnedLatLon = null; });
        JPanel row = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0)); row.setOpaque(false);
        row.add(fit); row.add(openGoogle); row.add(clear);
        JPanel card = new JPanel(new BorderLayout(0, 6)); card.setOpaque(false);
        card.add(mapView, BorderLayout.CENTER); card.add(row, BorderLayout.SOUTH);
        return UiStyles.card("Located Cell — map  (dashed line = distance & bearing from your center)", card);
    }

    private JComponent buildOperatorPanel() {
        operatorList.setVisibleRowCount(4);
        operatorList.setFont(UiStyles.monospaceFont(12f));
        // Reuse the shared renderer so the ★ best row is highlighted + bolded, like neighbors.
        operatorList.setCellRenderer(new BestCellRenderer() {
            @Override boolean isBest(Object v) { return v == bestOperator; }
        });
        operatorDetailArea.setEditable(false);
        operatorDetailArea.setFont(UiStyles.monospaceFont(12f));
        operatorDetailArea.setLineWrap(true);
        operatorDetailArea.setWrapStyleWord(true);

        JButton scan = new JButton("Scan operators (slow, 1–2 min)");
        scan.addActionListener(e -> {
            operatorModel.clear();
            bestOperator = null;
            // Placeholder row flagged isMessage. bestOperator is null, so it gets no star, and
            // showOperators removes it when it clears the model.
            OperatorEntry msg = OperatorEntry.ofMessage("Scanning networks… this can take a minute or two.");
            operatorModel.addElement(msg);
            modem.operatorScan(this::showOperators);
        });
        JComponent legend = UiStyles.htmlLabel(
                "★ = most advanced radio tech available here (5G/NR &gt; LTE &gt; 3G). "
                        + "Advertised tech, not a measured speed.");
        JPanel bottom = new JPanel(new BorderLayout(0, 4));
        bottom.setOpaque(false);
        JPanel scanRow = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 4));
        scanRow.setOpaque(false); scanRow.add(scan);
        JScrollPane detailScroll = new JScrollPane(operatorDetailArea);
        detailScroll.setBorder(BorderFactory.createTitledBorder("Why fastest"));
        bottom.add(detailScroll, BorderLayout.CENTER);
        bottom.add(legend, BorderLayout.SOUTH);

        JPanel card = new JPanel(new BorderLayout(0, 6));
        card.setOpaque(false);
        card.add(scanRow, BorderLayout.NORTH);
        card.add(new JScrollPane(operatorList), BorderLayout.CENTER);
        card.add(bottom, BorderLayout.SOUTH);
        return UiStyles.card("Operators in Range  (Alfa / touch …)", card);
    }

    private JComponent buildBandsPanel() {
        bandsArea.setEditable(false);
        bandsArea.setFont(UiStyles.monospaceFont(12f));

        JButton read = new JButton("Read current bands");
        read.addActionListener(e -> {
            bandsArea.setText("Reading…");
            // readBands delivers its text through the method reference, which replaces the Reading
            // placeholder.
            modem.readBands(bandsArea::setText);
        });
        JButton max = new JButton("Max performance (AUTO + 5G)");
        max.addActionListener(e -> {
            // The controller is called only after OK, because re-registration briefly drops the
            // link.
            if (JOptionPane.showConfirmDialog(this,
                    "Set preferred mode to AUTO (allow 5G), enable SA+NSA, and re-attach for best "
                    + "throughput?\n(Briefly drops the connection while it re-registers.)",
                    "Max performance", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
                    == JOptionPane.OK_OPTION) {
                modem.maxPerformance();
            }
        });
        JButton lock = new JButton("Lock bands");
        lock.addActionListener(e -> lockBands());

        JButton ca = new JButton("Carrier aggregation");
        ca.setToolTipText("Read AT+QCAINFO — one line per aggregated carrier");
        ca.addActionListener(e -> {
            bandsArea.setText("Reading carrier aggregation (AT+QCAINFO)…");
            // Carriage returns are stripped and the reply is trimmed; a null reply shows as an
            // empty area.
            modem.sendAtToConsole("AT+QCAINFO",
                    s -> bandsArea.setText(s == null ? "" : s.replace("\r", "").trim()));
        });
        JButton bench = new JButton("Benchmark bands…");
        bench.setToolTipText("Lock each band, run a fast.com test, record MEASURED Mbps, then restore AUTO");
        bench.addActionListener(e -> benchmarkBands());

        JPanel row1 = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 4));
        row1.setOpaque(false);
        row1.add(read); row1.add(max); row1.add(ca); row1.add(bench);
        JPanel row2 = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 4));
        row2.setOpaque(false);
        row2.add(new JLabel("Lock LTE bands:"));
        row2.add(lockLteField);
        row2.add(new JLabel("NR bands:"));
        row2.add(lockNrField);
        row2.add(lock);
        JComponent help = UiStyles.htmlLabel(
                "Enter band numbers (e.g. LTE <b>3,28</b> · NR <b>78</b>) then Lock. Locking to a "
                        + "band with no coverage drops the link — use Max performance to restore AUTO.");

        JScrollPane scroll = new JScrollPane(bandsArea);
        JPanel body = new JPanel();
        body.setOpaque(false);
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        for (JComponent comp : new JComponent[] { row1, scroll, row2, help }) {
            comp.setAlignmentX(LEFT_ALIGNMENT);
        }
        body.add(row1);
        body.add(scroll);
        body.add(Box.createVerticalStrut(4));
        body.add(row2);
        body.add(Box.createVerticalStrut(4));
        body.add(help);

        return UiStyles.card("Bands & Performance", body);
    }

    // ---- Serving-network context ----

    public void updateServingInfo(DeviceStatus s) {
        // Each status update overwrites the stored context, nulls included. locateSelected reads
        // the operator code from these fields, and parseCenter reads the GPS position.
        this.servingPlmn = s.operatorNumeric;
        this.servingOperatorName = s.operatorName;
        this.servingTech = s.servingRat;
        this.gpsLatitude = s.gpsLat;
        this.gpsLongitude = s.gpsLon;
        // A blank network name falls back to a lookup by the numeric code. If that lookup also
        // gives null, the summary uses the generic serving-network wording.
        String carrier = s.operatorName != null && !s.operatorName.isBlank()
                ? s.operatorName
                : CarrierNames.carrierName(s.operatorNumeric);
        neighborSummaryLabel.setText("Neighbors are "
                + (carrier != null ? carrier : "serving-network") + " cells (same network).");
        // Auto-fill the search center from the GPS fix, but never stomp something the user typed.
        if (gpsLatitude != null && gpsLongitude != null
                && !centerField.isFocusOwner() && centerField.getText().trim().isEmpty()) {
            centerField.setText(String.format("%.5f,%.5f", gpsLatitude, gpsLongitude));
        }
    }

    // ---- Neighbour parsing + display ----

    private void showNeighbors(String raw) {
        // The model is rebuilt from scratch on each reply; a null or unparseable reply leaves it
        // empty.
        neighborModel.clear();
        List<NeighborCell> cells = parseNeighbors(raw);
        // Auto-select the best neighbour (highest score) so its details show immediately.
        bestNeighbor = null;
        // Starting far below any real score lets the first cell win even when its score is
        // negative. The strict greater-than keeps the first of equal scores, which matches the
        // stable sort in sortedNeighbors. Example: scores 52, 80, 80 star the second row.
        double best = -1e9;
        for (NeighborCell n : cells) {
            neighborModel.addElement(n);
            if (n.score > best) { best = n.score; bestNeighbor = n; }
        }
        if (bestNeighbor != null) {
            // Selecting the best row fires the selection listener, which fills the Why box; the
            // true argument also scrolls the list to that row.
            neighborList.setSelectedValue(bestNeighbor, true);
        }
        statusLabel.setText(cells.isEmpty()
                ? "No neighbor cells reported."
                : cells.size() + " neighbor(s) — ★ = likely fastest; select one and map it.");
    }

    private void showOperators(String raw) {
        // Clearing the model also removes the scanning placeholder that the scan button added.
        operatorModel.clear();
        List<OperatorEntry> ops = parseOperators(raw);
        // Pick the best = most advanced radio tech in range (5G/NR > LTE > 3G), starred + bolded.
        bestOperator = null;
        int best = -1;
        for (OperatorEntry o : ops) {
            operatorModel.addElement(o);
            // Prefer non-forbidden operators when ranks tie.
            int score = o.techRank() * 2 + (o.registrationStatus == 3 ? 0 : 1);
            if (score > best) { best = score; bestOperator = o; }
        }
        if (ops.isEmpty()) {
            // The message row is added after the best is picked, so it is never starred;
            // bestOperator stays null and the detail is cleared.
            operatorModel.addElement(OperatorEntry.ofMessage("(no operators returned)"));
        }
        // This runs after any message row has been added, and the isMessage flag keeps that row
        // out of the Others list.
        showOperatorDetail();
    }

    // ---- Map & benchmark actions ----

    /**
     * Look up the selected neighbour's PCI in OpenCelliD near the search center, using the serving
     * operator's MCC/MNC, and pin the closest match on the map together with the center, showing
     * distance and compass bearing from the center.
     */
    private void locateSelected() {
        // Each check below sets the status line and returns early. The lookup thread starts only
        // with a selected cell, its PCI, a key, an operator code and a center.
        NeighborCell n = neighborList.getSelectedValue();
        if (n == null) { statusLabel.setText("Select a neighbor from the list first."); return; }
        if (n.pci == null) { statusLabel.setText("That neighbor has no PCI to look up."); return; }

        String key = apiKeyField.getText().trim();
        if (key.isEmpty()) {
            statusLabel.setText("OpenCelliD API key required — see the dialog.");
            // showOptionDialog returns the index of the chosen button. Index 0, the Open button,
            // equals YES_OPTION; Cancel and closing the dialog do not.
            int c = JOptionPane.showOptionDialog(this,
                    "Mapping a cell tower needs a free OpenCelliD API key.\n\n"
                            + "1) Open opencellid.org and register (~30 seconds)\n"
                            + "2) Copy your API key and paste it into the 'OpenCelliD key' field\n"
                            + "3) Click 'Show selected on Google Maps' again\n\n"
                            + "(The key is remembered after the first time.)",
                    "OpenCelliD key required",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    null, new Object[] { "Open opencellid.org", "Cancel" }, "Open opencellid.org");
            if (c == JOptionPane.YES_OPTION) openUrl("https://opencellid.org/register.php");
            return;
        }
        // The key is saved as soon as it is non-empty, before the remaining checks, so it is kept
        // even if this lookup goes no further.
        prefs.put("opencellid.key", key);

        // Fewer than five digits cannot hold a three-digit country code plus a network code. The
        // value is null until a status update supplies one.
        if (servingPlmn == null || servingPlmn.length() < 5) {
            statusLabel.setText("Need the serving operator (SIM registered) to know the network.");
            return;
        }
        double[] center = parseCenter();
        if (center == null) {
            statusLabel.setText("Set a search center: enable GPS (GPS tab) or type lat,lon above.");
            return;
        }

        final int mcc, mnc;
        try {
            // The first three digits are the country code and the rest are the network code, so
            // 310410 gives 310 and 410. parseInt drops leading zeros, so 41501 gives network 1.
            mcc = Integer.parseInt(servingPlmn.substring(0, 3));
            mnc = Integer.parseInt(servingPlmn.substring(3));
        } catch (Exception e) {
            statusLabel.setText("Operator parse error: " + e.getMessage());
            return;
        }
        final String net = CarrierNames.networkType(n.rat);
        // Values are copied into final locals so that later edits or selections do not affect the
        // background lookup.
        final int pci = n.pci;
        final double cLat = center[0], cLon = center[1];
        statusLabel.setText("Looking up PCI " + pci + " near "
                + String.format("%.4f,%.4f", cLat, cLon) + " …");

        // The network query runs on a named background thread so the window stays responsive. All
        // label and map updates are handed back to the event thread.
        new Thread(() -> {
            java.util.List<CellTowerClient.CellTower> hits =
                    CellTowerClient.fetchTowers(cLat, cLon, mcc, mnc, net, pci, key);
            SwingUtilities.invokeLater(() -> {
                if (hits.isEmpty()) {
                    statusLabel.setText("PCI " + pci + " not found in OpenCelliD near here.");
                    return;
                }
                // If the PCI appears more than once nearby, pin the one closest to us.
                CellTowerClient.CellTower t = nearestTower(hits, cLat, cLon);
                pinnedLatLon = new double[] { t.lat, t.lon };
                // Distance and bearing run from the search center to the chosen tower, and
                // compassPoint turns the bearing into a direction label.
                double km = MapPanel.distanceKm(cLat, cLon, t.lat, t.lon);
                double brg = MapPanel.bearingDeg(cLat, cLon, t.lat, t.lon);
                // Old pins are removed so the map shows only the center and this cell before
                // zoomToFit frames both.
                mapView.clearPoints();
                mapView.setGpsFix(cLat, cLon);
                mapView.addPoint(t.lat, t.lon, "PCI " + pci);
                mapView.zoomToFit();
                // Accuracy is appended only when the service returned one. The candidate count
                // shows how many towers with this PCI were found near the center.
                statusLabel.setText(String.format(
                        "PCI %d → %.5f, %.5f%s · %.2f km %.0f° %s from center (%d candidate%s) — see map below",
                        pci, t.lat, t.lon, t.accuracy != null ? " ±" + t.accuracy + "m" : "",
                        km, brg, MapPanel.compassPoint(brg), hits.size(),
                        hits.size() == 1 ? "" : "s"));
            });
        }, "pci-locate").start();
    }

    /** Parse the "lat,lon" the user typed; fall back to the last GPS fix; null if neither is set. */
    private double[] parseCenter() {
        // The text is split on spaces or commas, so 33.9,35.5 and 33.9 35.5 both parse and extra
        // tokens are ignored. Text with fewer than two numbers, or with a bad number, falls
        // through to the GPS position without an error.
        String text = centerField.getText().trim();
        if (!text.isEmpty()) {
            String[] p = text.split("[ ,]+");
            try {
                if (p.length >= 2) return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
            } catch (Exception ignored) { }
        }
        if (gpsLatitude != null && gpsLongitude != null) {
            return new double[] { gpsLatitude, gpsLongitude };
        }
        return null;
    }

    /** The candidate tower closest to (lat,lon) — disambiguates a PCI that repeats nearby. */
    private static CellTowerClient.CellTower nearestTower(
            java.util.List<CellTowerClient.CellTower> list, double lat, double lon) {
        // Candidates are ranked by squared difference in raw latitude and longitude degrees; no
        // square root is taken because only the order matters. Ties keep the earlier entry.
        // Seeding with the first entry needs a non-empty list, which locateSelected checks.
        CellTowerClient.CellTower best = list.get(0);
        double bestD = Double.MAX_VALUE;
        for (CellTowerClient.CellTower t : list) {
            double d = (t.lat - lat) * (t.lat - lat) + (t.lon - lon) * (t.lon - lon);
            if (d < bestD) { bestD = d; best = t; }
        }
        return best;
    }

    private void openUrl(String url) {
        // Failures, such as a platform without browser support, are logged through the controller
        // rather than shown in a dialog.
        try { Desktop.getDesktop().browse(new URI(url)); }
        catch (Exception ex) { modem.log("Open URL failed: " + ex.getMessage()); }
    }

    /** Neighbours sorted by score, best first. */
    private List<NeighborCell> sortedNeighbors() {
        // Copies the model into a list and sorts it by score, highest first. List.sort is stable,
        // so equal scores keep list order and the top entry is the same cell that showNeighbors
        // starred.
        List<NeighborCell> all = new ArrayList<>();
        for (int i = 0; i < neighborModel.size(); i++) all.add(neighborModel.get(i));
        all.sort((a, b) -> Double.compare(b.score, a.score));
        return all;
    }

    /** Show the selected neighbour's metrics + why it's the (likely) fastest. */
    private void showNeighborDetail(NeighborCell n) {
        // The rank comes from indexOf, which matches by reference because NeighborCell keeps
        // Object equality. For example, the second-best of three cells shows rank #2 of 3.
        if (n == null) { neighborDetailArea.setText(""); return; }
        List<NeighborCell> all = sortedNeighbors();
        int rank = all.indexOf(n) + 1;
        NeighborCell best = all.isEmpty() ? n : all.get(0);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("PCI %s — rank #%d of %d%s%n", n.pci, rank, all.size(),
                n == best ? "   ★ likely fastest" : ""));
        sb.append("Score ").append(formatScore(n.score)).append(" = ").append(formatSignal(n)).append('\n');
        // The winner is compared with the runner-up, and any other cell is compared with the
        // winner. Both gaps are non-negative because the list is sorted highest first.
        if (n == best) {
            sb.append("Why: ").append(whyFastest(n)).append('\n');
            if (all.size() > 1) {
                NeighborCell runner = all.get(1);
                sb.append(String.format("Beats next (PCI %s, score %s) by %s — mainly %s.",
                        runner.pci, formatScore(runner.score), formatScore(n.score - runner.score),
                        dominantMetric(n, runner)));
            }
        } else {
            sb.append(String.format("★ best is PCI %s (score %s): %s higher — mainly %s.",
                    best.pci, formatScore(best.score),
                    formatScore(best.score - n.score), dominantMetric(best, n)));
        }
        neighborDetailArea.setText(sb.toString());
    }

    private void showOperatorDetail() {
        // With no best operator, as after an empty reply, the detail is blanked.
        if (bestOperator == null) { operatorDetailArea.setText(""); return; }
        StringBuilder sb = new StringBuilder();
        sb.append("★ ").append(bestOperator.operatorName)
                .append(" (").append(bestOperator.plmn).append(") — ")
                .append(radioTechName(bestOperator.accessTech))
                .append(": most advanced radio available here.\n");
        List<String> others = new ArrayList<>();
        // Walks the model rather than the parsed list and skips message rows and the winner, so
        // every other operator is listed with its technology.
        for (int i = 0; i < operatorModel.size(); i++) {
            OperatorEntry o = operatorModel.get(i);
            if (!o.isMessage && o != bestOperator) {
                others.add(o.operatorName + " " + radioTechName(o.accessTech));
            }
        }
        if (!others.isEmpty()) {
            sb.append("Others: ").append(String.join(", ", others)).append('\n');
        }
        sb.append("Ranked by radio technology (5G/NR > LTE+NR > LTE > 3G). Advertised tech, not a measured speed.");
        operatorDetailArea.setText(sb.toString());
    }

    /** Human-readable signal metrics, each with its contribution to the score. */
    private static String formatSignal(NeighborCell n) {
        // Each bracketed figure is that metric's term in scoreNeighbor. RSRP -95 prints (+25),
        // RSRQ -10 prints (+15) and SINR 12 prints (+12), so with no 5G bonus the parts add up to
        // the score of 52.
        return String.format("RSRP %s (%+.0f) · RSRQ %s (%+.0f) · SINR %s (%+.0f) · 5G %+d",
                n.rsrp == null ? "—" : n.rsrp, weightedSignal(n.rsrp, 120, 1.0),
                n.rsrq == null ? "—" : n.rsrq, weightedSignal(n.rsrq, 20, 1.5),
                n.sinr == null ? "—" : n.sinr, weightedSignal(n.sinr, 0, 1.0),
                isNr(n) ? 30 : 0);
    }

    /** Plain-language reason this cell wins, built from the metrics it reports. */
    private static String whyFastest(NeighborCell n) {
        // Lists the winner's reported SINR, its RSRP and whether it is NR. A cell with none of
        // these gets a generic reason.
        List<String> why = new ArrayList<>();
        if (n.sinr != null) why.add("highest SINR (" + n.sinr + " dB)");
        if (n.rsrp != null) why.add("strongest RSRP (" + n.rsrp + " dBm)");
        if (isNr(n)) why.add("it's 5G/NR");
        if (why.isEmpty()) return "best overall signal score";
        return String.join(", ", why) + " → most throughput headroom";
    }

    /** Which single metric most separates winner from runner-up (weighted contribution). */
    private static String dominantMetric(NeighborCell a, NeighborCell b) {
        // Each difference reuses weightedSignal with the offsets and weights from scoreNeighbor,
        // so it is measured in score points. Example: RSRP -90 vs -100 gives 10, RSRQ -8 vs -12
        // gives 6, SINR 15 vs 10 gives 5 and the same RAT gives 0, so RSRP is named.
        double dRp = weightedSignal(a.rsrp, 120, 1.0) - weightedSignal(b.rsrp, 120, 1.0);
        double dRq = weightedSignal(a.rsrq, 20, 1.5) - weightedSignal(b.rsrq, 20, 1.5);
        double dSn = weightedSignal(a.sinr, 0, 1.0) - weightedSignal(b.sinr, 0, 1.0);
        double dNr = (isNr(a) ? 30 : 0) - (isNr(b) ? 30 : 0);
        double big = Math.max(Math.max(Math.abs(dRp), Math.abs(dRq)), Math.max(Math.abs(dSn), Math.abs(dNr)));
        // The checks run in the order SINR, RSRP, RSRQ, 5G, so equal-sized gaps go to the earlier
        // metric. SINR is passed over when the first cell does not report it.
        if (big == Math.abs(dSn) && a.sinr != null) return String.format("SINR (%s vs %s)", a.sinr, b.sinr);
        if (big == Math.abs(dRp)) return String.format("RSRP (%s vs %s)", a.rsrp, b.rsrp);
        if (big == Math.abs(dRq)) return String.format("RSRQ (%s vs %s)", a.rsrq, b.rsrq);
        if (big == Math.abs(dNr)) return "5G vs LTE";
        return "overall signal";
    }

    /** Weighted metric contribution to the score (0 if absent). */
    private static double weightedSignal(Integer v, int offset, double weight) {
        // A missing metric counts as 0 rather than a penalty, so a cell that omits SINR ranks
        // above one that reports a negative SINR.
        return v == null ? 0 : (v + offset) * weight;
    }

    /**
     * Any RAT text containing NR, in any letter case, counts as 5G and earns the 30-point bonus.
     */
    private static boolean isNr(NeighborCell n) { return n.rat != null && n.rat.toUpperCase().contains("NR"); }

    private static String formatScore(double s) { return String.format("%.0f", s); }

    private void lockBands() {
        // Both fields are read trimmed, and the confirm dialog names only the non-empty ones.
        String lte = lockLteField.getText().trim();
        String nr = lockNrField.getText().trim();
        if (lte.isEmpty() && nr.isEmpty()) {
            modem.log("Bands: enter LTE and/or NR band numbers.");
            return;
        }
        if (JOptionPane.showConfirmDialog(this,
                "Lock to " + (lte.isEmpty() ? "" : "LTE " + lte + " ") + (nr.isEmpty() ? "" : "NR " + nr)
                        + "?\nThis can drop the connection if those bands aren't available here.",
                "Lock bands", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                != JOptionPane.OK_OPTION) {
            return;
        }
        // The LTE lock is sent before the NR text is converted, so a bad NR entry is logged after
        // the LTE lock has already gone out.
        try {
            if (!lte.isEmpty()) modem.lockLteBands(bandsToColonList(lte));
            if (!nr.isEmpty()) modem.lockNrBands(bandsToColonList(nr));
        } catch (Exception ex) {
            modem.log("Bands: invalid input — " + ex.getMessage());
        }
    }

    /**
     * Open a live per-band benchmark: for each band the user lists, the controller locks it, runs a
     * fast.com speed test, and the results fill a table here as each band finishes; AUTO and the
     * original bands are restored at the end.
     */
    private void benchmarkBands() {
        // Each click builds a new modeless dialog, so the main window stays usable while a run
        // proceeds.
        JTextField lteF = new JTextField("", 12);
        JTextField nrF = new JTextField("", 8);
        JTextArea out = new JTextArea(13, 54);
        out.setEditable(false);
        out.setFont(UiStyles.monospaceFont(12f));
        JLabel nowLabel = UiStyles.mutedLabel("Idle.");
        JButton run = new JButton("Start benchmark");
        JButton closeBtn = new JButton("Close");

        JPanel row = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 4));
        row.add(new JLabel("LTE bands:")); row.add(lteF);
        row.add(new JLabel("NR bands:")); row.add(nrF);
        row.add(run);

        JPanel foot = new JPanel(new BorderLayout(8, 4));
        foot.add(nowLabel, BorderLayout.CENTER);
        foot.add(closeBtn, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(row, BorderLayout.NORTH);
        content.add(new JScrollPane(out), BorderLayout.CENTER);
        content.add(foot, BorderLayout.SOUTH);

        out.setText("Locks each band in turn, re-attaches, runs a fast.com test bound to the module,\n"
                + "then restores AUTO + your original bands. Each band takes ~1–2 minutes.\n\n");
        out.append(String.format("%-8s %10s %10s %8s  %s%n", "BAND", "DOWN", "UP", "RSRP", "NOTE"));

        run.addActionListener(e -> {
            // Each plan entry is {0, band} for LTE or {1, band} for NR, LTE first and in typed
            // order. Tokens that are not integers are dropped silently, so 3,x,28 plans bands 3
            // and 28.
            List<int[]> plan = new ArrayList<>();
            for (String t : lteF.getText().split("[ ,]+"))
                if (!t.isBlank()) try { plan.add(new int[] { 0, Integer.parseInt(t.trim()) }); } catch (Exception ignored) {}
            for (String t : nrF.getText().split("[ ,]+"))
                if (!t.isBlank()) try { plan.add(new int[] { 1, Integer.parseInt(t.trim()) }); } catch (Exception ignored) {}
            if (plan.isEmpty()) { nowLabel.setText("Enter at least one band number."); return; }
            if (JOptionPane.showConfirmDialog(this,
                    "This locks each band in turn and briefly drops the connection while it\n"
                            + "re-registers and speed-tests. Your original bands + AUTO mode are restored\n"
                            + "at the end.\n\nProceed with " + plan.size() + " band(s)?",
                    "Benchmark bands", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                    != JOptionPane.OK_OPTION) return;
            // The button stays disabled until BenchmarkListener.onDone re-enables it, so the same
            // dialog cannot start a second run meanwhile.
            run.setEnabled(false);
            modem.runBandBenchmark(plan, new BenchmarkListener(nowLabel, out, run));
        });

        // The dialog is modeless and owned by the panel's window; Close only disposes the dialog.
        JDialog win = new JDialog(SwingUtilities.getWindowAncestor(this),
                "Benchmark a band — measured fast.com speed", Dialog.ModalityType.MODELESS);
        win.setContentPane(content); win.pack(); win.setLocationRelativeTo(this);
        closeBtn.addActionListener(e -> win.dispose());
        win.setVisible(true);
    }

    // ---- AT response parsers ----

    private static List<NeighborCell> parseNeighbors(String raw) {
        // Keeps only +QENG neighbourcell lines. Fields are split with the quotes removed, then
        // read by position according to RAT, because NR and LTE replies order the signal fields
        // differently.
        List<NeighborCell> out = new ArrayList<>();
        if (raw == null) return out;
        for (String line : raw.split("\\r?\\n")) {
            line = line.trim();
            // Lines are trimmed first and the neighbourcell test ignores case.
            if (!line.startsWith("+QENG:") || !line.toLowerCase().contains("neighbourcell")) continue;
            int colon = line.indexOf(':');
            // Everything after the first colon is split. Field 0 holds the quoted cell type, so
            // the RAT is field 1.
            List<String> f = splitCsvFields(line.substring(colon + 1));
            // minimum: +QENG: "neighbourcell",<RAT>,<ARFCN>,<PCI>,...
            if (f.size() < 4) continue;
            NeighborCell n = new NeighborCell();
            n.rat = f.get(1);
            n.earfcn = parseIntOrNull(f.get(2));
            n.pci = parseIntOrNull(f.get(3));
            boolean nr = n.rat != null && n.rat.toUpperCase().contains("NR");
            if (nr) {
                // NR ordering: ...,<pci>,<rsrp>,<rsrq>,<sinr>
                if (f.size() > 4) n.rsrp = parseIntOrNull(f.get(4));
                if (f.size() > 5) n.rsrq = parseIntOrNull(f.get(5));
                if (f.size() > 6) n.sinr = parseIntOrNull(f.get(6));
            } else {
                // LTE ordering: ...,<pci>,<rsrq>,<rsrp>,…,<sinr>
                if (f.size() > 4) n.rsrq = parseIntOrNull(f.get(4));
                if (f.size() > 5) n.rsrp = parseIntOrNull(f.get(5));
                // Index 6 is not read in the LTE layout; SINR comes from index 7.
                if (f.size() > 7) n.sinr = parseIntOrNull(f.get(7));
            }
            n.score = scoreNeighbor(n, nr);
            // Only rows with a parseable PCI are kept. A missing signal field just leaves that
            // metric null.
            if (n.pci != null) out.add(n);
        }
        return out;
    }

    private static double scoreNeighbor(NeighborCell n, boolean nr) {
        // Adds RSRP+120, 1.5*(RSRQ+20), SINR, and 30 for NR. Example: an LTE cell with RSRP -95,
        // RSRQ -10 and SINR 12 scores 25 + 15 + 12 = 52, and the same figures on NR score 82.
        // formatSignal and dominantMetric repeat these weights, so change all three together.
        double s = 0;
        if (n.rsrp != null) s += (n.rsrp + 120);
        if (n.rsrq != null) s += (n.rsrq + 20) * 1.5;
        if (n.sinr != null) s += n.sinr;
        if (nr) s += 30;
        return s;
    }

    private static List<OperatorEntry> parseOperators(String raw) {
        List<OperatorEntry> out = new ArrayList<>();
        if (raw == null) return out;
        // e.g. +COPS: (1,"AT&T","AT&T","310410",7),(3,"Verizon",...)
        Matcher m = Pattern.compile("\\((\\d),\"([^\"]*)\",\"([^\"]*)\",\"(\\d+)\",(\\d+)\\)").matcher(raw);
        while (m.find()) {
            OperatorEntry op = new OperatorEntry();
            op.registrationStatus = Integer.parseInt(m.group(1));
            String longName = m.group(2);
            op.plmn = m.group(4);
            // A blank long name falls back to a name looked up from the numeric code.
            op.operatorName = (longName != null && !longName.isBlank()) ? longName : CarrierNames.carrierName(op.plmn);
            op.accessTech = Integer.parseInt(m.group(5));
            out.add(op);
        }
        return out;
    }

    private static List<String> splitCsvFields(String s) {
        // Splits on commas outside double quotes and drops the quote characters. Example:
        // "neighbourcell intra","LTE",1300,123 gives four fields; input with no commas gives a
        // single field.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQ = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') { inQ = !inQ; continue; }
            if (ch == ',' && !inQ) { out.add(cur.toString().trim()); cur.setLength(0); }
            else cur.append(ch);
        }
        out.add(cur.toString().trim());
        return out;
    }

    private static Integer parseIntOrNull(String s) {
        // Any parse failure, including a blank or non-numeric field, returns null, so that metric
        // is treated as absent.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return null; }
    }

    static String bandsToColonList(String in) {
        // Turns the input into integers joined by colons, so " 3, 28 7" becomes 3:28:7. A
        // non-numeric token throws NumberFormatException, which lockBands catches and logs.
        List<String> out = new ArrayList<>();
        for (String t : in.split("[ ,]+"))
            if (!t.isBlank()) out.add(String.valueOf(Integer.parseInt(t.trim())));
        return String.join(":", out);
    }

    private static String radioTechName(int accessTech) {
        // Unlisted codes show as AcT followed by the number, for example AcT9.
        switch (accessTech) {
            case 0: return "GSM";
            case 2: return "UMTS";
            case 7: return "LTE";
            case 11: return "NR";
            case 12: return "NG-RAN";
            case 13: return "LTE+NR";
            default: return "AcT" + accessTech;
        }
    }

    // ---- Models ----

    static class NeighborCell {
        /**
         * Metric fields stay null when the reply lacks them. toString leaves out a missing metric,
         * while a missing EARFCN prints as null.
         */
        String rat;
        Integer earfcn;
        Integer pci;
        Integer rsrp;
        Integer rsrq;
        Integer sinr;
        double score; // composite signal score; highest = likely fastest
        @Override public String toString() {
            return String.format("PCI %-4s · %-5s · EARFCN %-7s%s%s%s",
                    pci, rat == null ? "?" : rat, earfcn,
                    rsrp != null ? " · RSRP " + rsrp : "",
                    rsrq != null ? " · RSRQ " + rsrq : "",
                    sinr != null ? " · SINR " + sinr : "");
        }
    }

    static class OperatorEntry {
        /**
         * A message row carries only text in operatorName. isMessage makes toString return that
         * text verbatim and keeps the row out of the Others list.
         */
        String operatorName;
        String plmn;
        int accessTech;
        int registrationStatus;
        boolean isMessage;
        static OperatorEntry ofMessage(String msg) {
            OperatorEntry o = new OperatorEntry();
            o.isMessage = true;
            o.operatorName = msg;
            return o;
        }
        // Generation of radio tech advertised here (higher = more advanced).
        int techRank() {
            // Codes 2, 4, 5 and 6 share rank 1, and 11 and 12 share rank 4, so operators with
            // these codes tie on technology.
            switch (accessTech) {
                case 2: case 4: case 5: case 6: return 1; // UMTS / HSPA family
                case 7: return 2;                         // LTE
                case 13: return 3;                        // LTE + NR
                case 11: case 12: return 4;               // NR / NG-RAN
                case 0: default: return 0;                // GSM / unknown
            }
        }
        @Override public String toString() {
            if (isMessage) return operatorName;
            String status;
            // Status 2 prints as upper-case CURRENT so the registered operator stands out;
            // unlisted codes print as stat plus the number.
            switch (registrationStatus) {
                case 0: status = "unknown"; break;
                case 1: status = "available"; break;
                case 2: status = "CURRENT"; break;
                case 3: status = "forbidden"; break;
                default: status = "stat" + registrationStatus;
            }
            return String.format("%-18s (%s)  %-6s — %s", operatorName, plmn, radioTechName(accessTech), status);
        }
    }

    /** Base renderer that stars the best row and bolds it (accent color when unselected). */
    abstract static class BestCellRenderer extends DefaultListCellRenderer {
        /**
         * Subclasses decide by comparing the row value with their own best field by reference.
         */
        abstract boolean isBest(Object value);
        @Override public Component getListCellRendererComponent(JList<?> list, Object value,
                                                                int index, boolean sel, boolean focus) {
            // The base call first sets the text, colours and font for the selection state; the
            // star, bold font and accent colours are then layered on top.
            super.getListCellRendererComponent(list, value, index, sel, focus);
            if (isBest(value)) {
                setText("★ " + getText());
                setFont(getFont().deriveFont(java.awt.Font.BOLD));
                // Colours change only on unselected rows, so the selection highlight stays visible
                // on the best row.
                if (!sel) {
                    setForeground(HpUI.ACCENT);
                    setBackground(HpUI.HP_ROW);
                }
            } else {
                // Four spaces pad the other rows to roughly the width of the star prefix, so the
                // monospace columns stay close to aligned.
                setText("    " + getText());
            }
            return this;
        }
    }
}
