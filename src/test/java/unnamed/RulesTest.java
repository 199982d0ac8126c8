/*
 * Unit tests for the rules the jobs rest on, each working on values built inside the test. The
 * reply parsers are reached through reflection, and each one fills a fresh DeviceStatus. Failover
 * tests give hand-built readings to SimFailover.evaluate and record every switch through a
 * listener lambda. The CSV test writes only inside a JUnit temporary directory. The band,
 * carrier-name, APN-code, environment-report and adapter checks call static methods directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import systems.oblazo.rm520.EnvironmentCheck;

/** The rules the jobs rest on: reply parsers, failover policy, CSV, band lists, names, checks. */
class RulesTest {

    /**
     * Looks up the parser by name with a (String, DeviceStatus) signature and opens it with
     * setAccessible. It is invoked with a null target, which works only because the parser is
     * static, and the parser writes into the fresh DeviceStatus that is returned. Anything the
     * parser throws arrives wrapped in InvocationTargetException.
     */
    private static DeviceStatus parse(String parser, String reply) throws Exception {
        Method m = ModemClient.class.getDeclaredMethod(parser, String.class, DeviceStatus.class);
        m.setAccessible(true);
        DeviceStatus s = new DeviceStatus();
        m.invoke(null, reply, s);
        return s;
    }

    @Test
    void servingCellLinesLteSaAndEnDc() throws Exception {
        // In the single-line LTE layout, state, RAT and duplex come first, then two unchecked
        // values, cell id, PCI and EARFCN. Three more unchecked values follow, then the hex TAC
        // (1F4A gives 8010), RSRP, an unchecked value, RSSI and SINR.
        DeviceStatus lte = parse("parseServingCell", "+QENG: \"servingcell\",\"NOCONN\",\"LTE\",\"FDD\",415,01,"
                + "1A2B3C4,101,1300,3,5,5,1F4A,-95,-10,-65,12\r\n");
        assertEquals("NOCONN", lte.servingState);
        assertEquals("LTE", lte.servingRat);
        assertEquals("1A2B3C4", lte.cellId);
        assertEquals(101, lte.pci);
        assertEquals(1300, lte.earfcn);
        assertEquals(0x1F4A, lte.tac);
        assertEquals(-95, lte.rsrp);
        assertEquals(-65, lte.rssi);
        assertEquals(12.0, lte.sinr);

        // The SA layout differs: the hex TAC (2E10) comes right after the PCI and before the
        // channel. The channel 643334 is still stored in earfcn, and RSRP and RSRQ follow two
        // unchecked values.
        DeviceStatus sa = parse("parseServingCell", "+QENG: \"servingcell\",\"CONNECT\",\"NR5G-SA\",\"TDD\",415,01,"
                + "5A6B7C8D9,611,2E10,643334,78,12,-88,-11,15\r\n");
        assertEquals("NR5G-SA", sa.servingRat);
        assertEquals(611, sa.pci);
        assertEquals(0x2E10, sa.tac);
        assertEquals(643334, sa.earfcn);
        assertEquals(-88, sa.rsrp);
        assertEquals(-11, sa.rsrq);

        // This three-line reply has a state header, an LTE line and an NR line. The NR line
        // supplies RAT, PCI, RSRP, SINR, RSRQ and channel, with SINR before RSRQ there
        // (502,-88,15,-11,636768). Cell id and RSSI still come from the LTE line.
        DeviceStatus endc = parse("parseServingCell", "+QENG: \"servingcell\",\"NOCONN\"\r\n"
                + "+QENG: \"LTE\",\"FDD\",415,01,1A2B3C4,101,1300,3,5,5,1F4A,-95,-10,-65,12,20\r\n"
                + "+QENG: \"NR5G-NSA\",415,01,502,-88,15,-11,636768,78,12,1\r\n");
        assertEquals("NR5G-NSA", endc.servingRat);
        assertEquals(502, endc.pci);
        assertEquals(-88, endc.rsrp);
        assertEquals(15.0, endc.sinr);
        assertEquals(-11, endc.rsrq);
        assertEquals(636768, endc.earfcn);
        assertEquals("1A2B3C4", endc.cellId);
        assertEquals(-65, endc.rssi);
    }

