package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Antenna health view — renders the per-antenna receive-chain readings (RSRP/RSRQ/SINR for up to
 * four receive paths).
 *
 * <p>LTE low bands run 2&times;2 MIMO &mdash; two Rx chains &mdash; so branches without a reading
 * are shown as "not in use", which is <b>normal, not a fault</b>. "Antenna issue" is judged
 * <i>relatively</i>: among the <u>active</u> branches, one markedly weaker than the strongest (or at
 * the usable floor) is flagged.
 */
@SuppressWarnings("serial")
public class AntennaPanel extends JPanel {

    /** {@link MeterBar} scale for cellular RSRP (-125..-60); {@code <=-125} is the dead zone. */
    private static final double RSRP_MIN = -125, RSRP_MAX = -60, RSRP_DANGER = -110, RSRP_WARN = -95;
    /** Friendly antenna names. */
    private static final String[] ANTENNA_LABELS = {
            "ANT0 · Primary (PRx)", "ANT1 · Diversity (DRx)", "ANT2 · MIMO (Rx2)", "ANT3 · MIMO (Rx3)"};
    /** Dominance threshold: an active antenna this far below the strongest is "weaker than the rest". */
    private static final int WEAK_DELTA = 12;

    /**
     * Index 0..3 in all per-branch arrays matches ANTENNA_LABELS and the order of d.antennaRsrp.
     */
    private final MeterBar[] antennaBars = new MeterBar[4];
    /** Per-branch {@code RSRQ x dB      SINR y dB} text and the branch state note. */
    private final JLabel[] rsrqLabels = new JLabel[4];
    private final JLabel[] stateLabels = new JLabel[4];
    private final JLabel headline = new JLabel("—");
    /** "Measured on … receive paths." Blank when unknown. */
    private final JLabel footnote = UiStyles.mutedLabel(" ");

    public AntennaPanel() {
        super(new BorderLayout(12, 12));
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        JPanel rows = new JPanel(new GridBagLayout());
        rows.setOpaque(false);
        GridBagConstraints rc = new GridBagConstraints();
        rc.insets = new Insets(8, 6, 8, 14);
        rc.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < 4; i++) {
            antennaBars[i] = new MeterBar(ANTENNA_LABELS[i], "dBm", RSRP_MIN, RSRP_MAX, RSRP_DANGER, RSRP_WARN);
            antennaBars[i].setPreferredSize(new Dimension(360, 56));

            // Row = meter bar, RSRQ/SINR values, branch state (flags an inactive branch).
            rsrqLabels[i] = UiStyles.mutedLabel(" ");
            stateLabels[i] = new JLabel("—");
            stateLabels[i].setFont(stateLabels[i].getFont().deriveFont(Font.BOLD));

            rc.gridx = 0; rc.gridy = i; rc.fill = GridBagConstraints.HORIZONTAL;
            // Only the bar column takes extra width. The text columns keep their preferred size.
            rc.weightx = 1; rows.add(antennaBars[i], rc);
            rc.gridx = 1; rc.fill = GridBagConstraints.NONE; rc.weightx = 0; rows.add(rsrqLabels[i], rc);
            rc.gridx = 2; rows.add(stateLabels[i], rc);
        }

        headline.setFont(headline.getFont().deriveFont(Font.BOLD, 15f));

        JPanel health = new JPanel(new BorderLayout(0, 4));
        health.setOpaque(false);
        health.add(headline, BorderLayout.NORTH);
        health.add(footnote, BorderLayout.SOUTH);

        // Panel-level explainer.
        JLabel note = UiStyles.mutedLabel("<html>Per-antenna RSRP / RSRQ / SINR (AT+QRSRP / QRSRQ / QSINR). "
                + "Branches marked <i>not in use</i> are normal — LTE low bands run 2×2 MIMO (two Rx chains); "
                + "all four activate on 4×4-capable bands or 5G NR. Among the <b>active</b> branches, one much "
                + "weaker than the rest suggests a loose or poorly-placed antenna. Needs an active cellular signal.</html>");

