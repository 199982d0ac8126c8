/*
 * Drives the GPS, SMS, AT console and Ethernet tabs of the shared connected controller, checking
 * the shown text and the AT commands the module logged. The Ethernet test covers the most ground.
 * A bad LAN octet must not send any LANIP command. The RJ45 switch and its restore must each send
 * their full sequence in order, ending in a reboot, with a manual reconnect in between. Finally, a
 * valid static IP must write a batch file holding the netsh command.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** GPS, SMS, AT console and Ethernet tabs. */
class ToolsTest extends ConnectedTest {

    @Test
    void gnssStartShowsTheFixAndStopTurnsItOff() throws Exception {
        GnssPanel gps = Ui.field(controller, "gpsPanel");
        Ui.click(gps, "Start GNSS");
        Ui.waitFor("fix", () -> Ui.textOrEmpty(gps, "fixLabel").equals("3D fix"), 15);
        // Expected coordinates use the JVM's default locale, so the check also holds where the
        // decimal mark is a comma, provided the panel formats the same way.
        assertEquals(String.format("%.6f", 33.8938), Ui.text(gps, "latitudeLabel"));
        assertEquals(String.format("%.6f", 35.5018), Ui.text(gps, "longitudeLabel"));
        assertEquals("9", Ui.text(gps, "satellitesLabel"));
        Ui.click(gps, "Stop GNSS");
        Ui.waitFor("off", () -> Ui.textOrEmpty(gps, "fixLabel").equals("GNSS off"), 15);
        // Stopping GNSS resets the position labels to a dash.
        assertEquals("—", Ui.text(gps, "latitudeLabel"));
    }

    @Test
    void smsSendListAndDeleteAll() throws Exception {
        SmsPanel sms = Ui.field(controller, "smsPanel");
        Ui.edt(() -> {
            ((JTextField) Ui.field(sms, "recipientField")).setText("+96171000000");
            ((JTextField) Ui.field(sms, "messageField")).setText("Hello from the test");
        });
        Ui.answer("OK");
        Ui.click(sms, "Send");
        // Send's result is appended to the inbox area together with the recipient and the module's
        // +CMGS answer.
        Ui.waitFor("sent", () -> Ui.textOrEmpty(sms, "inboxArea").contains("[sent to +96171000000] -> +CMGS: 0"), 15);
        Ui.click(sms, "Refresh inbox");
        Ui.waitFor("inbox", () -> Ui.textOrEmpty(sms, "inboxArea").startsWith("#0   +96171000000"), 15);
        // The sent message is listed as stored-sent, with its body on the next line.
        assertTrue(Ui.text(sms, "inboxArea").contains("[STO SENT]\nHello from the test\n"));
        Ui.answer("OK");
        Ui.click(sms, "Delete all");
        Ui.waitFor("empty", () -> Ui.textOrEmpty(sms, "inboxArea").equals("(no messages)\n"), 15);
    }

    @Test
    void atConsolePickerTypesAndSendShowsTheReply() throws Exception {
        AtCommandPanel console = Ui.field(controller, "atConsolePanel");
        JComboBox<AtCommands.Command> picker = Ui.field(console, "commandCombo");
        // Picking a command fills the text field; Send echoes it after ">> " and then shows the
        // reply.
        Ui.select(picker, c -> c.getCmd().equals("AT+QTEMP"));
        assertEquals("AT+QTEMP", Ui.text(console, "commandField"));
        Ui.click(console, "Send");
        Ui.waitFor("reply", () -> Ui.textOrEmpty(console, "outputArea").contains("\"aoss0-usr\",\"38\""), 15);
        assertTrue(Ui.text(console, "outputArea").startsWith(">> AT+QTEMP\n+QTEMP:"));
    }

