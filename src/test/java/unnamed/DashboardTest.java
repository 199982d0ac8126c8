package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** Connect, poll, Dashboard / Info / Trends / Antennas and CSV, on the module stand-in. */
class DashboardTest extends ConnectedTest {

    @Test
    void pollFillsDashboardAndInfo() throws Exception {
        Object dash = Ui.field(controller, "dashboardPanel");
        // "—" is the label's empty placeholder; the wait ends with the first poll that sets an
        // operator.
        Ui.waitFor("dashboard", () -> !"—".equals(Ui.textOrEmpty(dash, "operatorLabel")), 10);
        assertEquals("Alfa", Ui.text(dash, "operatorLabel"));
        assertEquals("NR5G-NSA", Ui.text(dash, "technologyLabel"));
        assertEquals("NR5G BAND 78  ·  636768", Ui.text(dash, "bandLabel"));
        assertEquals("127.0.0.1", Ui.text(dash, "dataIpLabel"));
        String registration = Ui.text(dash, "registrationLabel");
        assertTrue(registration.contains("LTE / EPS: <b>Registered (home)</b>"), registration);
        assertTrue(registration.contains("SIM: <b>READY</b>"), registration);
        // Each signal gauge must hold a non-null, non-zero value, which shows the reading reached
        // it.
        for (String gauge : List.of("rsrpGauge", "rsrqGauge", "sinrGauge", "rssiGauge")) {
            Double v = Ui.field(Ui.field(dash, gauge), "value");
            assertTrue(v != null && v != 0, gauge + " = " + v);
        }
        Object info = Ui.field(controller, "infoPanel");
        assertEquals("Quectel", Ui.text(info, "manufacturerLabel"));
        assertEquals("RM520N-GL", Ui.text(info, "modelLabel"));
        assertEquals("869710030002905", Ui.text(info, "imeiLabel"));
        assertEquals("Slot 1", Ui.text(info, "activeSlotLabel"));
        assertEquals("+96170000001", Ui.text(info, "ownNumberLabel"));
        assertFalse(Ui.text(info, "receivedLabel").equals("—"));
    }

    @Test
    void trendsAndAntennasFillFromPolls() throws Exception {
        Object trends = Ui.field(controller, "trendsPanel");
        // Waits up to 20 s for the trends title to report its samples before the antenna panel is
        // checked.
        Ui.waitFor("two samples", () -> Ui.textOrEmpty(trends, "titleLabel").contains("SAMPLES OVER"), 20);
        Object antennas = Ui.field(controller, "antennasPanel");
        MeterBar[] bars = Ui.field(antennas, "antennaBars");
        for (MeterBar bar : bars) {
            Double v = Ui.field(bar, "value");
            // Each receive branch must show an RSRP strictly between -110 and -80.
            assertTrue(v != null && v < -80 && v > -110, "branch RSRP " + v);
        }
        String headline = Ui.text(antennas, "headline");
        assertTrue(headline.startsWith("✔ 4 of 4 receive chains active"), headline);
        assertEquals("Measured on NR5G receive paths.", Ui.text(antennas, "footnote"));
    }

    @Test
    void exportAndStreamingCsvCarryEachValueUnderItsColumn() throws Exception {
        File export = new File("target/test-export.csv");
        Ui.chooseFile(export);
        Ui.edt(() -> menuItem("Export session to CSV…").doClick());
        // Export completion is detected from the log line naming the file.
        Ui.waitFor("export", () -> Ui.logOrEmpty(controller).contains("→ test-export.csv"), 10);
        List<String> lines = Files.readAllLines(export.toPath());
        assertEquals(CsvWriter.HEADER, lines.get(0));
        List<String> header = Arrays.asList(lines.get(0).split(","));
        String row = lines.get(lines.size() - 1);
        // Takes the row up to its first quoted field, so commas inside quotes don't split, and
        // splits with limit -1 so empty cells keep their positions.
        String[] cells = row.substring(0, row.indexOf(",\"")).split(",", -1);
        String[][] expected = {{"manufacturer", "Quectel"}, {"model", "RM520N-GL"}, {"imei", "869710030002905"},
                {"simState", "READY"}, {"simSlot", "1"}, {"operatorName", "Alfa"}, {"operatorNumeric", "41501"},
                {"accessTech", "LTE+NR (EN-DC)"}, {"band", "NR5G BAND 78"}, {"pci", "502"}, {"tac", "8010"},
                {"apn", "internet"}, {"pdpType", "IPV4V6"}, {"ipAddress", "127.0.0.1"}, {"usbnetMode", "RMNET (QMI)"},
                {"modePref", "AUTO"}, {"baud", "115200"}, {"caCarriers", "2"}, {"ownNumber", "+96170000001"}};
        // Each value is located by its column name in the header, so the test checks that it
        // landed under the right column, not at a fixed index.
        for (String[] e : expected) assertEquals(e[1], cells[header.indexOf(e[0])], e[0]);
        // The row ends in a quoted field whose text ends in "+08".
        assertTrue(row.endsWith("+08\""), "moduleTime is quoted: " + row);

        File stream = new File("target/test-stream.csv");
        // Deleted first so the line count below sees only rows from this run.
        Files.deleteIfExists(stream.toPath());
        Ui.chooseFile(stream);
        Ui.edt(() -> menuItem("Start CSV logging…").doClick());
        // Three lines means the header plus at least two streamed rows.
        Ui.waitFor("two streamed rows", () -> lineCount(stream.toPath()) >= 3, 20);
        Ui.edt(() -> menuItem("Stop CSV logging").doClick());
        Ui.waitFor("stop", () -> Ui.logOrEmpty(controller).contains("CSV logging stopped ("), 10);
        assertEquals(CsvWriter.HEADER, Files.readAllLines(stream.toPath()).get(0));
    }

    @Test
    void disconnectClosesThePort() throws Exception {
        StandIns.Modem other = StandIns.modem();
        ModemController c = Ui.connect(other);
        Ui.click(c.getContentPane(), "Disconnect");
        Ui.waitFor("disconnect", () -> Ui.logOrEmpty(c).contains("Disconnected."), 10);
        assertFalse(c.isConnected());
        assertEquals("Connect", ((javax.swing.AbstractButton) Ui.field(c, "connectButton")).getText());
        Ui.edt(c::dispose);
        other.close();
    }

    private static long lineCount(Path p) {
        try {
            // A missing file or a read error counts as zero lines, so the wait keeps polling
            // instead of failing.
            return Files.exists(p) ? Files.readAllLines(p).size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Searches every menu for an exact text match; JMenu.getItem returns null for entries that are
     * not menu items, such as separators, hence the null check.
     */
    private static JMenuItem menuItem(String text) {
        var bar = controller.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                JMenuItem item = bar.getMenu(i).getItem(j);
                if (item != null && text.equals(item.getText())) return item;
            }
        }
        // No match fails the test with the text that was looked for.
        throw new AssertionError("no menu item " + text);
    }
}
