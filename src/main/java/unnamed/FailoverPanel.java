/*
 * Builds a settings screen for dual-SIM failover and keeps its widgets, a persisted key-value
 * store and a SimFailover object in step. The constructor seeds every widget from Preferences2
 * through loadSettings, then attaches listeners so each later edit runs saveSettings, which copies
 * all values into the SimFailover fields and writes them back under the failover.* keys. Two
 * buttons ask the modem controller to switch slots using that state. refresh is called from
 * outside with a DeviceStatus to redraw the active-slot line, the health label and the event log.
 * Loading runs before the listeners are attached, so seeding the widgets fires none of them.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * Dual-SIM/carrier failover: which slot is the main SIM and which carrier belongs to
 * each, the failover policy (Auto-return / Sticky), the thresholds, the live state,
 * and a log of failover events.
 */
public class FailoverPanel extends JPanel {

    /**
     * May be null; the slot-switch buttons then ignore clicks.
     */
    private final ModemController modem;
    /**
     * Taken from the modem controller when there is one; saveSettings writes its public fields,
     * and refresh reads its log, slot roles and enabled flag.
     */
    private final SimFailover failoverState;

    /**
     * Both boxes are editable, so a carrier typed by hand is saved as-is after trimming.
     */
    private final JComboBox<String> carrier1Box = buildCarrierBox();
    private final JComboBox<String> carrier2Box = buildCarrierBox();