        // Group the per-antenna list and the summary into named cards for readability.
        JComponent receiveCard = UiStyles.card("Receive Antennas — 4×4 MIMO branches", rows);
        JComponent healthCard  = UiStyles.card("Antenna health", health);
        receiveCard.setAlignmentX(LEFT_ALIGNMENT);
        healthCard.setAlignmentX(LEFT_ALIGNMENT);
        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.add(receiveCard);
        stack.add(Box.createVerticalStrut(12));
        stack.add(healthCard);

        add(stack, BorderLayout.NORTH);
        add(note, BorderLayout.SOUTH);
    }

    /** Refresh all four antenna bars, the per-branch RSRQ/SINR rows and the active/inactive health summary from {@code d}. */
    public void update(DeviceStatus d) {
        Integer[] v = d.antennaRsrp;
        // Baseline = strongest ACTIVE branch RSRP, so "weaker than the strongest" compares like with like.
        Integer max = null; int active = 0;
        // Counts non-null entries over the whole array, including any beyond index 3. The headline
        // still says "of 4".
        if (v != null) for (Integer x : v) if (x != null) { active++; if (max == null || x > max) max = x; }

        int weak = 0, weakRel = 0;
        for (int i = 0; i < 4; i++) {
            // A shorter or null array leaves the remaining rows shown as not in use.
            Integer x = (v != null && i < v.length) ? v[i] : null;
            Color tone; String label;
            if (x == null) {
                tone = UiStyles.faintTextColor();   // inactive branch — not a fault on LTE low bands
                label = "not in use (this band)";
            } else if (x <= -125) {                 // dead-zone floor
                tone = UiStyles.alarmColor(); label = "very weak — check antenna"; weak++;
            } else if (max != null && (max - x) >= WEAK_DELTA) {
                tone = UiStyles.warnColor(); label = "weaker than the strongest"; weakRel++;
            } else {
                tone = UiStyles.accentColor(); label = "OK";
            }
            antennaBars[i].setValueWithColor(x == null ? null : (double) x, tone);
            stateLabels[i].setText(label); stateLabels[i].setForeground(tone);

            // RSRQ prints as given. SINR goes through fmtDb.
            String rq = (d.antennaRsrq != null && i < d.antennaRsrq.length && d.antennaRsrq[i] != null) ? d.antennaRsrq[i] + " dB" : "—";
            String so = (d.antennaSinr != null && i < d.antennaSinr.length && d.antennaSinr[i] != null) ? fmtDb(d.antennaSinr[i]) + " dB" : "—";
            rsrqLabels[i].setText("RSRQ " + rq + "      SINR " + so);
        }
        // Receive-path description; blank when unknown.
        footnote.setText((d.antennaRat != null && !d.antennaRat.isBlank())
                ? "Measured on " + d.antennaRat + " receive paths." : " ");

        // The bars and rows are already refreshed above, so they show the inactive state even when
        // this returns early.
        if (active == 0) {
            headline.setText("No per-antenna data — needs an active cellular signal (SIM + coverage).");
            headline.setForeground(UiStyles.faintTextColor());
            return;
        }
        String mimo = active + " of 4 receive chains active";
        String cap = (active < 4) ? " — normal on LTE low bands (2×2 MIMO); all four activate on 4×4 bands / 5G NR." : " — full 4×4 MIMO.";
        // A branch at the floor outranks a relatively weak one in the headline.
        if (weak > 0) {
            headline.setText("✖ " + mimo + cap + "  An active branch has no signal — check that antenna.");
            headline.setForeground(UiStyles.alarmColor());
        } else if (weakRel > 0) {
            headline.setText("▲ " + mimo + cap + "  One active branch is much weaker — reseat that antenna.");
            headline.setForeground(UiStyles.warnColor());
        } else {
            headline.setText("✔ " + mimo + cap + "  Active branches balanced.");
            headline.setForeground(UiStyles.accentColor());
        }
    }

    /** Whole dB prints WITHOUT a trailing ".0"; fractional values keep one place. */
    private static String fmtDb(double v) {
        // -3.0 prints "-3" and 12.46 prints "12.5". String.format uses the default locale, so the
        // decimal separator can be a comma.
        return (v == Math.rint(v)) ? Long.toString((long) v) : String.format("%.1f", v);
    }
}