    @Test
    void branchReadingsPreferTheNrLineAndTemperatureTakesTheHottestSensor() throws Exception {
        // Both RAT lines are present and the NR5G line is the one kept. Its values -89,-92,-300,0
        // become -89, -92, null, null, so -300 and 0 are stored as absent.
        DeviceStatus rsrp = parse("parseRsrp", "+QRSRP: -95,-97,-101,-140,LTE\r\n+QRSRP: -89,-92,-300,0,NR5G\r\n");
        assertArrayEquals(new Integer[] {-89, -92, null, null}, rsrp.antennaRsrp);
        assertEquals("NR5G", rsrp.antennaRat);
        // These lines carry only two values, so the last two of the four branch slots stay null,
        // and again the NR5G values win.
        assertArrayEquals(new Integer[] {-9, -10, null, null},
                parse("parseRsrq", "+QRSRQ: -10,-11,LTE\r\n+QRSRQ: -9,-10,NR5G\r\n").antennaRsrq);
        assertArrayEquals(new Double[] {18.0, 16.0, null, null},
                parse("parseSinr", "+QSINR: 12,10,LTE\r\n+QSINR: 18,16,NR5G\r\n").antennaSinr);

        // The hottest sensor wins: 45, 52 and -273 give 52 from sensor b. A reply whose only
        // sensor reads -60 leaves tempC null instead of reporting -60.
        DeviceStatus temp = parse("parseTemperature",
                "+QTEMP:\"a\",\"45\"\r\n+QTEMP:\"b\",\"52\"\r\n+QTEMP:\"c\",\"-273\"\r\n");
        assertEquals(52.0, temp.tempC);
        assertEquals("b", temp.hotSensor);
        assertNull(parse("parseTemperature", "+QTEMP:\"c\",\"-60\"\r\n").tempC);
    }

    @Test
    void gpsFixFieldsAndNoFix() throws Exception {
        // After the time come latitude and longitude, two unchecked values, and mode 2, which maps
        // to the 2D type string. Then come an unchecked value, speed in km/h (12.4), another
        // unchecked value, the date kept as the raw string, and the satellite count "09" parsed to
        // 9.
        DeviceStatus fix = parse("parseGpsFix",
                "+QGPSLOC: 101530.000,33.89380,35.50180,0.9,41.0,2,123.50,12.4,6.7,171226,09\r\nOK");
        assertEquals("2D fix", fix.gpsFixType);
        assertEquals(33.8938, fix.gpsLat);
        assertEquals(12.4, fix.gpsSpeedKmh);
        assertEquals("171226", fix.gpsDate);
        assertEquals(9, fix.gpsSats);
        // An error reply with no location line gives the no-position type string instead of
        // throwing.
        assertEquals("No fix", parse("parseGpsFix", "+CME ERROR: 516").gpsFixType);
    }

    /**
     * Only SIM state, active slot and regPs are set here; every other field keeps its DeviceStatus
     * default, and eps may be null.
     */
    private static DeviceStatus reading(String sim, int slot, Integer eps) {
        DeviceStatus d = new DeviceStatus();
        d.simState = sim;
        d.simSlot = slot;
        d.regPs = eps;
        return d;
    }

    @Test
    void failoverThresholdCooldownAndHold() {
        SimFailover f = new SimFailover();
        f.enabled = true;
        f.failThreshold = 3;
        f.cooldownSeconds = 40;
        List<String> switches = new ArrayList<>();
        SimFailover.SwitchListener listener = (slot, label, reason) -> switches.add(slot + ":" + label);
        f.fallbackLabel = "touch";
        DeviceStatus bad = reading("Not inserted", 1, 0);
        // With failThreshold 3, two bad readings leave the listener untouched.
        f.evaluate(bad, listener);
        f.evaluate(bad, listener);
        assertTrue(switches.isEmpty());
        // The third bad reading reaches the threshold, and the listener gets slot 2 with the
        // fallback label.
        f.evaluate(bad, listener);
        assertEquals(List.of("2:touch"), switches);
        // Inside the cooldown nothing is counted or switched.
        for (int i = 0; i < 5; i++) f.evaluate(reading("Not inserted", 2, 0), listener);
        // Five more bad readings inside the 40-second cooldown add no second switch.
        assertEquals(1, switches.size());

        // holdFor(60) blocks switching even with failThreshold 1, so the bad reading adds nothing
        // to the shared list.
        SimFailover held = new SimFailover();
        held.enabled = true;
        held.failThreshold = 1;
        held.holdFor(60);
        held.evaluate(bad, listener);
        assertEquals(1, switches.size());
        // SIM READY alone is not enough for health: regPs 2 counts as unhealthy and regPs 5 as
        // healthy.
        assertFalse(SimFailover.isHealthy(reading("READY", 1, 2)));
        assertTrue(SimFailover.isHealthy(reading("READY", 1, 5)));
    }

    @Test
    void autoReturnProbesMainButStickyStays() {
        List<Integer> switches = new ArrayList<>();
        // Every FailoverMode gets a fresh instance with cooldown 0 and the same slot-2 reading
        // (READY, regPs 1). The single expected entry shows that exactly one mode switches back to
        // slot 1 and every other mode stays.
        for (SimFailover.FailoverMode mode : SimFailover.FailoverMode.values()) {
            SimFailover f = new SimFailover();
            f.enabled = true;
            f.mode = mode;
            f.cooldownSeconds = 0;
            f.evaluate(reading("READY", 2, 1), (slot, label, reason) -> switches.add(slot));
        }
        assertEquals(List.of(1), switches);
    }

