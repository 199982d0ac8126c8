/*
 * Holds a fixed, in-memory catalogue of AT command strings, each paired with a display group and a
 * short description, and answers two lookups over it. A static initializer fills a private list by
 * calling setCurrentGroup before each block of rows and addCommand for each row, so every row
 * takes the group set most recently. The order of those calls sets both the row order and the
 * group order. After class initialization nothing adds to the list, and other code reaches it only
 * through an unmodifiable view. getGroups derives the distinct group names from that view in
 * first-seen order, and getCommandsInGroup filters it by exact group name, with null or "All"
 * selecting every row.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Built-in AT command reference, grouped.
 *
 * Each entry is a {@link Command} carrying its group, the AT text and a
 * description; toString() returns the AT string.
 */
public final class AtCommands {

    /** One row in the command table. */
    public record Command(String group, String cmd, String desc) {
        /**
         * Returns only the AT text, so anything that renders a Command through string conversion
         * shows just the text, such as AT+CSQ, without its group or description. The record's
         * generated equals and hashCode still compare all three components.
         */
        @Override
        public String toString() {
            return cmd;
        }

        /**
         * The record already generates group(), cmd() and desc(). These bean-style getters return
         * the same component values, and getGroups and getCommandsInGroup read rows through them.
         */
        public String getGroup() {
            return group;
        }

