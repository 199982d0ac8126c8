/*
 * Drives a cellular modem over a serial port by sending AT commands through one SerialModem
 * instance and parsing the text replies with regular expressions. openPort has to succeed first:
 * it opens the port, turns echo off, checks for an OK to a bare AT and caches identity strings
 * that every later status snapshot copies. readStatus then sends a long fixed series of queries
 * and fills a DeviceStatus, leaving unset most fields whose reply did not match. The setter and
 * preset methods send one command or a fixed sequence and return the modem's replies as text,
 * often flattened and joined with ' | ' labels for display.
 */
package unnamed;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModemClient {
    /**
     * The only link to the modem; every query and setting in this class is a sendCommand call on
     * it with a per-command timeout in milliseconds.
     */
    private final SerialModem transport = new SerialModem();

    /**
     * Identity values are filled by readIdentity when the port opens and copied into each status
     * snapshot; readStatus does not re-query them, so they keep the values read at open time and
     * stay null until openPort succeeds.
     */
    private String manufacturer;
    private String model;
    private String revision;
    private String imei;
    private String iccid;
    private String imsi;
    private String phoneNumber;

    public boolean isOnline() {
        return transport.isPortOpen();
    }

    public String getPortName() {
        return transport.getPortName();
    }

    /**
     * Static, so ports can be listed before any client has opened one.
     */
    public static List<SerialModem.PortInfo> listPorts() {
        return SerialModem.listPorts();
    }

    public void openPort(String portName, int baudRate) {
        transport.open(portName, baudRate);
        // Turn off command echo, then check that the port answers a bare AT (tried twice).
        transport.sendCommand("ATE0", 1500);
        // The second AT is only sent when the first reply lacks OK, because of the short-circuit
        // &&; if neither reply has OK the port is closed before the exception is thrown.
        String resp = transport.sendCommand("AT", 1500);
        if (!resp.contains("OK") && !transport.sendCommand("AT", 1500).contains("OK")) {
            transport.close();
            throw new RuntimeException("No response to AT on " + portName + " — wrong port? (use the AT Port)");
        }
        // ATE0 is sent again now that the port is known to answer; like the first one, its reply
        // is not checked.
        transport.sendCommand("ATE0", 1000);
        // Identity is read only after the AT check passes, so a failed open leaves the cached
        // fields as they were.
        readIdentity();
    }

    public void closePort() {
        transport.close();
    }

    // ---------- Identity ----------

    private void readIdentity() {
        // ATI:  line0 = manufacturer, line1 = model, and "Revision: <fw>" somewhere in the body.
        String atiResp = transport.sendCommand("ATI", 2000);
        List<String> lines = splitLines(atiResp);
        // splitLines drops blank, OK and ERROR lines, so index 0 and 1 are the first two content
        // lines of the ATI reply; a one-line reply leaves model null and an empty one leaves both
        // null.
        this.manufacturer = lines.size() > 0 ? lines.get(0) : null;
        this.model = lines.size() > 1 ? lines.get(1) : null;
        this.revision = matchGroup(atiResp, "Revision:\\s*(.+)");

        // Each identity value is the first regex match in its reply, trimmed, or null when nothing
        // matches.
        this.imei = matchGroup(transport.sendCommand("AT+CGSN", 2000), "(\\d{15,17})");
        this.iccid = matchGroup(transport.sendCommand("AT+QCCID", 2000), "\\+QCCID:\\s*(\\S+)");
        this.imsi = matchGroup(transport.sendCommand("AT+CIMI", 2000), "(\\d{14,16})");
        // For +CNUM the first quoted field, whatever its text, is skipped and the second quoted
        // field is taken as the number.
        this.phoneNumber = matchGroup(transport.sendCommand("AT+CNUM", 1500),
                "\\+CNUM:\\s*\"[^\"]*\",\"([^\"]*)\"");
    }

    // ---------- Status poll ----------

    public DeviceStatus readStatus() {
        // Builds a fresh snapshot on each call; the identity fields come from the cache filled at
        // open time, not from new queries.
        DeviceStatus s = new DeviceStatus();
        s.manufacturer = this.manufacturer;
        s.model = this.model;
        s.firmware = this.revision;
        s.imei = this.imei;
        s.iccid = this.iccid;
        s.imsi = this.imsi;
        s.ownNumber = this.phoneNumber;

        // SIM state
        String cpin = transport.sendCommand("AT+CPIN?", 3000);
        s.simState = matchGroup(cpin, "\\+CPIN:\\s*(.+)");
        // A reply with no +CPIN line but containing ERROR is reported as a missing SIM; with no
        // +CPIN line and no ERROR, simState stays null.
        if (s.simState == null && (cpin.contains("CME ERROR") || cpin.contains("ERROR"))) {
            s.simState = "Not inserted";
        }

        // Active SIM slot
        s.simSlot = parseInt(matchGroup(transport.sendCommand("AT+QUIMSLOT?", 1000), "\\+QUIMSLOT:\\s*(\\d+)"));

        // Operator and access technology
        String cops = transport.sendCommand("AT+COPS?", 3000);
        // The pattern needs mode, format, a quoted operator name and a numeric access technology;
        // a reply without a quoted name leaves operatorName, accessTechCode and accessTech unset.
        // For example '+COPS: 0,0,"Op",13' gives code 13 and accessTech 'LTE+NR (EN-DC)'.
        Matcher copsM = Pattern.compile("\\+COPS:\\s*\\d+,\\d+,\"([^\"]*)\",(\\d+)").matcher(cops);
        if (copsM.find()) {
            s.operatorName = copsM.group(1);
            s.accessTechCode = parseInt(copsM.group(2));
            s.accessTech = describeAct(s.accessTechCode);
        }
        // Each registration state is the second number of its reply, e.g. '+CEREG: 0,5' gives 5,
        // which describeRegState shows as roaming.
        s.regCs = parseRegState(transport.sendCommand("AT+CREG?", 1500), "CREG");
        s.regPs = parseRegState(transport.sendCommand("AT+CEREG?", 1500), "CEREG");
        s.reg5g = parseRegState(transport.sendCommand("AT+C5GREG?", 1500), "C5GREG");

        // QNWINFO: act,oper,band,channel
        String nwInfo = transport.sendCommand("AT+QNWINFO", 2000);
        Matcher qnp = Pattern.compile(
                "\\+QNWINFO:\\s*\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\",(\\d+)").matcher(nwInfo);
        // The reply may hold several lines; each match overwrites the fields, so the last line
        // wins unless one has a technology containing NR, where the loop stops and keeps that
        // line.
        while (qnp.find()) {
            s.networkTech = qnp.group(1);
            s.operatorNumeric = qnp.group(2);
            s.band = qnp.group(3);
            s.channel = parseLong(qnp.group(4));
            if (s.networkTech != null && s.networkTech.toUpperCase().contains("NR")) {
                break;
            }
        }

        // Signal
        Matcher csq = Pattern.compile("\\+CSQ:\\s*(\\d+),(\\d+)").matcher(transport.sendCommand("AT+CSQ", 1500));
        if (csq.find()) {
            Integer rssiRaw = parseInt(csq.group(1));
            if (rssiRaw != null) {
                s.csqRaw = rssiRaw;
                // Raw 99 maps to null; otherwise dBm = -113 + 2 × raw, so raw 20 gives -73 dBm and
                // raw 31 gives -51 dBm.
                s.csqDbm = rssiRaw == 99 ? null : -113 + 2 * rssiRaw;
            }
        }

        // Serving cell (LTE, NR5G-SA, or LTE+NR5G NSA)
        parseServingCell(transport.sendCommand("AT+QENG=\"servingcell\"", 2500), s);

        // Radio metrics (NR5G line preferred)
        parseRsrp(transport.sendCommand("AT+QRSRP", 1500), s);
        // Like parseRsrp, these fill four-entry per-antenna arrays that are separate from the
        // serving-cell rsrq and sinr values set by parseServingCell.
        parseRsrq(transport.sendCommand("AT+QRSRQ", 1500), s);
        parseSinr(transport.sendCommand("AT+QSINR", 1500), s);

        // Context 1: PDP context, activation state, IP
        String cgdc = transport.sendCommand("AT+CGDCONT?", 2000);
        // Only cid 1 is read; group 1 is the PDP type and group 2 the APN, in the order they
        // appear in the +CGDCONT reply.
        Matcher m1 = Pattern.compile("\\+CGDCONT:\\s*1,\"([^\"]*)\",\"([^\"]*)\"").matcher(cgdc);
        if (m1.find()) {
            s.apn = m1.group(2);
            s.pdpType = m1.group(1);
        }
        Matcher cgact = Pattern.compile("\\+CGACT:\\s*1,(\\d)").matcher(transport.sendCommand("AT+CGACT?", 2000));
        if (cgact.find()) {
            // dataActive is true only for state 1 and is left unset when no line for cid 1
            // appears.
            s.dataActive = "1".equals(cgact.group(1));
        }
        // The capture takes only digits and dots, with the surrounding quotes optional.
        s.ipAddress = matchGroup(transport.sendCommand("AT+CGPADDR=1", 2000),
                "\\+CGPADDR:\\s*1,\"?([0-9.]+)\"?");

        // USB net mode
        Matcher u = Pattern.compile("\\+QCFG:\\s*\"usbnet\",(\\d+)").matcher(
                transport.sendCommand("AT+QCFG=\"usbnet\"", 1500));
        if (u.find()) {
            s.usbnet = parseInt(u.group(1));
            s.usbnetMode = describeUsbMode(s.usbnet);
        }

        // Mode preference
        s.modePref = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\"", 1500),
                "\\+QNWPREFCFG:\\s*\"mode_pref\",(\\S+)");

        // Power / temperature
        s.vbattMv = parseInt(matchGroup(transport.sendCommand("AT+CBC", 1500), "\\+CBC:\\s*\\d+,\\d+,(\\d+)"));
        parseTemperature(transport.sendCommand("AT+QTEMP", 2000), s);

        // CA count
        s.caCarriers = countMatches(transport.sendCommand("AT+QCAINFO", 2000), "(?m)^\\+QCAINFO:");

        // Data usage (TX/RX)
        Matcher dc = Pattern.compile("\\+QGDCNT:\\s*(\\d+),(\\d+)").matcher(
                transport.sendCommand("AT+QGDCNT?", 1500));
        if (dc.find()) {
            // Byte totals are parsed as longs, so counts past the int range are kept.
            s.dataSentBytes = parseLong(dc.group(1));
            s.dataRecvBytes = parseLong(dc.group(2));
        }

        // Clock + GPS
        s.moduleTime = matchGroup(transport.sendCommand("AT+CCLK?", 1000), "\\+CCLK:\\s*\"([^\"]+)\"");
        Matcher gpsM = Pattern.compile("\\+QGPS:\\s*(\\d+)").matcher(transport.sendCommand("AT+QGPS?", 1000));
        // gnssOn is false, not null, when the reply has no +QGPS line; a position is requested
        // only while GNSS reports on.
        s.gnssOn = gpsM.find() && "1".equals(gpsM.group(1));
        if (Boolean.TRUE.equals(s.gnssOn)) {
            parseGpsFix(transport.sendCommand("AT+QGPSLOC=2", 2000), s);
        }

        // Baud rate
        String ipr = matchGroup(transport.sendCommand("AT+IPR?", 1000), "\\+IPR:\\s*(\\d+)");
        // Stays null when the reply had no +IPR line.
        s.baud = ipr == null ? null : parseInt(ipr);

        return s;
    }

    // ---------- APN / PDP profile ----------

    public String setPdpContext(int cid, String pdpType, String apn) {
        // The arguments go into the command as given, with no trimming or escaping of their own;
        // applyProfileFields is the path that escapes them.
        return transport.sendCommand("AT+CGDCONT=" + cid + ",\"" + pdpType + "\",\"" + apn + "\"", 3000);
    }

    public String applyProfile(int cid, ApnProfiles.PdpProfile p) {
        // A null profile is rejected before any command is sent.
        if (p == null) {
            throw new IllegalArgumentException("Profile is required.");
        }
        return applyProfileFields(cid, p.getPdpType(), p.getApn(), p.getUsername(), p.getPassword(), p.getAuthProtocol());
    }

    public String applyProfileFields(int cid, String pdpType, String apn, String username, String password, String authProtocol) {
        // A null or blank type defaults to IPV4V6; otherwise it is trimmed and upper-cased, e.g. '
        // ipv6 ' becomes IPV6, and the same value feeds both commands below.
        String type = pdpType == null || pdpType.isBlank() ? "IPV4V6" : pdpType.trim().toUpperCase();
        String safeApn = apn == null ? "" : apn.trim();

        StringBuilder response = new StringBuilder();
        response.append("CGDCONT ");
        // CGDCONT sets type and APN first; its reply is flattened by cleanOutput and labelled, so
        // both steps appear in one result line.
        response.append(cleanOutput(transport.sendCommand("AT+CGDCONT=" + cid + ",\"" + escapeQuotes(type) + "\","
                + "\"" + escapeQuotes(safeApn) + "\"", 3000)));

        // The numeric codes from ApnProfiles go unquoted into AT+QICSGP; the user name is trimmed
        // but the password is sent exactly as given.
        int contextType = ApnProfiles.contextTypeCode(type);
        int authProt = ApnProfiles.authTypeCode(authProtocol);
        String safeUser = username == null ? "" : username.trim();
        String safePass = password == null ? "" : password;
        response.append(" | QICSGP ");
        // QICSGP is sent whatever the CGDCONT reply was, and both replies are reported, e.g.
        // 'CGDCONT OK | QICSGP OK'.
        response.append(cleanOutput(transport.sendCommand("AT+QICSGP=" + cid + "," + contextType + ","
                + "\"" + escapeQuotes(safeApn) + "\","
                + "\"" + escapeQuotes(safeUser) + "\","
                + "\"" + escapeQuotes(safePass) + "\"," + authProt, 3000)));

        return response.toString();
    }

    // ---------- Modes ----------

    public String setModePref(String pref) {
        // The preference is appended unquoted, e.g. 'LTE:NR5G', the same form diagnoseNr reads
        // back.
        return transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\"," + pref, 3000);
    }

    public String setUsbNet(int mode) {
        return transport.sendCommand("AT+QCFG=\"usbnet\"," + mode, 3000);
    }

    public String setBaudRate(int baud) {
        return transport.sendCommand("AT+IPR=" + baud, 2000);
    }

    /**
     * Only switches the slot; setSimSlotWithApn and setSimSlotWithProfile add APN setup and a
     * re-attach.
     */
    public String setSimSlot(int slot) {
        return transport.sendCommand("AT+QUIMSLOT=" + slot, 3000);
    }

    /**
     * Switches the active SIM slot, then configures the default-context APN (cid 1) and re-attaches.
     *
     * @param apn      APN to set on cid 1 (skipped if blank)
     * @param pdpType  IP / IPV6 / IPV4V6 (defaults to IPV4V6 if blank)
     */
    public String setSimSlotWithApn(int slot, String apn, String pdpType) {
        StringBuilder r = new StringBuilder();
        // The slot command goes first so the APN below is written after the switch; the re-attach
        // at the end runs whether or not an APN was given.
        String slotResp = transport.sendCommand("AT+QUIMSLOT=" + slot, 3000);
        r.append("QUIMSLOT=").append(slot).append(' ').append(cleanOutput(slotResp));
        if (apn != null && !apn.isBlank()) {
            // Here the type is used as given, not trimmed or upper-cased, and the APN is not
            // escaped.
            String type = (pdpType == null || pdpType.isBlank()) ? "IPV4V6" : pdpType;
            r.append(" | APN ").append(apn).append(' ');
            r.append(cleanOutput(transport.sendCommand(
                    "AT+CGDCONT=1,\"" + type + "\",\"" + apn + "\"", 3000)));
        }
        String attach = reattach();
        r.append(" | reattach ").append(cleanOutput(attach));
        return r.toString();
    }

    /** Slot switch using a full profile (same flow as {@link #setSimSlotWithApn} but one object). */
    public String setSimSlotWithProfile(int slot, ApnProfiles.PdpProfile p) {
        StringBuilder r = new StringBuilder();
        String slotResp = transport.sendCommand("AT+QUIMSLOT=" + slot, 3000);
        r.append("QUIMSLOT=").append(slot).append(' ').append(cleanOutput(slotResp));
        // The profile is applied only when it has a non-blank APN; applyProfile writes both
        // CGDCONT and QICSGP for cid 1.
        if (p != null && p.getApn() != null && !p.getApn().isBlank()) {
            r.append(" | APN ").append(p.getApn()).append(' ').append(cleanOutput(applyProfile(1, p)));
        }
        r.append(" | reattach ").append(cleanOutput(reattach()));
        return r.toString();
    }

    /** Flight-mode toggle (CFUN=4 → CFUN=1) so the modem drops and re-registers. */
    public String reattach() {
        StringBuilder r = new StringBuilder();
        // The CFUN=4 and CFUN=1 replies are joined by a newline with a 1.2 s pause between them;
        // an interrupt only cuts the pause short and CFUN=1 is still sent.
        r.append(transport.sendCommand("AT+CFUN=4", 4000)).append('\n');
        try {
            Thread.sleep(1200);
        } catch (InterruptedException ignored) {
        }
        r.append(transport.sendCommand("AT+CFUN=1", 6000));
        return r.toString();
    }

    public String reboot() {
        return transport.sendCommand("AT+CFUN=1,1", 3000);
    }

    // ---------- USB / LAN / NAT configuration ----------

    public String sendRaw(String command) {
        // Any text is passed straight to the modem with a 5 s timeout; nothing is checked here.
        return transport.sendCommand(command, 5000);
    }

    public String readUsbConfig() {
        StringBuilder out = new StringBuilder();
        // Each query becomes its own titled block through appendSection, and replies are shown as
        // returned, so an ERROR for one setting does not stop the later queries.
        appendSection(out, "Data interface", "AT+QCFG=\"data_interface\"", 2500);
        appendSection(out, "PCIe mode", "AT+QCFG=\"pcie/mode\"", 2500);
        appendSection(out, "USB net", "AT+QCFG=\"usbnet\"", 2500);
        appendSection(out, "Ethernet driver", "AT+QETH=\"eth_driver\"", 2500);
        appendSection(out, "Ethernet AT", "AT+QETH=\"eth_at\"", 2500);
        appendSection(out, "RJ45 link speed", "AT+QETH=\"speed\"", 2500);
        appendSection(out, "RJ45 MAC", "AT+QETH=\"mac_address\"", 2500);
        appendSection(out, "LAN/DHCP", "AT+QMAP=\"LANIP\"", 2500);
        appendSection(out, "IPPT NAT", "AT+QMAP=\"IPPT_NAT\"", 2500);
        appendSection(out, "MPDN rule", "AT+QMAP=\"MPDN_rule\"", 2500);
        appendSection(out, "MPDN status", "AT+QMAP=\"MPDN_status\"", 2500);
        appendSection(out, "WWAN", "AT+QMAP=\"WWAN\"", 2500);
        return out.toString();
    }

    public String setLanAddress(String start, String end, String gateway) {
        // All three addresses are validated before anything is sent, so a bad one throws without
        // touching the modem.
        String safeStart = validateIpv4(start, "LAN start");
        String safeEnd = validateIpv4(end, "LAN end");
        String safeGateway = validateIpv4(gateway, "LAN gateway");
        return transport.sendCommand("AT+QMAP=\"LANIP\"," + safeStart + "," + safeEnd
                + "," + safeGateway + ",1", 5000);
    }

    public String applyUsbNetPreset(String lanStart, String lanEnd, String lanGateway, boolean ipPassthrough) {
        StringBuilder out = new StringBuilder();
        // The LAN step runs only if all three values are non-blank, otherwise the LAN setup is
        // left alone; it runs first, so a malformed address throws before any other command is
        // sent.
        if (lanStart != null && !lanStart.isBlank() && lanEnd != null && !lanEnd.isBlank()
                && lanGateway != null && !lanGateway.isBlank()) {
            appendSectionText(out, "LAN/DHCP", setLanAddress(lanStart, lanEnd, lanGateway));
        }
        appendSection(out, "PCIe mode on", "AT+QCFG=\"pcie/mode\",1", 3000);
        appendSection(out, "Data interface RJ45", "AT+QCFG=\"data_interface\",1,0", 3000);
        appendSection(out, "RTL8125 driver on", "AT+QETH=\"eth_driver\",\"r8125\",1", 3000);
        appendSection(out, "Ethernet AT on", "AT+QETH=\"eth_at\",\"enable\"", 3000);
        appendSection(out, "QMAP WAN auto on", "AT+QMAPWAC=1", 3000);
        // ipPassthrough picks one of two fixed MPDN rule commands; the passthrough form carries an
        // extra quoted MAC field.
        appendSection(out, "Default MPDN rule",
                ipPassthrough
                        ? "AT+QMAP=\"MPDN_rule\",0,1,0,1,1,\"FF:FF:FF:FF:FF:FF\""
                        : "AT+QMAP=\"MPDN_rule\",0,1,0,0,1", 3000);
        // The save is sent before the reboot command that ends the sequence.
        appendSection(out, "Save", "AT&W", 3000);
        appendSection(out, "Reboot", "AT+CFUN=1,1", 3000);
        return out.toString();
    }

    public String resetUsbNetConfig() {
        StringBuilder out = new StringBuilder();
        // Reverses the preset's interface, PCIe, driver, Ethernet AT, WAN-auto and MPDN steps and
        // also sets usbnet to 0, shown as RMNET by describeUsbMode; LAN addresses are not changed.
        appendSection(out, "Data interface USB", "AT+QCFG=\"data_interface\",0,0", 3000);
        appendSection(out, "PCIe mode off", "AT+QCFG=\"pcie/mode\",0", 3000);
        appendSection(out, "USB net RMNET", "AT+QCFG=\"usbnet\",0", 3000);
        appendSection(out, "RTL8125 driver off", "AT+QETH=\"eth_driver\",\"r8125\",0", 3000);
        appendSection(out, "Ethernet AT off", "AT+QETH=\"eth_at\",\"disable\"", 3000);
        appendSection(out, "QMAP WAN auto off", "AT+QMAPWAC=0", 3000);
        appendSection(out, "Disable MPDN rule", "AT+QMAP=\"MPDN_rule\",0", 3000);
        appendSection(out, "Save", "AT&W", 3000);
        appendSection(out, "Reboot", "AT+CFUN=1,1", 3000);
        return out.toString();
    }

    // ---------- GPS ----------

    public String startGps() {
        return transport.sendCommand("AT+QGPS=1", 3000);
    }

    public String stopGps() {
        return transport.sendCommand("AT+QGPSEND", 3000);
    }

    // ---------- Data counters / SMS ----------

    public String resetDataCounters() {
        // Clears the counters that readStatus reads through AT+QGDCNT?.
        return transport.sendCommand("AT+QGDCNT=0", 2000);
    }

    /** Lists all stored SMS, read in text mode. */
    public List<SmsMessage> readSms() {
        // Text mode is set first so AT+CMGL lists headers and bodies as text; the 8 s timeout
        // allows for many stored messages.
        transport.sendCommand("AT+CMGF=1", 2000);
        String resp = transport.sendCommand("AT+CMGL=\"ALL\"", 8000);
        List<SmsMessage> msgs = new ArrayList<>();
        // Groups are index, status, sender and the final field as timestamp; one optional quoted
        // field between sender and timestamp is skipped, and the timestamp quotes are optional.
        Pattern header = Pattern.compile(
                "\\+CMGL:\\s*(\\d+),\"([^\"]*)\",\"([^\"]*)\"(?:,\"[^\"]*\")?,\"?([^\"]*)\"?");
        SmsMessage current = null;
        StringBuilder currentText = null;

        for (String line : resp.split("\\r?\\n")) {
            Matcher m = header.matcher(line);

            // A new header closes the previous message: its collected body is trimmed and stored
            // before the new one starts.
            if (m.find()) {
                if (current != null) {
                    current.body = currentText.toString().trim();
                    msgs.add(current);
                }

                current = new SmsMessage();
                current.index = parseIntOr(m.group(1), -1);
                current.status = m.group(2);
                current.sender = m.group(3);
                current.timestamp = m.group(4);
                currentText = new StringBuilder();
            } else if (current != null) {
                // Body lines follow the header until the next header or the final OK.
                String t = line.trim();
                // OK and blank lines are dropped; other lines keep their untrimmed text plus a
                // newline, so multi-line bodies keep their breaks.
                if (!t.equals("OK") && !t.isEmpty()) {
                    currentText.append(line).append('\n');
                }
            }
        }

        // The last message has no header after it, so it is stored here; a reply with no header at
        // all gives an empty list.
        if (current != null) {
            current.body = currentText.toString().trim();
            msgs.add(current);
        }

        return msgs;
    }

    public String sendSms(String number, String text) {
        transport.sendCommand("AT+CMGF=1", 2000);
        // Text mode is set before the number and text are handed to the transport's own SMS
        // routine.
        return transport.sendSms(number, text);
    }

    public String deleteAllSms() {
        // Delete flag 4 removes every stored message, so the index 0 does not limit it.
        return transport.sendCommand("AT+CMGD=0,4", 8000);
    }

    // ---------- Cells / bands ----------

    public String readNeighbourCells() {
        return transport.sendCommand("AT+QENG=\"neighbourcell\"", 4000);
    }

    public String scanOperators() {
        return transport.sendCommand("AT+COPS=?", 120000); // can take ~1-2 min
    }

    public String readBandMasks() {
        // Each mask is the text after the quoted name up to whitespace; a reply that does not
        // match is shown as '?'.
        String lte = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"lte_band\"", 2000), "\"lte_band\",(\\S+)");
        String sa = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"nr5g_band\"", 2000), "\"nr5g_band\",(\\S+)");
        String nsa = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"nsa_nr5g_band\"", 2000), "\"nsa_nr5g_band\",(\\S+)");
        return "LTE band mask     : " + (lte == null ? "?" : lte) + "\n"
                + "SA NR5G band mask : " + (sa == null ? "?" : sa) + "\n"
                + "NSA NR5G band mask: " + (nsa == null ? "?" : nsa);
    }

    public String setLteBands(String bandColonList) {
        // The list is appended unquoted, e.g. '1:3:7', with no check of its form.
        return transport.sendCommand("AT+QNWPREFCFG=\"lte_band\"," + bandColonList, 3000);
    }

    public String scanCells() {
        return transport.sendCommand("AT+QSCAN=3,1", 200000);
    }

    public String setNr5gBand(int band) {
        // Re-enable NR, set the band on the SA and NSA masks, select LTE:NR5G and re-attach.
        transport.sendCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\",0", 2000);
        StringBuilder r = new StringBuilder();
        // The one band is written to both the SA and the NSA mask, each reply labelled in the
        // result, before the mode is set and the modem re-attaches.
        String lock = transport.sendCommand("AT+QNWPREFCFG=\"nr5g_band\"," + band, 3000);
        r.append("nr5g_band=").append(band).append(' ').append(cleanOutput(lock));
        String nsa = transport.sendCommand("AT+QNWPREFCFG=\"nsa_nr5g_band\"," + band, 3000);
        r.append(" | nsa_nr5g_band=").append(band).append(' ').append(cleanOutput(nsa));
        String mode = transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\",LTE:NR5G", 3000);
        r.append(" | mode LTE:NR5G ").append(cleanOutput(mode));
        String attach = reattach();
        r.append(" | reattach ").append(cleanOutput(attach));
        return r.toString();
    }

    /**
     * Sets a band list on both the standalone {@code nr5g_band} and the non-standalone
     * {@code nsa_nr5g_band} masks.
     */
    public String setNrBands(String bandColonList) {
        // Unlike setNr5gBand, this neither enables NR, changes the mode nor re-attaches; it only
        // writes both masks.
        StringBuilder r = new StringBuilder();
        r.append("SA ").append(cleanOutput(
                transport.sendCommand("AT+QNWPREFCFG=\"nr5g_band\"," + bandColonList, 3000)));
        r.append(" | NSA ").append(cleanOutput(
                transport.sendCommand("AT+QNWPREFCFG=\"nsa_nr5g_band\"," + bandColonList, 3000)));
        return r.toString();
    }

    public String setModeAuto() {
        // Set AUTO, re-enable NR, then re-attach.
        StringBuilder r = new StringBuilder();
        // Only the mode and CFUN=1 replies are reported; the NR-enable and CFUN=4 replies are
        // discarded, and the flight-mode toggle is done inline with the same 1.2 s pause as
        // reattach.
        String mode = transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\",AUTO", 3000);
        r.append("mode→AUTO: ").append(cleanOutput(mode));
        transport.sendCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\",0", 2000);
        transport.sendCommand("AT+CFUN=4", 4000);
        try {
            Thread.sleep(1200);
        } catch (InterruptedException ignored) {
        }
        String attach = transport.sendCommand("AT+CFUN=1", 6000);
        r.append(" | re-attach: ").append(cleanOutput(attach));
        return r.toString();
    }

    public String setModeLteNr() {
        // NR is enabled before the mode is set, and that reply is not reported.
        transport.sendCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\",0", 2000);
        String mode = transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\",LTE:NR5G", 3000);
        String attach = reattach();
        return "mode→LTE:NR5G " + cleanOutput(mode) + " | re-attach " + cleanOutput(attach);
    }

    public String setModeNr() {
        transport.sendCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\",0", 2000); // ensure NR radio enabled first
        String mode = transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\",NR5G", 3000);
        String attach = reattach();
        return "mode→NR5G " + cleanOutput(mode) + " | re-attach " + cleanOutput(attach);
    }

    /**
     * Reports the preferred mode, the NR enable switch and whether band n78 is in the SA and NSA
     * band lists, followed by advice on what to change.
     */
    public String diagnoseNr() {
        // Each setting is read back on its own; an unmatched reply stays null and is shown as '?'.
        String modePref = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"mode_pref\"", 1500),
                "\"mode_pref\",(\\S+)");
        String nrDisable = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\"", 1500),
                "\"nr5g_disable_mode\",(\\d+)");
        String saBand = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"nr5g_band\"", 2000),
                "\"nr5g_band\",(\\S+)");
        String nsaBand = matchGroup(transport.sendCommand("AT+QNWPREFCFG=\"nsa_nr5g_band\"", 2000),
                "\"nsa_nr5g_band\",(\\S+)");

        // AUTO counts as allowing NR as well as any mode containing NR; a null mode counts as not
        // allowing it.
        boolean modeAllowsNr = modePref != null && (modePref.toUpperCase().contains("NR")
                || modePref.equalsIgnoreCase("AUTO"));
        boolean nrEnabled = "0".equals(nrDisable); // 0 = NR enabled
        // SA and NSA lists are checked separately; a list '41:78' gives true, and a hex mask is
        // tested at bit 77.
        boolean n78Sa = isBandEnabled(saBand, 78);
        boolean n78Nsa = isBandEnabled(nsaBand, 78);

        StringBuilder out = new StringBuilder();
        out.append("Preferred mode         : ").append(modePref == null ? "?" : modePref)
                .append(modeAllowsNr ? "   (allows NR)" : "   <-- LTE-only; needs LTE:NR5G").append('\n');
        out.append("NR radio (disable=0)   : ").append(nrDisable == null ? "?" : nrDisable)
                .append(nrEnabled ? "   (NR allowed)" : "   <-- NR disabled; set nr5g_disable_mode=0").append('\n');
        out.append("SA  NR band n78         : ").append(saBand == null ? "?" : saBand)
                .append(n78Sa ? "   (n78 in SA list)" : "   <-- n78 not in SA list").append('\n');
        out.append("NSA NR band n78         : ").append(nsaBand == null ? "?" : nsaBand)
                .append(n78Nsa ? "   (n78 in NSA list)" : "   <-- n78 NOT in NSA list — NSA 5G can't use it!")
                .append('\n');
        out.append('\n');

        // The positive advice needs n78 only in the NSA list; the SA result changes its report
        // line but not this branch.
        if (modeAllowsNr && nrEnabled && n78Nsa) {
            out.append("Config allows NSA 5G on n78 — good. NSA 5G is added on an LTE anchor during DATA:\n");
            out.append(" - Run a speed test (Connectivity) and watch the technology flip to NR5G-NSA.\n");
            out.append(" - Lock the LTE anchor band (Cells/Bands, e.g. 3 or 40) so it camps where EN-DC is offered.\n");
            out.append(" - Make sure the n78 (3.5 GHz) antenna is connected.\n");
            out.append(" - 'Lock + prefer 5G' (n78) below sets the SA + NSA n78 band and re-attaches.");
        } else {
            out.append("Fix the items marked <-- above. For NSA 5G the 'NSA list' line is the key one —\n");
            out.append("'Lock + prefer 5G' below sets BOTH the SA and NSA n78 band. Then run data to engage NSA.");
        }
        return out.toString();
    }

    // Checks whether 1-based {@code band} is set in a band-mask response. Handles both the modem's
    // hex form ("0x…") and a plain colon/comma/space-separated band list.
    private static boolean isBandEnabled(String masks, int band) {
        if (masks == null) return false;
        if (masks.startsWith("0x") || masks.startsWith("0X")) {
            try {
                // Bit band-1 is tested, so band 1 is bit 0 and band 78 is bit 77; BigInteger
                // handles masks wider than 64 bits, and an unparsable hex string counts as not
                // enabled.
                BigInteger mask = new BigInteger(masks.substring(2), 16);
                return mask.testBit(band - 1);
            } catch (Exception e) {
                return false;
            }
        }
        // List-style fallback: look for the band number as a standalone token.
        for (String tok : masks.split("[:,\\s]+")) {
            // Tokens are compared as whole text, so band 7 does not match a token 78.
            if (tok.trim().equals(String.valueOf(band))) return true;
        }
        return false;
    }

    // Collapses a multi-line modem response into a single line.
    private static String cleanOutput(String resp) {
        // For example '\r\nOK\r\n' becomes 'OK', and null gives an empty string.
        return resp == null ? "" : resp.replace("\r", " ").replace("\n", " ").trim();
    }

    private static String escapeQuotes(String value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash added for each quote. Input a"b\ becomes a\"b\\.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ---------- Parsers ----------

    private static void parseGpsFix(String resp, DeviceStatus s) {
        // An error reply, or one with no +QGPSLOC line, is reported as 'No fix' without parsing.
        if (resp.contains("+CME ERROR") || !resp.contains("+QGPSLOC")) {
            s.gpsFixType = "No fix";
            return;
        }
        Matcher m = Pattern.compile("\\+QGPSLOC:\\s*(.+)").matcher(resp);
        if (!m.find()) {
            s.gpsFixType = "No fix";
            return;
        }
        // Fields are split on plain commas, and the indices below follow that order.
        String[] f = m.group(1).trim().split(",");
        try {
            // With fewer than 11 fields nothing is set, and gpsFixType stays null. Field 8 is not
            // read.
            if (f.length >= 11) {
                s.gpsUtc = f[0];
                s.gpsLat = parseDouble(f[1]);
                s.gpsLon = parseDouble(f[2]);
                s.gpsHdop = parseDouble(f[3]);
                s.gpsAlt = parseDouble(f[4]);
                // Field 5 sets the fix kind: 3 gives '3D fix', 2 gives '2D fix', anything else
                // 'Fix'.
                s.gpsFixType = f[5].equals("3") ? "3D fix" : f[5].equals("2") ? "2D fix" : "Fix";
                s.gpsCourse = parseDouble(f[6]);
                s.gpsSpeedKmh = parseDouble(f[7]);
                s.gpsDate = f[9];
                s.gpsSats = parseInt(f[10]);
            }
        } catch (Exception e) {
            // Any exception while filling fields marks the fix as 'Parse error'; fields set before
            // it keep their values.
            s.gpsFixType = "Parse error";
        }
    }

    private static void parseServingCell(String resp, DeviceStatus s) {
        try {
            // Each +QENG line is read in order and later lines overwrite earlier values; any
            // exception is swallowed, leaving whatever was set so far.
            Matcher m = Pattern.compile("(?m)^\\+QENG:\\s*(.+)$").matcher(resp);
            while (m.find()) {
                // splitCsv strips the quotes, so the kind compares as plain text such as
                // servingcell or LTE; it always returns at least one field.
                List<String> f = splitCsv(m.group(1));
                if (f.isEmpty()) continue;
                String kind = f.get(0);
                if ("servingcell".equals(kind)) {
                    // index0 = kind, index1 = state, index2 = access technology
                    if (f.size() > 1) {
                        s.servingState = f.get(1);
                    }
                    if (f.size() < 3) continue;
                    String act = f.get(2);
                    s.servingRat = act;
                    // LTE needs at least 17 fields and NR5G at least 15; shorter lines set only
                    // state and technology.
                    if (act.equals("LTE") && f.size() >= 17) {
                        // cell id, PCI, channel at 6..8; TAC (hex) at 12; RSRP, RSRQ, RSSI, SINR at 13..16
                        s.cellId = f.get(6);
                        s.pci = parseInt(f.get(7));
                        s.earfcn = parseInt(f.get(8));
                        s.tac = parseHex(f.get(12));
                        s.rsrp = parseInt(f.get(13));
                        s.rsrq = parseInt(f.get(14));
                        s.rssi = parseInt(f.get(15));
                        s.sinr = parseDouble(f.get(16));
                    } else if (act.startsWith("NR5G") && f.size() >= 15) {
                        // cell id, PCI, TAC (hex), channel at 6..9; RSRP, RSRQ, SINR at 12..14
                        s.cellId = f.get(6);
                        s.pci = parseInt(f.get(7));
                        s.tac = parseHex(f.get(8));
                        s.earfcn = parseInt(f.get(9));
                        s.rsrp = parseInt(f.get(12));
                        s.rsrq = parseInt(f.get(13));
                        s.sinr = parseDouble(f.get(14));
                    }
                } else if ("LTE".equals(kind) && f.size() >= 15) {
                    // EN-DC LTE anchor
                    if (s.servingRat == null) s.servingRat = kind;
                    // In an EN-DC reply this LTE line sets all anchor values first; a following
                    // NR5G line then overwrites PCI, RSRP, SINR, RSRQ and channel, while cell id,
                    // TAC and RSSI stay from LTE.
                    s.cellId = f.get(4);
                    s.pci = parseInt(f.get(5));
                    s.earfcn = parseInt(f.get(6));
                    s.tac = parseHex(f.get(10));
                    s.rsrp = parseInt(f.get(11));
                    s.rsrq = parseInt(f.get(12));
                    s.rssi = parseInt(f.get(13));
                    s.sinr = parseDouble(f.get(14));
                } else if (kind.startsWith("NR5G") && f.size() >= 8) {
                    // EN-DC NR leg
                    s.servingRat = kind;
                    // Unlike the LTE line, the NR line always replaces servingRat.
                    s.pci = parseInt(f.get(3));
                    s.rsrp = parseInt(f.get(4));
                    s.sinr = parseDouble(f.get(5));
                    s.rsrq = parseInt(f.get(6));
                    s.earfcn = parseInt(f.get(7));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void parseRsrp(String resp, DeviceStatus s) {
        Matcher m = Pattern.compile("\\+QRSRP:\\s*(.+)").matcher(resp);
        // The first line is taken, and any later line containing NR5G replaces it, so the last
        // NR5G line wins when there is one.
        String chosen = null;
        while (m.find()) {
            // Prefer the NR5G section over the LTE anchor leg.
            if (chosen == null || m.group(1).toUpperCase().contains("NR5G")) {
                chosen = m.group(1);
            }
        }
        if (chosen == null) return;
        List<Integer> vals = new ArrayList<>();
        String band = null;
        // Numeric tokens are antenna values in order, and the last non-numeric token is kept as
        // the technology label.
        for (String tok : chosen.split(",")) {
            String t = tok.replace("\"", "").trim();
            Integer v = parseInt(t);
            if (v != null) {
                vals.add(v);
            } else if (!t.isEmpty()) {
                band = t;
            }
        }
        // Up to four antennas; values not strictly between -200 and 0 become null, so
        // '-95,-97,-140,-32768,NR5G' gives [-95, -97, -140, null] with label NR5G.
        Integer[] rsrp = new Integer[4];
        for (int i = 0; i < Math.min(4, vals.size()); i++) {
            int v = vals.get(i);
            rsrp[i] = (v < 0 && v > -200) ? v : null;
        }
        s.antennaRsrp = rsrp;
        s.antennaRat = band;
    }

    private static void parseRsrq(String resp, DeviceStatus s) {
        Matcher m = Pattern.compile("\\+QRSRQ:\\s*(.+)").matcher(resp);
        String chosen = null;
        while (m.find()) {
            // Same line choice as parseRsrp; values are kept only when strictly between -200 and
            // 100, others become null.
            if (chosen == null || m.group(1).toUpperCase().contains("NR5G")) {
                chosen = m.group(1);
            }
        }
        if (chosen == null) return;
        List<Integer> vals = new ArrayList<>();
        for (String tok : chosen.split(",")) {
            Integer v = parseInt(tok.replace("\"", "").trim());
            if (v != null) vals.add(v);
        }
        Integer[] rsrq = new Integer[4];
        for (int i = 0; i < Math.min(4, vals.size()); i++) {
            int v = vals.get(i);
            rsrq[i] = (v > -200 && v < 100) ? v : null;
        }
        s.antennaRsrq = rsrq;
    }

    private static void parseSinr(String resp, DeviceStatus s) {
        Matcher m = Pattern.compile("\\+QSINR:\\s*(.+)").matcher(resp);
        String chosen = null;
        while (m.find()) {
            if (chosen == null || m.group(1).toUpperCase().contains("NR5G")) {
                chosen = m.group(1);
            }
        }
        if (chosen == null) return;
        List<Double> vals = new ArrayList<>();
        for (String tok : chosen.split(",")) {
            Double v = parseDouble(tok.replace("\"", "").trim());
            if (v != null) vals.add(v);
        }
        Double[] sinr = new Double[4];
        for (int i = 0; i < Math.min(4, vals.size()); i++) {
            double v = vals.get(i);
            // SINR may be fractional, so values are parsed as doubles and kept only when strictly
            // between -200 and 200.
            sinr[i] = (v > -200 && v < 200) ? v : null;
        }
        s.antennaSinr = sinr;
    }

    private static void parseTemperature(String resp, DeviceStatus s) {
        // Each match gives a sensor name and a reading, with the quotes around the number
        // optional.
        Matcher m = Pattern.compile("\\+QTEMP:\\s*\"([^\"]+)\",\"?(-?\\d+)\"?").matcher(resp);
        double hottest = -1000;
        String where = null;
        while (m.find()) {
            Integer v = parseInt(m.group(2));
            // Readings of -50 or below are skipped, and only the hottest remaining one is kept
            // with its sensor; cpu at 45 and modem at 52 give 52 from modem.
            if (v == null || v <= -50) continue;
            if (v > hottest) {
                hottest = v;
                where = m.group(1);
            }
        }
        // -1000 lies below any accepted reading, so staying there means nothing was kept and the
        // status fields are left unset.
        if (hottest > -1000) {
            s.tempC = hottest;
            s.hotSensor = where;
        }
    }

    private static Integer countMatches(String text, String regex) {
        int n = 0;
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            n++;
        }
        // Zero matches return null rather than 0, so a reply with no +QCAINFO lines leaves
        // caCarriers null.
        return n > 0 ? n : null;
    }

    /** Splits a CSV line honoring double quotes. */
    static List<String> splitCsv(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        // Quote characters flip the in-quote state and are not copied, so commas inside quotes
        // stay in the field; 'a,"b,c",' gives a, 'b,c' and an empty last field.
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
            } else if (ch == ',' && !inQuotes) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        out.add(cur.toString().trim());
        return out;
    }

    private static Integer parseRegState(String resp, String cmd) {
        // cmd is inserted into the pattern as is and the second number is returned, e.g. '+CREG:
        // 0,1' gives 1.
        Matcher m = Pattern.compile("\\+" + cmd + ":\\s*\\d+,(\\d+)").matcher(resp);
        return m.find() ? parseInt(m.group(1)) : null;
    }

    // ---------- Small helpers ----------

    private static List<String> splitLines(String resp) {
        List<String> out = new ArrayList<>();
        for (String l : resp.split("\\r?\\n")) {
            String t = l.trim();
            // Lines are trimmed, and blank, OK and ERROR lines are left out.
            if (!t.isEmpty() && !t.equals("OK") && !t.equals("ERROR")) {
                out.add(t);
            }
        }
        return out;
    }

    private static String matchGroup(String resp, String regex) {
        Matcher m = Pattern.compile(regex).matcher(resp);
        // Only the first match counts; group 1 is trimmed, and null means no match.
        return m.find() ? m.group(1).trim() : null;
    }

    private static Integer parseInt(String s) {
        try {
            // Any failure, null input included, yields null, so results of matchGroup can be
            // passed straight in.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static int parseIntOr(String s, int def) {
        Integer v = parseInt(s);
        return v == null ? def : v;
    }

    private static Long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static Integer parseHex(String s) {
        try {
            // Used for TAC values, e.g. '1A2B' gives 6699.
            return Integer.parseInt(s.trim(), 16);
        } catch (Exception e) {
            return null;
        }
    }

    private void appendSection(StringBuilder out, String title, String command, int timeoutMs) {
        // Sends the command and appends its reply under a '== title ==' heading.
        appendSectionText(out, title, transport.sendCommand(command, timeoutMs));
    }

    private static void appendSectionText(StringBuilder out, String title, String resp) {
        out.append("== ").append(title).append(" ==\n");
        // Carriage returns are removed but line breaks kept, and a blank line separates sections.
        out.append(resp == null ? "" : resp.replace("\r", "").trim()).append("\n\n");
    }

    private static String validateIpv4(String value, String label) {
        if (value == null) {
            throw new IllegalArgumentException(label + " is required.");
        }
        String ip = value.trim();
        // The pattern allows only four dot-separated groups of one to three digits, so each part
        // parses; the range check then rejects values such as 300 in 192.168.300.1.
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            throw new IllegalArgumentException(label + " must be an IPv4 address.");
        }
        for (String part : ip.split("\\.")) {
            int n = Integer.parseInt(part);
            if (n < 0 || n > 255) {
                throw new IllegalArgumentException(label + " has an invalid octet.");
            }
        }
        return ip;
    }

    // ---------- Decoders ----------

    public static String describeAct(Integer act) {
        // Codes not listed, such as 1 or 8, come back as 'AcT n'; null stays null.
        if (act == null) return null;
        switch (act) {
            case 0: return "GSM";
            case 2: return "UTRAN (3G)";
            case 3: return "GSM/EGPRS";
            case 4: return "UTRAN/HSDPA";
            case 5: return "UTRAN/HSUPA";
            case 6: return "UTRAN/HSPA";
            case 7: return "LTE (E-UTRAN)";
            case 9: return "LTE NB-IoT";
            case 10: return "LTE (5GCN)";
            case 11: return "NR (5GCN)";
            case 12: return "NG-RAN (5G)";
            case 13: return "LTE+NR (EN-DC)";
            default: return "AcT " + act;
        }
    }

    public static String describeRegState(Integer stat) {
        // Null gives a dash for display, unlike describeAct and describeUsbMode, which return
        // null.
        if (stat == null) return "—";
        switch (stat) {
            case 0: return "Not registered";
            case 1: return "Registered (home)";
            case 2: return "Searching…";
            case 3: return "Denied";
            case 4: return "Unknown";
            case 5: return "Registered (roaming)";
            default: return "Stat " + stat;
        }
    }

    public static String describeUsbMode(Integer mode) {
        // Decodes the usbnet value read in readStatus; unknown values show as 'Mode n'.
        if (mode == null) return null;
        switch (mode) {
            case 0: return "RMNET (QMI)";
            case 1: return "ECM";
            case 2: return "MBIM";
            case 3: return "RNDIS";
            default: return "Mode " + mode;
        }
    }

    /**
     * One entry from readSms: index is -1 when the header index could not be parsed, and body
     * holds the trimmed text lines.
     */
    public static class SmsMessage {
        public int index;
        public String status;
        public String sender;
        public String timestamp;
        public String body = "";
    }
}
