/*
 * Builds a two-column grid of captioned sections, each row pairing a muted name label with a bold
 * value label that shows a dash until data arrives. The constructor passes a row counter through
 * addHeader and addRow, which each fill row r and return r + 1, so on-screen order is simply call
 * order. update copies every value out of a DeviceStatus snapshot and shows a dash where one is
 * missing. The button forwards to the controller's resetDataCounter, and formatBytes scales the
 * usage counters into binary units.
 */
package unnamed;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modem info panel showing module, SIM, configuration and data-usage values from a device status
 * snapshot, with a button to reset the data counter.
 */
public class ModemInfoPanel extends JPanel {
    private final ModemController modem;

    /**
     * Every value label starts as "—", so the layout is complete before the first update call
     * fills it.
     */
    private final JLabel manufacturerLabel = newPlaceholderLabel();
    private final JLabel modelLabel = newPlaceholderLabel();
    private final JLabel firmwareLabel = newPlaceholderLabel();
    private final JLabel imeiLabel = newPlaceholderLabel();
    private final JLabel simStateLabel = newPlaceholderLabel();
    private final JLabel imsiLabel = newPlaceholderLabel();
    private final JLabel iccidLabel = newPlaceholderLabel();
    private final JLabel activeSlotLabel = newPlaceholderLabel();
    private final JLabel ownNumberLabel = newPlaceholderLabel();
    private final JLabel operatorLabel = newPlaceholderLabel();
    private final JLabel usbNetModeLabel = newPlaceholderLabel();
    private final JLabel preferredNetworkLabel = newPlaceholderLabel();
    private final JLabel baudLabel = newPlaceholderLabel();
    private final JLabel moduleTimeLabel = newPlaceholderLabel();
    private final JLabel sentLabel = newPlaceholderLabel();
    private final JLabel receivedLabel = newPlaceholderLabel();

    private static JLabel newPlaceholderLabel() {
        return new JLabel("—");
    }

    public ModemInfoPanel(ModemController modem) {
        super(new GridBagLayout());
        this.modem = modem;

        setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));

        // A single constraints object is mutated and reused for every add; GridBagLayout copies
        // constraints when a component is added, so later changes leave placed components alone.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(6, 8, 6, 8);

        // r is always the next free grid row.
        int r = 0;
        r = addHeader(c, r, "MODULE");
        r = addRow(c, r, "Manufacturer", manufacturerLabel);
        r = addRow(c, r, "Model", modelLabel);
        r = addRow(c, r, "Firmware", firmwareLabel);
        r = addRow(c, r, "IMEI", imeiLabel);
        r = addRow(c, r, "Module time", moduleTimeLabel);

        r = addHeader(c, r, "SIM");
        r = addRow(c, r, "Active slot", activeSlotLabel);
        r = addRow(c, r, "SIM state", simStateLabel);
        r = addRow(c, r, "Own number", ownNumberLabel);
        r = addRow(c, r, "IMSI", imsiLabel);
        r = addRow(c, r, "ICCID", iccidLabel);

        r = addHeader(c, r, "CONFIG");
        r = addRow(c, r, "Operator (numeric)", operatorLabel);
        r = addRow(c, r, "USB net mode", usbNetModeLabel);
        r = addRow(c, r, "Preferred network", preferredNetworkLabel);
        r = addRow(c, r, "AT-port baud (IPR)", baudLabel);

        r = addHeader(c, r, "DATA USAGE (since reset)");
        r = addRow(c, r, "Sent", sentLabel);
        r = addRow(c, r, "Received", receivedLabel);

        JButton resetCounters = new JButton("Reset data counter");
        resetCounters.addActionListener(e -> modem.resetDataCounter());
        // The button goes in the value column on the row after the last usage row, and r++ keeps
        // the glue below it.
        c.gridx = 1;
        c.gridy = r++;
        add(resetCounters, c);

        // Vertical glue with weighty 1 in the final row takes the spare height, keeping all rows
        // packed at the top.
        c.gridx = 0;
        c.gridy = r;
        c.weighty = 1;
        c.fill = GridBagConstraints.VERTICAL;
        add(Box.createVerticalGlue(), c);
    }

    /**
     * Headers span both columns with a larger top inset to set sections apart; gridwidth and
     * insets are restored afterwards, otherwise every later row would inherit them.
     */
    private int addHeader(GridBagConstraints c, int r, String title) {
        JLabel header = UiStyles.captionLabel(title);
        c.gridx = 0;
        c.gridy = r;
        c.gridwidth = 2;
        c.insets = new Insets(16, 8, 4, 8);
        add(header, c);
        c.gridwidth = 1;
        c.insets = new Insets(6, 8, 6, 8);
        return r + 1;
    }

    /**
     * The name goes in column 0 and the value label in column 1, both on row r.
     */
    private int addRow(GridBagConstraints c, int r, String label, JLabel valueLabel) {
        JLabel l = UiStyles.mutedLabel(label);
        c.gridx = 0;
        c.gridy = r;
        add(l, c);

        // Bold is derived from the label's current font; each label is passed here only once, in
        // the constructor.
        valueLabel.setFont(valueLabel.getFont().deriveFont(Font.BOLD));
        c.gridx = 1;
        c.gridy = r;
        add(valueLabel, c);
        return r + 1;
    }

    /**
     * Overwrites all sixteen value labels from one snapshot, so the panel always reflects the
     * latest status.
     */
    public void update(DeviceStatus status) {
        manufacturerLabel.setText(UiStyles.orDash(status.manufacturer));
        modelLabel.setText(UiStyles.orDash(status.model));
        firmwareLabel.setText(UiStyles.orDash(status.firmware));
        imeiLabel.setText(UiStyles.orDash(status.imei));
        moduleTimeLabel.setText(UiStyles.orDash(status.moduleTime));

        // A slot value of 2 shows as "Slot 2"; null shows the dash.
        activeSlotLabel.setText(status.simSlot != null ? "Slot " + status.simSlot : "—");
        simStateLabel.setText(UiStyles.orDash(status.simState));
        // A blank own number is treated like a missing one and also shows the dash.
        ownNumberLabel.setText((status.ownNumber != null && !status.ownNumber.isBlank()) ? status.ownNumber : "—");
        imsiLabel.setText(UiStyles.orDash(status.imsi));
        iccidLabel.setText(UiStyles.orDash(status.iccid));

        operatorLabel.setText(UiStyles.orDash(status.operatorNumeric));
        usbNetModeLabel.setText(status.usbnetMode != null ? status.usbnetMode : "—");
        preferredNetworkLabel.setText(UiStyles.orDash(status.modePref));
        // The baud value gets a unit suffix, e.g. 115200 becomes "115200 bps".
        baudLabel.setText(status.baud != null ? status.baud + " bps" : "—");

        sentLabel.setText(formatBytes(status.dataSentBytes));
        receivedLabel.setText(formatBytes(status.dataRecvBytes));
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit is TB, e.g. 1536 becomes 1.5 and
     * prints "1.5 KB"; values of 1024 TB or more stay in TB, and null gives the dash.
     */
    private static String formatBytes(Long bytes) {
        if (bytes == null) return "—";
        double v = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int i = 0;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format("%.1f %s", v, units[i]);
    }
}
