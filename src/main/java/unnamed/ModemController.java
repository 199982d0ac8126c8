/*
 * Runs the main Swing window for a serial-attached cellular modem. The user picks a port, connects
 * through ModemClient, and sees periodic status readings across tabbed panels. All port I/O is
 * submitted to one daemon thread (ioExecutor), so polls, panel commands and the band benchmark run
 * one at a time. A second scheduled thread queues polls onto it at a fixed delay and also runs the
 * reconnect watcher. Each reading goes from poll() into lastReading, the ReadingHistory, an
 * optional CSV writer, the panels (posted to the EDT) and SimFailover, which may request a SIM
 * slot switch. Public action methods check the connected flag, queue their work, and log replies
 * back on the EDT. Commands that drop the link first put failover on hold, and a poll failure that
 * looks like a lost link starts a watcher that reopens the AT port.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import systems.oblazo.rm520.EnvironmentCheck;
import systems.oblazo.theme.AlphaBetaTheme;
import systems.oblazo.theme.HpUI;

/**
 * Single-window live console for the Quectel RM520N-GL 5G module.
 *
 * <ul>
 *   <li>One serial connection whose I/O runs on a single-thread {@link ExecutorService}.</li>
 *   <li>A {@link ScheduledExecutorService} drives auto-polling and the reconnect
 *       watcher at a fixed delay.</li>
 *   <li>All UI mutation happens on the EDT via {@link SwingUtilities#invokeLater}.</li>
 * </ul>
 */
public class ModemController extends JFrame {
    /**
     * Shared by every action. Nearly all port work on it is submitted to ioExecutor. The exception
     * is the reconnect watcher, which opens the port and polls from the poll thread.
     */
    private final ModemClient modem = new ModemClient();

