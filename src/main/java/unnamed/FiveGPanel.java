/*
 * Builds a tab that shows the modem's 5G registration state and offers buttons that pass mode
 * changes, a diagnostic read and a cell scan to the ModemController. The constructor stacks three
 * cards. The apply card holds a CardLayout that switches between a text output area and a cell
 * table, depending on which action ran last. showStatus takes each fresh DeviceStatus, records the
 * SIM's PLMN in simPlmn, and enables the action buttons only while the controller reports a
 * connection. A scan's raw reply comes back through showScanResult, which parses +QSCAN lines into
 * table rows and compares them with simPlmn to pick a summary message.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Dedicated 5G / NR page: live registration status plus actions that switch the
 * modem to a 5G preferred mode, scan LTE / NR cells and lock an NR band.
 */
public class FiveGPanel extends JPanel {

    private final ModemController modem;

    private final JLabel technologyLabel        = createBoldLabel("—");
    private final JLabel nrRegistrationLabel    = createBoldLabel("—");
    private final JLabel preferredModeLabel     = createBoldLabel("—");
    /**
     * statusLabel starts as a single space rather than empty text, so its row is laid out with
     * text height before the first status arrives.
     */
    private final JLabel statusLabel            = createBoldLabel(" ");

    private final JButton diagnoseButton       = new JButton("Diagnose 5G");
    private final JButton preferNsaButton      = new JButton("Prefer 5G (NSA) — recommended");
    private final JButton forceSaButton        = new JButton("Force 5G only (SA)");
    private final JButton maxPerformanceButton = new JButton("Max performance (AUTO + 5G)");
    private final JButton scanButton           = new JButton("Scan bands (LTE + NR)");
    private final JButton lockButton           = new JButton("Lock + prefer 5G");
    /**
     * Pre-filled with 78; the lock handler trims this text and parses it as the NR band number.
     */
    private final JTextField bandField = new JTextField("78", 4);

    private final JTextArea outputArea = new JTextArea(9, 64);

    /** Cell table (shown after "Scan bands") — NR rows highlighted. */
    private final DefaultTableModel cellTableModel = new DefaultTableModel(
            new Object[]{"Operator", "RAT", "Band", "RSRP", "RSRQ", "PCI"}, 0) {
        // Every cell is read-only; rows change only through setRowCount(0) and addRow in the scan
        // code.
        @Override public boolean isCellEditable(int r, int c) { return false; }
    };
    private final JTable   cellTable        = new JTable(cellTableModel);
    private final JTextArea scanResultArea  = new JTextArea(2, 40);

    /**
     * The card panel holds two cards keyed "text" (output area) and "table" (cell table plus scan
     * summary); the keys passed to show in the handlers must match the names used when the cards
     * are added.
     */
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel     cardPanel  = new JPanel(cardLayout);

    /** PLMN of the currently connected SIM, matched against the scanned cells. */
    private volatile String simPlmn;

