/*
 * Drives the Settings and Dual-SIM tabs of a connected ModemController through their Swing
 * components. It checks both the widget text and the AT commands the module log recorded. The
 * settings panel is fetched once for all tests and the profile store persists, so a saved profile
 * stays visible to later tests until it is deleted. Most tests use the shared controller and modem
 * from ConnectedTest. The failover test starts its own module with empty=1 and its own controller,
 * and shuts that controller down at the end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Settings tab (APN profiles, mode, SIM slot, USB, baud, re-attach) and Dual-SIM failover. */
class SettingsTest extends ConnectedTest {
    /**
     * This panel is shared by every test in the class and is filled once before any of them runs.
     */
    static ApnSettingsPanel settings;

    @BeforeAll
    static void panels() throws Exception {
        settings = Ui.field(controller, "settingsPanel");
    }

    /**
     * The combo mixes ApnProfileStore.ApnProfile items with String entries; tests pick a String
     * entry when they enter a profile by hand.
     */
    private static JComboBox<Object> profiles() throws Exception {
        return Ui.field(settings, "profileBox");
    }

    private static void pickProfile(String operator) throws Exception {
        // Only profile items whose operator equals the name exactly can match; the instanceof
        // pattern skips String entries.
        Ui.select(profiles(), p -> p instanceof ApnProfileStore.ApnProfile a && a.operator().equals(operator));
    }

    @Test
    void applyBuiltInProfileWritesContextAndReadsItBack() throws Exception {
        pickProfile("Alfa");
        Ui.click(settings, "Apply");
        Ui.waitFor("context label", () -> Ui.textOrEmpty(settings, "contextLabel").endsWith("Alfa"), 15);
        // The label layout is the APN, the PDP type in brackets, then a dash and the operator,
        // separated by padded gaps.
        assertEquals("internet.mic1.com.lb  [IPV4V6]    -    Alfa", Ui.text(settings, "contextLabel"));
        List<String> sent = modem.commands();
        // Apply sends both the CGDCONT context and the QICSGP profile for context 1, with empty
        // user and password.
        assertTrue(sent.contains("AT+CGDCONT=1,\"IPV4V6\",\"internet.mic1.com.lb\""), sent.toString());
        assertTrue(sent.contains("AT+QICSGP=1,3,\"internet.mic1.com.lb\",\"\",\"\",0"), sent.toString());

        // Switching to a String entry and blanking the APN must be refused. A single space counts
        // as empty, so the APN is judged after trimming.
        Ui.select(profiles(), p -> p instanceof String);
        Ui.edt(() -> ((JTextField) Ui.field(settings, "apn")).setText(" "));
        Ui.answer("OK");
        Ui.click(settings, "Apply");
        assertEquals("APN is required.", Ui.lastDialog);
    }

    @Test
    void saveReloadAndDeleteCustomProfile() throws Exception {
        // A custom profile is filled in from a String entry; after Save the combo selects the new,
        // non-built-in profile.
        Ui.select(profiles(), p -> p instanceof String);
        Ui.edt(() -> {
            ((JTextField) Ui.field(settings, "country")).setText("Testland");
            ((JTextField) Ui.field(settings, "operator")).setText("TestTel");
            ((JTextField) Ui.field(settings, "apn")).setText("web.testtel");
        });
        Ui.click(settings, "Save");
        ApnProfileStore.ApnProfile saved = (ApnProfileStore.ApnProfile) profiles().getSelectedItem();
        assertEquals("web.testtel", saved.apn());
        assertFalse(saved.isBuiltIn());

        // A restart rebuilds the panels from the stored profiles.
        ApnSettingsPanel reloaded = Ui.onEdt(() -> new ApnSettingsPanel(controller));
        JComboBox<Object> box = Ui.field(reloaded, "profileBox");
        assertTrue(Ui.onEdt(() -> indexOf(box, saved)) >= 0);
        FailoverPanel dualSim = Ui.onEdt(() -> new FailoverPanel(controller));
        JComboBox<String> carriers = Ui.field(dualSim, "carrier1Box");
        int custom = indexOf(carriers, "TestTel");
        assertTrue(custom >= 0 && custom < indexOf(carriers, "Alfa"));

        // Deleting a built-in profile is refused with a message, while deleting the custom one
        // removes it from both the store and the combo.
        pickProfile("Alfa");
        Ui.answer("OK");
        Ui.click(settings, "Delete");
        assertEquals("Built-in profiles cannot be deleted.", Ui.lastDialog);

        // Selecting by equals on the saved record, not by operator name, picks exactly the profile
        // created above.
        Ui.select(profiles(), p -> saved.equals(p));
        Ui.answer("OK");
        Ui.click(settings, "Delete");
        assertNull(ApnProfileStore.findProfile("TestTel"));
        assertTrue(Ui.onEdt(() -> indexOf(profiles(), saved)) < 0);
    }

    @Test
    void downloadListsTheDatabaseAndImportSavesOne() throws Exception {
        // The services process has to run before Download... fetches the database; StandIns.net
        // starts it only on its first call.
        StandIns.net();
        // The dialog is answered by choosing the country in its first combo and the operator in
        // its second before pressing Import.
        Ui.onNextDialog(d -> {
            List<JComboBox> combos = Ui.findAll(d, JComboBox.class);
            combos.get(0).setSelectedItem("Jordan");
            combos.get(1).setSelectedItem("Orange JO");
            Ui.button(d, "Import").doClick();
        });
        Ui.click(settings, "Download...");
        Ui.waitFor("import", () -> Ui.logOrEmpty(controller).contains("Imported APN profile: Jordan / Orange JO"), 20);
        // Import saves the profile in the store and selects it in the settings combo, with its
        // auth type filled in.
        ApnProfileStore.ApnProfile imported = (ApnProfileStore.ApnProfile) profiles().getSelectedItem();
        assertEquals("net.orange.jo", imported.apn());
        assertEquals("CHAP", ((JComboBox<?>) Ui.field(settings, "apnAuth")).getSelectedItem());
        assertEquals(imported, ApnProfileStore.findProfile("Orange JO"));
    }

