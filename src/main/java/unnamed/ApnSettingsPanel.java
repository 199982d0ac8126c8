/*
 * Builds a Swing settings panel of stacked cards that turn user choices into calls on
 * ModemController: applying an APN profile, switching SIM slot, preferred network mode, AT-port
 * baud, USB net mode, re-attach and reboot. The APN card keeps a combo of stored profiles plus one
 * custom entry. Picking a profile copies it into the edit fields, and Apply, Save, Delete and
 * Download build, store or remove profiles through ApnProfileStore. refreshProfiles is the inbound
 * path: each status snapshot updates the active-context label, the APN the renderer treats as
 * active, and the other selectors. Downloads run on a worker thread, then return to the event
 * thread to show a modal picker whose Import saves the chosen profile and loads it into the form.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import unnamed.ApnProfileStore.ApnProfile;

/**
 * APN profiles plus SIM slot, preferred network mode, AT-port baud, USB net mode
 * and power/reset actions.
 */
public class ApnSettingsPanel extends JPanel {
    /**
     * Always added as the last combo entry. Because it is a String and not an ApnProfile,
     * selecting it skips fillFields, so whatever is in the edit fields stays there to be shaped
     * into a new profile.
     */
    private static final String CUSTOM_PROFILE_LABEL = "Custom / new profile";

    private final ModemController controller;

    /**
     * Typed as Object because it holds ApnProfile entries and the CUSTOM_PROFILE_LABEL string side
     * by side.
     */
    private final JComboBox<Object> profileBox = new JComboBox<>();
    private final JTextField country = new JTextField(14);
    private final JTextField operator = new JTextField(14);
    private final JTextField plmn = new JTextField(8);
    private final JTextField apn = new JTextField(18);
    private final JComboBox<String> pdp = new JComboBox<>(new String[]{"IPV4V6", "IP", "IPV6"});
    private final JTextField apnUser = new JTextField(12);
    private final JPasswordField apnPass = new JPasswordField(12);
    private final JComboBox<String> apnAuth = new JComboBox<>(new String[]{"None", "PAP", "CHAP", "PAP_OR_CHAP"});
    private final JLabel contextLabel = new JLabel("-");
    /**
     * Last APN reported by a status snapshot. ProfileCellRenderer reads it to mark the matching
     * entry as active.
     */
    private String currentApn;
    /**
     * Set after the first snapshot whose APN matches a stored profile auto-selects it. Later
     * snapshots then leave the user's own selection alone.
     */
    private boolean profilesLoaded = false;
    /**
     * True while reloadProfiles rebuilds the combo. The profile listener checks it and ignores the
     * selection events fired by removing and adding items, so the edit fields are not overwritten
     * mid-rebuild.
     */
    private boolean updatingProfiles = false;

    private final JComboBox<Integer> slotCombo = new JComboBox<>(new Integer[]{1, 2});
    private final JComboBox<String> modeCombo = new JComboBox<>(new String[]{"AUTO", "LTE", "NR5G", "LTE:NR5G"});
    private final JComboBox<String> usbCombo = new JComboBox<>(new String[]{
            "0 - RMNET (QMI)", "1 - ECM", "2 - MBIM", "3 - RNDIS"});
    private final JComboBox<Integer> baudCombo = new JComboBox<>(new Integer[]{
            115200, 230400, 460800, 921600, 1500000, 3000000, 4000000});

    /**
     * Stacks the six cards top to bottom with 12-pixel gaps. The trailing vertical glue takes any
     * spare height, which keeps the cards packed at the top.
     */
    public ApnSettingsPanel(ModemController controller) {
        this.controller = controller;
        setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(createProfilePanel());
        add(Box.createVerticalStrut(12));
        add(createSimSlotPanel());
        add(Box.createVerticalStrut(12));
        add(createNetworkModePanel());
        add(Box.createVerticalStrut(12));
        add(createBaudPanel());
        add(Box.createVerticalStrut(12));
        add(createUsbModePanel());
        add(Box.createVerticalStrut(12));
        add(createPowerPanel());
        add(Box.createVerticalGlue());
    }

