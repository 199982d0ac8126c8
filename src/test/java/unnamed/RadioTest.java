package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 5G tab, Cells / Bands tab and the band benchmark. */
class RadioTest extends ConnectedTest {
    static FiveGPanel fiveG;
    static NeighborCellPanel cells;

    @BeforeAll
    static void panels() throws Exception {
        StandIns.net();
        fiveG = Ui.field(controller, "fiveGPanel");
        cells = Ui.field(controller, "cellsPanel");
    }

    @Test
    void fiveGDiagnoseScanAndLock() throws Exception {
        Ui.click(fiveG, "Diagnose 5G");
        // Waits for the diagnosis to finish, then checks the NSA band line verbatim, spacing
        // included.
        Ui.waitFor("diagnosis", () -> Ui.textOrEmpty(fiveG, "outputArea").contains("Config allows NSA 5G on n78"), 15);
        assertTrue(Ui.text(fiveG, "outputArea").contains("NSA NR band n78         : 1:3:28:41:78   (n78 in NSA list)"));

        Ui.click(fiveG, "Scan bands (LTE + NR)");
        DefaultTableModel table = Ui.field(fiveG, "cellTableModel");
        Ui.waitFor("scan rows", () -> table.getRowCount() == 4, 20);
        assertEquals("Alfa  (415-01)", table.getValueAt(2, 0));
        assertEquals("NR5G", table.getValueAt(2, 1));
        assertEquals("n78", table.getValueAt(2, 2));
        assertEquals("Your SIM (Alfa) has 5G NR detectable here.", Ui.text(fiveG, "scanResultArea"));

        // Set on the EDT; the lock must then send band 41 in both the nr5g_band and the
        // nsa_nr5g_band commands.
        Ui.edt(() -> ((JTextField) Ui.field(fiveG, "bandField")).setText("41"));
        Ui.click(fiveG, "Lock + prefer 5G");
        Ui.waitFor("lock", () -> Ui.logOrEmpty(controller).contains("Lock NR band n41 + prefer 5G → "), 15);
        List<String> sent = modem.commands();
        assertTrue(sent.contains("AT+QNWPREFCFG=\"nr5g_band\",41"));
        assertTrue(sent.contains("AT+QNWPREFCFG=\"nsa_nr5g_band\",41"));
    }

    @Test
    void neighbourScanLocateOperatorsBandsAndCarrierAggregation() throws Exception {
        Ui.click(cells, "Scan neighbor cells");
        JList<NeighborCellPanel.NeighborCell> list = Ui.field(cells, "neighborList");
        Ui.waitFor("neighbours", () -> list.getModel().getSize() == 3, 15);
        assertEquals(440, (int) ((NeighborCellPanel.NeighborCell) Ui.field(cells, "bestNeighbor")).pci);

        Ui.edt(() -> list.setSelectedIndex(1));
        // Pre-answers the next dialog with Cancel; with no API key, locating shows the key prompt,
        // whose text is captured in Ui.lastDialog.
        Ui.answer("Cancel");
        Ui.click(cells, "Locate selected on map");
        assertTrue(Ui.lastDialog.startsWith("Mapping a cell tower needs a free OpenCelliD API key."));

        // With a key and a map centre set, locating index 1 finds one candidate, while index 2 is
        // reported as not found.
        Ui.edt(() -> {
            ((JTextField) Ui.field(cells, "apiKeyField")).setText("test-key");
            ((JTextField) Ui.field(cells, "centerField")).setText("33.8938,35.5018");
        });
        Ui.click(cells, "Locate selected on map");
        Ui.waitFor("located", () -> Ui.textOrEmpty(cells, "statusLabel").startsWith("PCI 330 → 33.88950, 35.49410 ±600m"), 15);
        assertTrue(Ui.text(cells, "statusLabel").contains("(1 candidate)"));
        Ui.edt(() -> list.setSelectedIndex(2));
        Ui.click(cells, "Locate selected on map");
        Ui.waitFor("not found", () -> Ui.textOrEmpty(cells, "statusLabel").equals("PCI 440 not found in OpenCelliD near here."), 15);

        Ui.click(cells, "Scan operators (slow, 1–2 min)");
        Ui.waitFor("operators", () -> Ui.textOrEmpty(cells, "operatorDetailArea").startsWith("★ Alfa (41501) — LTE+NR"), 15);

        Ui.edt(() -> {
            ((JTextField) Ui.field(cells, "lockLteField")).setText("3, 20");
            ((JTextField) Ui.field(cells, "lockNrField")).setText("78");
        });
        // Pre-answers the confirmation that Lock bands raises with OK.
        Ui.answer("OK");
        Ui.click(cells, "Lock bands");
        Ui.waitFor("nr lock", () -> Ui.logOrEmpty(controller).contains("Lock NR bands 78 → "), 15);
        assertTrue(modem.commands().contains("AT+QNWPREFCFG=\"lte_band\",3:20"));

        Ui.click(cells, "Carrier aggregation");
        Ui.waitFor("CA", () -> Ui.textOrEmpty(cells, "bandsArea").contains("+QCAINFO: \"SCC\",6300"), 15);
    }