    @Test
    void settingsActionsShowOnTheNextPoll() throws Exception {
        // Each action is sent to the module, and its result is read back from the Info tab's
        // labels. The check therefore covers both the send and the next poll's read-back.
        Object info = Ui.field(controller, "infoPanel");
        JComboBox<?> mode = Ui.field(settings, "modeCombo");
        Ui.edt(() -> {
            mode.setSelectedItem("LTE");
            applyBeside(mode);
        });
        Ui.waitFor("mode LTE", () -> Ui.textOrEmpty(info, "preferredNetworkLabel").equals("LTE"), 15);

        JComboBox<?> usb = Ui.field(settings, "usbCombo");
        Ui.edt(() -> {
            // Index 2 is sent as AT+QCFG="usbnet",2 and reads back as MBIM.
            usb.setSelectedIndex(2);
            Ui.answer("OK");
            applyBeside(usb);
        });
        Ui.waitFor("usb MBIM", () -> Ui.textOrEmpty(info, "usbNetModeLabel").equals("MBIM"), 15);

        Ui.edt(() -> {
            ((JComboBox<?>) Ui.field(settings, "baudCombo")).setSelectedItem(921600);
            Ui.button(settings, "Apply + reconnect").doClick();
        });
        // The baud change is checked twice: once in the reconnect log line and once in the rate
        // the Info tab reports.
        Ui.waitFor("baud", () -> Ui.logOrEmpty(controller).contains("Reconnected at 921600 baud."), 15);
        Ui.waitFor("baud read back", () -> Ui.textOrEmpty(info, "baudLabel").equals("921600 bps"), 15);

        // Re-attach cycles CFUN to 4 and back to 1; both commands are checked in the list below.
        Ui.click(settings, "Re-attach (CFUN cycle)");
        Ui.waitFor("re-attach", () -> Ui.logOrEmpty(controller).contains("Re-attach → "), 15);

        Ui.edt(() -> {
            ((JComboBox<?>) Ui.field(settings, "slotCombo")).setSelectedItem(2);
            Ui.button(settings, "Switch SIM").doClick();
        });
        Ui.waitFor("slot 2", () -> Ui.textOrEmpty(info, "activeSlotLabel").equals("Slot 2"), 15);
        // Only the presence of each command is asserted here, not their order.
        List<String> sent = modem.commands();
        for (String c : List.of("AT+QNWPREFCFG=\"mode_pref\",LTE", "AT+QCFG=\"usbnet\",2", "AT+IPR=921600",
                "AT+CFUN=4", "AT+CFUN=1", "AT+QUIMSLOT=2")) {
            assertTrue(sent.contains(c), c);
        }
    }

    @Test
    void failoverSwitchesToTheSecondSimWithItsCarrierApn() throws Exception {
        // A separate module started with empty=1, with its own controller, keeps this run off the
        // shared connection; try-with-resources stops the module processes.
        try (StandIns.Modem noSim1 = StandIns.modem("empty=1")) {
            ModemController c = Ui.connect(noSim1);
            FailoverPanel dualSim = Ui.field(c, "dualSimPanel");
            // The grace time and the second carrier are set before the box is checked, so failover
            // starts with them in place.
            Ui.edt(() -> {
                ((JSpinner) Ui.field(dualSim, "graceSecSpinner")).setValue(10);
                ((JComboBox<?>) Ui.field(dualSim, "carrier2Box")).setSelectedItem("touch");
                ((JCheckBox) Ui.field(dualSim, "enableFailoverCheck")).doClick();
            });
            Ui.waitFor("failover", () -> Ui.logOrEmpty(c).contains("Failover → slot 2 (touch)"), 30);
            Ui.waitFor("slot 2 registered", () -> "touch".equals(c.getLastReading().operatorName), 15);
            // After the switch the context carries the second carrier's APN and the Dual-SIM log
            // explains the move. Both the enable flag and the 10-second grace are stored in
            // Preferences2.
            assertTrue(noSim1.commands().contains("AT+CGDCONT=1,\"IPV4V6\",\"touch\""));
            assertTrue(Ui.textOrEmpty(dualSim, "logArea").contains("main SIM unhealthy → failover to fallback (slot 1→2)"));
            assertTrue(Preferences2.getBoolean("failover.enabled", false));
            assertEquals(10, Preferences2.getInt("failover.graceSec", 0));
            // Failover is unchecked again before this controller is shut down.
            Ui.edt(() -> ((JCheckBox) Ui.field(dualSim, "enableFailoverCheck")).doClick());
            Ui.shutdown(c);
        }
    }

    /**
     * Only the combo's parent container is searched for a button labelled Apply, so the click hits
     * the Apply on the same row and not another one on the tab.
     */
    private static void applyBeside(JComboBox<?> combo) {
        Ui.find(combo.getParent(), AbstractButton.class, b -> "Apply".equals(b.getText())).doClick();
    }

    /**
     * Linear search by equals over the combo items; it returns -1 when the item is absent, which
     * the delete check relies on.
     */
    private static int indexOf(JComboBox<?> box, Object item) {
        for (int i = 0; i < box.getItemCount(); i++) if (item.equals(box.getItemAt(i))) return i;
        return -1;
    }
}
