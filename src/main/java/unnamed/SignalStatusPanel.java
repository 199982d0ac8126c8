/*
 * Shows the modem's latest status as a read-only dashboard, redrawn by each call to update with a
 * parsed DeviceStatus. update fills the headline cards, registration line, four gauges and footer
 * from the status fields, and hands voltage, temperature and carrier count to updatePower. A SIM
 * banner above the cards appears only for absent, failed or PIN/PUK-locked states. The only state
 * carried between calls is the lowest supply voltage seen, which keeps a power warning in place
 * after a brief dip.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.time.LocalTime;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dashboard of the modem's status: Operator, Technology, Band/Channel and Data IP at the top,
 * the four reception gauges (RSRP, RSRQ, SINR, RSSI) in a grid, plus registration,
 * power/performance and serving-cell details.
 */
public class SignalStatusPanel extends JPanel {

    private final JLabel operatorLabel = UiStyles.bigLabel("—");
    private final JLabel technologyLabel = UiStyles.bigLabel("—");
    private final JLabel bandLabel = UiStyles.bigLabel("—");
    private final JLabel dataIpLabel = UiStyles.bigLabel("—");

    private final JLabel registrationLabel = new JLabel("—");

    private final JLabel footerLabel = UiStyles.mutedLabel(" ");
    private final JLabel simAlertLabel = new JLabel(" ");

    private final MeterBar rsrpGauge = new MeterBar("RSRP", "dBm", -120.0, -70.0, -110.0, -95.0);
    private final MeterBar rsrqGauge = new MeterBar("RSRQ", "dB", -20.0, -3.0, -15.0, -10.0);
    private final MeterBar sinrGauge = new MeterBar("SINR", "dB", -5.0, 30.0, 0.0, 13.0);
    private final MeterBar rssiGauge = new MeterBar("RSSI (CSQ)", "dBm", -113.0, -51.0, -95.0, -75.0);

    // Power & performance (supply voltage, temperature and carrier count)
    private final JLabel powerStatusLabel = new JLabel("—");
    private final JLabel supplyLabel = new JLabel("Supply: —");
    private final JLabel tempLabel = new JLabel("Temp: —");
    private final JLabel carriersLabel = new JLabel("Carriers: —");
    /**
     * Starts at Double.MAX_VALUE to mark that no reading has arrived yet; it can only decrease and
     * is never reset while the panel exists.
     */
    private double minSupplyVolts = Double.MAX_VALUE;