    private JComponent createProfilePanel() {
        // Fills the combo before the listener below is attached, so the first item selected
        // automatically by the rebuild runs no fillFields.
        reloadProfiles(null);
        profileBox.setRenderer(new ProfileCellRenderer());
        // Fixes the width at 360 pixels and keeps the combo's own preferred height.
        profileBox.setPreferredSize(new Dimension(360, profileBox.getPreferredSize().height));
        profileBox.addActionListener(event -> {
            if (updatingProfiles) {
                return;
            }
            // Only real profiles fill the form. Choosing the custom entry changes nothing.
            if (profileBox.getSelectedItem() instanceof ApnProfile selected) {
                fillFields(selected);
            }
        });

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(event -> {
            try {
                // Builds with saved=false and hands the profile to the controller. A blank APN
                // throws IllegalArgumentException here, and its message appears in the error
                // dialog instead of reaching the controller.
                controller.setApnProfile(buildProfileFromFields(false));
            } catch (Exception exception) {
                JOptionPane.showMessageDialog(this, exception.getMessage(), "Apply APN Profile",
                        JOptionPane.ERROR_MESSAGE);
            }
        });

        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(event -> saveProfile());

        JButton deleteButton = new JButton("Delete");
        deleteButton.addActionListener(event -> deleteProfile());

        JButton downloadButton = new JButton("Download...");
        downloadButton.addActionListener(event -> downloadProfiles());

        JPanel profileRow = newRowPanel();
        profileRow.add(new JLabel("Profile:"));
        profileRow.add(profileBox);
        profileRow.add(applyButton);
        profileRow.add(saveButton);
        profileRow.add(deleteButton);
        profileRow.add(downloadButton);

        JPanel countryRow = newRowPanel();
        countryRow.add(new JLabel("Country:"));
        countryRow.add(country);
        countryRow.add(new JLabel("Operator:"));
        countryRow.add(operator);
        countryRow.add(new JLabel("PLMN:"));
        countryRow.add(plmn);

        JPanel networkRow = newRowPanel();
        networkRow.add(new JLabel("APN:"));
        networkRow.add(apn);
        networkRow.add(new JLabel("PDP:"));
        networkRow.add(pdp);
        networkRow.add(new JLabel("User:"));
        networkRow.add(apnUser);
        networkRow.add(new JLabel("Pass:"));
        networkRow.add(apnPass);
        networkRow.add(new JLabel("Auth:"));
        networkRow.add(apnAuth);

        JPanel contextRow = newRowPanel();
        contextRow.add(new JLabel("Active context 1:"));
        contextRow.add(contextLabel);

        JLabel note = UiStyles.mutedLabel("Save stores custom/imported APN profiles locally. "
                + "Apply writes CGDCONT and QICSGP on context 1.");

        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        // Every row gets left alignment because BoxLayout lines children up by alignmentX. Mixed
        // values would offset rows against one another.
        JComponent[] rows = {profileRow, countryRow, networkRow, contextRow, note};
        for (JComponent row : rows) {
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        column.add(profileRow);
        column.add(countryRow);
        column.add(networkRow);
        column.add(contextRow);
        column.add(note);

        return UiStyles.card("Data APN - operator profiles", column);
    }

    private static JPanel newRowPanel() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        return row;
    }