        public String getCmd() {
            return cmd;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Backing store, filled only by addCommand during class initialization. It must be declared
     * above the static block. Static initializers run in textual order, so if the block came first
     * this field would still be null, and the first addCommand would throw, failing class
     * initialization with ExceptionInInitializerError.
     */
    private static final List<Command> commands = new ArrayList<>();
    /**
     * An unmodifiable view that wraps the same list rather than a copy, so add, remove or set
     * through it throw UnsupportedOperationException. The wrapper is created before the static
     * block runs, yet it still sees every row added afterwards, because it reads the backing list
     * live.
     */
    public static final List<Command> readOnlyCommands = Collections.unmodifiableList(commands);

    /**
     * A cursor that is mutable only while the static block runs, and it keeps the last group set
     * after that. A row added before the first setCurrentGroup call would carry this initial value
     * as its group, and getGroups would then report that value as a group of its own.
     */
    private static String currentGroup = "";

    /**
     * Changes only what later addCommand calls stamp. Rows already added keep the group they were
     * created with, because each Command holds its own reference to the immutable group string.
     */
    private static void setCurrentGroup(String group) {
        currentGroup = group;
    }

    /**
     * Appends in call order, so the table order is exactly the source order of the static block.
     * Nothing checks for repeats: adding the same AT text twice, even in the same group, gives two
     * separate rows.
     */
    private static void addCommand(String cmd, String desc) {
        commands.add(new Command(currentGroup, cmd, desc));
    }

    static {
        // ===================== General =====================
        setCurrentGroup("General");
        // First row of the first group set, so "General" comes first in getGroups. Each group is
        // one contiguous run of rows after its setCurrentGroup call. The banner comments are never
        // read: only the string passed to setCurrentGroup decides where a row is listed.
        addCommand("AT", "Attention — check the module responds (expect OK)");
        addCommand("A/", "Repeat the last command line");
        addCommand("ATE0", "Command echo OFF");
        addCommand("ATE1", "Command echo ON");
        addCommand("ATI", "Manufacturer, model and firmware revision");
        addCommand("ATZ", "Reset to the stored user profile");
        addCommand("AT&F", "Restore factory default settings");
        addCommand("AT&V", "Display the current configuration");
        addCommand("AT&W", "Save current settings to the user profile");
        addCommand("ATQ0", "Result codes are sent (default)");
        addCommand("ATQ1", "Result codes are suppressed");
        addCommand("ATV0", "Numeric result codes");
        addCommand("ATV1", "Verbose (text) result codes");
        addCommand("ATX4", "Full call-progress result codes");
        addCommand("AT&C1", "DCD follows the data carrier");
        addCommand("AT&D2", "DTR drop hangs up / returns to command mode");
        addCommand("ATS3?", "Command line termination character (CR)");
        addCommand("ATS4?", "Response formatting character (LF)");
        addCommand("ATS5?", "Backspace character");
        addCommand("ATS0?", "Auto-answer ring count (0 = off)");
        addCommand("AT+GMI", "Manufacturer identification");
        addCommand("AT+GMM", "Model identification");
        addCommand("AT+GMR", "Firmware revision");
        addCommand("AT+GSN", "Serial number / IMEI");
        addCommand("AT+GCAP", "Module capabilities list");
        addCommand("AT+CGMI", "Manufacturer (3GPP)");
        addCommand("AT+CGMM", "Model (3GPP)");
        addCommand("AT+CGMR", "Firmware revision (3GPP)");
        addCommand("AT+CGSN", "IMEI (15 digits)");
        addCommand("AT+CSCS?", "TE character set");
        // The escaped quotes put literal double-quote characters into the stored text, so the row
        // holds AT+CSCS="GSM". Every quoted parameter in this table works the same way.
        addCommand("AT+CSCS=\"GSM\"", "Set character set to GSM");
        addCommand("AT+CMEE=2", "Verbose +CME ERROR result codes");
        addCommand("AT+CMEE?", "Error-report verbosity (0/1/2)");
        addCommand("AT+IPR?", "Read the UART/AT-port baud rate");
        // Rows marked as needing an edited value are templates. The stored string carries one
        // example argument, and nothing in this class substitutes or checks it.
        addCommand("AT+IPR=921600", "Set the UART baud rate (edit value)");
        addCommand("AT+ICF?", "Character framing (data/parity/stop bits)");
        addCommand("AT+IFC?", "Local data flow control (RTS/CTS)");
        addCommand("AT+CMUX=0", "Enable 3GPP 27.010 multiplexer mode");
        addCommand("AT+QGMR", "Full firmware version string");
        addCommand("AT+QAPRDYIND?", "Application-ready URC config");

        // ============ Status & Control ===========
        setCurrentGroup("Status & Control");
        // A lookup for this group has to pass "Status & Control" exactly, with its spaces and
        // ampersand, because getCommandsInGroup compares names with case-sensitive equals.
        addCommand("AT+CFUN?", "Functionality level (0=min,1=full,4=airplane)");
        addCommand("AT+CFUN=1", "Full functionality (radio ON)");
        addCommand("AT+CFUN=0", "Minimum functionality (radio OFF)");
        addCommand("AT+CFUN=4", "Airplane mode (RF off)");
        addCommand("AT+CFUN=1,1", "Reset / reboot the module");
        addCommand("AT+CPAS", "Phone activity status");
        addCommand("AT+QPOWD=1", "Normal power-down");
        addCommand("AT+CCLK?", "Real-time clock");
        addCommand("AT+CCLK=\"24/01/01,00:00:00+12\"", "Set the clock (edit value)");
        addCommand("AT+CBC", "Supply voltage — 3rd field is mV");
        addCommand("AT+CSQ", "Signal quality: <rssi>,<ber>");
        addCommand("AT+CESQ", "Extended signal quality (RSRP/RSRQ etc.)");
        addCommand("AT+QTEMP", "Module temperatures by sensor");
        addCommand("AT+QADC=0", "Read ADC channel 0 (mV)");
        addCommand("AT+QADC=1", "Read ADC channel 1 (mV)");
        addCommand("AT+QSCLK=1", "Enable slow clock / sleep");
        addCommand("AT+QINDCFG=?", "List supported URC indications");
        addCommand("AT+QURCCFG=\"urcport\"", "Read which port emits URCs");
        addCommand("AT+QURCCFG=\"urcport\",\"usbat\"", "Send URCs to the USB AT port");
        addCommand("AT+QCFG=?", "List all supported QCFG items");
        addCommand("AT+CEER", "Extended error report (last failure cause)");
        addCommand("AT+QCEER", "Quectel extended cause report");

        // ===================== QCFG (config) =====================
        setCurrentGroup("QCFG (config)");
        addCommand("AT+QCFG=\"usbnet\"", "USB net mode (0 RMNET/1 ECM/2 MBIM/3 RNDIS)");
        addCommand("AT+QCFG=\"usbnet\",0", "Set USB net = RMNET (QMI)");
        addCommand("AT+QCFG=\"usbnet\",1", "Set USB net = ECM");
        addCommand("AT+QCFG=\"usbnet\",2", "Set USB net = MBIM");
        addCommand("AT+QCFG=\"usbnet\",3", "Set USB net = RNDIS");
        addCommand("AT+QCFG=\"usbcfg\"", "USB VID/PID and composition");
        addCommand("AT+QCFG=\"nat\"", "NAT / router (1) vs bridge (0) mode");
        addCommand("AT+QCFG=\"data_interface\"", "Data interface (USB/PCIe) config");
        addCommand("AT+QCFG=\"pcie/mode\"", "PCIe endpoint/root-complex mode");
        addCommand("AT+QCFG=\"band_priority\"", "Band-scan priority");
        addCommand("AT+QCFG=\"nwscanmode\"", "Network scan RAT mode");
        addCommand("AT+QCFG=\"nwscanseq\"", "Network scan sequence (RAT order)");
        addCommand("AT+QCFG=\"servicedomain\"", "CS/PS service domain");
        addCommand("AT+QCFG=\"roamservice\"", "Roaming service enable/disable");
        addCommand("AT+QCFG=\"sms_control\"", "SMS storage/route control");
        addCommand("AT+QCFG=\"urc/ri/ring\"", "RI behaviour on incoming RING");
        addCommand("AT+QCFG=\"risignaltype\"", "RI signal physical type");
        addCommand("AT+QCFG=\"ledmode\"", "Network-status LED mode");
        addCommand("AT+QCFG=\"airplanecontrol\"", "Hardware airplane-mode pin control");
        addCommand("AT+QCFG=\"thermal/limit_rates\"", "Thermal throttling thresholds");
        addCommand("AT+QCFG=\"thermal/modem\"", "Modem thermal mitigation");
        addCommand("AT+QCFG=\"ims\"", "IMS (VoLTE/VoNR) enable");
        addCommand("AT+QCFG=\"bootup\"", "Boot-up URC / behaviour");
        addCommand("AT+QCFG=\"apready\"", "AP-ready GPIO config");
        // The same AT text is added again under SIM & UICC with a different description. The two
        // are separate rows that differ in group and description, so record equality does not
        // treat them as the same.
        addCommand("AT+QCFG=\"simeffect\"", "SIM hot-swap effect");
        addCommand("AT+QCFG=\"siminvalidrecovery\"", "SIM-invalid recovery behaviour");

        // ===================== Carrier config (MBN) =====================
        setCurrentGroup("Carrier config (MBN)");
        // This group has seven rows, so getCommandsInGroup("Carrier config (MBN)") returns a
        // seven-element list in this order.
        addCommand("AT+QMBNCFG=\"list\"", "List carrier-config (MBN) profiles — * marks the active one");
        addCommand("AT+QMBNCFG=\"autosel\"", "Read auto carrier-config selection state");
        addCommand("AT+QMBNCFG=\"autosel\",1", "Auto-select the carrier config from the SIM (recommended)");
        addCommand("AT+QMBNCFG=\"autosel\",0", "Disable automatic carrier-config selection");
        addCommand("AT+QMBNCFG=\"select\",\"Commercial-Alfa\"", "Manually activate a carrier config (edit name)");
        addCommand("AT+QMBNCFG=\"deactivate\"", "Deactivate the current carrier config");
        // The word name inside the quotes is literal stored text, not a lookup key. This class
        // never fills it in.
        addCommand("AT+QMBNCFG=\"delete\",\"name\"", "Delete a carrier-config profile (edit)");

        // ================== SIM & UICC ==================
        setCurrentGroup("SIM & UICC");
        // Start of the SIM & UICC group. Several of its AT strings are also listed in other groups
        // as separate rows.
        addCommand("AT+CPIN?", "SIM PIN state (READY = unlocked)");
        addCommand("AT+CPIN=0000", "Enter SIM PIN (edit value)");
        addCommand("AT+CPWD=\"SC\",\"old\",\"new\"", "Change a SIM password/PIN");
        addCommand("AT+CLCK=\"SC\",2", "Query SIM-lock (PIN) status");
        addCommand("AT+CLCK=\"SC\",1,\"0000\"", "Enable SIM PIN lock (edit pin)");
        addCommand("AT+CLCK=\"SC\",0,\"0000\"", "Disable SIM PIN lock (edit pin)");
        addCommand("AT+CIMI", "IMSI (SIM subscriber identity)");
        addCommand("AT+QCCID", "SIM ICCID (card serial number)");
        addCommand("AT+CNUM", "Own MSISDN / phone number (if stored)");
        addCommand("AT+QPINC?", "Remaining PIN/PUK attempt counters");
        addCommand("AT+QSIMSTAT?", "SIM insertion status + URC config");
        addCommand("AT+QSIMDET?", "SIM hot-swap detection config");
        addCommand("AT+QSIMVOL?", "SIM voltage (1.8 V / 3 V)");
        addCommand("AT+QUIMSLOT?", "Active SIM slot (dual-SIM)");
        addCommand("AT+QUIMSLOT=1", "Switch to SIM slot 1");
        addCommand("AT+QUIMSLOT=2", "Switch to SIM slot 2");
        addCommand("AT+CRSM=176,12258,0,0,10", "Read a SIM EF via restricted access");
        addCommand("AT+CSIM=?", "Generic SIM access (APDU) support");
        // Same AT text as a row in QCFG (config), with its own description.
        addCommand("AT+QCFG=\"simeffect\"", "SIM hot-swap effect config");
        addCommand("AT+CIND?", "Indicator status (signal, service, etc.)");
        addCommand("AT+QSPN", "Service provider name from the SIM");

        // ===================== Network Service =====================
        setCurrentGroup("Network Service");
        addCommand("AT+COPS?", "Registered operator + access technology");
        addCommand("AT+COPS=?", "Scan available operators (SLOW, 1-2 min)");
        addCommand("AT+COPS=0", "Automatic operator selection");
        addCommand("AT+COPS=1,2,\"41501\"", "Manually select operator by PLMN (edit) — 41501=Alfa, 41503=touch");
        addCommand("AT+COPN", "List operator names (PLMN -> name)");
        addCommand("AT+CPOL?", "Preferred operator list (on SIM)");
        addCommand("AT+CREG?", "Circuit-switched (2G/3G) registration");
        addCommand("AT+CREG=2", "Enable +CREG location URCs");
        addCommand("AT+CGREG?", "GPRS/UMTS PS registration");
        addCommand("AT+CEREG?", "LTE (EPS) registration");
        addCommand("AT+CEREG=2", "Enable +CEREG location URCs");
        addCommand("AT+C5GREG?", "5G NR registration");
        addCommand("AT+C5GREG=2", "Enable +C5GREG location URCs");
        addCommand("AT+CGATT?", "Packet-domain attach state (1=attached)");
        addCommand("AT+CGATT=1", "Attach to the packet domain");
        addCommand("AT+CTZU=1", "Automatic time-zone update enable");
        addCommand("AT+CTZR=1", "Time-zone change URC enable");
        addCommand("AT+QLTS", "Network time (latest)");
        addCommand("AT+QLTS=2", "Network time (current query)");
        addCommand("AT+QNWINFO", "Current RAT, operator, band and channel");
        // AT+QSPN is added under SIM & UICC, here, and under Misc / Diagnostics, giving three
        // rows. Selecting all commands therefore returns it three times, while each single-group
        // lookup returns it once.
        addCommand("AT+QSPN", "Service-provider name");
        addCommand("AT+QENG=\"servingcell\"", "Serving cell (cell ID, PCI, EARFCN, RSRP…)");
        addCommand("AT+QENG=\"neighbourcell\"", "Neighbour cells (PCI, EARFCN, signal)");
        addCommand("AT+QCAINFO", "Carrier-aggregation info (one line per carrier)");
        addCommand("AT+QSCAN=3,1", "Scan all detectable LTE + NR cells (SLOW)");
        addCommand("AT+QNWLOCK=\"common/4g\"", "Lock to a specific LTE cell/EARFCN");
        addCommand("AT+QNWLOCK=\"common/5g\"", "Lock to a specific NR cell/ARFCN");
        addCommand("AT+QNWLOCK=\"save_ctrl\"", "Save/clear cell-lock settings");
        addCommand("AT+QSELRAT?", "Selected RAT preference (read)");

        // ===================== 5G / Bands / RF =====================
        setCurrentGroup("5G / Bands / RF");
        // The group name includes the slashes and surrounding spaces, and lookups must reproduce
        // them exactly.
        addCommand("AT+QNWPREFCFG=\"mode_pref\"", "Read preferred network mode");
        addCommand("AT+QNWPREFCFG=\"mode_pref\",AUTO", "Prefer auto (LTE + NR)");
        addCommand("AT+QNWPREFCFG=\"mode_pref\",LTE", "LTE (4G) only");
        addCommand("AT+QNWPREFCFG=\"mode_pref\",NR5G", "5G NR only (SA)");
        addCommand("AT+QNWPREFCFG=\"mode_pref\",LTE:NR5G", "LTE + NR (NSA 5G)");
        addCommand("AT+QNWPREFCFG=\"lte_band\"", "Read enabled LTE bands (colon list)");
        // The table treats 3:40 as part of one opaque string. No argument parsing happens here, so
        // a colon-separated list is stored and returned as written.
        addCommand("AT+QNWPREFCFG=\"lte_band\",3:40", "Set LTE bands to 3 and 40 (edit)");
        addCommand("AT+QNWPREFCFG=\"nr5g_band\"", "Read enabled NR (SA) bands");
        addCommand("AT+QNWPREFCFG=\"nr5g_band\",78", "Set SA NR band to n78 (edit)");
        addCommand("AT+QNWPREFCFG=\"nsa_nr5g_band\"", "Read enabled NSA NR bands");
        addCommand("AT+QNWPREFCFG=\"nsa_nr5g_band\",78", "Set NSA NR band to n78 (edit)");
        addCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\"", "NR enable (0) / disable (1)");
        addCommand("AT+QNWPREFCFG=\"nr5g_disable_mode\",0", "Allow NR (SA + NSA)");
        addCommand("AT+QNWPREFCFG=\"lte_earfcn_lock\"", "LTE EARFCN lock list (read)");
        addCommand("AT+QNWPREFCFG=\"roam_pref\"", "Roaming preference");
        addCommand("AT+QNWPREFCFG=\"srv_domain\"", "Service domain preference");
        addCommand("AT+QNWPREFCFG=\"ue_usage_setting\"", "UE usage setting (voice-centric/data-centric)");
        addCommand("AT+QNWPREFCFG=\"gw_band\"", "Enabled WCDMA/GSM bands");
        addCommand("AT+QRSRP", "RSRP per Rx antenna (PRx, DRx, Rx2, Rx3)");
        addCommand("AT+QRSRQ", "RSRQ per Rx antenna");
        addCommand("AT+QSINR", "SINR per Rx antenna");
        addCommand("AT+QENDC?", "EN-DC (NSA) status");
        addCommand("AT+QNWCFG=\"nr5g_ambr\"", "NR aggregate maximum bit rate (read)");

        // ================== Data / PDP ==================
        setCurrentGroup("Data / PDP");
        // Start of Data / PDP. Its ping, NTP and DNS rows are repeated under TCP/IP as separate
        // rows with different descriptions.
        addCommand("AT+CGDCONT?", "PDP contexts (APN and type)");
        addCommand("AT+CGDCONT=1,\"IP\",\"internet.mic1.com.lb\"", "Set APN on context 1 (edit APN) — Alfa; touch APN = touch");
        addCommand("AT+CGDCONT=1,\"IP\",\"\"", "Clear/blank context 1 APN");
        addCommand("AT+CGDSCONT?", "Secondary PDP contexts");
        addCommand("AT+CGTFT?", "Traffic flow templates");
        addCommand("AT+CGACT?", "PDP context activation state");
        addCommand("AT+CGACT=1,1", "Activate context 1");
        addCommand("AT+CGACT=0,1", "Deactivate context 1");
        addCommand("AT+CGCMOD=1", "Modify an active PDP context");
        addCommand("AT+CGPADDR=1", "Assigned IP address(es) for context 1");
        addCommand("AT+CGCONTRDP=1", "Dynamic PDP params (IP, DNS, gateway)");
        addCommand("AT+CGAUTH=1,1,\"user\",\"pass\"", "Set PDP auth (PAP/CHAP) (edit)");
        addCommand("AT+CGEREP=2,1", "Packet-domain event reporting URCs");
        addCommand("AT+CGCLASS?", "GPRS mobile class");
        addCommand("AT+CGEQREQ?", "Requested EPS QoS profile");
        addCommand("AT+CGEQNEG=1", "Negotiated EPS QoS for context 1");
        addCommand("AT+CGDATA=\"M-RAW_IP\",1", "Enter data state on context 1");
        addCommand("AT+QGDCNT?", "Data counter: sent, received bytes");
        addCommand("AT+QGDCNT=0", "Reset the data counter");
        addCommand("AT+QAUGDCNT?", "Auto-save interval for the data counter");
        addCommand("AT+QNETDEVCTL=1,1,1", "Bring up the RMNET data call (edit)");
        addCommand("AT+QNETDEVCTL?", "Data-call control status");
        addCommand("AT+QNETDEVSTATUS=1", "Per-context data device status");
        addCommand("AT+QMAP=\"WWAN\"", "WWAN data connection status");
        addCommand("AT+QMAP=\"MPDN_rule\"", "Multi-PDN routing rules");
        addCommand("AT+QPING=1,\"8.8.8.8\"", "ICMP ping a host from the module (edit host)");
        addCommand("AT+QNTP=1,\"pool.ntp.org\"", "Sync time from an NTP server (edit)");
        addCommand("AT+QIDNSGIP=1,\"quectel.com\"", "Resolve a hostname (DNS) (edit)");

        // ===================== SMS =====================
        setCurrentGroup("SMS");
        // Start of the SMS group. It has one row that repeats a General-group row.
        addCommand("AT+CMGF?", "SMS format (0 = PDU, 1 = text)");
        addCommand("AT+CMGF=1", "Set SMS text mode");
        // Same AT text as the character-set row in General. Only the group and description differ.
        addCommand("AT+CSCS=\"GSM\"", "SMS character set");
        addCommand("AT+CSMP?", "Text-mode parameters (validity, class)");
        addCommand("AT+CSDH=1", "Show detailed SMS header fields");
        addCommand("AT+CSCA?", "SMS service-centre address");
        addCommand("AT+CSCA=\"+966500000000\"", "Set SMS service-centre (edit)");
        addCommand("AT+CSCB?", "Cell-broadcast message types");
        addCommand("AT+CPMS?", "SMS storage (memory / used / total)");
        addCommand("AT+CPMS=\"ME\",\"ME\",\"ME\"", "Select SMS storage = module memory");
        addCommand("AT+CNMI=2,1", "New-message indication (URC) config");
        addCommand("AT+CMGL=\"ALL\"", "List all stored SMS");
        addCommand("AT+CMGL=\"REC UNREAD\"", "List unread received SMS");
        addCommand("AT+CMGR=1", "Read SMS at index 1 (edit index)");
        // The stored text contains the literal placeholder <number> with its angle brackets.
        // Nothing in this class replaces it before it is handed out.
        addCommand("AT+CMGS=\"<number>\"", "Send SMS — then type body + Ctrl-Z (edit)");
        addCommand("AT+CMGW=\"<number>\"", "Write an SMS to storage (edit)");
        addCommand("AT+CMSS=1", "Send a stored SMS by index");
        addCommand("AT+CMGD=1", "Delete SMS at index 1 (edit index)");
        addCommand("AT+CMGD=0,4", "Delete ALL stored SMS");
        addCommand("AT+CMMS=2", "Keep link open for more SMS (concatenation)");
        addCommand("AT+CNMA", "Acknowledge a new-message URC");
        addCommand("AT+CSAS", "Save SMS settings profile");
        addCommand("AT+CRES", "Restore SMS settings profile");
        addCommand("AT+QCMGS=\"<number>\"", "Send a long/UCS2 SMS (Quectel)");
        addCommand("AT+QCMGR=1", "Read a long/UCS2 SMS (Quectel)");

        // ===================== Phonebook =====================
        setCurrentGroup("Phonebook");
        // The Phonebook group has eight rows, so selecting "Phonebook" yields a list of length
        // eight in this order.
        addCommand("AT+CPBS?", "Phonebook storage in use");
        addCommand("AT+CPBS=\"SM\"", "Select SIM phonebook");
        addCommand("AT+CPBR=1", "Read phonebook entry 1 (edit index)");
        addCommand("AT+CPBR=1,50", "Read phonebook entries 1..50");
        addCommand("AT+CPBF=\"name\"", "Find phonebook entries by name");
        addCommand("AT+CPBW=1,\"+966...\",145,\"name\"", "Write a phonebook entry (edit)");
        addCommand("AT+CPBW=1", "Delete phonebook entry 1");
        // Also listed under SIM & UICC with a different description.
        addCommand("AT+CNUM", "Own numbers (MSISDN)");

        // ===================== Hardware =====================
        setCurrentGroup("Hardware");
        // Hardware has thirteen rows. Many repeat AT text from Status & Control and QCFG (config)
        // with their own descriptions, so the same string can come from several group lookups.
        addCommand("AT+QGPIO=0,1", "Read GPIO 1 level");
        addCommand("AT+QGPIO=1,1,1", "Set GPIO 1 high (edit)");
        addCommand("AT+QADC=0", "Read ADC channel 0 (mV)");
        addCommand("AT+QADC=1", "Read ADC channel 1 (mV)");
        addCommand("AT+CCLK?", "Real-time clock");
        addCommand("AT+QSCLK=1", "Enable low-power slow clock");
        addCommand("AT+QPOWD=1", "Normal power-down");
        addCommand("AT+QTEMP", "Temperatures by sensor");
        addCommand("AT+QCFG=\"ledmode\"", "Status-LED mode");
        addCommand("AT+QCFG=\"risignaltype\"", "RI signal type");
        addCommand("AT+QLPMCFG=\"vbatt_protect\"", "Low-power / battery-protect config");
        addCommand("AT+QCFG=\"pwrsupply_vol\"", "Read supply voltage threshold config");
        addCommand("AT+QWDTCFG", "Watchdog timer configuration");

        // ===================== GNSS =====================
        setCurrentGroup("GNSS");
        // Start of GNSS. Every row here is unique to this group within the table.
        addCommand("AT+QGPS?", "GNSS engine on/off");
        addCommand("AT+QGPS=1", "Turn GNSS ON");
        addCommand("AT+QGPSEND", "Turn GNSS OFF");
        addCommand("AT+QGPSLOC=2", "Current GNSS fix (lat, lon, alt, sats…)");
        addCommand("AT+QGPSLOC=0", "GNSS fix (raw ddmm.mmmm format)");
        addCommand("AT+QGPSCFG=\"gnssconfig\"", "GNSS constellation configuration");
        addCommand("AT+QGPSCFG=\"gnssconfig\",1", "Enable GPS+GLONASS+Galileo+BeiDou (edit)");
        addCommand("AT+QGPSCFG=\"outport\"", "NMEA output port configuration");
        addCommand("AT+QGPSCFG=\"nmeasrc\",1", "Enable NMEA reading via AT+QGPSGNMEA");
        addCommand("AT+QGPSCFG=\"gpsnmeatype\"", "Which GPS NMEA sentence types to output");
        addCommand("AT+QGPSCFG=\"autogps\"", "Auto-start GNSS at boot");
        addCommand("AT+QGPSCFG=\"agpsposmode\"", "A-GPS positioning mode");
        addCommand("AT+QGPSCFG=\"fixfreq\"", "GNSS fix output frequency");
        addCommand("AT+QGPSGNMEA=\"GGA\"", "Read the GGA NMEA sentence");
        addCommand("AT+QGPSGNMEA=\"RMC\"", "Read the RMC NMEA sentence");
        addCommand("AT+QGPSGNMEA=\"GSV\"", "Read the GSV (satellites) NMEA sentence");
        addCommand("AT+QGPSXTRA?", "gpsOneXTRA assisted-GNSS enable");
        addCommand("AT+QGPSXTRADATA?", "XTRA data file validity");
        addCommand("AT+QGPSXTRATIME?", "XTRA time injection");
        addCommand("AT+QGPSDEL=0", "Delete assistance data (cold start)");
        addCommand("AT+QGPSSUPLURL?", "SUPL (A-GPS) server URL");
        addCommand("AT+QLBSCFG=\"server\"", "Quectel cell-location (QuecLocator) server");
        addCommand("AT+QLBS", "Cell-based location estimate (QuecLocator)");

        // ===================== TCP/IP =====================
        setCurrentGroup("TCP/IP");
        addCommand("AT+QICSGP=1,1,\"internet.mic1.com.lb\"", "Configure TCP/IP context 1 APN (edit) — Alfa; touch APN = touch");
        // Activation row for the context that the row just above configures. The table keeps that
        // pairing only through adjacent order, not through any link between rows.
        addCommand("AT+QIACT=1", "Activate TCP/IP context 1");
        addCommand("AT+QIACT?", "Active TCP/IP contexts + IPs");
        addCommand("AT+QIDEACT=1", "Deactivate TCP/IP context 1");
        addCommand("AT+QIOPEN=1,0,\"TCP\",\"example.com\",80", "Open a TCP socket (edit host/port)");
        addCommand("AT+QIOPEN=1,0,\"UDP\",\"example.com\",53", "Open a UDP socket (edit)");
        addCommand("AT+QISTATE=0,1", "Query socket connection state");
        addCommand("AT+QISEND=0,5", "Send 5 bytes on socket 0 (then data)");
        addCommand("AT+QISENDEX=0,\"48656C6C6F\"", "Send hex data on socket 0 (edit)");
        addCommand("AT+QIRD=0,1500", "Read received data from socket 0");
        addCommand("AT+QICLOSE=0", "Close socket 0");
        addCommand("AT+QISWTMD=0,2", "Switch socket 0 access mode (buffer/direct)");
        addCommand("AT+QICFG=\"transpktsize\"", "Transparent-mode packet size config");
        addCommand("AT+QICFG=\"dataformat\"", "Send/recv data format (text/hex)");
        addCommand("AT+QISDE=0", "Echo sent data (debug)");
        addCommand("AT+QIGETERROR", "Last socket error code");
        addCommand("AT+QIDNSCFG=1,\"8.8.8.8\"", "Set DNS for context 1 (edit)");
        // This row and the two after it repeat AT text from Data / PDP under the TCP/IP group.
        addCommand("AT+QIDNSGIP=1,\"quectel.com\"", "DNS resolve a hostname (edit)");
        addCommand("AT+QPING=1,\"8.8.8.8\"", "Ping a host (edit)");
        addCommand("AT+QNTP=1,\"pool.ntp.org\"", "NTP time sync (edit)");

        // ===================== SSL / TLS =====================
        setCurrentGroup("SSL / TLS");
        // Start of SSL / TLS, with nine rows.
        addCommand("AT+QSSLCFG=\"sslversion\",1,4", "Set TLS version for SSL context 1 (edit)");
        addCommand("AT+QSSLCFG=\"ciphersuite\",1", "Cipher-suite config");
        addCommand("AT+QSSLCFG=\"seclevel\",1,0", "Auth level (0 none/1 server/2 mutual)");
        addCommand("AT+QSSLCFG=\"cacert\",1,\"cacert.pem\"", "CA certificate for SSL context (edit)");
        addCommand("AT+QSSLOPEN=1,1,0,\"host\",443", "Open a TLS socket (edit host)");
        addCommand("AT+QSSLSEND=0,5", "Send 5 bytes over TLS socket 0");
        addCommand("AT+QSSLRECV=0,1500", "Read data from TLS socket 0");
        addCommand("AT+QSSLSTATE", "TLS socket states");
        addCommand("AT+QSSLCLOSE=0", "Close TLS socket 0");

        // ===================== HTTP =====================
        setCurrentGroup("HTTP(S)");
        // The group is registered as "HTTP(S)" even though the banner above it says HTTP. Lookups
        // must use the registered text.
        addCommand("AT+QHTTPCFG=\"contextid\",1", "Bind HTTP to PDP context 1");
        addCommand("AT+QHTTPCFG=\"responseheader\",1", "Include response headers in output");
        addCommand("AT+QHTTPCFG=\"sslctxid\",1", "Use SSL context 1 (HTTPS)");
        addCommand("AT+QHTTPURL=30,80", "Set the request URL (then type it) (edit len)");
        addCommand("AT+QHTTPGET=80", "HTTP GET (timeout 80 s)");
        addCommand("AT+QHTTPPOST=100,80,80", "HTTP POST (len, in/out timeout)");
        addCommand("AT+QHTTPPOSTFILE=\"file\",80", "HTTP POST a file from storage");
        addCommand("AT+QHTTPREAD=80", "Read the HTTP response body");
        addCommand("AT+QHTTPREADFILE=\"out\",80", "Save the HTTP response to a file");
        addCommand("AT+QHTTPSTOP", "Abort the current HTTP transfer");

        // ===================== FTP =====================
        setCurrentGroup("FTP(S)");
        // Registered as "FTP(S)", which differs from its banner, as with HTTP(S).
        addCommand("AT+QFTPCFG=\"contextid\",1", "Bind FTP to PDP context 1");
        addCommand("AT+QFTPCFG=\"account\",\"user\",\"pass\"", "FTP login credentials (edit)");
        addCommand("AT+QFTPCFG=\"filetype\",1", "Binary (1) or ASCII (0) transfer");
        addCommand("AT+QFTPCFG=\"transmode\",1", "Passive (1) or active (0) mode");
        addCommand("AT+QFTPCFG=\"ssltype\",1", "FTPS SSL type");
        addCommand("AT+QFTPOPEN=\"ftp.host.com\",21", "Open an FTP connection (edit)");
        addCommand("AT+QFTPCWD=\"/path\"", "Change remote working directory");
        addCommand("AT+QFTPPWD", "Print remote working directory");
        addCommand("AT+QFTPLIST=\"/\"", "List a remote directory");
        addCommand("AT+QFTPNLST=\"/\"", "Name-list a remote directory");
        addCommand("AT+QFTPSIZE=\"file\"", "Remote file size");
        addCommand("AT+QFTPMDTM=\"file\"", "Remote file modification time");
        addCommand("AT+QFTPGET=\"file\",\"COM:\"", "Download a remote file (edit)");
        addCommand("AT+QFTPPUT=\"file\",\"COM:\"", "Upload a file to the server (edit)");
        addCommand("AT+QFTPDEL=\"file\"", "Delete a remote file");
        addCommand("AT+QFTPMKDIR=\"/new\"", "Create a remote directory");
        addCommand("AT+QFTPRMDIR=\"/old\"", "Remove a remote directory");
        addCommand("AT+QFTPRENAME=\"a\",\"b\"", "Rename a remote file");
        addCommand("AT+QFTPCLOSE", "Close the FTP connection");
        addCommand("AT+QFTPSTAT", "FTP connection status");

        // ===================== MQTT =====================
        setCurrentGroup("MQTT");
        // Start of MQTT. Its rows share the leading client index 0 in their stored text, but this
        // class attaches no meaning to it.
        addCommand("AT+QMTCFG=\"version\",0,4", "MQTT protocol version (3.1/3.1.1)");
        addCommand("AT+QMTCFG=\"ssl\",0,1,1", "Enable MQTT over SSL (edit)");
        addCommand("AT+QMTCFG=\"keepalive\",0,60", "MQTT keep-alive seconds");
        addCommand("AT+QMTCFG=\"will\",0", "Configure the MQTT will message");
        addCommand("AT+QMTOPEN=0,\"broker.host\",1883", "Open a connection to the broker (edit)");
        addCommand("AT+QMTCONN=0,\"clientId\"", "Connect with a client ID (edit)");
        addCommand("AT+QMTSUB=0,1,\"topic\",0", "Subscribe to a topic (edit)");
        addCommand("AT+QMTUNS=0,1,\"topic\"", "Unsubscribe from a topic (edit)");
        addCommand("AT+QMTPUB=0,0,0,0,\"topic\"", "Publish to a topic (then payload) (edit)");
        addCommand("AT+QMTPUBEX=0,0,0,0,\"topic\",5", "Publish a fixed-length payload (edit)");
        addCommand("AT+QMTRECV=0,0", "Read a received MQTT message");
        addCommand("AT+QMTDISC=0", "Disconnect the MQTT client");
        addCommand("AT+QMTCLOSE=0", "Close the MQTT network connection");

        // ===================== File system =====================
        setCurrentGroup("File System");
        // The group name uses a capital S ("File System"), unlike the banner. A lookup with "File
        // system" would return an empty list.
        addCommand("AT+QFLDS=\"UFS\"", "Free/total space on UFS storage");
        addCommand("AT+QFLST=\"*\"", "List files in storage");
        addCommand("AT+QFUPL=\"name\",1024", "Upload (write) a file (len bytes) (edit)");
        addCommand("AT+QFDWL=\"name\"", "Download (read) a file to the port");
        addCommand("AT+QFOPEN=\"name\",0", "Open a file, return a handle");
        addCommand("AT+QFREAD=1,512", "Read 512 bytes from file handle 1");
        addCommand("AT+QFWRITE=1,512", "Write 512 bytes to file handle 1");
        addCommand("AT+QFSEEK=1,0,0", "Seek within an open file handle");
        addCommand("AT+QFPOSITION=1", "Current offset of file handle 1");
        addCommand("AT+QFCLOSE=1", "Close file handle 1");
        addCommand("AT+QFDEL=\"name\"", "Delete a file");
        addCommand("AT+QFMOV=\"a\",\"b\"", "Move/rename a file");

        // ===================== FOTA / Firmware =====================
        setCurrentGroup("FOTA / Firmware");
        // The URL is example text stored as-is and is never fetched or validated here.
        addCommand("AT+QFOTADL=\"http://host/fw.bin\"", "Start a FOTA download (edit URL)");
        addCommand("AT+QFOTACFG=\"apn\"", "FOTA data APN config");
        addCommand("AT+QFOTACFG=\"autositestart\"", "Auto-start FOTA update after download");
        // Repeats the firmware-version row from General under this group.
        addCommand("AT+QGMR", "Current firmware version");
        addCommand("AT+QPRTPARA=1", "Backup/restore NV parameters");
        addCommand("AT+QDMR", "Diagnostic/modem reset helper");

        // ===================== Voice / IMS =====================
        setCurrentGroup("Voice / IMS");
        // Repeats the IMS row from QCFG (config) with different wording.
        addCommand("AT+QCFG=\"ims\"", "IMS (VoLTE / VoNR) enable state");
        addCommand("AT+QIMSCFG=\"volte_enable\"", "VoLTE enable/disable");
        addCommand("AT+QIMSCFG=\"vonr_enable\"", "VoNR (voice over NR) enable/disable");
        addCommand("AT+CLCC", "List current calls");
        // The trailing semicolon and the <number> placeholder are both part of the stored string.
        addCommand("ATD<number>;", "Dial a voice call (edit number)");
        addCommand("ATA", "Answer an incoming call");
        addCommand("ATH", "Hang up");
        addCommand("AT+CHUP", "Hang up all calls");
        addCommand("AT+CSDVC=?", "Voice device (path) options");

        // ===================== Misc / Diagnostics =====================
        setCurrentGroup("Misc / Diagnostics");
        // Last group set, so it is last in getGroups. Most of its rows repeat AT text found in
        // earlier groups.
        addCommand("AT+CEER", "Extended error report (last failure cause)");
        addCommand("AT+CPAS", "Phone activity status");
        addCommand("AT+CMEE=2", "Verbose error reporting");
        addCommand("AT+QCFGEXT=?", "Extended QCFG items");
        addCommand("AT+QECCNUM?", "Emergency-call number list");
        addCommand("AT+QCFG=\"diversity\"", "Rx diversity config");
        addCommand("AT+QNADEM", "Network attach debug/diagnostics");
        addCommand("AT+QCAINFO", "Carrier aggregation detail");
        addCommand("AT+QSPN", "Service provider name");
        addCommand("AT+QGETCAPABILITY", "Module capability report");
        addCommand("AT+QPRINT", "Print internal debug info");
        // A dollar sign needs no escaping in a Java string literal, so the stored text is exactly
        // AT$QCSIMSTAT?.
        addCommand("AT$QCSIMSTAT?", "Low-level SIM status (vendor)");
        addCommand("AT+QDSIM?", "Dual-SIM configuration");
        addCommand("AT+QURCCFG=\"urcport\"", "Where URCs are emitted");
        // Final row. Once the static block ends, no code path adds to the backing list, so the
        // table's size and order stay fixed for the rest of the run.
        addCommand("AT+QCFG=\"usbmode\"", "USB enumeration mode");
    }

