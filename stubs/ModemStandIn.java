// Stand-in for the Quectel RM520N-GL module (a device that is not on this machine).
// Runs as a single-file Java program that reads AT command lines (ending in CR) on stdin and
// answers on stdout the way the module does, keeping the state the program sets. socat attaches
// it to a pseudo-terminal that the program opens as a serial port:
//   socat pty,raw,echo=0,link=/dev/ttyUSB2 EXEC:"java stubs/ModemStandIn.java"
// Arguments: log=FILE appends every command received to FILE; empty=N starts with slot N's SIM
// missing. It camps on the cells that mode_pref, the band lists and nr5g_disable_mode allow: LTE
// band 3 or band 20 as anchor, n78 as NSA leg on it or, in NR5G mode, as an SA cell.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

public class ModemStandIn {
    static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.US_ASCII);
    static PrintWriter log;
    static final Random rnd = new Random();

    static int slot = 1, cfun = 1, ipr = 115200, smsNext = 0;
    static final boolean[] simPresent = {false, true, true};
    static boolean gps = false;
    static long sent = 0, recv = 0;
    static final Map<Integer, String[]> contexts = new TreeMap<>();
    static final Map<String, String> settings = new HashMap<>();
    static final Map<Integer, String> qicsgp = new TreeMap<>();
    static final Map<Integer, String[]> sms = new TreeMap<>();

    /** An LTE cell: band, EARFCN, PCI, cell id, TAC, bandwidth index, RSRP, RSRQ, RSSI, SINR, CA bandwidth. */
    record Cell(int band, int earfcn, int pci, String id, String tac, int bw, int rsrp, int rsrq, int rssi, int sinr, int caBw) { }
    static final Cell B3 = new Cell(3, 1300, 101, "1A2B3C4", "1F4A", 5, -95, -10, -65, 12, 75);
    static final Cell B20 = new Cell(20, 6300, 330, "2B3C4D5", "2E10", 3, -92, -9, -62, 14, 50);

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            if (a.startsWith("log=")) log = new PrintWriter(new FileWriter(a.substring(4), true), true);
            if (a.startsWith("empty=")) simPresent[Integer.parseInt(a.substring(6))] = false;
        }
        contexts.put(1, new String[]{"IPV4V6", "internet"});
        contexts.put(2, new String[]{"IPV4V6", "ims"});
        String[][] defaults = {
                {"QCFG:usbnet", "0"}, {"QCFG:data_interface", "0,0"}, {"QCFG:pcie/mode", "0"},
                {"QETH:eth_driver", "\"r8125\",0"}, {"QETH:eth_at", "\"disable\""}, {"QETH:speed", "\"AUTO\""},
                {"QETH:mac_address", "\"00:0A:F5:52:00:01\""},
                {"QMAP:LANIP", "192.168.225.20,192.168.225.60,192.168.225.1"}, {"QMAP:IPPT_NAT", "1"},
                {"QMAP:MPDN_rule", "0,0,0,0,0"}, {"QMAP:MPDN_status", "0,0,0,0"},
                {"QMAP:WWAN", "1,1,\"IPV4\",\"127.0.0.1\""}, {"QMAPWAC", "0"},
                {"QNWPREFCFG:mode_pref", "AUTO"}, {"QNWPREFCFG:lte_band", "1:3:7:8:20:28:38:40"},
                {"QNWPREFCFG:nr5g_band", "1:3:28:41:78"}, {"QNWPREFCFG:nsa_nr5g_band", "1:3:28:41:78"},
                {"QNWPREFCFG:nr5g_disable_mode", "0"}};
        for (String[] d : defaults) settings.put(d[0], d[1]);

        InputStream in = System.in;
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\r' || b == '\n') {
                String cmd = line.toString().trim();
                line.setLength(0);
                if (cmd.isEmpty()) continue;
                if (log != null) log.println(cmd);
                if (cmd.toUpperCase().startsWith("AT+CMGS=")) { sendSms(in, cmd); continue; }
                String reply;
                try {
                    reply = answer(cmd);
                } catch (RuntimeException e) {
                    reply = null;
                }
                out.print(reply == null ? "\r\nERROR\r\n" : reply);
                out.flush();
            } else {
                line.append((char) b);
            }
        }
    }

    static String ok(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append("\r\n").append(l);
        return sb.append(lines.length > 0 ? "\r\n\r\nOK\r\n" : "\r\nOK\r\n").toString();
    }

    static boolean registered() { return cfun == 1 && simPresent[slot] && (anchor() != null || nr() != null); }

    static String mode() { return settings.get("QNWPREFCFG:mode_pref").toUpperCase(); }

    static boolean allows(String key, int band) {
        return Arrays.asList(settings.get("QNWPREFCFG:" + key).split(":")).contains(String.valueOf(band));
    }

    /** The LTE anchor: the first of band 3, band 20 in lte_band when mode_pref allows LTE, or null. */
    static Cell anchor() {
        if (!Set.of("AUTO", "LTE", "LTE:NR5G").contains(mode())) return null;
        return allows("lte_band", 3) ? B3 : allows("lte_band", 20) ? B20 : null;
    }

    /** The n78 leg: "NSA" on the anchor, "SA" in NR5G mode, or null when n78 is not allowed. */
    static String nr() {
        if (mode().equals("NR5G")) return allows("nr5g_band", 78) ? "SA" : null;
        return anchor() != null && Set.of("AUTO", "LTE:NR5G").contains(mode()) && allows("nsa_nr5g_band", 78)
                && settings.get("QNWPREFCFG:nr5g_disable_mode").equals("0") ? "NSA" : null;
    }

    static String ca(String kind, Cell cell) {
        return "+QCAINFO: \"" + kind + "\"," + cell.earfcn() + "," + cell.caBw() + ",\"LTE BAND " + cell.band() + "\",1,"
                + cell.pci() + "," + cell.rsrp() + "," + cell.rsrq() + "," + cell.rssi() + "," + cell.sinr();
    }

    static String plmn() { return slot == 1 ? "41501" : "41503"; }

    static String opName() { return slot == 1 ? "Alfa" : "touch"; }

    static int drift(int base) { return base + rnd.nextInt(5) - 2; }

    static String answer(String cmd) {
        String c = cmd.toUpperCase();
        // ATE0 and ATE1 return OK but change nothing, and the main loop never echoes a command. A
        // real module with echo on, the default, repeats each command line before its reply.
        // AT+CMGF=0 for PDU mode, which real modems accept, falls through to ERROR here.
        if (c.equals("AT") || c.startsWith("ATE") || c.equals("AT&W") || c.equals("AT+CMGF=1")) return ok();
        if (c.equals("ATI")) return ok("Quectel", "RM520N-GL", "Revision: RM520NGLAAR03A03M4G");
        if (c.equals("AT+CGSN")) return ok("869710030002905");
        if (c.equals("AT+QCCID")) return simPresent[slot] ? ok("+QCCID: 8996101230000000" + slot + "11F") : "\r\n+CME ERROR: 10\r\n";
        if (c.equals("AT+CIMI")) return simPresent[slot] ? ok("4150" + slot + "0123456789" + slot) : "\r\n+CME ERROR: 10\r\n";
        if (c.equals("AT+CNUM")) return ok("+CNUM: \"\",\"+9617000000" + slot + "\",145");
        if (c.equals("AT+CPIN?")) return simPresent[slot] ? ok("+CPIN: READY") : "\r\n+CME ERROR: 10\r\n";
        if (c.equals("AT+QUIMSLOT?")) return ok("+QUIMSLOT: " + slot);
        if (c.startsWith("AT+QUIMSLOT=")) { slot = Integer.parseInt(c.substring(12).trim()); return ok(); }
        if (c.equals("AT+COPS?")) return registered()
                ? ok("+COPS: 0,0,\"" + opName() + "\"," + (nr() == null ? 7 : nr().equals("SA") ? 11 : 13)) : ok("+COPS: 0");
        if (c.equals("AT+COPS=?")) return ok("+COPS: (2,\"Alfa\",\"Alfa\",\"41501\",13),(1,\"touch\",\"touch\",\"41503\",7),"
                + "(3,\"Other\",\"Other\",\"41505\",2),,(0,1,2,3,4),(0,1,2)");
        Matcher reg = Pattern.compile("AT\\+(CREG|CEREG|C5GREG)\\?").matcher(c);
        if (reg.matches()) return ok("+" + reg.group(1) + ": 0,"
                + (registered() && reg.group(1).equals("C5GREG") == "SA".equals(nr()) ? 1 : 0));
        if (c.equals("AT+QNWINFO")) {
            if (!registered()) return ok("+QNWINFO: No Service");
            String leg = nr(), n78 = ",\"" + plmn() + "\",\"NR5G BAND 78\",636768";
            if ("SA".equals(leg)) return ok("+QNWINFO: \"NR5G-SA\"" + n78);
            String lte = "+QNWINFO: \"FDD LTE\",\"" + plmn() + "\",\"LTE BAND " + anchor().band() + "\"," + anchor().earfcn();
            return leg == null ? ok(lte) : ok(lte, "+QNWINFO: \"NR5G-NSA\"" + n78);
        }
        if (c.equals("AT+CSQ")) return ok("+CSQ: " + (registered() ? drift(22) : 99) + ",99");
        if (c.equals("AT+QENG=\"SERVINGCELL\"")) {
            if (!registered()) return ok("+QENG: \"servingcell\",\"SEARCH\"");
            String leg = nr();
            if ("SA".equals(leg)) return ok("+QENG: \"servingcell\",\"NOCONN\",\"NR5G-SA\",\"TDD\",415,0" + slot
                    + ",5A6B7C8D9,502,1F4A,636768,78,12," + drift(-88) + "," + drift(-11) + "," + drift(15));
            Cell a = anchor();
            String lte = "+QENG: \"LTE\",\"FDD\",415,0" + slot + "," + a.id() + "," + a.pci() + "," + a.earfcn() + "," + a.band() + ","
                    + a.bw() + "," + a.bw() + "," + a.tac() + "," + drift(a.rsrp()) + "," + drift(a.rsrq()) + "," + drift(a.rssi()) + ","
                    + drift(a.sinr()) + ",12,-";
            String head = "+QENG: \"servingcell\",\"NOCONN\"";
            return leg == null ? ok(head, lte) : ok(head, lte,
                    "+QENG: \"NR5G-NSA\",415,0" + slot + ",502," + drift(-88) + "," + drift(15) + "," + drift(-11) + ",636768,78,12,1");
        }
        if (c.equals("AT+QENG=\"NEIGHBOURCELL\"")) return ok(
                "+QENG: \"neighbourcell intra\",\"LTE\",1300,220,-12,-101,-70,4,20,-,-,-,-",
                "+QENG: \"neighbourcell inter\",\"LTE\",6300,330,-9,-92,-62,14,24,-,-,-,-",
                "+QENG: \"neighbourcell\",\"NR5G\",636768,440,-90,-12,9");
        Matcher branch = Pattern.compile("AT\\+(QRSRP|QRSRQ|QSINR)").matcher(c);
        if (branch.matches()) {
            int[] base = branch.group(1).equals("QRSRP") ? new int[]{-95, -98, -104, -140}
                    : branch.group(1).equals("QRSRQ") ? new int[]{-10, -11, -13, -20} : new int[]{12, 10, 6, -20};
            String lte = "+" + branch.group(1) + ": " + drift(base[0]) + "," + drift(base[1]) + "," + drift(base[2]) + "," + base[3] + ",LTE";
            String nr = "+" + branch.group(1) + ": " + drift(base[0] + 6) + "," + drift(base[1] + 6) + "," + drift(base[2] + 9) + "," + drift(base[1] + 4) + ",NR5G";
            return ok(lte, nr);
        }
        if (c.equals("AT+CGDCONT?")) {
            List<String> l = new ArrayList<>();
            contexts.forEach((cid, v) -> l.add("+CGDCONT: " + cid + ",\"" + v[0] + "\",\"" + v[1] + "\",\"0.0.0.0\",0,0,0"));
            return ok(l.toArray(new String[0]));
        }
        Matcher cg = Pattern.compile("AT\\+CGDCONT=(\\d+),\"([^\"]*)\",\"([^\"]*)\"").matcher(cmd);
        if (cg.matches()) { contexts.put(Integer.parseInt(cg.group(1)), new String[]{cg.group(2), cg.group(3)}); return ok(); }
        Matcher qi = Pattern.compile("AT\\+QICSGP=(\\d+)(?:,(.*))?").matcher(cmd);
        if (qi.matches()) {
            int cid = Integer.parseInt(qi.group(1));
            if (qi.group(2) == null) return ok("+QICSGP: " + qicsgp.getOrDefault(cid, "1,\"\",\"\",\"\",0"));
            qicsgp.put(cid, qi.group(2));
            return ok();
        }
        if (c.equals("AT+CGACT?")) return ok("+CGACT: 1," + (registered() ? 1 : 0), "+CGACT: 2,0");
        if (c.equals("AT+CGPADDR=1")) return ok("+CGPADDR: 1,\"" + (registered() ? "127.0.0.1" : "0.0.0.0") + "\"");
        Matcher keyed = Pattern.compile("AT\\+(QCFG|QETH|QMAP|QNWPREFCFG)=\"([^\"]+)\"(?:,(.*))?").matcher(cmd);
        if (keyed.matches()) {
            String key = keyed.group(1) + ":" + keyed.group(2);
            if (!settings.containsKey(key)) return null;
            if (keyed.group(3) == null) return ok("+" + keyed.group(1) + ": \"" + keyed.group(2) + "\"," + settings.get(key));
            settings.put(key, keyed.group(3));
            return ok();
        }
        if (c.startsWith("AT+QMAPWAC=")) { settings.put("QMAPWAC", c.substring(11)); return ok(); }
        if (c.equals("AT+QMAPWAC?")) return ok("+QMAPWAC: " + settings.get("QMAPWAC"));
        if (c.equals("AT+CBC")) return ok("+CBC: 0,0," + (3800 + rnd.nextInt(40)));
        if (c.equals("AT+QTEMP")) return ok("+QTEMP:\"modem-lte-sub6-pa1\",\"" + drift(41) + "\"",
                "+QTEMP:\"modem-sdr0-pa0\",\"" + drift(47) + "\"", "+QTEMP:\"aoss0-usr\",\"38\"");
        if (c.equals("AT+QCAINFO")) {
            if (!registered() || anchor() == null) return ok();
            return anchor() == B3 && allows("lte_band", 20) ? ok(ca("PCC", B3), ca("SCC", B20) + ",0,-,-") : ok(ca("PCC", anchor()));
        }
        if (c.equals("AT+QGDCNT?")) {
            if (registered()) { sent += 1000 + rnd.nextInt(5000); recv += 20000 + rnd.nextInt(80000); }
            return ok("+QGDCNT: " + sent + "," + recv);
        }
        if (c.equals("AT+QGDCNT=0")) { sent = 0; recv = 0; return ok(); }
        if (c.equals("AT+CCLK?")) return ok("+CCLK: \"" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yy/MM/dd,HH:mm:ss")) + "+08\"");
        if (c.equals("AT+QGPS?")) return ok("+QGPS: " + (gps ? 1 : 0));
        if (c.equals("AT+QGPS=1")) { if (gps) return "\r\n+CME ERROR: 504\r\n"; gps = true; return ok(); }
        if (c.equals("AT+QGPSEND")) { if (!gps) return "\r\n+CME ERROR: 505\r\n"; gps = false; return ok(); }
        if (c.equals("AT+QGPSLOC=2")) return gps
                ? ok("+QGPSLOC: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss.000"))
                        + ",33.89380,35.50180,0.9,41.0,3,123.50,12.4,6.7,"
                        + LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyy")) + ",09")
                : "\r\n+CME ERROR: 516\r\n";
        if (c.equals("AT+IPR?")) return ok("+IPR: " + ipr);
        if (c.startsWith("AT+IPR=")) { ipr = Integer.parseInt(c.substring(7)); return ok(); }
        // The real module restarts on AT+CFUN=1,1. Here that command only sets cfun and stops GPS,
        // with no restart.
        if (c.startsWith("AT+CFUN=")) { cfun = Integer.parseInt(c.substring(8).split(",")[0]); if (c.endsWith(",1")) gps = false; return ok(); }
        if (c.equals("AT+CMGL=\"ALL\"")) {
            List<String> l = new ArrayList<>();
            sms.forEach((i, m) -> { l.add("+CMGL: " + i + ",\"STO SENT\",\"" + m[0] + "\",\"\",\"" + m[2] + "\""); l.add(m[1]); });
            return ok(l.toArray(new String[0]));
        }
        if (c.equals("AT+CMGD=0,4")) { sms.clear(); return ok(); }
        if (c.equals("AT+QSCAN=3,1")) return ok(
                "+QSCAN: \"LTE\",415,01,1300,101,-95,-10,20,-,1A2B3C4,1F4A,20,3",
                "+QSCAN: \"LTE\",415,03,6300,330,-99,-12,16,-,2B3C4D5,2E10,10,20",
                "+QSCAN: \"NR5G\",415,01,636768,502,-88,-11,22,-,5A6B7C8D9,1F4A,100,78",
                "+QSCAN: \"NR5G\",415,03,643334,611,-97,-13,12,-,6B7C8D9E0,2E10,100,78");
        return null;
    }

    /**
     * A real AT+CMGS sends the text and replies with a message reference, without storing the
     * message. Here nothing is sent. Each body is stored under an index counting up from 0,
     * AT+CMGL lists it as STO SENT, and that index is the +CMGS reply.
     */
    static void sendSms(InputStream in, String cmd) throws IOException {
        out.print("\r\n> ");
        out.flush();
        StringBuilder body = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0 && b != 0x1A) body.append((char) b);
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(cmd);
        String to = m.find() ? m.group(1) : "";
        int index = smsNext++;
        sms.put(index, new String[]{to, body.toString(),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yy/MM/dd,HH:mm:ss")) + "+08"});
        if (log != null) log.println("SMS to " + to + ": " + body);
        out.print("\r\n+CMGS: " + index + "\r\n\r\nOK\r\n");
        out.flush();
    }
}