    /**
     * Index 0 stands for slot 1 and index 1 for slot 2; loadSettings and saveSettings convert
     * between index and slot number.
     */
    private final JComboBox<String> mainSlotBox = new JComboBox<>(new String[]{"Slot 1", "Slot 2"});
    private final JRadioButton preferMainButton = new JRadioButton("Prefer main — auto-return to main when it recovers");
    private final JRadioButton stickyButton = new JRadioButton("Sticky — stay on the current SIM until it fails, then switch");
    private final JCheckBox enableFailoverCheck = new JCheckBox("Enable automatic failover");
    /**
     * These ranges bound what can be saved: 1 to 20 bad polls, 10 to 300 seconds in steps of 5,
     * and 1 to 120 minutes. The initial values match the defaults loadSettings falls back to.
     */
    private final JSpinner badThresholdSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 20, 1));
    private final JSpinner graceSecSpinner = new JSpinner(new SpinnerNumberModel(40, 10, 300, 5));
    private final JSpinner probeMinSpinner = new JSpinner(new SpinnerNumberModel(5, 1, 120, 1));

    private final JLabel activeSlotLabel = boldLabel("—");
    private final JLabel failoverStatusLabel = boldLabel(" ");
    private final JTextArea logArea = new JTextArea(7, 50);

    private boolean updatingSettings = false;   // set while loading so widget changes aren't saved

    public FailoverPanel(ModemController modem) {
        super(new BorderLayout(12, 12));
        this.modem = modem;
        // Without a controller, a fresh SimFailover still gives saveSettings something to write
        // and refresh something to read.
        this.failoverState = modem != null ? modem.getSimFailover() : new SimFailover();
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        // The group makes the two policy buttons mutually exclusive; loadSettings then selects
        // exactly one of them.
        ButtonGroup policyGroup = new ButtonGroup();
        policyGroup.add(preferMainButton);
        policyGroup.add(stickyButton);
        preferMainButton.setOpaque(false);
        stickyButton.setOpaque(false);
        enableFailoverCheck.setOpaque(false);

        loadSettings();                          // seed widgets from the persisted store
        // Every widget shares one listener pair that rewrites all settings, so any single change
        // re-saves the full set of keys.
        ActionListener persist = e -> saveSettings();
        ChangeListener persistCh = e -> saveSettings();
        carrier1Box.addActionListener(persist);
        carrier2Box.addActionListener(persist);
        mainSlotBox.addActionListener(persist);
        preferMainButton.addActionListener(persist);
        stickyButton.addActionListener(persist);
        enableFailoverCheck.addActionListener(persist);
        badThresholdSpinner.addChangeListener(persistCh);
        graceSecSpinner.addChangeListener(persistCh);
        probeMinSpinner.addChangeListener(persistCh);

        JPanel sections = new JPanel();
        sections.setOpaque(false);
        sections.setLayout(new BoxLayout(sections, BoxLayout.Y_AXIS));
        // Each section gets a 12-pixel gap below it, including the last one.
        for (JComponent section : new JComponent[]{buildSlotPanel(), buildPolicyPanel(), buildLogPanel()}) {
            section.setAlignmentX(LEFT_ALIGNMENT);
            sections.add(section);
            sections.add(Box.createVerticalStrut(12));
        }

        JComponent hint = UiStyles.htmlLabel(
                "This module is <b>single-standby</b> dual-SIM — only one SIM is active at a time. "
                        + "Failover switches the active slot (AT+QUIMSLOT) and re-registers, which briefly "
                        + "drops the connection. “Prefer main” must periodically <i>probe</i> the main SIM "
                        + "(a brief switch) to detect recovery; “Sticky” only switches when the current SIM "
                        + "fails. The matching carrier APN is applied automatically on each switch.");
        add(sections, BorderLayout.NORTH);
        add(hint, BorderLayout.SOUTH);
    }

    /** Editable combo listing the saved APN profile names plus the default carriers. */
    private static JComboBox<String> buildCarrierBox() {
        // Saved APN profile names come first; the three built-in names are appended only when
        // absent, so a profile with the same name is not listed twice.
        java.util.List<String> items = new java.util.ArrayList<>(ApnProfileStore.names());
        for (String s : new String[]{"Alfa", "touch", "Other"}) {
            if (!items.contains(s)) items.add(s);
        }
        JComboBox<String> box = new JComboBox<>(items.toArray(new String[0]));
        box.setEditable(true);
        return box;
    }

    private static JLabel boldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    private JComponent buildSlotPanel() {
        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(5, 6, 5, 12);

        gc.gridx = 0; gc.gridy = 0; body.add(UiStyles.mutedLabel("Slot 1 carrier:"), gc);
        gc.gridx = 1; body.add(carrier1Box, gc);
        gc.gridx = 2; body.add(UiStyles.mutedLabel("Slot 2 carrier:"), gc);
        gc.gridx = 3; body.add(carrier2Box, gc);

        // The active-slot line spans all four columns on its own row, with a larger top inset to
        // set it apart from the carrier pickers.
        gc.gridx = 0; gc.gridy = 1; gc.gridwidth = 4; gc.insets = new Insets(12, 6, 4, 12);
        body.add(activeSlotLabel, gc);

        return UiStyles.card("SIM slots & carriers", body);
    }

    private JComponent buildPolicyPanel() {
        JPanel body = new JPanel(new GridBagLayout());
        body.setOpaque(false);
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(4, 6, 4, 12);
        int row = 0;

        gc.gridx = 0; gc.gridy = row; body.add(UiStyles.mutedLabel("Main SIM:"), gc);
        gc.gridx = 1; body.add(mainSlotBox, gc);
        JButton useMainButton = new JButton("Use main now");
        // Reads mainSlot at click time, so it follows the most recently saved choice.
        useMainButton.addActionListener(e -> { if (modem != null) modem.switchSlot(failoverState.mainSlot); });
        gc.gridx = 2; body.add(useMainButton, gc);
        JButton useFallbackButton = new JButton("Use fallback now");
        // The target slot comes from the failover state rather than from the combo box directly.
        useFallbackButton.addActionListener(e -> { if (modem != null) modem.switchSlot(failoverState.otherSlot()); });
        gc.gridx = 3; body.add(useFallbackButton, gc);
        row++;

        // gridwidth stays 4 for every following row, so each remaining control spans the full
        // width.
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 4; body.add(preferMainButton, gc);
        row++;
        gc.gridy = row; body.add(stickyButton, gc);
        row++;

        gc.gridy = row; gc.insets = new Insets(8, 4, 4, 12); body.add(enableFailoverCheck, gc);
        row++;

        // The three spinners share one left-aligned row, with their unit text as separate labels
        // between them.
        JPanel thresholds = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        thresholds.setOpaque(false);
        thresholds.add(UiStyles.mutedLabel("Switch after"));
        thresholds.add(badThresholdSpinner);
        thresholds.add(UiStyles.mutedLabel("bad polls   ·   settle"));
        thresholds.add(graceSecSpinner);
        thresholds.add(UiStyles.mutedLabel("s   ·   probe main every"));
        thresholds.add(probeMinSpinner);
        thresholds.add(UiStyles.mutedLabel("min"));
        gc.gridy = row; gc.insets = new Insets(6, 4, 4, 12); body.add(thresholds, gc);

        return UiStyles.card("Failover policy", body);
    }

    private JComponent buildLogPanel() {
        failoverStatusLabel.setFont(failoverStatusLabel.getFont().deriveFont(Font.BOLD, 13f));
        logArea.setEditable(false);
        logArea.setFont(UiStyles.monospaceFont(12f));
        JButton clearLogButton = new JButton("Clear log");
        // Clears the shared log as well as the text area; otherwise the next refresh would redraw
        // the old entries from recentLog.
        clearLogButton.addActionListener(e -> {
            failoverState.clearLog();
            logArea.setText("");
        });

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.add(failoverStatusLabel, BorderLayout.CENTER);
        top.add(clearLogButton, BorderLayout.EAST);

        JPanel body = new JPanel(new BorderLayout(0, 6));
        body.setOpaque(false);
        body.add(top, BorderLayout.NORTH);
        body.add(new JScrollPane(logArea), BorderLayout.CENTER);

        return UiStyles.card("Status & failover log", body);
    }

    /** Seeds the widgets from the persisted store (call once, before listeners attach). */
    private void loadSettings() {
        // While the flag is set, any saveSettings call returns at once.
        updatingSettings = true;
        carrier1Box.setSelectedItem(Preferences2.getString("failover.carrier1", "Alfa"));
        carrier2Box.setSelectedItem(Preferences2.getString("failover.carrier2", "touch"));
        // A stored 2 selects index 1; any other stored number, including the default 1, selects
        // slot 1.
        mainSlotBox.setSelectedIndex(Preferences2.getInt("failover.mainSlot", 1) == 2 ? 1 : 0);
        // Only the exact string STICKY selects the sticky policy; a missing or unrecognised value
        // falls back to prefer-main.
        boolean sticky = "STICKY".equals(Preferences2.getString("failover.policy", "AUTO_RETURN"));
        stickyButton.setSelected(sticky);
        preferMainButton.setSelected(!sticky);
        enableFailoverCheck.setSelected(Preferences2.getBoolean("failover.enabled", false));
        badThresholdSpinner.setValue(Preferences2.getInt("failover.badThreshold", 3));
        graceSecSpinner.setValue(Preferences2.getInt("failover.graceSec", 40));
        probeMinSpinner.setValue(Preferences2.getInt("failover.probeMin", 5));
        updatingSettings = false;
        // Runs after the flag is cleared so it is not skipped; it also writes the loaded values,
        // defaults included, back to the store.
        saveSettings();                          // push the loaded values into failoverState
    }

    /** Writes the widgets to the store and pushes them into the live failover state. */
    private void saveSettings() {
        // Returns early while loadSettings is seeding the widgets.
        if (updatingSettings) return;
        // Converts the combo index back to a slot number: index 1 gives 2, index 0 gives 1.
        int mainSlot = mainSlotBox.getSelectedIndex() == 1 ? 2 : 1;
        // String.valueOf turns a null selection into the text "null" instead of throwing, before
        // trimming.
        String c1 = String.valueOf(carrier1Box.getSelectedItem()).trim();
        String c2 = String.valueOf(carrier2Box.getSelectedItem()).trim();
        SimFailover.FailoverMode policy = stickyButton.isSelected()
                ? SimFailover.FailoverMode.STICKY : SimFailover.FailoverMode.AUTO_RETURN;

        // mainSlot is also the slot "Use main now" switches to.
        failoverState.mainSlot = mainSlot;
        failoverState.primaryLabel = c1;
        failoverState.fallbackLabel = c2;
        failoverState.mode = policy;
        failoverState.enabled = enableFailoverCheck.isSelected();
        // The spinner models were built from int values, so they hold Integer and these casts
        // match.
        failoverState.failThreshold = (Integer) badThresholdSpinner.getValue();
        failoverState.cooldownSeconds = (Integer) graceSecSpinner.getValue();
        failoverState.returnIntervalMinutes = (Integer) probeMinSpinner.getValue();

        // Store keys keep their own names: badThreshold, graceSec and probeMin hold failThreshold,
        // cooldownSeconds and returnIntervalMinutes.
        Preferences2.putInt("failover.mainSlot", mainSlot);
        Preferences2.putString("failover.carrier1", c1);
        Preferences2.putString("failover.carrier2", c2);
        Preferences2.putString("failover.policy", policy.name());
        Preferences2.putBoolean("failover.enabled", enableFailoverCheck.isSelected());
        Preferences2.putInt("failover.badThreshold", failoverState.failThreshold);
        Preferences2.putInt("failover.graceSec", failoverState.cooldownSeconds);
        Preferences2.putInt("failover.probeMin", failoverState.returnIntervalMinutes);

        // The probe interval only applies to prefer-main, so the spinner is greyed out under
        // Sticky; its value is still kept and saved.
        probeMinSpinner.setEnabled(policy == SimFailover.FailoverMode.AUTO_RETURN);
    }

    /** Refreshes labels and the log from the live state. */
    public void refresh(DeviceStatus status) {
        // simSlot may be null when no slot is reported; the line then shows a dash and no carrier
        // name.
        Integer currentSlot = status.simSlot;
        String role = failoverState.slotRole(currentSlot);
        String label = currentSlot == null ? "" : failoverState.slotLabel(currentSlot);

        // A null or blank operator name is shown as a dash.
        String registration = status.operatorName == null || status.operatorName.isBlank()
                ? "—" : status.operatorName;
        boolean healthy = SimFailover.isHealthy(status);

        activeSlotLabel.setText("Active: " + (currentSlot == null ? "—" : "Slot " + currentSlot)
                + (label.isBlank() ? "" : " (" + label + ")") + "   ·   role: " + role
                + "   ·   operator: " + registration);

        failoverStatusLabel.setText((this.failoverState.enabled ? "Failover ON" : "Failover off")
                + "   ·   current SIM: " + (healthy ? "healthy" : "not registered")
                + "   ·   SIM: " + UiStyles.orDash(status.simState));
        // Muted whenever failover is off, whatever the health; otherwise accent when healthy and
        // warning when not.
        failoverStatusLabel.setForeground(!this.failoverState.enabled ? UiStyles.mutedTextColor()
                : healthy ? UiStyles.accentColor() : UiStyles.warnColor());

        java.util.List<String> log = this.failoverState.recentLog();
        StringBuilder buf = new StringBuilder();
        for (String line : log) buf.append(line).append('\n');
        // The area is replaced only when the log text differs, so an unchanged log does not reset
        // the text and caret on every refresh; after a change the caret moves to the end so the
        // newest line is in view.
        if (!buf.toString().equals(logArea.getText())) {
            logArea.setText(buf.toString());
            logArea.setCaretPosition(logArea.getDocument().getLength());
        }
    }
}