    /**
     * The diagnose, scan and lock handlers and showStatus check the controller for null before
     * using it.
     */
    public FiveGPanel(ModemController modem) {
        super(new BorderLayout(12, 12));
        this.modem = modem;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        // statusLabel is already bold from createBoldLabel; this also raises it to 13 points so
        // the summary line stands out from the row values.
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD, 13f));

        JComponent statusCard   = createLiveStatusSection();
        JComponent explainCard  = createHowToSection();
        JComponent controlCard  = createApplySection();

        // NORTH must be a vertical stack of natural-height cards — a BorderLayout
        // "Center" card would stretch to absorb the panel's extra vertical space.
        JPanel stack = new JPanel();
        stack.setOpaque(false);
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        for (JComponent card : new JComponent[]{statusCard, explainCard, controlCard}) {
            // A Y-axis BoxLayout aligns children by alignmentX, so every card gets the same left
            // alignment; cards with mixed alignments would be offset from one another.
            card.setAlignmentX(Component.LEFT_ALIGNMENT);
            stack.add(card);
            // A strut follows each card, including the last, which gives 12 pixels between cards
            // and below the final one.
            stack.add(Box.createVerticalStrut(12));
        }
        add(stack, BorderLayout.NORTH);
    }

    private static JLabel createBoldLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }

    private JComponent createLiveStatusSection() {
        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        // One GridBagConstraints object is reused for every cell, so addRow and the status-line
        // code below reset gridx, gridy and gridwidth before each add.
        GridBagConstraints gc = new GridBagConstraints();
        gc.anchor = GridBagConstraints.WEST;
        gc.insets = new Insets(5, 6, 5, 16);
        int row = 0;
        row = addRow(grid, gc, row, "Current technology", technologyLabel);
        row = addRow(grid, gc, row, "Preferred mode", preferredModeLabel);
        row = addRow(grid, gc, row, "5G NR registration", nrRegistrationLabel);

        // After three rows, row is 3, so the summary label sits in row 3 spanning both columns,
        // with a larger top inset to separate it from the values.
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 2; gc.insets = new Insets(10, 6, 4, 16);
        grid.add(statusLabel, gc);
        return UiStyles.card("Live 5G status", grid);
    }

    private JComponent createHowToSection() {
        JLabel tips = new JLabel("<html><ol style='margin-left:16px;'>"
                + "<li><b>Allow 5G</b> — set the preferred mode to include NR. <i>NSA</i> keeps an LTE anchor and "
                + "adds NR (best where coverage is patchy); <i>SA</i> is NR-only.</li>"
                + "<li><b>Don't lock out NR bands</b> — if you locked bands in <i>Cells / Bands</i>, use "
                + "<b>Max performance</b> there to restore AUTO bands.</li>"
                + "<li><b>Connect all 4 antennas</b> — see the <i>Antennas</i> tab. Weak RSRP makes the module "
                + "fall back to LTE.</li>"
                + "<li><b>Re-attach</b> so it re-selects the network (the buttons below do this for you).</li>"
                + "<li>5G NR only appears where the operator has NR coverage. On an LTE-Band-28-only spot "
                + "there may be no NR — the status above tells you.</li>"
                + "</ol></html>");
        return UiStyles.card("How to push 5G", tips);
    }

    private JComponent createApplySection() {
        // These three handlers send a request without reading any reply and without touching the
        // output card.
        preferNsaButton.addActionListener(e -> modem.preferNsa());
        forceSaButton.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(this,
                    "Force 5G SA (NR only). If there is no standalone-5G coverage here, the module\n"
                            + "loses service until you restore AUTO. Proceed?",
                    "Force 5G only (SA)", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // With OK_CANCEL_OPTION the dialog returns OK_OPTION, which has the same value as
            // YES_OPTION, so OK proceeds while Cancel or closing the dialog leaves the mode
            // untouched.
            if (confirm == JOptionPane.YES_OPTION) modem.forceSa();
        });
        maxPerformanceButton.addActionListener(e -> modem.maxPerformance());

        diagnoseButton.addActionListener(e -> {
            // The text card and a placeholder are shown before the request; the controller later
            // passes its text to outputArea.setText, replacing the placeholder.
            cardLayout.show(cardPanel, "text");
            outputArea.setText("Reading 5G configuration…");
            if (modem != null) modem.diagnose(outputArea::setText);
        });
        scanButton.addActionListener(e -> {
            cardLayout.show(cardPanel, "table");
            // Old rows are cleared as the scan starts, so the table never mixes two scans;
            // showScanResult clears again when the reply arrives.
            cellTableModel.setRowCount(0);
            scanResultArea.setText("Scanning for LTE + NR cells… 1–3 minutes (the link drops during the scan).");
            scanResultArea.setForeground(UiStyles.mutedTextColor());
            if (modem != null) modem.bandScan(this::showScanResult);
        });
        lockButton.addActionListener(e -> {
            int band;
            // Any parse failure, such as an empty field or "n78" typed with the letter, shows a
            // hint on the text card and returns without calling the controller; " 78 " works
            // because it is trimmed first.
            try { band = Integer.parseInt(bandField.getText().trim()); }
            catch (Exception ex) { cardLayout.show(cardPanel, "text"); outputArea.setText("Enter an NR band number first (e.g. 78 for n78)."); return; }
            // The lock request is issued first, and the message only reports that it went out, not
            // whether the band locked.
            if (modem != null) { modem.lockNrBand(band); cardLayout.show(cardPanel, "text"); outputArea.setText("Locking NR to n" + band + " + preferring 5G, re-attaching…\nIf nothing locks, that band isn't available to your operator here."); }
        });

        JPanel row1 = createFlowRow();
        row1.add(preferNsaButton);
        row1.add(forceSaButton);
        row1.add(maxPerformanceButton);

        JPanel row2 = createFlowRow();
        row2.add(diagnoseButton);
        row2.add(scanButton);
        row2.add(new JLabel("   Lock NR band n"));
        row2.add(bandField);
        row2.add(lockButton);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        row1.setAlignmentX(Component.LEFT_ALIGNMENT);
        row2.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.add(row1);
        buttons.add(row2);

        outputArea.setEditable(false);
        outputArea.setFont(UiStyles.monospaceFont(12f));

        // Cell table (after "Scan bands") — NR rows tinted in the accent colour.
        cellTable.setRowHeight(22);
        // Lets the table paint across the whole scroll viewport even when it has few or no rows.
        cellTable.setFillsViewportHeight(true);
        // Column reordering is disabled because NrCellRenderer reads the RAT from view column 1;
        // moving a column would make it test the wrong value.
        cellTable.getTableHeader().setReorderingAllowed(false);
        // Registering for Object.class covers every column, since the model's default column class
        // is Object, so the whole row takes the NR colour.
        cellTable.setDefaultRenderer(Object.class, new NrCellRenderer());

        // South: guidance for the current scan state.
        JPanel tablePanel = new JPanel(new BorderLayout(0, 6));
        tablePanel.setOpaque(false);
        tablePanel.add(new JScrollPane(cellTable), BorderLayout.CENTER);
        scanResultArea.setEditable(false);
        scanResultArea.setOpaque(false);
        scanResultArea.setLineWrap(true);
        scanResultArea.setWrapStyleWord(true);
        scanResultArea.setFont(scanResultArea.getFont().deriveFont(Font.BOLD));
        scanResultArea.setBorder(BorderFactory.createEmptyBorder(4, 4, 2, 4));
        tablePanel.add(scanResultArea, BorderLayout.SOUTH);

        cardPanel.setOpaque(false);
        // Fixes the card area at 920 by 250 whatever the shown card contains, so switching between
        // text and table does not resize the page.
        cardPanel.setPreferredSize(new Dimension(920, 250));
        cardPanel.add(new JScrollPane(outputArea), "text");
        cardPanel.add(tablePanel, "table");

        JLabel hint = UiStyles.mutedLabel("Diagnose reads the config · Scan lists detectable LTE/NR cells (5G rows in blue) · Lock forces a band (e.g. n78).");

        JPanel applyCard = new JPanel(new BorderLayout(0, 6));
        applyCard.setOpaque(false);
        applyCard.add(buttons, BorderLayout.NORTH);
        applyCard.add(cardPanel, BorderLayout.CENTER);
        applyCard.add(hint, BorderLayout.SOUTH);

        return UiStyles.card("Apply, scan & diagnose", applyCard);
    }

    /**
     * Builds a transparent, left-aligned flow row with 8-pixel horizontal and 4-pixel vertical
     * gaps, used for both button rows.
     */
    private static JPanel createFlowRow() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        p.setOpaque(false);
        return p;
    }

    /** Colours NR rows in the cell table with the accent so 5G is easy to spot. */
    private class NrCellRenderer extends DefaultTableCellRenderer {
        /**
         * Swing reuses the returned component across cells, so every unselected cell gets its
         * foreground set: accent for NR, normal text otherwise. Selected cells keep the selection
         * colours set by the superclass. Example: a RAT of "nr5g" upper-cases to "NR5G", contains
         * "NR" and is tinted.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                        boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (!isSelected) {
                Object rat = table.getValueAt(row, 1);
                boolean isNr = rat != null && rat.toString().toUpperCase().contains("NR");
                c.setForeground(isNr ? UiStyles.accentColor() : UiStyles.textColor());
            }
            return c;
        }
    }

    /**
     * Adds a muted caption in column 0 and the value label in column 1 of the given row, resets
     * gridwidth to 1 on the shared constraints, and returns the next free row index.
     */
    private int addRow(JPanel grid, GridBagConstraints gc, int row, String labelText,
                       JLabel valueLabel) {
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 1;
        grid.add(UiStyles.mutedLabel(labelText), gc);
        gc.gridx = 1;
        grid.add(valueLabel, gc);
        return row + 1;
    }

    /** Populate the live 5G status card from a fresh status read. */
    public void showStatus(DeviceStatus status) {
        // Overwritten on every status update, so a later scan is compared with the operator from
        // the latest read; when it is null, no scanned row can match.
        simPlmn = status.operatorNumeric;
        // The technology label shows the first non-null of networkTech, accessTech and servingRat, else "—".
        String id = status.networkTech != null ? status.networkTech
                : (status.accessTech != null ? status.accessTech
                : (status.servingRat != null ? status.servingRat : "—"));
        technologyLabel.setText(id);
        // A null or blank modePref shows as "—".
        preferredModeLabel.setText(status.modePref != null && !status.modePref.isBlank()
                ? status.modePref : "—");

        // On 5G when reg5g is 1 or 5, or when servingRat or the shown id contains "NR" in any
        // letter case.
        boolean on5g = (status.reg5g != null && (status.reg5g == 1 || status.reg5g == 5))
                || (status.servingRat != null && status.servingRat.toUpperCase().contains("NR"))
                || (id != null && id.toUpperCase().contains("NR"));
        // Example: reg5g null, networkTech "LTE", servingRat "NR5G-NSA" gives id "LTE", but
        // servingRat contains "NR", so on5g is true and the suffix is appended after
        // describeRegState(null).
        nrRegistrationLabel.setText(ModemClient.describeRegState(status.reg5g)
                + (on5g ? "   ·   on 5G NR" : ""));
        nrRegistrationLabel.setForeground(on5g ? UiStyles.accentColor() : UiStyles.textColor());

        // The message is chosen in order: any on5g evidence wins; otherwise a reg5g of exactly 0
        // gives the coverage or band-lock warning; any other value, including null, gives the
        // muted general hint.
        if (on5g) {
            statusLabel.setText("✔ On 5G NR.");
            statusLabel.setForeground(UiStyles.accentColor());
        } else if (status.reg5g != null && status.reg5g == 0) {
            statusLabel.setText("Not on 5G — likely no NR coverage here, or NR is disabled / band-locked. Try “Prefer 5G (NSA)”.");
            statusLabel.setForeground(UiStyles.warnColor());
        } else {
            statusLabel.setText("Not on 5G. Use “Prefer 5G (NSA)”, connect all antennas, and check NR coverage.");
            statusLabel.setForeground(UiStyles.mutedTextColor());
        }

        // All six buttons follow the connection state at each status read and are disabled while
        // the controller is absent or not connected.
        boolean connected = modem != null && modem.isConnected();
        preferNsaButton.setEnabled(connected);
        forceSaButton.setEnabled(connected);
        maxPerformanceButton.setEnabled(connected);
        diagnoseButton.setEnabled(connected);
        scanButton.setEnabled(connected);
        lockButton.setEnabled(connected);
    }

    private void showScanResult(String output) {
        // Rows are cleared first, so a failed or empty reply leaves an empty table instead of the
        // previous scan's rows.
        cellTableModel.setRowCount(0);
        // A reply with no "+QSCAN" anywhere counts as unparseable. Non-blank text is shown on one
        // line with CR and LF turned into spaces; null or blank text gets the not-supported
        // message.
        if (output == null || !output.contains("+QSCAN")) {
            scanResultArea.setText(output != null && !output.isBlank()
                    ? "No cells parsed. Raw: " + output.replace("\r", " ").replace("\n", " ").trim()
                    : "Scan returned nothing — the module may not support AT+QSCAN.");
            scanResultArea.setForeground(UiStyles.mutedTextColor());
            return;
        }

        // The TreeSet keeps carrier names unique and sorted, so a carrier seen on several NR cells
        // is listed once and the joined list is alphabetical.
        java.util.Set<String> detectedNrCarriers = new TreeSet<>();
        boolean simOnLte = false;   // own network seen in the scan
        boolean simOnNr  = false;   // own network seen with an NR cell

        for (String line : output.split("\\r?\\n")) {
            line = line.trim();
            if (!line.startsWith("+QSCAN")) continue;

            int colonIdx = line.indexOf(':');
            // Fields come from the text after the first colon, split on commas without regard to
            // quotes. Index 0 is the RAT, 1 MCC, 2 MNC, 4 PCI, 5 RSRP, 6 RSRQ and 12 the band;
            // index 3 is unused.
            String[] parts = line.substring(colonIdx + 1).trim().split(",");
            // Lines with fewer than six fields are skipped. With exactly six, RSRQ is blank and
            // the band is "?", so a short NR line shows band "n?".
            if (parts.length < 6) continue;

            String rat  = parts[0].replace("\"", "").trim();
            String mcc  = parts[1].trim();
            String mnc  = parts[2].trim();
            String pci  = parts[4].trim();
            String rsrp = parts[5].trim();
            String rsrq = parts.length > 6 ? parts[6].trim() : "";
            String band = parts.length > 12 ? parts[12].trim() : "?";

            boolean isNr = rat.toUpperCase().contains("NR");
            // The lookup key is MCC and MNC joined as they appear, e.g. "123" and "45" give
            // "12345"; an unknown code falls back to "MNC " plus the MNC.
            String carrier = CarrierNames.carrierName(mcc + mnc);
            if (carrier == null || carrier.isBlank()) carrier = "MNC " + mnc;

            cellTableModel.addRow(new Object[]{
                    carrier + "  (" + mcc + "-" + mnc + ")",
                    rat,
                    (isNr ? "n" : "B") + band,
                    rsrp,
                    rsrq,
                    pci
            });

            if (isNr) detectedNrCarriers.add(carrier);
            // The SIM match is an exact string comparison of that same concatenation with simPlmn.
            // Any row from the SIM's network sets simOnLte whatever its RAT, and an NR row from it
            // also sets simOnNr.
            if (simPlmn != null && (mcc + mnc).equals(simPlmn)) {
                simOnLte = true;
                if (isNr) simOnNr = true;
            }
        }

        // Resolve a human name for the SIM's network so the message reads naturally.
        String simName = simPlmn != null && simPlmn.length() >= 5
                ? CarrierNames.carrierName(simPlmn) : null;
        // The name lookup runs only for a PLMN of at least five characters; otherwise, or when the
        // code is unknown, the raw PLMN or "your SIM" is shown.
        if (simName == null || simName.isBlank())
            simName = (simPlmn != null ? simPlmn : "your SIM");

        // Summaries in priority order: no rows; SIM network with NR; SIM network with no NR rows;
        // other networks with NR; no NR at all. Example: SIM rows all LTE plus one NR row from
        // another carrier gives the third message, naming that carrier in the trailing list.
        if (cellTableModel.getRowCount() == 0) {
            scanResultArea.setText("No cells detected here.");
            scanResultArea.setForeground(UiStyles.mutedTextColor());
        } else if (simOnNr) {
            scanResultArea.setText("Your SIM (" + simName +
                    ") has 5G NR detectable here.");
            scanResultArea.setForeground(UiStyles.accentColor());
        } else if (simOnLte) {
            // The list of NR carriers is appended only when at least one was seen; otherwise the
            // suffix is empty.
            String others = detectedNrCarriers.isEmpty() ? "" :
                    "  (other networks' 5G here: " + String.join(", ", detectedNrCarriers) + ".)";
            scanResultArea.setText("Your SIM (" + simName +
                    ") shows only LTE in this scan. Its 5G is likely NSA — added on an LTE anchor during data, "
                    + "so an idle scan usually won't list it. Run a speed test, ensure the n78 (3.5 GHz) antenna "
                    + "is connected, and try locking the LTE anchor band (e.g. B3 / B40)." + others);
            scanResultArea.setForeground(UiStyles.warnColor());
        } else if (!detectedNrCarriers.isEmpty()) {
            scanResultArea.setText("Your operator wasn't detected here. 5G NR seen from: "
                    + String.join(", ", detectedNrCarriers) + " (other networks).");
            scanResultArea.setForeground(UiStyles.warnColor());
        } else {
            scanResultArea.setText("No 5G NR cells detected here.");
            scanResultArea.setForeground(UiStyles.mutedTextColor());
        }
    }

}
