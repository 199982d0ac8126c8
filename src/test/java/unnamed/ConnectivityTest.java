package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connectivity tab: module link check and both speed-test providers, bound to the module address. */
class ConnectivityTest extends ConnectedTest {
    static NetworkTestPanel panel;

    @BeforeAll
    static void panels() throws Exception {
        StandIns.net();
        panel = Ui.field(controller, "connectivityPanel");
    }

    @Test
    void checkReportsLatencyAndPublicIp() throws Exception {
        Ui.click(panel, "Check module connection");
        // Waits up to 30 s for the status to leave "Checking…"; the loopback address is then
        // expected both as the module link and as the public IP.
        Ui.waitFor("check", () -> !Ui.textOrEmpty(panel, "statusLabel").equals("Checking…"), 30);
        assertEquals("ONLINE via 127.0.0.1", Ui.text(panel, "statusLabel"));
        assertTrue(Ui.text(panel, "latencyLabel").matches("\\d+ ms"));
        assertEquals("127.0.0.1", Ui.text(panel, "publicIpLabel"));
    }

    @Test
    void fastComAndCloudflareSpeedTests() throws Exception {
        JComboBox<String> provider = Ui.field(panel, "providerCombo");
        for (String server : new String[] {"Beirut, LB", "Cloudflare"}) {
            // Index 1 picks the second provider and index 0 the first; the server label must then
            // show the name this loop iteration expects.
            Ui.edt(() -> provider.setSelectedIndex(server.equals("Cloudflare") ? 1 : 0));
            Ui.click(panel, "Run speed test");
            // The button label alone may not have changed yet, so the status must also have left
            // its "Starting" text before the results are read.
            Ui.waitFor("speed test", () -> Ui.textOrEmpty(panel, "speedTestButton").equals("Run speed test")
                    && !Ui.textOrEmpty(panel, "speedStatusLabel").startsWith("Starting"), 60);
            assertTrue(Ui.text(panel, "speedStatusLabel").startsWith("Done — ↓ "));
            assertEquals(server, Ui.text(panel, "serverLabel"));
            assertTrue(Double.parseDouble(Ui.text(panel, "downloadLabel")) > 0);
            assertTrue(Double.parseDouble(Ui.text(panel, "uploadLabel")) > 0);
        }
    }

    @Test
    void cancelDuringUploadReportsCancelled() throws Exception {
        Ui.click(panel, "Run speed test");
        Ui.waitFor("upload phase", () -> Ui.textOrEmpty(panel, "speedStatusLabel").startsWith("Testing upload"), 60);
        // Cancel is pressed only once the upload phase has begun, so the upload label must still
        // show its dash.
        Ui.click(panel, "Cancel");
        Ui.waitFor("speed test end", () -> Ui.textOrEmpty(panel, "speedTestButton").equals("Run speed test"), 30);
        assertEquals("Cancelled.", Ui.text(panel, "speedStatusLabel"));
        assertEquals("—", Ui.text(panel, "uploadLabel"));
    }
}