    private JComponent createSimSlotPanel() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        row.add(new JLabel("Active SIM slot:"));
        row.add(slotCombo);
        JButton apply = new JButton("Switch SIM");
        // The cast is safe because slotCombo only holds the Integers 1 and 2.
        apply.addActionListener(event -> controller.setSimSlot((Integer) slotCombo.getSelectedItem()));
        row.add(apply);
        JLabel hint = new JLabel("   Dual-SIM board - switches the active slot (AT+QUIMSLOT), "
                + "then re-registers.");
        hint.setForeground(UiStyles.mutedTextColor());
        row.add(hint);
        return UiStyles.card("SIM Slot", row);
    }

    private JComponent createNetworkModePanel() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        row.add(new JLabel("Preferred network mode:"));
        row.add(modeCombo);
        JButton apply = new JButton("Apply");
        apply.addActionListener(event -> controller.setMode((String) modeCombo.getSelectedItem()));
        row.add(apply);
        JLabel hint = new JLabel("   AUTO picks 5G when available - LTE forces 4G - NR5G forces 5G");
        hint.setForeground(UiStyles.mutedTextColor());
        row.add(hint);
        return UiStyles.card("Preferred Network  (real bandwidth lever)", row);
    }

    private JComponent createBaudPanel() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        row.add(new JLabel("AT-port baud (AT+IPR):"));
        row.add(baudCombo);
        JButton apply = new JButton("Apply + reconnect");
        // Sends the selected rate straight to the controller. Nothing here checks whether the
        // device accepts it.
        apply.addActionListener(event -> controller.changeBaud((Integer) baudCombo.getSelectedItem()));
        row.add(apply);
        // Put in the SOUTH slot of a BorderLayout instead of inside the flow row, so the long hint
        // wraps onto its own line under the controls.
        JLabel hint = new JLabel("Sets the serial rate and reconnects. Over USB this does not "
                + "limit cellular data bandwidth.");
        hint.setForeground(UiStyles.mutedTextColor());
        JPanel column = new JPanel(new BorderLayout(0, 6));
        column.setOpaque(false);
        column.add(row, BorderLayout.CENTER);
        column.add(hint, BorderLayout.SOUTH);
        return UiStyles.card("Serial Baud Rate", column);
    }

    private JComponent createUsbModePanel() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        row.add(new JLabel("USB net mode:"));
        row.add(usbCombo);
        JButton apply = new JButton("Apply");
        apply.addActionListener(event -> {
            // The combo index is the mode number sent. It lines up with the leading digit of each
            // label, 0 to 3, so the label order must not change.
            int mode = usbCombo.getSelectedIndex();
            int confirm = JOptionPane.showConfirmDialog(this,
                    "Changing USB mode re-enumerates the module and may need a different Windows driver.\n\nProceed?",
                    "Change USB mode", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // Cancelling or closing the warning dialog sends nothing to the controller.
            if (confirm == JOptionPane.OK_OPTION) {
                controller.setUsbnet(mode);
            }
        });
        row.add(apply);
        return UiStyles.card("USB Mode  (advanced)", row);
    }

    private JComponent createPowerPanel() {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        row.setOpaque(false);
        JButton cfun = new JButton("Re-attach (CFUN cycle)");
        cfun.addActionListener(event -> controller.reattach());
        JButton reboot = new JButton("Reboot module");
        // Reboot needs an OK confirmation, while the CFUN re-attach above runs at once.
        reboot.addActionListener(event -> {
            if (JOptionPane.showConfirmDialog(this, "Reboot the module now?", "Reboot",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
                controller.reboot();
            }
        });
        row.add(cfun);
        row.add(reboot);
        return UiStyles.card("Connection / Power", row);
    }

    /** Sync the selectors and the active context from a status snapshot. */
    public void refreshProfiles(DeviceStatus status) {
        // Stored before any other step, and repaint() below makes the renderer re-evaluate its
        // active marker against the new value.
        currentApn = status.apn;
        ApnProfile active = ApnProfileStore.findByApn(status.apn);
        // A null or blank APN shows "(blank)". Otherwise, for apn "internet" and pdpType "IP", the
        // text becomes "internet  [IP]", followed by "    -    " and the operator when a stored
        // profile matches.
        String contextText = (status.apn == null || status.apn.isBlank())
                ? "(blank)"
                : status.apn + "  [" + UiStyles.orDash(status.pdpType) + "]";
        if (active != null) {
            contextText += "    -    " + active.operator();
        }
        contextLabel.setText(contextText);
        contextLabel.setForeground(active != null ? UiStyles.accentColor() : UiStyles.textColor());

        // The APN field is filled from the modem only when it is empty and not focused, so text
        // the user is typing or has entered is never replaced.
        if (!apn.hasFocus() && apn.getText().isBlank() && status.apn != null
                && !status.apn.isBlank()) {
            apn.setText(status.apn);
        }
        if (!profilesLoaded && active != null) {
            // Selecting the matching profile fires the combo listener, which copies that profile
            // into all edit fields. This happens only once per panel because profilesLoaded is
            // then set.
            profileBox.setSelectedItem(active);
            profilesLoaded = true;
        }
        profileBox.repaint();

        if (status.simSlot != null) selectIntItem(slotCombo, status.simSlot);
        if (status.modePref != null) selectStringItem(modeCombo, status.modePref);
        // Bounds check against the combo size. A reported mode outside 0..itemCount-1 leaves the
        // current selection as it is.
        if (status.usbnet != null && status.usbnet >= 0 && status.usbnet < usbCombo.getItemCount()) {
            usbCombo.setSelectedIndex(status.usbnet);
        }
        if (status.baud != null) selectIntItem(baudCombo, status.baud);
    }

    private void reloadProfiles(ApnProfile selected) {
        // The flag must be cleared before the setSelectedItem call below, so that selection does
        // reach the listener and fills the form.
        updatingProfiles = true;
        profileBox.removeAllItems();
        for (ApnProfile profile : ApnProfileStore.allProfiles()) {
            profileBox.addItem(profile);
        }
        // Re-added after every rebuild so the custom entry stays last.
        profileBox.addItem(CUSTOM_PROFILE_LABEL);
        updatingProfiles = false;
        // With null, the selection stays on the first item the rebuild added, and the form keeps
        // its contents.
        if (selected != null) {
            profileBox.setSelectedItem(selected);
        }
    }

    private void fillFields(ApnProfile profile) {
        country.setText(nullToEmpty(profile.country()));
        operator.setText(nullToEmpty(profile.operator()));
        plmn.setText(nullToEmpty(profile.plmn()));
        apn.setText(nullToEmpty(profile.apn()));
        // A null or blank pdpType falls back to "IPV4V6" and a blank auth to "None", so both
        // combos always show a value from their own lists.
        pdp.setSelectedItem(valueOrDefault(profile.pdpType(), "IPV4V6"));
        apnUser.setText(nullToEmpty(profile.user()));
        // Missing values become empty strings, so a sparse profile clears stale text from earlier
        // selections instead of leaving it.
        apnPass.setText(nullToEmpty(profile.password()));
        apnAuth.setSelectedItem(valueOrDefault(profile.auth(), "None"));
    }

    /**
     * A blank operator becomes "Custom" and a blank country becomes "Custom". Only the APN is
     * mandatory. saved only sets the last constructor argument, negated: Apply passes false and
     * Save passes true.
     */
    private ApnProfile buildProfileFromFields(boolean saved) {
        String operatorName = operator.getText().trim();
        String apnName = apn.getText().trim();
        if (operatorName.isBlank()) {
            operatorName = "Custom";
        }
        if (apnName.isBlank()) {
            throw new IllegalArgumentException("APN is required.");
        }
        return new ApnProfile(
                valueOrDefault(country.getText(), "Custom"),
                operatorName,
                plmn.getText().trim(),
                apnName,
                String.valueOf(pdp.getSelectedItem()),
                apnUser.getText().trim(),
                new String(apnPass.getPassword()),
                String.valueOf(apnAuth.getSelectedItem()),
                !saved);
    }

    private void saveProfile() {
        try {
            // Any exception from building or storing lands in the catch below, and the list is
            // reloaded only after the store call returns.
            ApnProfile profile = buildProfileFromFields(true).asSaved();
            ApnProfileStore.save(profile);
            // Reloading with the saved profile selects it, which runs fillFields through the
            // listener and shows it as the current entry.
            reloadProfiles(profile);
            controller.log("APN profile saved: " + profile);
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(this, exception.getMessage(), "Save APN Profile",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void deleteProfile() {
        // Nothing happens when the custom entry or nothing is selected.
        if (!(profileBox.getSelectedItem() instanceof ApnProfile selected)) {
            return;
        }
        // Built-in profiles are refused before any confirmation is asked.
        if (selected.isBuiltIn()) {
            JOptionPane.showMessageDialog(this, "Built-in profiles cannot be deleted.",
                    "Delete APN Profile", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(this, "Delete profile?\n\n" + selected,
                "Delete APN Profile", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.OK_OPTION) {
            return;
        }
        // The list is reloaded and the deletion logged only when the store reports a removal. A
        // false result changes nothing on screen.
        if (ApnProfileStore.remove(selected)) {
            reloadProfiles(null);
            controller.log("APN profile deleted: " + selected);
        }
    }

    private void downloadProfiles() {
        controller.log("Downloading public APN profile database...");
        // The download runs on a named worker thread so the event thread stays responsive. Both
        // the result and any error are sent back with invokeLater, because Swing components must
        // only be touched on the event thread.
        new Thread(() -> {
            try {
                List<ApnProfile> database = ApnProfileStore.downloadDatabase();
                SwingUtilities.invokeLater(() -> showDownloadDialog(database));
            } catch (Exception exception) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
                        "Could not download APN database:\n" + exception.getMessage(),
                        "Download APN Profiles", JOptionPane.ERROR_MESSAGE));
            }
        }, "apn-download").start();
    }

    private void showDownloadDialog(List<ApnProfile> database) {
        // APPLICATION_MODAL makes setVisible(true) at the end block input to the rest of the
        // application until Import or Cancel disposes the dialog.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Download APN Profile",
                Dialog.ModalityType.APPLICATION_MODAL);
        JComboBox<String> countryCombo = new JComboBox<>();
        JComboBox<String> operatorCombo = new JComboBox<>();
        JComboBox<ApnProfile> profileCombo = new JComboBox<>();
        JTextArea details = new JTextArea(7, 48);
        details.setEditable(false);
        details.setFont(UiStyles.monospaceFont(12.0F));

        for (String countryName : ApnProfileStore.countries(database)) {
            countryCombo.addItem(countryName);
        }
        // Preselects this country when the database contains it, ignoring case. If it is absent,
        // selectStringItem leaves the combo on its first entry.
        selectStringItem(countryCombo, "Lebanon");

        // The three refresh steps form a cascade: country decides the operators, country and
        // operator decide the profiles, and the profile decides the details text. Each step
        // rebuilds its combo from scratch, so running one more than once leaves the same result.
        Runnable refreshOperators = () -> {
            operatorCombo.removeAllItems();
            for (String operatorName : ApnProfileStore.operators(database,
                    String.valueOf(countryCombo.getSelectedItem()))) {
                operatorCombo.addItem(operatorName);
            }
        };
        Runnable refreshProfiles = () -> {
            profileCombo.removeAllItems();
            for (ApnProfile profile : ApnProfileStore.profiles(database, String.valueOf(countryCombo.getSelectedItem()),
                    String.valueOf(operatorCombo.getSelectedItem()))) {
                profileCombo.addItem(profile);
            }
        };
        Runnable refreshDetails = () -> {
            // Null when no profile matches the current country and operator. In that case the
            // details area is cleared.
            ApnProfile selected = (ApnProfile) profileCombo.getSelectedItem();
            details.setText(selected == null ? "" :
                    "Country:  " + selected.country() + "\nOperator: " + selected.operator()
                    + "\nPLMN:     " + selected.plmn() + "\nAPN:      " + selected.apn()
                    + "\nPDP:      " + selected.pdpType() + "\nUser:     "
                    + selected.user() + "\nAuth:     " + selected.auth());
        };

        // A country change has to rebuild every later stage, while an operator change only
        // rebuilds the profiles and details.
        countryCombo.addActionListener(event -> {
            refreshOperators.run();
            refreshProfiles.run();
            refreshDetails.run();
        });
        operatorCombo.addActionListener(event -> {
            refreshProfiles.run();
            refreshDetails.run();
        });
        profileCombo.addActionListener(event -> refreshDetails.run());
        // The listeners were attached after the country was filled and preselected, so the first
        // cascade is run by hand to fill the other combos.
        refreshOperators.run();
        refreshProfiles.run();
        refreshDetails.run();

        JButton importButton = new JButton("Import");
        importButton.addActionListener(event -> {
            ApnProfile selected = (ApnProfile) profileCombo.getSelectedItem();
            if (selected == null) {
                return;
            }
            // Stores the asSaved copy and selects it in the main combo. The explicit fillFields
            // afterwards makes sure the form shows it before the dialog closes.
            ApnProfile saved = selected.asSaved();
            ApnProfileStore.save(saved);
            reloadProfiles(saved);
            fillFields(saved);
            controller.log("Imported APN profile: " + saved);
            dialog.dispose();
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(event -> dialog.dispose());

        JPanel selectors = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell, which works because GridBagLayout
        // copies the constraints when each component is added.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(5, 6, 5, 8);
        constraints.gridx = 0;
        constraints.gridy = 0;
        selectors.add(new JLabel("Country:"), constraints);
        constraints.gridx = 1;
        selectors.add(countryCombo, constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        selectors.add(new JLabel("Operator:"), constraints);
        constraints.gridx = 1;
        selectors.add(operatorCombo, constraints);
        constraints.gridx = 0;
        constraints.gridy = 2;
        selectors.add(new JLabel("Profile:"), constraints);
        constraints.gridx = 1;
        selectors.add(profileCombo, constraints);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(importButton);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        content.add(selectors, BorderLayout.NORTH);
        content.add(new JScrollPane(details), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Comparing the Integer item with the int value unboxes it, so values are compared and not
     * references. For 921600 the loop stops at index 3. With no match the selection is left
     * unchanged.
     */
    private static void selectIntItem(JComboBox<Integer> combo, int value) {
        for (int index = 0; index < combo.getItemCount(); index++) {
            if (combo.getItemAt(index) == value) {
                combo.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * Matching ignores case, so a reported "lte" still selects "LTE". If nothing matches, the call
     * changes nothing.
     */
    private static void selectStringItem(JComboBox<String> combo, String value) {
        for (int index = 0; index < combo.getItemCount(); index++) {
            if (combo.getItemAt(index).equalsIgnoreCase(value)) {
                combo.setSelectedIndex(index);
                return;
            }
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String valueOrDefault(String value, String fallback) {
        // Unlike nullToEmpty, this treats blank text as missing too and trims what it keeps. "  x
        // " becomes "x", and "   " becomes the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * An inner class so it can read currentApn. The combo reuses one renderer for every cell it
     * paints.
     */
    private class ProfileCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
            // The super call resets text, colours and font from the list for every cell. That
            // stops the bold font of the active entry from carrying over to the next cell drawn.
            super.getListCellRendererComponent(list, value, index, selected, focus);
            if (value instanceof ApnProfile profile) {
                // Case-insensitive match against the trimmed current APN. With currentApn "
                // Internet", a profile whose APN is "internet" is shown as active.
                boolean active = currentApn != null && profile.apn() != null
                        && profile.apn().equalsIgnoreCase(currentApn.trim());
                String source = profile.isBuiltIn() ? "built-in" : "saved";
                setText(profile.country() + " / " + profile.operator() + " - " + profile.apn()
                        + "  [" + source + "]" + (active ? "  active" : ""));
                if (active) {
                    setFont(getFont().deriveFont(Font.BOLD));
                    // The accent colour is skipped on highlighted cells, so they keep the list's
                    // selection foreground.
                    if (!selected) {
                        setForeground(UiStyles.accentColor());
                    }
                }
            } else {
                // Non-profile entries, in practice the custom label, are drawn as their plain
                // string.
                setText(String.valueOf(value));
            }
            return this;
        }
    }
}