    /**
     * A private constructor with no other constructor declared, so the class has no instances and
     * all access goes through its static members.
     */
    private AtCommands() {
        // No instances.
    }

    /** Distinct group names, in the same order as the command table above. */
    public static List<String> getGroups() {
        // A LinkedHashSet keeps insertion order and ignores repeated adds, so each name appears
        // once, at the position of its first row. Because each group's rows are contiguous here,
        // that matches block order: 21 names from General to Misc / Diagnostics. "All" is never
        // among them, because no row carries it.
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        // Reads through the unmodifiable view, which reflects the backing list. The result
        // therefore always matches the full table.
        for (Command command : readOnlyCommands) {
            groups.add(command.getGroup());
        }
        // Copies into a new ArrayList, so each call returns a fresh, mutable list owned by the
        // caller. Editing it cannot change the table, and each call walks every row again.
        return new ArrayList<>(groups);
    }

    /** Commands for one group, preserving order; {@code null} or "All" selects every command. */
    public static List<Command> getCommandsInGroup(String group) {
        // A new list on every call, so callers may modify the result without touching the shared
        // table.
        List<Command> matches = new ArrayList<>();
        for (Command command : readOnlyCommands) {
            // A row is skipped only when a real group name was given and it differs from the row's
            // group. For example, null makes the first test false and "All" makes the second test
            // false, so both keep every row, while "SMS" keeps only SMS rows. An unknown or
            // differently cased name such as "sms" matches nothing.
            if (group != null && !"All".equals(group) && !command.getGroup().equals(group)) {
                continue;
            }
            matches.add(command);
        }
        // Rows come back in table order. An unmatched name gives an empty list rather than null,
        // and AT text listed in several groups appears more than once only when every row is
        // selected.
        return matches;
    }
}