    @Test
    void csvQuotingAndAppendWithoutASecondHeader(@TempDir Path dir) throws Exception {
        DeviceStatus s = new DeviceStatus();
        s.manufacturer = "Que\"ctel";
        s.model = "RM520, GL";
        // A double quote inside a value is doubled, and a value holding a comma is wrapped in
        // quotes.
        String row = CsvWriter.toCsvRow(s);
        assertTrue(row.contains(",\"Que\"\"ctel\",\"RM520, GL\","), row);

        Path file = dir.resolve("log.csv");
        // Two writers in append mode on one file give one header plus two rows, so a second writer
        // must not add the header again when the file already has one.
        try (CsvWriter w = new CsvWriter(file, true)) {
            w.append(s);
        }
        try (CsvWriter w = new CsvWriter(file, true)) {
            w.append(s);
        }
        List<String> lines = Files.readAllLines(file);
        assertEquals(3, lines.size());
        assertEquals(1, lines.stream().filter(CsvWriter.HEADER::equals).count());
        // Opening with append false truncates the file: the new writer reports zero rows and only
        // the header is left.
        try (CsvWriter w = new CsvWriter(file, false)) {
            assertEquals(0, w.getRowCount());
        }
        assertEquals(List.of(CsvWriter.HEADER), Files.readAllLines(file));
    }

    @Test
    void bandListsCarrierNamesAndApnCodes() {
        // Bands may be split by commas, spaces or both, and lose leading zeros ("07" gives 7). A
        // blank input gives an empty string, and a non-numeric token such as b7 throws instead of
        // being skipped.
        assertEquals("3:28:7", NeighborCellPanel.bandsToColonList("3, 28 07"));
        assertEquals("", NeighborCellPanel.bandsToColonList(" "));
        assertThrows(NumberFormatException.class, () -> NeighborCellPanel.bandsToColonList("3,b7"));

        // Input is trimmed and a known code maps to its carrier name. An unknown code under a
        // known country gets a country-and-MNC label (41505 ends in "MNC 05"). Other codes come
        // back unchanged, and a blank code gives null.
        assertEquals("Alfa", CarrierNames.carrierName("41501"));
        assertEquals("4153", CarrierNames.carrierName(" 4153 "));
        assertNull(CarrierNames.carrierName(" "));
        assertEquals("Lebanon MNC 05", CarrierNames.carrierName("41505"));
        assertEquals("310410", CarrierNames.carrierName("310410"));
        // Any RAT containing NR maps to NR and WCDMA maps to UMTS; null falls back to LTE.
        assertEquals("NR", CarrierNames.networkType("LTE+NR5G"));
        assertEquals("UMTS", CarrierNames.networkType("WCDMA"));
        assertEquals("LTE", CarrierNames.networkType(null));

        // Context type matching ignores case (ip gives 1), and a blank type falls back to 3. An
        // unknown auth name gives 0, while PAP_OR_CHAP gives 3.
        assertEquals(1, ApnProfiles.contextTypeCode("ip"));
        assertEquals(3, ApnProfiles.contextTypeCode(" "));
        assertEquals(3, ApnProfiles.authTypeCode("PAP_OR_CHAP"));
        assertEquals(0, ApnProfiles.authTypeCode("bogus"));
    }

    @Test
    void environmentReportAndFailure() {
        List<EnvironmentCheck.Check> checks = List.of(
                new EnvironmentCheck.Check("Java runtime", "Java 25", EnvironmentCheck.Level.OK),
                new EnvironmentCheck.Check("Serial / modem", "no ports", EnvironmentCheck.Level.WARN));
        // Only FAIL counts as a failure: WARN does not, and an empty list has none.
        assertFalse(EnvironmentCheck.hasFailure(checks));
        assertFalse(EnvironmentCheck.hasFailure(List.of()));
        assertTrue(EnvironmentCheck.hasFailure(List.of(
                new EnvironmentCheck.Check("Graphical display", "none", EnvironmentCheck.Level.FAIL))));
        // Each check becomes "[LEVEL] name: detail" followed by the platform line separator,
        // including after the last line.
        String nl = System.lineSeparator();
        assertEquals("[OK] Java runtime: Java 25" + nl + "[WARN] Serial / modem: no ports" + nl,
                EnvironmentCheck.formatReport(checks));
    }

    @Test
    void netAdaptersRefuseBadInputBeforeRunningAnything() {
        // Each call carries one bad value: a quote in the adapter name, a 256 octet, a gateway
        // that is not an address, or an empty adapter name.
        assertThrows(IllegalArgumentException.class,
                () -> NetAdapters.configureStatic("Ether\"net", "192.168.1.2", "255.255.255.0", ""));
        assertThrows(IllegalArgumentException.class,
                () -> NetAdapters.configureStatic("Ethernet", "192.168.1.2", "255.255.255.256", ""));
        assertThrows(IllegalArgumentException.class,
                () -> NetAdapters.configureStatic("Ethernet", "192.168.1.2", "255.255.255.0", "gw"));
        assertThrows(IllegalArgumentException.class, () -> NetAdapters.useDhcp(""));
    }
}