    public SignalStatusPanel() {
        super(new BorderLayout(12, 12));
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        // Four equal-width headline cards sit in one row.
        JPanel metricsRow = new JPanel(new GridLayout(1, 4, 12, 12));
        metricsRow.add(UiStyles.card("Operator", wrapCentered(operatorLabel)));
        metricsRow.add(UiStyles.card("Technology", wrapCentered(technologyLabel)));
        metricsRow.add(UiStyles.card("Band / Channel", wrapCentered(bandLabel)));
        metricsRow.add(UiStyles.card("Data IP", wrapCentered(dataIpLabel)));

        // Two-by-two grid: RSRP and RSRQ on top, SINR and RSSI below.
        JPanel gaugesGrid = new JPanel(new GridLayout(2, 2, 16, 16));
        gaugesGrid.add(rsrpGauge);
        gaugesGrid.add(rsrqGauge);
        gaugesGrid.add(sinrGauge);
        gaugesGrid.add(rssiGauge);

        JPanel statusRow = new JPanel(new GridLayout(1, 2, 12, 12));
        statusRow.setOpaque(false);
        statusRow.add(UiStyles.card("Registration", wrapCentered(registrationLabel)));
        statusRow.add(buildPowerSection());

        JComponent receptionCard = UiStyles.card("Reception", gaugesGrid);
        receptionCard.setAlignmentX(LEFT_ALIGNMENT);
        statusRow.setAlignmentX(LEFT_ALIGNMENT);
        JPanel contentBox = new JPanel();
        contentBox.setOpaque(false);
        contentBox.setLayout(new BoxLayout(contentBox, BoxLayout.Y_AXIS));
        contentBox.add(receptionCard);
        contentBox.add(Box.createVerticalStrut(12));
        contentBox.add(statusRow);

        // Placing the content at NORTH keeps it at its preferred height instead of stretching it
        // to fill the window.
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setOpaque(false);
        centerPanel.add(contentBox, BorderLayout.NORTH);

        // Warning banner for a missing or locked SIM, hidden until needed.
        simAlertLabel.setFont(simAlertLabel.getFont().deriveFont(Font.BOLD, 13f));
        simAlertLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 2));
        // Starts hidden; update decides its visibility and text on every call.
        simAlertLabel.setVisible(false);

        JPanel topPanel = new JPanel(new BorderLayout(0, 4));
        topPanel.setOpaque(false);
        topPanel.add(simAlertLabel, BorderLayout.NORTH);
        topPanel.add(metricsRow, BorderLayout.CENTER);

        add(topPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        add(footerLabel, BorderLayout.SOUTH);
    }

    /** Power & performance card: supply voltage, min-seen, temperature and carrier count. */
    private JComponent buildPowerSection() {
        powerStatusLabel.setFont(powerStatusLabel.getFont().deriveFont(Font.BOLD, 15f));
        // Zero rows gives a single column with one row per label.
        JPanel body = new JPanel(new GridLayout(0, 1, 0, 5));
        body.setOpaque(false);
        body.add(powerStatusLabel);
        body.add(supplyLabel);
        body.add(tempLabel);
        body.add(carriersLabel);
        return UiStyles.card("Power & Performance", body);
    }

    /** Wraps a value label in a transparent panel that fills its card. */
    private static JComponent wrapCentered(JComponent content) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setOpaque(false);
        wrapper.add(content, BorderLayout.CENTER);
        return wrapper;
    }

    /** Refreshes every value with the latest parsed status. */
    public void update(DeviceStatus status) {
        operatorLabel.setText(UiStyles.orDash(status.operatorName));
        // Falls back from networkTech to accessTech, then to a dash.
        technologyLabel.setText(status.networkTech != null ? status.networkTech
                : (status.accessTech != null ? status.accessTech : "—"));
        // Example: with a null band and channel 1300 the label reads a dash, a separator and 1300;
        // a missing channel leaves the band text alone.
        String band = status.band != null ? status.band : "—";
        if (status.channel != null) {
            band += "  ·  " + status.channel;
        }
        bandLabel.setText(band);
        dataIpLabel.setText(status.ipAddress != null && !status.ipAddress.isBlank()
                ? status.ipAddress : "—");

        // HTML markup lets the four states appear in bold inside a single label.
        registrationLabel.setText(String.format(
                "<html>LTE / EPS: <b>%s</b> &nbsp;&nbsp;|&nbsp;&nbsp; 5G&nbsp;NR: <b>%s</b>"
                        + " &nbsp;&nbsp;|&nbsp;&nbsp; CS: <b>%s</b>"
                        + " &nbsp;&nbsp;|&nbsp;&nbsp; SIM: <b>%s</b></html>",
                ModemClient.describeRegState(status.regPs),
                ModemClient.describeRegState(status.reg5g),
                ModemClient.describeRegState(status.regCs),
                UiStyles.orDash(status.simState)));

        // Integer readings are widened to double; a null stays null and is passed to the gauge as
        // is.
        rsrpGauge.setValue(status.rsrp == null ? null : (double) status.rsrp);
        rsrqGauge.setValue(status.rsrq == null ? null : (double) status.rsrq);
        sinrGauge.setValue(status.sinr);
        rssiGauge.setValue(status.csqDbm == null ? null : (double) status.csqDbm);

        updatePower(status);

        // No-SIM / SIM-locked banner based on the reported SIM state.
        String sim = status.simState == null ? "" : status.simState.toUpperCase();
        // READY is tested first, so any state containing it hides the banner even if it also
        // contains PIN or PUK.
        if (sim.contains("READY")) {
            simAlertLabel.setVisible(false);
        } else if (sim.contains("NOT INSERTED") || sim.contains("ABSENT") || sim.contains("ERROR")) {
            simAlertLabel.setText("⚠  No SIM inserted — GPS, identity, temperature & voltage still work;"
                    + " signal / data / SMS need a SIM.");
            simAlertLabel.setForeground(UiStyles.alarmColor());
            simAlertLabel.setVisible(true);
        } else if (sim.contains("PIN") || sim.contains("PUK")) {
            simAlertLabel.setText("🔒  SIM locked (" + status.simState + ") — cellular features"
                    + " unavailable until unlocked.");
            simAlertLabel.setForeground(UiStyles.warnColor());
            simAlertLabel.setVisible(true);
        } else {
            simAlertLabel.setVisible(false);
        }

        // withNano(0) drops fractions of a second from the timestamp.
        StringBuilder footer = new StringBuilder("Updated ")
                .append(LocalTime.now().withNano(0));
        footer.append("   ·   serving: ").append(UiStyles.orDash(status.servingRat))
                .append(' ').append(UiStyles.orDash(status.servingState));
        // PCI, EARFCN and cell ID are appended only when reported.
        if (status.pci != null) {
            footer.append("   ·   PCI ").append(status.pci);
        }
        if (status.earfcn != null) {
            footer.append("   ·   EARFCN ").append(status.earfcn);
        }
        if (status.cellId != null) {
            footer.append("   ·   Cell ").append(status.cellId);
        }
        footerLabel.setText(footer.toString());
    }

    /** Power diagnosis from supply voltage (reported in mV), temperature and carrier count. */
    private void updatePower(DeviceStatus status) {
        // The modem reports millivolts, so 3250 becomes 3.25 V; a missing reading becomes NaN, and
        // every later voltage check guards against it.
        double v = status.vbattMv == null ? Double.NaN : status.vbattMv / 1000.0;
        // Only real readings can lower the minimum.
        if (!Double.isNaN(v) && v < minSupplyVolts) {
            minSupplyVolts = v;
        }
        if (Double.isNaN(v)) {
            supplyLabel.setText("Supply: —");
        } else {
            supplyLabel.setText(String.format("Supply: %.2f V   (min seen %.2f V)", v, minSupplyVolts));
        }
        // The sensor name in brackets is empty when hotSensor is null.
        tempLabel.setText(status.tempC != null
                ? String.format("Temp: %.0f °C   (%s)", status.tempC, status.hotSensor != null ? status.hotSensor : "")
                : "Temp: —");
        // Two or more carriers are labelled as aggregation, exactly one as a single carrier.
        carriersLabel.setText(status.caCarriers != null
                ? "Carriers: " + status.caCarriers + (status.caCarriers >= 2 ? "  (carrier aggregation)" : "  (single carrier)")
                : "Carriers: —");

        // Below 3.135 V counts as under-voltage and below 3.3 V as marginal; above 85 °C counts as
        // throttling and above 70 °C as warm.
        boolean undervolt = !Double.isNaN(v) && v < 3.135;
        boolean weak = !Double.isNaN(v) && v < 3.3;
        // Uses the stored minimum, so a dip to 3.25 V followed by 3.45 V still reports marginal
        // power.
        boolean weakSeen = minSupplyVolts != Double.MAX_VALUE && minSupplyVolts < 3.3;
        boolean throttled = status.tempC != null && status.tempC > 85;
        boolean hot = status.tempC != null && status.tempC > 70;

        String text;
        Color color;
        // The first match wins: unknown only when both voltage and temperature are missing, then
        // under-voltage, throttling, marginal power and warmth. Example: 3.10 V at 90 °C shows
        // under-voltage, while 3.20 V at 90 °C shows throttling. With no voltage but a
        // temperature, only the temperature checks can fire.
        if (Double.isNaN(v) && status.tempC == null) {
            text = "● Power: unknown (connect the module)";
            color = UiStyles.mutedTextColor();
        } else if (undervolt) {
            text = "✖ UNDER-VOLTAGE — power via the AUX DC jack (5-12 V) or POE, not USB-C alone";
            color = UiStyles.alarmColor();
        } else if (throttled) {
            text = "✖ THERMAL THROTTLING — overheating; set the enclosure FAN switch to ON";
            color = UiStyles.alarmColor();
        } else if (weak || weakSeen) {
            text = "▲ Power marginal under load — add the AUX DC jack (5-12 V) or POE";
            color = UiStyles.warnColor();
        } else if (hot) {
            text = "▲ Warm — set the enclosure FAN switch to ON for sustained load";
            color = UiStyles.warnColor();
        } else {
            text = "✔ Adequate power — running at full performance";
            color = UiStyles.accentColor();
        }
        powerStatusLabel.setText(text);
        powerStatusLabel.setForeground(color);
    }
}