    @Test
    void ethernetModuleAndPcAdapter() throws Exception {
        ModuleRj45Panel eth = Ui.field(controller, "ethernetPanel");
        Ui.click(eth, "Refresh status");
        Ui.waitFor("status", () -> Ui.textOrEmpty(eth, "statusArea").contains("== LAN/DHCP ==\n+QMAP: \"LANIP\""), 15);

        // An octet of 300 must be refused with a logged error, and no LANIP command may reach the
        // module.
        Ui.edt(() -> ((JTextField) Ui.field(eth, "dhcpStartField")).setText("192.168.225.300"));
        Ui.answer("OK");
        Ui.click(eth, "Apply LAN range");
        Ui.waitFor("refused", () -> Ui.logOrEmpty(controller).contains("Set module RJ45 LAN error: LAN start has an invalid octet."), 15);
        assertFalse(modem.commands().stream().anyMatch(c -> c.startsWith("AT+QMAP=\"LANIP\",")));
        Ui.edt(() -> ((JTextField) Ui.field(eth, "dhcpStartField")).setText("192.168.225.30"));
        Ui.answer("OK");
        Ui.click(eth, "Apply LAN range");
        Ui.waitFor("LAN", () -> Ui.logOrEmpty(controller).contains("Set module RJ45 LAN → OK"), 15);
        // The LAN command carries the edited start address with the end and gateway values already
        // in the panel, plus a trailing 1.
        assertTrue(modem.commands().contains("AT+QMAP=\"LANIP\",192.168.225.30,192.168.225.170,192.168.225.1,1"));

        Ui.answer("OK");
        Ui.click(eth, "Enable RJ45 mode");
        // Enabling RJ45 ends in a module reboot, which shows up as the controller losing its
        // connection.
        Ui.waitFor("rebooting", () -> !controller.isConnected(), 30);
        assertContainsInOrder(modem.commands(), "AT+QCFG=\"pcie/mode\",1", "AT+QCFG=\"data_interface\",1,0",
                "AT+QETH=\"eth_driver\",\"r8125\",1", "AT+QETH=\"eth_at\",\"enable\"", "AT+QMAPWAC=1",
                "AT+QMAP=\"MPDN_rule\",0,1,0,0,1", "AT&W", "AT+CFUN=1,1");
        // The reboot left the controller disconnected, so it is reconnected by hand before the
        // restore.
        Ui.click(controller.getContentPane(), "Connect");
        Ui.waitFor("reconnected", controller::isConnected, 30);
        Ui.answer("OK");
        Ui.click(eth, "Restore USB mode");
        Ui.waitFor("restored", () -> Ui.logOrEmpty(controller).contains("Restore module USB data -> "), 30);
        // Restore sends its own order and again finishes with save and reboot. Matching starts at
        // the last occurrence of its first command, so the enable sequence above cannot satisfy
        // it.
        assertContainsInOrder(modem.commands(), "AT+QCFG=\"data_interface\",0,0", "AT+QCFG=\"pcie/mode\",0",
                "AT+QCFG=\"usbnet\",0", "AT+QETH=\"eth_driver\",\"r8125\",0", "AT+QETH=\"eth_at\",\"disable\"",
                "AT+QMAPWAC=0", "AT+QMAP=\"MPDN_rule\",0", "AT&W", "AT+CFUN=1,1");

        Path elevated = Path.of("target", "elevated.log");
        // Removing any leftover batch file means the waits below only see the file written in this
        // run.
        Files.deleteIfExists(elevated);
        JComboBox<NetAdapters.AdapterEntry> adapters = Ui.field(eth, "adapterCombo");
        Ui.waitFor("adapters", () -> adapters.getItemCount() > 0, 15);
        String name = adapters.getItemAt(0).getName();
        Ui.edt(() -> {
            ((JTextField) Ui.field(eth, "ipField")).setText("192.168.1.500");
            ((JTextField) Ui.field(eth, "maskField")).setText("255.255.255.0");
        });
        Ui.answer("OK");
        Ui.click(eth, "Apply static IP");
        // An address octet of 500 is refused with a logged error.
        Ui.waitFor("bad address", () -> Ui.logOrEmpty(controller).contains("Ethernet apply error: Invalid IPv4 address: 192.168.1.500"), 15);
        Ui.edt(() -> ((JTextField) Ui.field(eth, "ipField")).setText("192.168.1.50"));
        Ui.answer("OK");
        Ui.click(eth, "Apply static IP");
        Ui.waitFor("elevated batch", () -> Files.exists(elevated), 15);
        // Existence alone is not enough: the check waits until the text contains pause before
        // looking for the netsh line.
        Ui.waitFor("batch text", () -> read(elevated).contains("pause"), 15);
        assertTrue(read(elevated).contains("netsh interface ip set address name=\"" + name + "\" static 192.168.1.50 255.255.255.0"));
    }

    /**
     * Any read error, such as a missing file, gives an empty string, so the conditions above read
     * false instead of throwing.
     */
    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Matching starts at the last occurrence of the first expected command, and each next command
     * must appear at or after the previous match. For sent [A, X, A, B] and expected A, B:
     * lastIndexOf gives 2, A is found at offset 0 and B at offset 1, so at ends at 3.
     */
    private static void assertContainsInOrder(List<String> sent, String... expected) {
        int at = sent.lastIndexOf(expected[0]);
        for (String command : expected) {
            // at is negative only when the first command is absent, which fails the assertion on
            // the first pass.
            int next = at < 0 ? -1 : sent.subList(at, sent.size()).indexOf(command);
            assertTrue(next >= 0, command + " in order");
            at += next;
        }
    }
}