    @Test
    void bandBenchmarkTestsEachBandAndRestores() throws Exception {
        // Read before the benchmark so the end of the test can check the LTE band setting was put
        // back.
        String lteBefore = controllerBands("lte_band");
        Ui.click(cells, "Benchmark bands…");
        JDialog bench = null;
        // The benchmark dialog is found by its title among all showing windows.
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && d.getTitle().startsWith("Benchmark a band")) bench = d;
        }
        JDialog dialog = bench;
        List<JTextField> fields = Ui.findAll(dialog.getContentPane(), JTextField.class);
        Ui.edt(() -> {
            // The first field takes the LTE band to test and the second the NR band.
            fields.get(0).setText("3");
            fields.get(1).setText("78");
        });
        Ui.answer("OK");
        Ui.click(dialog.getContentPane(), "Start benchmark");
        Ui.click(controller, "Refresh");
        // The dialog's third label shows benchmark progress.
        JLabel now = Ui.findAll(dialog.getContentPane(), JLabel.class).get(2);
        // Allows up to 150 s, since each band in turn is locked, measured and released.
        Ui.waitFor("benchmark", () -> now.getText().startsWith("Benchmark complete"), 150);
        String table = Ui.onEdt(() -> Ui.find(dialog.getContentPane(), JTextArea.class, x -> true).getText());
        for (String band : List.of("LTE 3", "NR 78")) {
            String row = table.lines().filter(l -> l.startsWith(band)).findFirst().orElseThrow();
            // The download rate is the first number after the 8-character band column.
            double down = Double.parseDouble(row.substring(8).trim().split("\\s+")[0]);
            assertTrue(down > 0, row);
        }
        assertEquals(lteBefore, controllerBands("lte_band"));
        List<String> sent = modem.commands();
        // Restoring must send mode_pref AUTO directly before the last nr5g_disable_mode 0.
        assertEquals("AT+QNWPREFCFG=\"mode_pref\",AUTO", sent.get(sent.lastIndexOf("AT+QNWPREFCFG=\"nr5g_disable_mode\",0") - 1));
        // The Refresh pressed at the start never reads the module while a band lock re-attaches.
        for (int i = 0; i < sent.size(); i++) {
            if (sent.get(i).equals("AT+CFUN=4")) assertEquals("AT+CFUN=1", sent.get(i + 1));
        }
        Ui.edt(dialog::dispose);
    }

    /** The band list the module reports now, read through the console as a user would. */
    private static String controllerBands(String key) throws Exception {
        // Sends the query through the controller's AT console and waits up to 10 s for the reply.
        java.util.concurrent.CompletableFuture<String> reply = new java.util.concurrent.CompletableFuture<>();
        controller.sendAt("AT+QNWPREFCFG=\"" + key + "\"", reply::complete);
        String r = reply.get(10, java.util.concurrent.TimeUnit.SECONDS);
        // Keeps the text after the first comma up to the blank line before OK; e.g. a reply whose
        // first line ends in "lte_band",1:3:20 gives 1:3:20.
        return r.substring(r.indexOf(',') + 1, r.indexOf("\r\n\r\nOK")).trim();
    }
}