    /**
     * A single worker keeps modem requests from interleaving on the serial line, since each task
     * finishes before the next starts. The thread is a daemon, so a queued task does not keep the
     * JVM running after the window closes.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "modem-io");
        t.setDaemon(true);
        return t;
    });
    /**
     * Runs both the auto-poll tick and the reconnect watcher on one thread. A watcher attempt that
     * blocks in openPort therefore delays the next poll tick.
     */
    private final ScheduledExecutorService pollExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "modem-poll");
        t.setDaemon(true);
        return t;
    });

    /**
     * The poll tick sets this before queueing a poll, and that poll clears it in its finally
     * block. At most one tick-driven poll waits on ioExecutor at a time. pollNow() and the re-poll
     * after a command ignore the flag.
     */
    private final AtomicBoolean pollBusy = new AtomicBoolean(false);
    /**
     * Handle of the current fixed-delay poll schedule, or null while polling is stopped.
     * startPolling() cancels the old handle before storing a new one, so only one schedule is
     * live.
     */
    private ScheduledFuture<?> pollTask;

    /**
     * Checked by every action before it queues work, and by each poll tick. It becomes true only
     * after openPort succeeds. It is cleared on disconnect, link loss, reboot commands and failed
     * baud changes. After the band benchmark it is reset from modem.isOnline().
     */
    private volatile boolean connected = false;

    /**
     * Appended by poll() and by awaitReading() during a benchmark. It is cleared from the Data
     * menu and snapshotted by exportSession().
     */
    private final ReadingHistory history = new ReadingHistory(7200);
    /**
     * volatile: written on the modem I/O thread (poll())
     */
    private volatile DeviceStatus lastReading;

    /**
     * volatile: toggled on the EDT, read by the reconnect watcher
     */
    private volatile boolean autoReconnect = Preferences2.getBoolean("conn.autoReconnect", true);
    /**
     * volatile: replaced on the EDT, appended to from poll()
     */
    private volatile CsvWriter csvLogger;
    /**
     * Shared with the Dual-SIM panel through getSimFailover(). poll() feeds it each reading.
     * Link-dropping commands call holdFor() before they run, and manual slot changes call
     * markSwitched().
     */
    private final SimFailover simFailover = new SimFailover();

    // ── Connection controls ───────────────────────────────────────────────────
    private final JComboBox<SerialModem.PortInfo> portCombo = new JComboBox<>();
    /** The smart default (the AT control port); preselected and marked in the list. */
    private SerialModem.PortInfo defaultPort;
    /**
     * Baud choices. The constructor selects the saved rate, or 115200 if none is saved.
     */
    private final JComboBox<Integer> baudCombo = new JComboBox<>(new Integer[] {
            9600, 57600, 115200, 230400, 460800, 921600, 1500000, 3000000, 4000000
    });
    private final JButton connectButton = new JButton("Connect");
    private final JButton refreshButton = new JButton("Refresh");
    private final JCheckBox autoPollCheck = new JCheckBox("Auto", true);
    /**
     * Poll interval in seconds: default 3, range 1 to 60, step 1. The lower bound keeps the
     * scheduling delay above zero.
     */
    private final JSpinner intervalSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 60, 1));
    private final StatusIndicator statusIndicator = new StatusIndicator();

    /**
     * Panels built with this window can call back into its public action methods. poll() pushes
     * each new reading into ten of these panels on the EDT. The SMS, Ethernet and AT Console
     * panels only get data when they ask for it.
     */
    private final SignalStatusPanel dashboardPanel = new SignalStatusPanel();
    private final TrendsPanel trendsPanel = new TrendsPanel(this);
    private final AntennaPanel antennasPanel = new AntennaPanel();
    private final ModemInfoPanel infoPanel = new ModemInfoPanel(this);
    private final ApnSettingsPanel settingsPanel = new ApnSettingsPanel(this);
    private final FailoverPanel dualSimPanel = new FailoverPanel(this);
    private final FiveGPanel fiveGPanel = new FiveGPanel(this);
    private final NetworkTestPanel connectivityPanel = new NetworkTestPanel(this);
    private final GnssPanel gpsPanel = new GnssPanel(this);
    private final SmsPanel smsPanel = new SmsPanel(this);
    private final NeighborCellPanel cellsPanel = new NeighborCellPanel(this);
    private final ModuleRj45Panel ethernetPanel = new ModuleRj45Panel(this);
    private final AtCommandPanel atConsolePanel = new AtCommandPanel(this);
    /**
     * Written only by log(), which appends on the EDT and keeps the caret at the end so the newest
     * line stays in view.
     */
    private final JTextArea logArea = new JTextArea(5, 20);

    // ── Window root ───────────────────────────────────────────────────────────
    public ModemController() {
        super("RM520 Monitor — Quectel RM520N-GL 5G");
        setIconImages(IconRenderer.allSizes());
        // Closing is routed through onWindowClose(), which saves the window state, stops
        // background work and then exits the JVM.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onWindowClose();
            }
        });
        setJMenuBar(createMenuBar());

        // JComboBox ignores setSelectedItem for a value not in a non-editable list. A saved rate
        // missing from the choices therefore leaves the first entry, 9600, selected.
        baudCombo.setSelectedItem(Preferences2.getInt("conn.baud", 115200));
        autoPollCheck.setSelected(Preferences2.getBoolean("conn.auto", true));
        intervalSpinner.setValue(Preferences2.getInt("conn.interval", 3));

        // Fills the port list and selects the previous or default port before any listener is
        // attached.
        refreshPorts();

        // The button toggles on the connected flag. connect() disables it until the open attempt
        // reports back, so a second click cannot queue another open.
        connectButton.addActionListener(e -> {
            if (connected) disconnect();
            else connect();
        });
        refreshButton.addActionListener(e -> pollNow());
        refreshButton.setEnabled(false);

        // Saves the choice. When connected, it restarts the schedule; startPolling() stops the old
        // schedule and creates no new one while the box is unchecked, so unchecking stops polling.
        autoPollCheck.addActionListener(e -> {
            Preferences2.putBoolean("conn.auto", autoPollCheck.isSelected());
            if (connected) startPolling();
        });
        // Only the preference is written here. A running schedule keeps its old delay until
        // startPolling() runs again, for example after toggling Auto or reconnecting.
        intervalSpinner.addChangeListener(e -> Preferences2.putInt("conn.interval",
                (Integer) intervalSpinner.getValue()));
        JButton refreshPortsButton = new JButton("\u27f3 Ports");
        refreshPortsButton.addActionListener(e -> refreshPorts());

        JToolBar topBar = new JToolBar();
        topBar.setFloatable(false);
        topBar.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        topBar.add(toolbarLabel(" Port "));
        topBar.add(portCombo);
        topBar.add(refreshPortsButton);
        topBar.addSeparator();
        topBar.add(toolbarLabel(" Baud "));
        topBar.add(baudCombo);
        topBar.addSeparator();
        topBar.add(connectButton);
        topBar.add(refreshButton);
        topBar.addSeparator();
        topBar.add(autoPollCheck);
        topBar.add(toolbarLabel(" every "));
        topBar.add(intervalSpinner);
        topBar.add(toolbarLabel(" s "));
        topBar.add(Box.createHorizontalGlue());
        topBar.add(statusIndicator);
        topBar.add(Box.createHorizontalStrut(8));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Dashboard", dashboardPanel);
        tabs.addTab("Trends", trendsPanel);
        tabs.addTab("Antennas", scrollWrapped(antennasPanel));
        tabs.addTab("Info", scrollWrapped(infoPanel));
        tabs.addTab("Settings", scrollWrapped(settingsPanel));
        tabs.addTab("Dual-SIM", scrollWrapped(dualSimPanel));
        tabs.addTab("5G", scrollWrapped(fiveGPanel));
        tabs.addTab("Connectivity", scrollWrapped(connectivityPanel));
        tabs.addTab("GPS", scrollWrapped(gpsPanel));
        tabs.addTab("SMS", smsPanel);
        tabs.addTab("Cells / Bands", scrollWrapped(cellsPanel));
        tabs.addTab("Ethernet", scrollWrapped(ethernetPanel));
        tabs.addTab("AT Console", atConsolePanel);

        logArea.setEditable(false);
        logArea.setFont(UiStyles.monospaceFont(12f));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, HpUI.HP_BORDER),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

        // On resize the tabs take 84% of the extra height and the log pane takes 16%.
        JSplitPane root = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, logScroll);
        root.setResizeWeight(0.84);
        root.setBorder(null);

        setLayout(new BorderLayout());
        add(topBar, BorderLayout.NORTH);
        add(root, BorderLayout.CENTER);

        portCombo.setMaximumSize(new Dimension(360, 30));
        portCombo.setPreferredSize(new Dimension(330, 28));
        portCombo.setToolTipText("<html>★ = recommended port (the AT control port).<br>"
                + "All COM ports are low-rate control channels — data bandwidth rides the network adapter, not the serial port.</html>");
        portCombo.setRenderer(new PortRenderer());

        // Restore the saved bounds when large enough, else fit the screen work area.
        setMinimumSize(new Dimension(1280, 840));
        // Saved bounds smaller than 1500×1000, or no saved bounds, fall back to 1920×1080 clipped
        // to the screen work area and centred. For example, a 2560×1400 work area gives a
        // 1920×1080 window.
        Rectangle usable = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle saved = Preferences2.windowBounds();
        if (saved == null || saved.width < 1500 || saved.height < 1000) {
            setSize(Math.min(1920, usable.width), Math.min(1080, usable.height));
            setLocationRelativeTo(null);
        } else {
            setBounds(saved);
        }
        // Maximizing is applied after the bounds are set, so those bounds are the normal size the
        // window returns to when un-maximized.
        if (Preferences2.getBoolean("ui.win.max", false)) setExtendedState(JFrame.MAXIMIZED_BOTH);

        // Starts in the disconnected state: Refresh is disabled and the port and baud pickers are
        // enabled.
        updateConnectionUi(false);
        log("RM520 Monitor ready — pick the ★ AT port and Connect.");
    }

    private static JLabel toolbarLabel(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(HpUI.HP_TEXT_SECONDARY);
        return label;
    }

    /**
     * ScrollWrapper makes the content follow the viewport width. With the horizontal bar turned
     * off, the tab only ever scrolls vertically, 16 px per unit step.
     */
    private static JScrollPane scrollWrapped(JComponent content) {
        JScrollPane pane = new JScrollPane(new ScrollWrapper(content));
        pane.setBorder(null);
        pane.getVerticalScrollBar().setUnitIncrement(16);
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return pane;
    }

    public ReadingHistory getHistory() {
        return history;
    }

    /**
     * Null until the first successful reading. The I/O thread can replace it between two calls, so
     * callers should read it once into a local.
     */
    public DeviceStatus getLastReading() {
        return lastReading;
    }

    public boolean isConnected() {
        return connected;
    }

    public SimFailover getSimFailover() {
        return simFailover;
    }

    private javax.swing.JMenuBar createMenuBar() {
        javax.swing.JMenuBar bar = new javax.swing.JMenuBar();
        JMenu view = new JMenu("View");
        javax.swing.JCheckBoxMenuItem night = new javax.swing.JCheckBoxMenuItem("Night mode", AlphaBetaTheme.isDark());
        night.addActionListener(e -> setDarkMode(night.isSelected()));
        view.add(night);
        bar.add(view);

        JMenu data = new JMenu("Data");
        JMenuItem startCsv = new JMenuItem("Start CSV logging…");
        startCsv.addActionListener(e -> startCsvLogging());
        JMenuItem stopCsv = new JMenuItem("Stop CSV logging");
        stopCsv.addActionListener(e -> stopCsvLogging());
        JMenuItem export = new JMenuItem("Export session to CSV…");
        export.addActionListener(e -> exportSession());
        JMenuItem clearHistory = new JMenuItem("Clear trend history");
        // The trends panel is refreshed right away so the charts do not keep showing readings that
        // were cleared.
        clearHistory.addActionListener(e -> { history.clear(); trendsPanel.refresh(); log("Trend history cleared."); });
        data.add(startCsv);
        data.add(stopCsv);
        data.addSeparator();
        data.add(export);
        data.add(clearHistory);
        bar.add(data);

        JMenu conn = new JMenu("Connection");
        // This local item shadows the field of the same name, hence this.autoReconnect below.
        // Turning it off also cancels a running watcher. Turning it on only affects the next link
        // loss.
        javax.swing.JCheckBoxMenuItem autoReconnect = new javax.swing.JCheckBoxMenuItem(
                "Auto-reconnect on USB replug", this.autoReconnect);
        autoReconnect.addActionListener(e -> {
            this.autoReconnect = autoReconnect.isSelected();
            Preferences2.putBoolean("conn.autoReconnect", this.autoReconnect);
            if (!this.autoReconnect) cancelReconnect();
        });
        conn.add(autoReconnect);
        bar.add(conn);

        JMenu help = new JMenu("Help");
        JMenuItem requirements = new JMenuItem("System requirements…");
        // The checks are run again each time, and the dialog opens in the informational style
        // rather than the warning style.
        requirements.addActionListener(e -> showRequirements(EnvironmentCheck.runChecks(), false));
        JMenuItem website = new JMenuItem("Visit appstudio.example");
        website.addActionListener(e -> openUrl("https://appstudio.example"));
        JMenuItem about = new JMenuItem("About RM520 Monitor");
        about.addActionListener(e -> showAbout());
        help.add(requirements);
        help.add(website);
        help.addSeparator();
        help.add(about);
        bar.add(help);
        return bar;
    }

    /**
     * Opens the system-requirements dialog; {@code problem} selects the warning style.
     */
    public void showRequirements(List<EnvironmentCheck.Check> checks, boolean problem) {
        // "Get Java" is offered only when a check whose name starts with "Java" has the FAIL
        // level. In that case the options are {"Get Java", "Close"}, so choice 0 is the download
        // button. The last option, Close, is always the default, and dismissing the dialog returns
        // -1, which opens nothing.
        JComponent body = buildRequirementsPanel(checks, problem);
        boolean showJava = checks.stream().anyMatch(
                c -> c.name().startsWith("Java") && c.level() == EnvironmentCheck.Level.FAIL);
        Object[] options = showJava ? new Object[] { "Get Java", "Close" } : new Object[] { "Close" };
        int choice = JOptionPane.showOptionDialog(this, body, "System requirements",
                JOptionPane.DEFAULT_OPTION, problem ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE,
                null, options, options[options.length - 1]);
        if (showJava && choice == 0) openUrl("https://adoptium.net/temurin/releases/?version=21");
    }

    /**
     * Builds one row per check: a coloured dot (OK uses the accent colour, WARN the warning
     * colour, FAIL the alarm colour), a bold name and a muted detail line. A note about Java and
     * driver requirements follows the rows.
     */
    JComponent buildRequirementsPanel(List<EnvironmentCheck.Check> checks, boolean problem) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel intro = new JLabel(problem
                ? "RM520 Monitor can run, but found a problem on this PC:"
                : "Environment & requirements for RM520 Monitor:");
        intro.setFont(UiStyles.font(Font.BOLD, 13f));
        intro.setForeground(UiStyles.textColor());
        intro.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(intro);
        panel.add(Box.createVerticalStrut(12));

        for (EnvironmentCheck.Check c : checks) {
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 1));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            // This switch expression has no default, so adding a new Level constant without a
            // colour here will not compile.
            Color color = switch (c.level()) {
                case OK -> UiStyles.accentColor();
                case WARN -> UiStyles.warnColor();
                case FAIL -> UiStyles.alarmColor();
            };
            JLabel dot = new JLabel("●");
            dot.setForeground(color);
            JLabel name = new JLabel(c.name() + ":");
            name.setFont(UiStyles.font(Font.BOLD, 12f));
            name.setForeground(UiStyles.textColor());
            JLabel detail = new JLabel(c.detail());
            detail.setForeground(UiStyles.mutedTextColor());
            row.add(dot);
            row.add(name);
            row.add(detail);
            panel.add(row);
        }

        panel.add(Box.createVerticalStrut(12));
        // The HTML body width of 380 px makes the JLabel wrap the note at that width instead of
        // forming one long line.
        JLabel note = new JLabel("<html><body style='width:380px'>"
                + "RM520 Monitor needs <b>Java 21 or newer</b> plus the modem's <b>USB serial driver</b>. "
                + "The Windows installer (.exe) from appstudio.example already bundles Java — "
                + "nothing else to install.</body></html>");
        note.setForeground(UiStyles.mutedTextColor());
        note.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(note);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 8));
        return panel;
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(this, buildAboutPanel(),
                "About RM520 Monitor", JOptionPane.PLAIN_MESSAGE);
    }

    /** Styled About body shown inside the standard modal dialog. */
    JComponent buildAboutPanel() {
        // The logo is drawn at 72 px on the left, with a vertical BoxLayout column of text beside
        // it.
        JPanel root = new JPanel(new BorderLayout(18, 0));
        root.setOpaque(false);

        JLabel logo = new JLabel(new ImageIcon(IconRenderer.render(72)));
        logo.setVerticalAlignment(SwingConstants.TOP);
        logo.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 4));
        root.add(logo, BorderLayout.WEST);

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));

        final Color link = new Color(0xB8860B);

        JLabel title = new JLabel("RM520 Monitor");
        title.setFont(UiStyles.font(Font.BOLD, 18f));
        title.setForeground(UiStyles.textColor());

        JLabel subtitle = new JLabel("Quectel RM520N-GL 5G — control & monitoring console");
        subtitle.setForeground(UiStyles.mutedTextColor());

        JLabel version = new JLabel("Version " + appVersion());
        version.setForeground(UiStyles.secondaryTextColor());

        JLabel byLabel = new JLabel("by appstudio.example");
        byLabel.setFont(UiStyles.font(Font.BOLD, 13f));
        byLabel.setForeground(UiStyles.textColor());

        JLabel tagline = new JLabel("Independent app studio — mobile & desktop");
        tagline.setForeground(UiStyles.mutedTextColor());

        JLabel website = new JLabel("<html><u>appstudio.example</u></html>");
        website.setForeground(link);
        website.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        website.setToolTipText("Open https://appstudio.example");
        // A plain label made to act as a link. A click goes through openUrl(), which logs the
        // address instead of throwing when no browser can be launched.
        website.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                openUrl("https://appstudio.example");
            }
        });

        JLabel copyright = new JLabel("© 2026 appstudio.example · All rights reserved.");
        copyright.setForeground(UiStyles.mutedTextColor());
        copyright.setFont(UiStyles.font(Font.PLAIN, 11f));

        JComponent[] rows = { title, subtitle, version, byLabel, tagline, website, copyright };
        // Every row gets the same left X alignment so the vertical BoxLayout lines up their left
        // edges.
        for (JComponent row : rows) row.setAlignmentX(Component.LEFT_ALIGNMENT);

        text.add(title);
        text.add(Box.createVerticalStrut(2));
        text.add(subtitle);
        text.add(Box.createVerticalStrut(12));
        text.add(version);
        text.add(Box.createVerticalStrut(12));
        text.add(byLabel);
        text.add(tagline);
        text.add(Box.createVerticalStrut(2));
        text.add(website);
        text.add(Box.createVerticalStrut(12));
        text.add(copyright);

        root.add(text, BorderLayout.CENTER);
        root.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 16));
        return root;
    }

    /**
     * Reads Implementation-Version from the jar manifest. When the code runs from loose classes,
     * or the entry is missing or blank, it shows "1.0".
     */
    private String appVersion() {
        Package pkg = getClass().getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null || version.isBlank() ? "1.0" : version;
    }

    /**
     * Browses only when Desktop supports BROWSE on this platform; otherwise it logs the address
     * for the user to open. A bad URI or a failed launch is logged, never thrown.
     */
    private void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                log("Open " + url + " in your browser.");
            }
        } catch (Exception e) {
            log("Open URL failed: " + e.getMessage());
        }
    }

    /**
     * Applies the theme first, then saves the choice under "ui.dark".
     */
    private void setDarkMode(boolean dark) {
        AlphaBetaTheme.setMode(dark);
        Preferences2.putBoolean("ui.dark", dark);
    }

    /**
     * Rebuilds the port list. The vendor's auxiliary ports are dropped, the default is ranked,
     * then the last-used port is reselected by description. For example, with a vendor "AT Port",
     * a vendor "DM Port" and a generic "USB Serial" port, the DM port is dropped and the AT port
     * becomes the default. If "USB Serial" was saved last time, it is selected instead.
     */
    private void refreshPorts() {
        java.util.List<SerialModem.PortInfo> all = ModemClient.listPorts();
        java.util.List<SerialModem.PortInfo> usable = new java.util.ArrayList<>();
        for (SerialModem.PortInfo port : all) {
            if (isUsablePort(port)) {
                usable.add(port);
            }
        }
        // Fall back to the full set if filtering left nothing (e.g. unknown driver name).
        java.util.List<SerialModem.PortInfo> ports = usable.isEmpty() ? all : usable;
        portCombo.removeAllItems();
        for (SerialModem.PortInfo port : ports) {
            portCombo.addItem(port);
        }
        pickDefaultPort();
        // Re-select the previously used port (by description) if it still exists.
        String lastDesc = Preferences2.getString("conn.portDesc", null);
        SerialModem.PortInfo restore = null;
        if (lastDesc != null) {
            for (int i = 0; i < portCombo.getItemCount(); i++) {
                SerialModem.PortInfo info = portCombo.getItemAt(i);
                if (lastDesc.equals(info.description())) { restore = info; break; }
            }
        }
        if (restore == null) restore = defaultPort;
        if (restore != null) portCombo.setSelectedItem(restore);
    }

    /** Keeps non-Quectel ports and only those Quectel ports that serve AT/PPP
     * (the "AT port" and the "modem" port). */
    private static boolean isUsablePort(SerialModem.PortInfo info) {
        // A null description counts as empty, so it has no vendor word and is kept. Among vendor
        // ports, "... AT Port" and "... Modem" stay, and others such as a DM or NMEA port are
        // dropped.
        String description = info.description() == null ? "" : info.description();
        String d = description.toLowerCase();
        if (!d.contains("quectel")) return true;            // not a Quectel port — keep
        return d.contains("at port") || d.contains("modem");
    }

    /** Default selection: the "AT Port", falling back to the PPP/modem port, then any
     * Quectel port. */
    private void pickDefaultPort() {
        // Ranks AT port over modem port over any vendor port, keeping the first match of each. The
        // else-if means a description containing both "at port" and "modem" counts only as the AT
        // port. If nothing matches, defaultPort is null and no entry gets the star.
        SerialModem.PortInfo atPort = null, modemPort = null, anyQuectel = null;
        for (int i = 0; i < portCombo.getItemCount(); i++) {
            SerialModem.PortInfo info = portCombo.getItemAt(i);
            String d = info.description() == null ? "" : info.description().toLowerCase();
            if (d.contains("at port") && atPort == null) atPort = info;
            else if (d.contains("modem") && modemPort == null) modemPort = info;
            if (d.contains("quectel") && anyQuectel == null) anyQuectel = info;
        }
        defaultPort = atPort != null ? atPort : (modemPort != null ? modemPort : anyQuectel);
    }

    /** Locate the AT control port without touching the combo (safe off the EDT). */
    private SerialModem.PortInfo findAtPort() {
        // Unlike pickDefaultPort(), this ignores the vendor word and returns the first "at port"
        // match at once. Failing that it returns the first "modem" port, or null. The reconnect
        // watcher calls it from the poll thread.
        SerialModem.PortInfo modemPort = null;
        for (SerialModem.PortInfo info : ModemClient.listPorts()) {
            String d = info.description() == null ? "" : info.description().toLowerCase();
            if (d.contains("at port")) return info;
            if (d.contains("modem") && modemPort == null) modemPort = info;
        }
        return modemPort;
    }

    // ── Connect / disconnect ──────────────────────────────────────────────────
    private void connect() {
        SerialModem.PortInfo info = (SerialModem.PortInfo) portCombo.getSelectedItem();
        if (info == null) { log("No port selected."); return; }
        int baud = (Integer) baudCombo.getSelectedItem();
        // The port and baud are saved before the open attempt, so even a failed attempt is
        // remembered for the next launch.
        Preferences2.putString("conn.portDesc", info.description());
        Preferences2.putInt("conn.baud", baud);

        statusIndicator.setState(StatusIndicator.State.BUSY, "Connecting " + info.portName() + "…");
        connectButton.setEnabled(false);
        ioExecutor.submit(() -> {
            try {
                // connected is set only after the open succeeds. Any exception here goes to the
                // failure branch with the flag still false.
                modem.openPort(info.portName(), baud);
                connected = true;
                SwingUtilities.invokeLater(() -> {
                    updateConnectionUi(true);
                    log("Connected to " + info.portName() + " @ " + baud);
                });
                // The first reading runs in this same I/O task, ahead of any scheduled tick.
                // startPolling() is posted to the EDT because it reads the Auto check box and the
                // interval spinner.
                poll();                         // immediate first reading
                SwingUtilities.invokeLater(this::startPolling);
            } catch (Exception e) {
                connected = false;
                SwingUtilities.invokeLater(() -> {
                    updateConnectionUi(false);
                    statusIndicator.setState(StatusIndicator.State.OFF, "Disconnected");
                    log("Connect failed: " + e.getMessage());
                });
            }
        });
    }

    private void disconnect() {
        // Polling, the watcher and the flag are stopped here on the EDT, so no new tick or action
        // queues more work. closePort then runs after any task already queued on ioExecutor.
        stopPolling();
        cancelReconnect();
        connected = false;
        ioExecutor.submit(() -> {
            modem.closePort();
            SwingUtilities.invokeLater(() -> {
                updateConnectionUi(false);
                statusIndicator.setState(StatusIndicator.State.OFF, "Disconnected");
                log("Disconnected.");
            });
        });
    }

    /**
     * Port and baud are locked while connected. Only the connected case sets the indicator;
     * callers of the disconnected case set their own state, such as OFF or ERROR.
     */
    private void updateConnectionUi(boolean up) {
        connectButton.setText(up ? "Disconnect" : "Connect");
        connectButton.setEnabled(true);
        refreshButton.setEnabled(up);
        portCombo.setEnabled(!up);
        baudCombo.setEnabled(!up);
        if (up)
            statusIndicator.setState(StatusIndicator.State.OK, "Connected · " + modem.getPortName());
    }

    // ── Auto-poll ─────────────────────────────────────────────────────────────
    private void startPolling() {
        // Always clears the old schedule first, so calling this again replaces the schedule rather
        // than adding a second one. The initial delay is 0, so the first tick fires at once.
        stopPolling();
        if (!connected || !autoPollCheck.isSelected()) return;
        int seconds = (Integer) intervalSpinner.getValue();
        pollTask = pollExecutor.scheduleWithFixedDelay(() -> {
            // Checked again on every tick, because a disconnect or an unchecked Auto box may come
            // after scheduling.
            if (!connected || !autoPollCheck.isSelected()) return;
            // With a 3 s interval and a poll that takes 5 s, the tick at 3 s queues the poll. The
            // tick at 6 s finds the flag still set and skips. The tick at 9 s queues again once
            // the flag has cleared.
            if (!pollBusy.compareAndSet(false, true)) return; // previous poll in flight
            ioExecutor.submit(() -> {
                try {
                    poll();
                } finally {
                    pollBusy.set(false);
                }
            });
        }, 0, seconds, TimeUnit.SECONDS);
    }

    private void stopPolling() {
        if (pollTask != null) {
            // cancel(false) does not interrupt a tick in progress, and a poll already queued on
            // ioExecutor still runs.
            pollTask.cancel(false);
            pollTask = null;
        }
    }

    /**
     * Skips the pollBusy guard, so a manual refresh can queue next to a tick-driven poll.
     */
    public void pollNow() {
        if (!connected) return;
        ioExecutor.submit(this::poll);
    }

    /** Reads the modem status off the EDT; UI updates are posted to the EDT. */
    private void poll() {
        try {
            DeviceStatus status = modem.readStatus();
            lastReading = status;
            history.add(status);
            // The volatile field is read once into a local. stopCsvLogging() nulling the field
            // between the check and the append then cannot cause a null dereference.
            CsvWriter csv = csvLogger;
            if (csv != null) {
                // A CSV failure is caught here, so it is only logged and is never treated as a
                // poll error or a lost link.
                try {
                    csv.append(status);
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> log("CSV write error: " + e.getMessage()));
                }
            }
            SwingUtilities.invokeLater(() -> {
                dashboardPanel.update(status);
                trendsPanel.refresh();
                antennasPanel.update(status);
                infoPanel.update(status);
                settingsPanel.refreshProfiles(status);
                dualSimPanel.refresh(status);
                fiveGPanel.showStatus(status);
                connectivityPanel.update(status);
                gpsPanel.showStatus(status);
                cellsPanel.updateServingInfo(status);
            });
            // Auto-failover evaluation. Any switch requested is applied here on the
            // calling thread, then the switch is stamped and a status line logged.
            simFailover.evaluate(status, (slot, profName, reason) -> {
                try {
                    ApnProfileStore.ApnProfile prof = ApnProfileStore.findProfile(profName);
                    String result = prof != null
                            ? modem.setSimSlotWithProfile(slot, prof)
                            : modem.setSimSlotWithApn(slot, null, "IPV4V6");
                    simFailover.markSwitched();
                    SwingUtilities.invokeLater(() -> log("Failover \u2192 slot " + slot
                            + (profName != null && !profName.isBlank() ? " (" + profName + ")" : "")
                            + ": " + oneLine(result)));
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> log("Failover switch error: " + e.getMessage()));
                }
            });
        } catch (Exception e) {
            SwingUtilities.invokeLater(() -> log("Poll error: " + e.getMessage()));
            // Link dropped detection: if the modem is no longer online, tear down and
            // start the reconnect watcher.
            boolean linkLost = !modem.isOnline()
                    || (e.getMessage() != null && e.getMessage().toLowerCase().matches(".*(disconnect|closed|not open|\\bport\\b).*"));
            if (linkLost) {
                // The flag is cleared and polling is stopped before the watcher starts, so the
                // watcher's first check sees the link as down.
                connected = false;
                stopPolling();
                SwingUtilities.invokeLater(() -> {
                    updateConnectionUi(false);
                    statusIndicator.setState(StatusIndicator.State.ERROR, "Link lost");
                });
                scheduleReconnect();
            } else {
                SwingUtilities.invokeLater(() -> statusIndicator.setState(StatusIndicator.State.ERROR, "Link error"));
            }
        }
    }

    // ── Auto-reconnect ────────────────────────────────────────────────────────
    private ScheduledFuture<?> reconnectTask;

    /**
     * Synchronized with cancelReconnect() because it is called from the EDT, the I/O thread and
     * the poll thread. It does nothing when auto-reconnect is off or a watcher already exists. The
     * first attempt comes after 3 s, then 3 s after each attempt ends.
     */
    private synchronized void scheduleReconnect() {
        if (!autoReconnect || reconnectTask != null) return;
        SwingUtilities.invokeLater(() -> statusIndicator.setState(StatusIndicator.State.BUSY, "Reconnecting…"));
        log("Link lost — watching for the AT port to come back…");
        reconnectTask = pollExecutor.scheduleWithFixedDelay(() -> {
            // If a manual connect or another path has already reconnected, the watcher cancels
            // itself.
            if (connected) { cancelReconnect(); return; }
            // Look up the AT port again; it may come back under another port name.
            SerialModem.PortInfo found = findAtPort();
            if (found == null) return;
            // Reuses the baud selected in the combo, so the reopen uses the same rate as the last
            // connect.
            int baud = (Integer) baudCombo.getSelectedItem();
            try {
                modem.openPort(found.portName(), baud);
                connected = true;
                // Cancelled before the UI work is posted, so the next tick does not attempt a
                // second open on the reopened port.
                cancelReconnect();
                SwingUtilities.invokeLater(() -> {
                    // Runs on the EDT because it rebuilds the combo. The port may have come back
                    // under another name.
                    refreshPorts();                 // reload the port list
                    updateConnectionUi(true);
                    log("Reconnected to " + found.portName() + ".");
                    startPolling();
                });
                // Takes an immediate reading on this poll thread, without waiting for the new
                // schedule's first tick.
                poll();
            } catch (Exception e) {
                // not ready yet — try again next tick
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets an attempt already running finish; that attempt can still open the port.
     */
    private synchronized void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel(false);
            reconnectTask = null;
        }
    }

    // ── CSV logging & session export ──────────────────────────────────────────
    private void startCsvLogging() {
        JFileChooser chooser = new JFileChooser(
                Preferences2.getString("csv.dir", System.getProperty("user.home")));
        // The default name uses the local time with colons replaced, since colons are not allowed
        // in Windows file names. 14:05:09 gives rm520-log-14-05-09.csv. LocalTime.toString drops
        // zero seconds, so 14:05:00 gives rm520-log-14-05.csv.
        chooser.setSelectedFile(new File("rm520-log-" + java.time.LocalTime.now()
                .withNano(0).toString().replace(':', '-') + ".csv"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        java.io.File file = chooser.getSelectedFile();
        Preferences2.putString("csv.dir", file.getParent());
        try {
            CsvWriter previous = csvLogger;
            // The new writer is published before the old one is closed. A poll that reads the
            // field after this line writes to the new file.
            csvLogger = new CsvWriter(file.toPath(), true);
            if (previous != null) previous.close();
            log("CSV logging → " + file.getName() + " (a row per poll).");
            statusIndicator.repaint();
        } catch (Exception e) {
            log("CSV start error: " + e.getMessage());
        }
    }

    private void stopCsvLogging() {
        // The field is cleared first so later polls stop appending. The row count is read before
        // close so the log line can report it.
        CsvWriter writer = csvLogger;
        csvLogger = null;
        if (writer != null) {
            try {
                long rows = writer.getRowCount();
                writer.close();
                log("CSV logging stopped (" + rows + " rows) → " + writer.getFile().getFileName());
            } catch (Exception e) {
                log("CSV stop error: " + e.getMessage());
            }
        } else {
            log("CSV logging was not running.");
        }
    }

    private void exportSession() {
        // Exports a snapshot, so polls arriving during the write do not change what is exported.
        // With no readings, the file dialog is not shown.
        java.util.List<DeviceStatus> readings = history.snapshot();
        if (readings.isEmpty()) {
            log("No readings yet to export.");
            return;
        }
        JFileChooser chooser = new JFileChooser(Preferences2.getString("csv.dir", System.getProperty("user.home")));
        chooser.setSelectedFile(new File("rm520-session.csv"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        java.io.File file = chooser.getSelectedFile();
        Preferences2.putString("csv.dir", file.getParent());
        try {
            CsvWriter.writeCsv(file.toPath(), readings);
            log("Exported " + readings.size() + " readings → " + file.getName());
        } catch (Exception e) {
            log("Export error: " + e.getMessage());
        }
    }

    // ── Actions (called from panels on the EDT; modem I/O goes to ioExecutor) ──

    public void setApn(String pdpType, String apn) {
        // A null or empty APN is refused before anything is queued. pdpType is passed on
        // unchecked, and the context is always CID 1.
        if (apn == null || apn.isEmpty()) {
            log("Enter an APN first.");
            return;
        }
        runModemCommand("Set APN \"" + apn + "\"", () -> modem.setPdpContext(1, pdpType, apn));
    }

    /**
     * Applies a saved {@link ApnProfileStore} profile to CID 1.
     */
    public void setApnProfile(ApnProfileStore.ApnProfile profile) {
        // A profile with a null or blank APN is refused, the same as a missing profile.
        if (profile == null || profile.apn() == null || profile.apn().isBlank()) {
            log("Select or create an APN profile first.");
            return;
        }
        runModemCommand("Set APN profile \"" + profile.name() + "\"",
                () -> modem.applyProfile(1, profile));
    }

    public void setMode(String mode) {
        // Failover is held for 30 s because a mode change can drop the link.
        runWithFailoverHold("Set mode " + mode, () -> modem.setModePref(mode), 30);
    }

    public void setUsbnet(int value) {
        runWithFailoverHold("Set usbnet " + value, () -> modem.setUsbNet(value), 60);
    }

    public void setSimSlot(int slot) {
        // Stamped before the command is queued, so it counts as a switch even if the modem call
        // later fails.
        simFailover.markSwitched();
        runModemCommand("Set SIM slot " + slot, () -> modem.setSimSlot(slot));
    }

    /**
     * Dual-SIM panel switch: targets a slot, applying the APN profile paired
     * with that slot (see SimFailover.slotLabel).
     */
    public void switchSlot(int slot) {
        simFailover.markSwitched();
        // The slot's label is used as the profile name, and the profile is looked up on the I/O
        // thread at run time. If none is found, the slot is set with a null APN and "IPV4V6", the
        // same as the automatic failover path.
        String apnName = simFailover.slotLabel(slot);
        runModemCommand("Switch to slot " + slot, () -> {
            ApnProfileStore.ApnProfile prof = ApnProfileStore.findProfile(apnName);
            return prof != null ? modem.setSimSlotWithProfile(slot, prof)
                    : modem.setSimSlotWithApn(slot, null, "IPV4V6");
        });
    }

    public void startGnss() {
        runModemCommand("Start GNSS", modem::startGps);
    }

    public void stopGnss() {
        runModemCommand("Stop GNSS", modem::stopGps);
    }

    public void resetDataCounter() {
        runModemCommand("Reset data counter", modem::resetDataCounters);
    }

    public void neighbourCellScan(java.util.function.Consumer<String> onResult) {
        // Goes through runAsync: the reply or an "ERROR: ..." text reaches the callback on the
        // EDT, and nothing is logged.
        runAsync("Neighbour-cell scan", modem::readNeighbourCells, onResult);
    }

    public void operatorScan(java.util.function.Consumer<String> onResult) {
        runAsync("Operator scan", modem::scanOperators, onResult);
    }

    /** Read current band masks (no locking). */
    public void readBands(java.util.function.Consumer<String> onResult) {
        runAsync("Read bands", modem::readBandMasks, onResult);
    }

    // ── Band / mode control ───────────────────────────────────────────────────
    public void lockLteBands(String colonList) {
        // Band locks hold failover for 60 s. The mode presets below hold for 45 s (auto), 60 s
        // (NSA) and 90 s (SA).
        runWithFailoverHold("Lock LTE bands " + colonList, () -> modem.setLteBands(colonList), 60);
    }

    public void lockNrBands(String colonList) {
        runWithFailoverHold("Lock NR bands " + colonList, () -> modem.setNrBands(colonList), 60);
    }

    public void maxPerformance() {
        runWithFailoverHold("Max performance", modem::setModeAuto, 45);
    }

    public void preferNsa() {
        runWithFailoverHold("Prefer 5G (NSA)", modem::setModeLteNr, 60);
    }

    /** Force standalone 5G. */
    public void forceSa() {
        runWithFailoverHold("Force 5G (SA)", modem::setModeNr, 90);
    }

    /** Runs the modem diagnosis; reports on the EDT. */
    public void diagnose(java.util.function.Consumer<String> onResult) {
        // Same pattern as runAsync(), but a thrown error is reported as "Diagnose error: ..."
        // instead of "ERROR: ...".
        if (!connected) {
            onResult.accept("(not connected)");
            return;
        }
        ioExecutor.submit(() -> {
            String result;
            try {
                result = modem.diagnoseNr();
            } catch (Exception e) {
                result = "Diagnose error: " + e.getMessage();
            }
            String finalResult = result;
            SwingUtilities.invokeLater(() -> onResult.accept(finalResult));
        });
    }

    /** Cell scan of LTE+NR cells; hold failover while it runs. */
    public void bandScan(java.util.function.Consumer<String> onResult) {
        // Failover is held for 240 s while the scan runs on the I/O thread.
        simFailover.holdFor(240);
        // The hold starts when this method is called, not when the scan starts. Time spent waiting
        // behind other I/O tasks counts against the 240 s, and the hold is taken even when not
        // connected.
        runAsync("Band scan (LTE + NR)", modem::scanCells, onResult);
    }

    /** Lock to a single NR band and prefer 5G. */
    public void lockNrBand(int band) {
        // A band of 78 is logged as "Lock NR band n78 + prefer 5G". Failover is held for 60 s.
        runWithFailoverHold("Lock NR band n" + band + " + prefer 5G",
                () -> modem.setNr5gBand(band), 60);
    }

    /** AT Console: send a raw command and report the modem's reply on the EDT. */
    public void sendAtToConsole(String command, java.util.function.Consumer<String> onDone) {
        // Delegates straight to sendAt(). The reply reaches onDone on the EDT and is not written
        // to the log.
        sendAt(command, onDone);
    }

    // ── Module RJ45 ───────────────────────────────────────────────────────────

    /** Query the module's USB/RJ45 IP configuration. */
    public void moduleRj45Status(java.util.function.Consumer<String> onResult) {
        runAsync("Module RJ45 status", modem::readUsbConfig, onResult);
    }

    /** Set the module's RJ45 DHCP range and gateway. */
    public void setModuleLan(String start, String end, String gateway) {
        runWithFailoverHold("Set module RJ45 LAN", () -> modem.setLanAddress(start, end, gateway), 30);
    }

    /** Full enable preset — route USB data to the module RJ45 + set the subnet. The module reboots. */
    public void enableModuleEthernet(String start, String end, String gateway, boolean ipPassthrough) {
        // The module restarts, so failover is held for 180 s and the reconnect watcher takes over
        // once the port is closed.
        runRebootCommand("Enable module RJ45 Ethernet",
                () -> modem.applyUsbNetPreset(start, end, gateway, ipPassthrough), 180);
    }

    /** Restore module USB data. The module reboots. */
    public void restoreUsbData() {
        runRebootCommand("Restore module USB data", modem::resetUsbNetConfig, 180);
    }

    /**
     * Callback surface for {@link #runBandBenchmark} — all methods are invoked on the EDT.
     */
    public interface BandBenchmarkListener {
        /**
         * A progress line for the console.
         */
        void onProgress(String line);

        /**
         * One finished band; update the result table. {@code dlMbps}/{@code ulMbps}
         * are -1 when no session could be tested (no-data band).
         */
        void onResult(String band, double dlMbps, double ulMbps, Integer rsrp, String status);

        /**
         * Benchmark finished (or failed/stopped) — re-enable the controls.
         */
        void onDone(String message);
    }

    /**
     * Band-by-band live benchmark on the modem I/O thread. Locks each band in turn,
     * re-attaches, reads RSRP and speed-tests over the module's network adapter.
     * On any exit it restores the original LTE/NR5G bands and AUTO mode.
     * Progress is reported on the EDT via the callback.
     */
    public void runBandBenchmark(java.util.List<int[]> bands, BandBenchmarkListener on) {
        // When not connected, onDone still runs, on the EDT, so the panel can re-enable its
        // controls.
        if (!connected) {
            runOnEdt(() -> on.onDone("Not connected."));
            return;
        }

        // This runs on the modem I/O thread, so no poll or command reaches the port while a band is
        // locked. One band can hold that thread for about 45 s of waiting plus a speed test.
        ioExecutor.submit(() -> {
            // Declared outside the try so the finally block can restore them. Each stays null when
            // its reply lacks the expected key; that band type is then not restored.
            String origLte = null, origNr = null, origNsa = null;
            String error = null;
            // Read before polling is stopped, so the finally block knows whether to resume it.
            boolean wasPolling = autoPollCheck.isSelected();

            // Stop polling, snapshot the original bands, then test each band.
            try {
                // Only stops future ticks. A poll already queued on ioExecutor runs before the
                // benchmark, and one queued meanwhile runs after it.
                SwingUtilities.invokeLater(this::stopPolling);
                runOnEdt(() -> on.onProgress("Reading current band configuration…"));
                origLte = extractAtValue(modem.sendRaw("AT+QNWPREFCFG=\"lte_band\""), "lte_band");
                origNr = extractAtValue(modem.sendRaw("AT+QNWPREFCFG=\"nr5g_band\""), "nr5g_band");
                origNsa = extractAtValue(modem.sendRaw("AT+QNWPREFCFG=\"nsa_nr5g_band\""), "nsa_nr5g_band");

                for (int[] b : bands) {
                    // Each entry is {kind, number}, where kind 1 means NR and any other value
                    // means LTE. {1,78} becomes "NR 78", sets mode "LTE:NR5G" and locks NR band
                    // 78. {0,3} becomes "LTE 3", sets mode "LTE" and locks LTE band 3.
                    boolean isNr = (b[0] == 1);
                    int num = b[1];
                    String numStr = String.valueOf(num);
                    String label = isNr ? "NR " + num : "LTE " + num;

                    runOnEdt(() -> on.onProgress("Locking " + label + " and re-attaching…"));
                    modem.setModePref(isNr ? "LTE:NR5G" : "LTE");
                    if (isNr) modem.setNrBands(numStr);
                    else modem.setLteBands(numStr);
                    // Re-attaches so the new band lock takes effect before the wait for a reading.
                    modem.reattach();

                    // Wait (up to ~45 s) for a reading.
                    DeviceStatus quality = awaitReading(45);
                    // RSRP comes from the last reading even when no data session came up, so a
                    // band can be reported with signal but no speed.
                    Integer rsrp = quality != null ? quality.rsrp : null;

                    // A missing reading, or one with a null or blank ipAddress, is reported with
                    // -1/-1 and the speed test for that band is skipped.
                    if (quality == null || quality.ipAddress == null || quality.ipAddress.isBlank()) {
                        runOnEdt(() -> on.onResult(label, -1, -1, rsrp, "no data session on this band"));
                        continue;
                    }

                    // Resolves the local address to bind to for the module's IP. A null result is
                    // reported as "no NIC bound to module" and the speed test for that band is
                    // skipped.
                    java.net.InetAddress bind = NetInterfaces.resolveBindAddress(quality.ipAddress);

                    if (bind == null) {
                        runOnEdt(() -> on.onResult(label, -1, -1, rsrp, "no NIC bound to module"));
                        continue;
                    }

                    runOnEdt(() -> on.onProgress("Speed-testing " + label + "  (RSRP " + rsrp + " dBm)…"));
                    // The speed test runs synchronously on the I/O thread. Only download progress
                    // is passed to the console; status and upload updates are ignored.
                    SpeedTest.SpeedResult res = new SpeedTest(bind).run(new SpeedTest.ProgressListener() {
                        @Override public void onStatus(String s) { }
                        @Override public void onDownloadSpeed(double dl) {
                            runOnEdt(() -> on.onProgress("Speed-testing " + label + "  (RSRP " + rsrp
                                    + " dBm)  ↓ " + String.format("%.1f", dl) + " Mbps…"));
                        }
                        @Override public void onUploadSpeed(double mbps) { }
                    });
                    runOnEdt(() -> on.onResult(label, res.downloadMbps, res.uploadMbps, rsrp,
                            res.status != null ? res.status : ""));
                }
            } catch (Exception e) {
                // The return still runs the finally block. The error text set here becomes the
                // start of the final onDone message.
                error = "Benchmark error: " + e.getMessage();
                return;
            } finally {
                // RESTORE — always runs, on loop completion or error.
                StringBuilder replies = new StringBuilder();
                try {
                    runOnEdt(() -> on.onProgress("Restoring original bands + AUTO mode…"));
                    // Bands are restored before the mode is set back to AUTO. A failed step is
                    // reported at the end, and the rest of the cleanup still runs.
                    if (origLte != null) replies.append(modem.setLteBands(origLte));
                    if (origNr != null) replies.append(modem.setNrBands(origNr));
                    // The NSA band list is restored with a raw command that includes the extracted
                    // value. A saved value of 1:3:7 sends AT+QNWPREFCFG="nsa_nr5g_band",1:3:7.
                    if (origNsa != null) replies.append(modem.sendRaw("AT+QNWPREFCFG=\"nsa_nr5g_band\"," + origNsa));
                    replies.append(modem.setModePref("AUTO"));
                    replies.append(modem.setModeAuto());
                } catch (Exception restoreError) {
                    replies.append("ERROR ").append(restoreError.getMessage());
                }
                // Holds failover for 45 s while the module re-attaches after the
                // restore.
                simFailover.holdFor(45);
                // Reset from the client's own state, since the band changes and re-attaches may
                // have dropped the port.
                connected = modem.isOnline();
                SwingUtilities.invokeLater(() -> {
                    // Resumes only if auto-poll was on at the start. startPolling() still returns
                    // without scheduling if the port is no longer connected.
                    if (wasPolling) {
                        autoPollCheck.setSelected(true);
                        startPolling();
                    }
                });
                // With no error and clean restore replies, the message reads "Benchmark complete —
                // original bands + AUTO mode restored."
                String done = (error != null ? error : "Benchmark complete") + (replies.indexOf("ERROR") < 0
                        ? " — original bands + AUTO mode restored."
                        : " — restoring the original bands + AUTO mode failed; check them with Read current bands.");
                runOnEdt(() -> on.onDone(done));
            }
        });
    }

    /**
     * Polls status until a reading reports a bound address and passes its status
     * check, or {@code maxSec} elapses.
     */
    private DeviceStatus awaitReading(int maxSec) throws Exception {
        // The 1000L multiplier keeps the deadline arithmetic in long. With 45 s and a 2.5 s sleep
        // there are at most 18 readings, fewer because each read takes time. If no reading
        // qualifies, the last one is returned and the caller checks ipAddress again.
        final long deadline = System.currentTimeMillis() + maxSec * 1000L;
        DeviceStatus last = null;
        while (System.currentTimeMillis() < deadline) {
            last = modem.readStatus();
            // Benchmark readings go into lastReading and history like normal polls, but only the
            // dashboard panel is refreshed. A read error propagates and ends the benchmark through
            // its catch block.
            lastReading = last;
            history.add(last);
            final DeviceStatus ds = last;
            SwingUtilities.invokeLater(() -> dashboardPanel.update(ds));
            // Returns early only when ipAddress is non-blank and isRegistered() is true.
            if (ds.ipAddress != null && !ds.ipAddress.isBlank() && ds.isRegistered()) return ds;
            Thread.sleep(2500);
        }
        return last;
    }

    private void runOnEdt(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /**
     * Extracts the bare value for {@code key} from an {@code AT+QNWPREFCFG="key"}
     * reply of the form {@code +QNWPREFCFG: "key",VALUE}; returns {@code null} when
     * the reply does not match (e.g. an {@code ERROR}).
     */
    private static String extractAtValue(String response, String key) {
        // For the reply +QNWPREFCFG: "lte_band",1:3:7:20 followed by CRLF and OK, with key
        // lte_band, the value runs from after the marker to the first CR or LF, giving "1:3:7:20".
        // An "ERROR" reply or an empty value gives null.
        if (response == null) return null;
        String marker = "\"" + key + "\",";
        int idx = response.indexOf(marker);
        if (idx < 0) return null;
        int start = idx + marker.length();
        int end = start;
        while (end < response.length() && response.charAt(end) != '\r' && response.charAt(end) != '\n') {
            end++;
        }
        String value = response.substring(start, end).trim();
        return value.isEmpty() ? null : value;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /**
     * Runs a blocking call on the modem I/O executor and delivers its result back on
     * the EDT.
     */
    private void runAsync(String label, java.util.concurrent.Callable<String> action,
                          java.util.function.Consumer<String> onResult) {
        // When not connected, the callback runs at once on the calling thread with "(not
        // connected)". Otherwise a thrown error becomes "ERROR: message". Unlike
        // runModemCommand(), nothing is logged and no re-poll follows.
        if (!connected) {
            onResult.accept("(not connected)");
            return;
        }
        ioExecutor.submit(() -> {
            String result;
            try {
                result = action.call();
            } catch (Exception e) {
                result = "ERROR: " + e.getMessage();
            }
            String finalResult = result;
            SwingUtilities.invokeLater(() -> onResult.accept(finalResult));
        });
    }

    public void reattach() {
        // Failover is held for 45 s while the module detaches and attaches again.
        runWithFailoverHold("Re-attach", modem::reattach, 45);
    }

    /**
     * Unlike runRebootCommand(), this does not check connected, close the port or start the
     * watcher. An error from the client is logged, and polling stays stopped.
     */
    public void reboot() {
        // Stop polling and hold failover while the module restarts, then issue the reboot.
        stopPolling();
        simFailover.holdFor(120);
        ioExecutor.submit(() -> {
            try {
                String r = modem.reboot();
                SwingUtilities.invokeLater(() -> log("Reboot → " + oneLine(r)));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> log("Reboot error: " + e.getMessage()));
            }
        });
    }

    /**
     * Changes the host serial baud at runtime via {@code AT+IPR=<baud>}, then drops
     * the link and reconnects at the new rate (falling back to 115200 if opening at
     * that rate fails). Operates on the currently-open COM port.
     */
    public void changeBaud(int newBaud) {
        // While disconnected, only the combo is updated, and only for a rate in its list. Failover
        // is held for 45 s before the live switch.
        if (!connected) {
            baudCombo.setSelectedItem(newBaud);
            log("Baud " + newBaud + " will be used on next connect.");
            return;
        }
        simFailover.holdFor(45);
        ioExecutor.submit(() -> {
            try {
                // The modem is told the new rate while the port is still open at the old one. The
                // port is then closed and reopened at the new rate.
                String r = modem.setBaudRate(newBaud);
                String port = modem.getPortName();
                SwingUtilities.invokeLater(() ->
                        log("AT+IPR=" + newBaud + " → " + oneLine(r) + "; reconnecting…"));
                modem.closePort();
                Thread.sleep(400);
                int applied = newBaud;
                // If 921600 is rejected when reopening, the port is reopened at 115200 and the
                // combo shows 115200. If that open also throws, the outer catch marks the link
                // down.
                try {
                    modem.openPort(port, newBaud);
                } catch (Exception e) {
                    applied = 115200;
                    modem.openPort(port, applied);   // rate rejected; stay usable
                }
                connected = true;
                final int fApplied = applied;
                SwingUtilities.invokeLater(() -> {
                    baudCombo.setSelectedItem(fApplied);
                    updateConnectionUi(true);
                    log("Reconnected at " + fApplied + " baud.");
                });
                poll();
            } catch (Exception e) {
                connected = false;
                SwingUtilities.invokeLater(() -> {
                    updateConnectionUi(false);
                    log("Baud change failed: " + e.getMessage());
                });
            }
        });
    }

    /**
     * The raw command is sent as given. Its reply, or "ERROR: message", reaches the callback on
     * the EDT. When not connected, the callback runs at once on the caller's thread.
     */
    public void sendAt(String command, java.util.function.Consumer<String> onResult) {
        if (!connected) {
            onResult.accept("(not connected)");
            return;
        }
        ioExecutor.submit(() -> {
            String result;
            try {
                result = modem.sendRaw(command);
            } catch (Exception e) {
                result = "ERROR: " + e.getMessage();
            }
            String finalResult = result;
            SwingUtilities.invokeLater(() -> onResult.accept(finalResult));
        });
    }

    // ── SMS ───────────────────────────────────────────────────────────────────
    public void listSms(java.util.function.Consumer<java.util.List<ModemClient.SmsMessage>> onResult) {
        // Returns an empty list both when not connected and on error. Only the error case is also
        // logged.
        if (!connected) {
            onResult.accept(java.util.Collections.emptyList());
            return;
        }
        ioExecutor.submit(() -> {
            java.util.List<ModemClient.SmsMessage> result;
            try {
                result = modem.readSms();
            } catch (Exception e) {
                result = java.util.Collections.emptyList();
                SwingUtilities.invokeLater(() -> log("SMS list error: " + e.getMessage()));
            }
            java.util.List<ModemClient.SmsMessage> finalResult = result;
            SwingUtilities.invokeLater(() -> onResult.accept(finalResult));
        });
    }

    public void sendSms(String to, String body,
                        java.util.function.Consumer<String> onResult) {
        // The reply goes to the callback and is also logged as a single line, so multi-line
        // replies stay on one log row.
        if (!connected) {
            onResult.accept("(not connected)");
            return;
        }
        ioExecutor.submit(() -> {
            String result;
            try {
                result = modem.sendSms(to, body);
            } catch (Exception e) {
                result = "ERROR: " + e.getMessage();
            }
            String finalResult = result;
            SwingUtilities.invokeLater(() -> {
                onResult.accept(finalResult);
                log("SMS send → " + oneLine(finalResult));
            });
        });
    }

    public void deleteAllSms(Runnable onDone) {
        // When not connected this returns without calling onDone. Otherwise onDone runs on the EDT
        // after either success or failure.
        if (!connected) return;
        ioExecutor.submit(() -> {
            try {
                String r = modem.deleteAllSms();
                SwingUtilities.invokeLater(() -> log("Delete all SMS → " + oneLine(r)));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> log("SMS delete error: " + e.getMessage()));
            }
            SwingUtilities.invokeLater(onDone);
        });
    }

    /**
     * Runs a modem command on the modem I/O executor, logs the reply, then re-polls.
     */
    private void runModemCommand(String label, java.util.concurrent.Callable<String> action) {
        // After success the re-poll runs in the same I/O task, so the panels show the effect of
        // the command. A failed command is logged and not re-polled.
        if (!connected) {
            log("(not connected)");
            return;
        }
        ioExecutor.submit(() -> {
            try {
                String r = action.call();
                SwingUtilities.invokeLater(() -> log(label + " → " + oneLine(r)));
                poll();
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> log(label + " error: " + e.getMessage()));
            }
        });
    }

    /**
     * Runs a command that reboots the module, then closes the port and starts the
     * reconnect watcher.
     */
    private void runRebootCommand(String label, java.util.concurrent.Callable<String> action,
                                  int holdSec) {
        // The watcher is started from the I/O thread after the port closes. With auto-reconnect
        // off, scheduleReconnect() does nothing and the indicator stays on "Module rebooting".
        if (!connected) {
            log("(not connected)");
            return;
        }
        // Polling stops and failover is held before the command is queued, so no tick hits the
        // rebooting port.
        stopPolling();
        simFailover.holdFor(holdSec);
        ioExecutor.submit(() -> {
            try {
                String r = action.call();
                modem.closePort();                       // module is rebooting
                connected = false;
                SwingUtilities.invokeLater(() -> {
                    updateConnectionUi(false);
                    statusIndicator.setState(StatusIndicator.State.BUSY, "Module rebooting");
                    log(label + " -> " + oneLine(r) + "; waiting for AT port...");
                });
                scheduleReconnect();
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> log(label + " error: " + e.getMessage()));
            }
        });
    }

    /**
     * Like {@link #runModemCommand} but first holds automatic SIM failover for
     * {@code holdSec} seconds — for commands that drop the link (reattach, usbnet,
     * mode change).
     */
    private void runWithFailoverHold(String label, java.util.concurrent.Callable<String> action,
                                  int holdSec) {
        // The hold is applied even when runModemCommand() then refuses because the port is not
        // connected.
        simFailover.holdFor(holdSec);
        runModemCommand(label, action);
    }

    /**
     * "\r\nOK\r\n" becomes "OK". A 200-character reply keeps its first 120 characters followed by
     * "…".
     */
    private static String oneLine(String s) {
        if (s == null) return "";
        String t = s.replace("\r", " ").replace("\n", " ").trim();
        return t.length() > 120 ? t.substring(0, 120) + "…" : t;
    }

    /**
     * Callable from any thread because the append is posted to the EDT. The timestamp is taken
     * when the append runs on the EDT, without nanoseconds, giving for example [14:05:09].
     */
    public void log(String message) {
        SwingUtilities.invokeLater(() -> {
            logArea.append("[" + java.time.LocalTime.now().withNano(0) + "] " + message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    private void onWindowClose() {
        try {
            // Bounds are saved only when not maximized, so the stored bounds stay the normal size
            // and the maximized flag is kept separately.
            if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                Preferences2.putBoolean("ui.win.max", true);
            } else {
                Preferences2.putBoolean("ui.win.max", false);
                Preferences2.saveWindowBounds(getBounds());
            }
            stopPolling();
            cancelReconnect();
            CsvWriter writer = csvLogger;
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                    // best-effort on shutdown
                }
            }
            ioExecutor.submit(modem::closePort);
        } finally {
            // The finally block makes sure the window is disposed and the JVM exits even if saving
            // preferences or closing the CSV writer throws.
            dispose();
            System.exit(0);
        }
    }

    /** Wraps a tab's content so it tracks the viewport width (no horizontal scroll). */
    private static final class ScrollWrapper extends JPanel implements javax.swing.Scrollable {
        /**
         * Wraps the content in a BorderLayout CENTER, so the tab content fills the width the
         * viewport gives it.
         */
        ScrollWrapper(JComponent content) {
            super(new BorderLayout());
            setOpaque(false);
            add(content, BorderLayout.CENTER);
        }

        @Override
        public java.awt.Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
            // Page steps scroll the visible height minus 32 px, but never less than 64 px. A 600
            // px view moves by 568 px, and an 80 px view moves by 64 px.
            return orientation == javax.swing.SwingConstants.VERTICAL ? Math.max(64, visibleRect.height - 32) : 64;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width sizes the content to the visible width. Not tracking the
            // height leaves vertical scrolling to the scroll pane.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    /**
     * Renders each COM port with a role hint so the user picks the AT port, not the
     * diagnostics (DM) or NMEA-stream port — and star-marks the smart default.
     */
    private class PortRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // The superclass call resets the text, colours and font from the list each time, so
            // bold from a starred row does not carry over to the next row that reuses this
            // renderer.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof SerialModem.PortInfo info) {
                String d = info.description() == null ? "" : info.description().toLowerCase();
                // Matched by portName rather than by object, because refreshPorts() and
                // listPorts() can produce new PortInfo objects for the same port.
                boolean isDefault = defaultPort != null && info.portName().equals(defaultPort.portName());
                String role;
                // "at port" is checked before "modem", so a description with both words gets the
                // recommended hint. Unstarred rows get five spaces in place of the star.
                if (d.contains("at port")) role = " — recommended";
                else if (d.contains("modem")) role = " — AT/PPP";
                else if (d.contains("dm port") || d.contains("diag")) role = " — diagnostics (no AT)";
                else if (d.contains("nmea")) role = " — GPS stream (no AT)";
                else role = "";
                setText((isDefault ? "\u2605 " : "     ") + info + role);
                if (isDefault) setFont(getFont().deriveFont(Font.BOLD));
            }
            return this;
        }
    }

    /**
     * Small dot-and-text connection status indicator for the toolbar.
     */
    static final class StatusIndicator extends JComponent {
        private String text = "Disconnected";

        StatusIndicator() {
            setFont(HpUI.font(Font.BOLD, 12f));
            // Fixed preferred width of 220 px. Longer status text is clipped at the component
            // edge.
            setPreferredSize(new Dimension(220, 24));
        }

        /**
         * OFF has no case of its own and falls through to the faint text colour.
         */
        private Color stateColor() {
            return switch (state) {
                case OK -> HpUI.ACCENT;
                case BUSY -> HpUI.HP_WARN;
                case ERROR -> HpUI.HP_ALARM;
                default -> HpUI.HP_TEXT_FAINT;
            };
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics, disposed at the end, so the antialiasing hint does
            // not leak into other painting.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // A 9 px dot at x=2 is centred vertically. The text starts at x=16 with its baseline
            // at cy + ascent/2 - 1; a height of 24 and an ascent of 12 give a baseline of 17.
            int cy = getHeight() / 2;
            float r = 9f;
            g2.setColor(stateColor());
            g2.fill(new Ellipse2D.Float(2, cy - r / 2f, r, r));
            g2.setColor(HpUI.HP_TEXT_SECONDARY);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            g2.drawString(text == null ? "" : text, 16, cy + fm.getAscent() / 2 - 1);
            g2.dispose();
        }

        enum State {OFF, BUSY, OK, ERROR}

        private State state = State.OFF;

        /**
         * Every call in the window is made on the EDT. repaint() only schedules the redraw.
         */
        void setState(State state, String text) {
            this.state = state;
            this.text = text;
            repaint();
        }
    }
}
