/*
 * Provides a Swing panel that chooses which local IPv4 adapter module traffic is bound to, then
 * runs a connectivity check and a speed test through that address. The adapter combo holds an
 * "Auto" label followed by NetInterfaces entries. selectedAddress returns the explicit entry, or
 * else resolves one from adapterHint, which update() takes from DeviceStatus. Network work runs on
 * a single daemon thread, and results reach the labels through runOnEdt. The running flag and
 * activeTest tie the start/cancel button to the test in flight.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class NetworkTestPanel extends JPanel {

    /** Marker for "no explicit pick — auto-detect the module path". */
    private static final String AUTO_ADAPTER_LABEL = "Auto (detect module path)";

    private final ModemController controller;
    /** Name-based detection result; used to mark the module adapter in the list. */
    private volatile InetAddress detectedAddress;
    /** Adapter hint captured from the module status. */
    private volatile String adapterHint;

    /** The concrete adapter to bind to: the user's explicit pick, or auto-detect by name. */
    private InetAddress selectedAddress() {
        // adapterCombo is typed Object because it mixes the Auto label string with InterfaceEntry
        // items. An explicit entry wins. Otherwise the address is resolved from the hint, which
        // stays null until update() is first called, so the result may be null.
        if (adapterCombo.getSelectedItem() instanceof NetInterfaces.InterfaceEntry e) {
            return e.getAddress();
        }
        return NetInterfaces.resolveBindAddress(adapterHint);
    }

    /**
     * running decides whether the shared speed-test button starts or cancels. activeTest lets
     * cancelSpeedTest reach the test in flight, and it is cleared when the test finishes.
     */
    private volatile boolean running = false;
    private volatile SpeedTest activeTest;

    /**
     * A single worker thread means a connectivity check and a speed test queue behind each other
     * rather than overlapping. The thread is a daemon, so it does not keep the JVM alive.
     */
    private final ExecutorService testExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "net-test");
        t.setDaemon(true);
        return t;
    });

    // ---- routing / link ----
    private final JComboBox<Object> adapterCombo = new JComboBox<>();
    private final JButton rescanButton = new JButton("↻");
    private final JLabel moduleAdapterLabel = makeBoldLabel("—");
    private final JLabel moduleIpLabel = makeBoldLabel("—");
    private final JLabel statusLabel = makeBoldLabel("Unknown");
    private final JLabel publicIpLabel = makeBoldLabel("—");
    private final JLabel latencyLabel = makeBoldLabel("—");
    private final JButton checkButton = new JButton("Check module connection");

    // ---- speed ----
    final JLabel downloadLabel = makeLargeLabel("—");
    final JLabel uploadLabel = makeLargeLabel("—");
    private final JLabel serverLabel = makeBoldLabel("—");
    final JLabel speedStatusLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * The order of these entries matters: startSpeedTest maps index 1 to CLOUDFLARE and every
     * other index to FAST.
     */
    private final JComboBox<String> providerCombo =
            new JComboBox<>(new String[]{"fast.com (Netflix)", "Cloudflare"});
    private final JButton speedTestButton = new JButton("Run speed test");

    public NetworkTestPanel(ModemController controller) {
        super(new BorderLayout(12, 12));
        this.controller = controller;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        // This runs before buildLinkSection attaches the combo's action listener, so filling the
        // list here does not call updateModuleAddress. With no previous selection, the first item
        // added, the Auto label, ends up selected.
        refreshAdapters();
        add(buildLinkSection(), BorderLayout.NORTH);
        add(buildSpeedSection(), BorderLayout.CENTER);
    }

    private static JLabel makeBoldLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(l.getFont().deriveFont(Font.BOLD));
        return l;
    }

    private static JLabel makeLargeLabel(String text) {
        JLabel l = new JLabel(text, SwingConstants.CENTER);
        l.setFont(l.getFont().deriveFont(Font.BOLD, 34f));
        return l;
    }

    // ---- layout ----------------------------------------------------

    private JComponent buildLinkSection() {
        JButton btnUsb = new JButton("USB-C (Quectel)");
        btnUsb.setToolTipText("Bind to the module's USB-C data NIC (Quectel RMNET / ECM)");
        // These labels must equal exactly what NetInterfaces.classifyInterface returns, because
        // selectAdapterByLabel matches with equals.
        btnUsb.addActionListener(e -> selectAdapterByLabel("USB-C · Quectel"));

        JButton btnEth = new JButton("Ethernet (RJ45)");
        btnEth.setToolTipText("Bind to the RJ45 path (RTL8125 enclosure) — data only");
        btnEth.addActionListener(e -> selectAdapterByLabel("Ethernet · RJ45"));

        JPanel dualRadios = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        dualRadios.setOpaque(false);
        dualRadios.add(new JLabel("Module internet path:"));
        dualRadios.add(btnUsb);
        dualRadios.add(btnEth);

        JPanel adapterRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        adapterRow.setOpaque(false);
        adapterRow.add(new JLabel("Adapter:"));
        adapterCombo.setPreferredSize(new Dimension(440, 26));
        adapterCombo.setRenderer(new AdapterRenderer());
        // Any selection change recomputes the module adapter and IP labels, including the changes
        // fired while refreshAdapters rebuilds the list.
        adapterCombo.addActionListener(e -> updateModuleAddress());
        adapterRow.add(adapterCombo);
        rescanButton.setToolTipText("Rescan network adapters");
        rescanButton.addActionListener(e -> refreshAdapters());
        adapterRow.add(rescanButton);

        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.insets = new Insets(4, 6, 4, 16);

        // addGridRow returns the next row index so each call stacks below the previous one; the
        // final value is not needed.
        int r = 0;
        r = addGridRow(grid, g, r, "Module adapter", moduleAdapterLabel);
        r = addGridRow(grid, g, r, "Module IP (bind)", moduleIpLabel);
        r = addGridRow(grid, g, r, "Status", statusLabel);
        r = addGridRow(grid, g, r, "Public IP (egress)", publicIpLabel);
        r = addGridRow(grid, g, r, "Latency", latencyLabel);

        checkButton.addActionListener(e -> runConnectivityCheck());
        JPanel checkRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        checkRow.setOpaque(false);
        checkRow.add(checkButton);

        JPanel linkStack = new JPanel();
        linkStack.setOpaque(false);
        linkStack.setLayout(new BoxLayout(linkStack, BoxLayout.Y_AXIS));
        // BoxLayout positions children by their alignmentX; setting both rows to the left keeps
        // them from being centred.
        dualRadios.setAlignmentX(LEFT_ALIGNMENT);
        adapterRow.setAlignmentX(LEFT_ALIGNMENT);
        linkStack.add(dualRadios);
        linkStack.add(adapterRow);

        JPanel body = new JPanel(new BorderLayout(0, 10));
        body.setOpaque(false);
        body.add(linkStack, BorderLayout.NORTH);
        body.add(grid, BorderLayout.CENTER);
        body.add(checkRow, BorderLayout.SOUTH);
        return UiStyles.card("Module Link  —  choose USB-C or the RJ45 Ethernet; traffic binds to the chosen adapter", body);
    }

    private JComponent buildSpeedSection() {
        JPanel metrics = new JPanel(new GridLayout(1, 2, 16, 0));
        metrics.setOpaque(false);
        metrics.add(buildMetricCell("DOWNLOAD", downloadLabel));
        metrics.add(buildMetricCell("UPLOAD", uploadLabel));

        progressBar.setIndeterminate(false);
        // The bar stays hidden until startSpeedTest shows it, and it is hidden again when the test
        // completes.
        progressBar.setVisible(false);
        speedStatusLabel.setForeground(UiStyles.mutedTextColor());

        speedTestButton.addActionListener(e -> {
            // The same button starts or cancels, depending on running; startSpeedTest relabels it
            // "Cancel" and the completion callback restores the label.
            if (running) cancelSpeedTest();
            else startSpeedTest();
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        top.setOpaque(false);
        top.add(new JLabel("Server:"));
        top.add(serverLabel);

        JLabel note = new JLabel(
                "Measures the selected link via fast.com or Cloudflare. " +
                "For best results set Preferred Network to allow 5G (Settings).");
        note.setForeground(UiStyles.mutedTextColor());

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setOpaque(false);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        controls.setOpaque(false);
        controls.add(new JLabel("Provider:"));
        controls.add(providerCombo);
        controls.add(speedTestButton);
        controls.add(speedStatusLabel);

        center.add(top, BorderLayout.NORTH);
        center.add(progressBar, BorderLayout.CENTER);
        center.add(controls, BorderLayout.SOUTH);

        JPanel body = new JPanel(new BorderLayout(0, 12));
        body.setOpaque(false);
        body.add(metrics, BorderLayout.CENTER);
        body.add(center, BorderLayout.SOUTH);

        JPanel wrapper = new JPanel(new BorderLayout(0, 8));
        wrapper.setOpaque(false);
        wrapper.add(UiStyles.card("Speed Test  (fast.com / Cloudflare)", body), BorderLayout.CENTER);
        wrapper.add(note, BorderLayout.SOUTH);
        return wrapper;
    }

    private JComponent buildMetricCell(String title, JLabel value) {
        JPanel cell = new JPanel(new BorderLayout());
        cell.setOpaque(false);
        JLabel t = UiStyles.mutedLabel(title);
        t.setHorizontalAlignment(SwingConstants.CENTER);
        JLabel u = UiStyles.mutedLabel("Mbps");
        u.setHorizontalAlignment(SwingConstants.CENTER);
        cell.add(t, BorderLayout.NORTH);
        cell.add(value, BorderLayout.CENTER);
        cell.add(u, BorderLayout.SOUTH);
        return cell;
    }

    /**
     * The shared GridBagConstraints is mutated and reused for every cell. GridBagLayout keeps its
     * own copy on add, so later changes do not move earlier cells. The caption goes in column 0
     * and the value in column 1 of the given row.
     */
    private int addGridRow(JPanel grid, GridBagConstraints g, int row, String name, JLabel value) {
        JLabel caption = UiStyles.mutedLabel(name);
        g.gridx = 0; g.gridy = row; grid.add(caption, g);
        g.gridx = 1; g.gridy = row; grid.add(value, g);
        return row + 1;
    }

    // ---- adapter picking / detection -------------------------------

    private void refreshAdapters() {
        // Remember the currently selected real adapter by IP so it survives a rescan.
        String previousIp = (adapterCombo.getSelectedItem() instanceof NetInterfaces.InterfaceEntry e)
                ? e.getAddress().getHostAddress() : null;

        // Clearing and refilling fires selection events. The first addItem auto-selects the Auto
        // label, and that selection stays unless an entry whose host address string equals the
        // previously selected one is found. A vanished adapter or a previous Auto selection
        // therefore falls back to Auto.
        adapterCombo.removeAllItems();
        adapterCombo.addItem(AUTO_ADAPTER_LABEL);
        for (NetInterfaces.InterfaceEntry e : NetInterfaces.listIpv4Addresses()) {
            adapterCombo.addItem(e);
            if (previousIp != null && e.getAddress().getHostAddress().equals(previousIp)) {
                adapterCombo.setSelectedItem(e);
            }
        }
    }

    /**
     * Records the adapter hint from the module status and refreshes the detected address.
     */
    public void update(DeviceStatus status) {
        // The hint is stored before recomputing, because both detectedAddress and the Auto
        // fallback in selectedAddress are resolved from it.
        adapterHint = status.ipAddress;
        updateModuleAddress();
    }

    private void updateModuleAddress() {
        // Name-based detection, used to mark the module adapter in the list.
        detectedAddress = NetInterfaces.resolveBindAddress(adapterHint);

        // The bind target is the adapter the combo shows, or the name-resolved
        // address when the combo shows "Auto".
        InetAddress bind = selectedAddress();
        // When the bind address has no known interface name, the panel shows "(detected)". When no
        // address is available at all, it shows "(not detected)" and a dash.
        if (bind != null) {
            String name = NetInterfaces.getInterfaceName(bind);
            moduleAdapterLabel.setText(name != null ? name : "(detected)");
            moduleIpLabel.setText(bind.getHostAddress());
        } else {
            moduleAdapterLabel.setText("(not detected)");
            moduleIpLabel.setText("—");
        }
    }

    /** Selects the listed adapter whose role label matches, or tells the user none was found. */
    private void selectAdapterByLabel(String label) {
        // The first entry whose role label matches is selected. The Auto string fails the
        // instanceof test and is skipped. If nothing matches, the selection is left unchanged and
        // an information dialog is shown.
        for (int i = 0; i < adapterCombo.getItemCount(); i++) {
            Object item = adapterCombo.getItemAt(i);
            if (item instanceof NetInterfaces.InterfaceEntry e
                    && NetInterfaces.classifyInterface(e).equals(label)) {
                adapterCombo.setSelectedItem(e);
                updateModuleAddress();
                return;
            }
        }
        JOptionPane.showMessageDialog(this,
                "No “" + label + "” adapter with an IP was found.\n" +
                "Bring up the module's data session on that path, then click ↻ to rescan.",
                "Module internet path", JOptionPane.INFORMATION_MESSAGE);
    }

    // ---- tests -----------------------------------------------------

    private void runConnectivityCheck() {
        // The bind address is captured on the event thread before submitting, so changing the
        // combo during the check does not affect it. The button is disabled to prevent overlapping
        // checks and is re-enabled on both the null path and the result path.
        InetAddress bindAddr = selectedAddress();
        checkButton.setEnabled(false);
        statusLabel.setText("Checking…");
        statusLabel.setForeground(UiStyles.mutedTextColor());

        testExecutor.submit(() -> {
            // The null case is handled inside the task, so even that outcome is reported
            // asynchronously through the event thread.
            if (bindAddr == null) {
                runOnEdt(() -> {
                    setLabelText(statusLabel, "No adapter selected/detected", UiStyles.alarmColor());
                    checkButton.setEnabled(true);
                });
                return;
            }

            // Probe latency and public IP through the chosen adapter.
            long latencyMs = NetInterfaces.measureLatency(bindAddr,
                    System.getProperty("rm520.latencyHost", "1.1.1.1"), 443, 6000);
            String publicIp = NetInterfaces.fetchPublicIp(bindAddr);

            runOnEdt(() -> {
                if (latencyMs >= 0) {
                    setLabelText(statusLabel, "ONLINE via " + bindAddr.getHostAddress(), UiStyles.accentColor());
                } else {
                    setLabelText(statusLabel, "Offline (no route on this link)", UiStyles.alarmColor());
                }
                latencyLabel.setText(latencyMs >= 0 ? latencyMs + " ms" : "—");
                publicIpLabel.setText(publicIp != null ? publicIp : "—");
                checkButton.setEnabled(true);
            });
        });
    }

    private void startSpeedTest() {
        InetAddress bindAddr = selectedAddress();
        // This check comes before any UI state changes, so a missing adapter leaves the button,
        // progress bar and running flag untouched.
        if (bindAddr == null) {
            JOptionPane.showMessageDialog(this,
                    "No module adapter selected/detected.\nPick the module's link in 'Test path', "
                    + "or connect its data session.",
                    "Speed test", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // All UI state is reset before the task is submitted, so stale results from a previous run
        // never show alongside the new status.
        running = true;
        speedTestButton.setText("Cancel");
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        downloadLabel.setText("—");
        uploadLabel.setText("—");
        serverLabel.setText("—");
        speedStatusLabel.setText("Starting on " + bindAddr.getHostAddress() + "…");

        SpeedTest.Provider provider = providerCombo.getSelectedIndex() == 1
                ? SpeedTest.Provider.CLOUDFLARE
                : SpeedTest.Provider.FAST;

        SpeedTest test = new SpeedTest(bindAddr, provider);
        activeTest = test;
        // The listener forwards only phase text, marshalled onto the event thread. The speed
        // callbacks are ignored, so the Mbps labels change only when the run ends.
        SpeedTest.ProgressListener progress = new SpeedTest.ProgressListener() {
            @Override public void onStatus(String phase) { runOnEdt(() -> speedStatusLabel.setText(phase)); }
            @Override public void onDownloadSpeed(double mbps) { }
            @Override public void onUploadSpeed(double mbps) { }
        };

        // If a connectivity check is already queued on the single worker, the speed test starts
        // only after it finishes.
        testExecutor.submit(() -> {
            SpeedTest.SpeedResult res = test.run(progress);
            runOnEdt(() -> {
                progressBar.setIndeterminate(false);
                progressBar.setVisible(false);
                running = false;
                speedTestButton.setText("Run speed test");
                activeTest = null;

                // A null status means success, the exact string "cancelled" means a user cancel,
                // and any other non-null status is an error. Only success fills the metrics and
                // marks the link online.
                if (res.status != null && !"cancelled".equals(res.status)) {
                    speedStatusLabel.setText("Error: " + res.status);
                } else if ("cancelled".equals(res.status)) {
                    speedStatusLabel.setText("Cancelled.");
                } else {
                    downloadLabel.setText(formatMbps(res.downloadMbps));
                    uploadLabel.setText(formatMbps(res.uploadMbps));
                    serverLabel.setText(res.server != null ? res.server : "—");
                    if (res.publicIp != null) publicIpLabel.setText(res.publicIp);
                    if (res.latencyMs >= 0) latencyLabel.setText(res.latencyMs + " ms");
                    speedStatusLabel.setText(String.format("Done — ↓ %s / ↑ %s Mbps",
                            formatMbps(res.downloadMbps), formatMbps(res.uploadMbps)));
                    setLabelText(statusLabel, "ONLINE via " + bindAddr.getHostAddress(), UiStyles.accentColor());
                }
                // The log line is written in every outcome. For cancelled or failed runs,
                // formatMbps turns the speeds into "0.0" and the status is appended in
                // parentheses.
                controller.log("Speed test (" + bindAddr.getHostAddress() + "): down="
                        + formatMbps(res.downloadMbps) + " up=" + formatMbps(res.uploadMbps)
                        + " Mbps, ping=" + res.latencyMs + "ms"
                        + (res.status != null ? " (" + res.status + ")" : ""));
            });
        });
    }

    private void cancelSpeedTest() {
        // A local copy is read because the completion callback can set activeTest to null between
        // the check and the call. Only the label changes here; running and the button text reset
        // when the task finishes.
        SpeedTest t = activeTest;
        if (t != null) t.cancel();
        speedStatusLabel.setText("Cancelling…");
    }

    private static String formatMbps(double v) {
        // Non-positive, NaN and infinite values are all shown as "0.0"; for example, 93.46 becomes
        // "93.5". The decimal separator follows the default locale.
        if (v <= 0 || Double.isNaN(v) || Double.isInfinite(v)) return "0.0";
        return String.format("%.1f", v);
    }

    private void setLabelText(JLabel l, String text, Color c) {
        l.setText(text);
        l.setForeground(c);
    }

    private void runOnEdt(Runnable action) {
        // invokeLater always queues the action, even when it is called on the event thread, so
        // label updates happen after the current event finishes.
        SwingUtilities.invokeLater(action);
    }

    /** Renders "label · name · ip" and stars the detected module adapter. */
    private class AdapterRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // Entries are shown as "role · name · ip", with a star when their host address string
            // equals the detected address's. Non-entry values such as the Auto label are shown
            // through String.valueOf.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof NetInterfaces.InterfaceEntry e) {
                String adapter = NetInterfaces.classifyInterface(e);  // e.g. Ethernet · RJ45
                String star = (detectedAddress != null
                        && e.getAddress().getHostAddress().equals(detectedAddress.getHostAddress()))
                        ? "★ " : "";
                setText(star + adapter + "   ·   " + e.getName() + "  ·  "
                        + e.getAddress().getHostAddress());
            } else {
                setText(String.valueOf(value));
            }
            return this;
        }
    }
}
