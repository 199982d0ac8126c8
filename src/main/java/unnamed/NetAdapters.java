package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Windows network adapter management from Java.
 *
 * Adapters are listed without elevation through PowerShell. Only the actual
 * IP change gets an on-demand UAC prompt: changes are done via a .bat executed
 * through "RunAs" (Start-Process -Verb RunAs), so only THAT single operation
 * asks for elevation.
 */
public final class NetAdapters {

    private NetAdapters() {}

    /** adapter name ("Ethernet"/"Ethernet 2") + current IPv4 ("" if none). */
    public record AdapterEntry(String name, String ipv4) {
        @Override public String toString() {
            return name + (ipv4 == null || ipv4.isBlank() ? "" : "   (" + ipv4 + ")");
        }

        public String getName() {
            return name;
        }

        public String getIpv4() {
            return ipv4;
        }
    }

    /** All usable wired (non-Wi-Fi, non-virtual/loopback) adapters, with their IPv4. */
    public static List<AdapterEntry> listAdapters() {
        // The filter drops adapters by interface type, the Virtual flag and description keywords.
        // Each remaining adapter prints one "Name|IP" line with only its first IPv4, and the IP
        // part is empty when it has none.
        String ps = "Get-NetAdapter | "
                + "Where-Object {$_.InterfaceType -ne 71 -and $_.Virtual -eq $false "
                + "-and $_.InterfaceDescription -notmatch 'Wireless|Wi-Fi|Loopback|Bluetooth'} | "
                + "ForEach-Object { $ip=(Get-NetIPAddress -InterfaceIndex $_.ifIndex "
                + "-AddressFamily IPv4 -ErrorAction SilentlyContinue | "
                + "Select-Object -First 1).IPAddress; \"$($_.Name)|$ip\" }";
        for (int attempt = 0; attempt < 2; attempt++) {   // one retry if the first run yields nothing
            var out = new ArrayList<AdapterEntry>();
            for (String line : runPowerShell(ps)) {
                if (!line.contains("|")) continue;
                // Limit 2 keeps everything after the first bar in the IP part, and "Ethernet|"
                // still yields two elements, the second empty.
                String[] p = line.split("\\|", 2);
                if (p[0].isBlank()) continue;
                out.add(new AdapterEntry(p[0].trim(), p.length > 1 ? p[1].trim() : ""));
            }
            // A fresh empty list comes back when both runs yield nothing, including when
            // PowerShell cannot be started at all.
            if (!out.isEmpty()) return out;
        }
        return new ArrayList<>();
    }

    /** Set static IPv4 (plus gateway and DNS when given) through an elevated batch. */
    public static void configureStatic(String adapterName, String ip, String mask,
                                       String gateway) throws Exception {
        // Name and addresses are validated before any batch is written, so bad input throws
        // IllegalArgumentException and no UAC prompt appears.
        String quotedName = batchQuoted(adapterName);
        ip = requireIpv4(ip);
        mask = requireIpv4(mask);
        StringBuilder b = new StringBuilder("@echo off\r\n");
        b.append("echo Setting ").append(batchEcho(adapterName)).append(" to ").append(ip).append(" ...\r\n");
        b.append("netsh interface ip set address name=\"").append(quotedName)
                .append("\" static ").append(ip).append(' ').append(mask);
        // No gateway entered => netsh gets no gateway argument and no DNS is set.
        if (gateway != null && !gateway.isBlank()) {
            gateway = requireIpv4(gateway);
            b.append(' ').append(gateway);
        }
        b.append("\r\n");
        // The gateway address also becomes the primary DNS server.
        if (gateway != null && !gateway.isBlank()) {
            b.append("netsh interface ip set dns name=\"").append(quotedName)
                    .append("\" static ").append(gateway).append(" primary\r\n");
        }
        b.append("echo.\r\n");
        b.append("ipconfig | findstr /i \"adapter IPv4\"\r\n");
        b.append("echo Done. You can close this window.\r\n");
        b.append("pause\r\n");
        // Returns as soon as the elevated console is launched; whether netsh succeeded is visible
        // only in that window.
        runAsAdmin(b.toString());
    }

    /** Switch back to DHCP / automatic. */
    public static void useDhcp(String adapterName) throws Exception {
        String quotedName = batchQuoted(adapterName);
        String b = "@echo off\r\n"
                + "echo Setting " + batchEcho(adapterName) + " to automatic (DHCP) ...\r\n"
                + "netsh interface ip set address name=\"" + quotedName + "\" source=dhcp\r\n"
                + "netsh interface ip set dns name=\"" + quotedName + "\" source=dhcp\r\n"
                + "ipconfig /renew \"" + quotedName + "\"\r\n"
                + "echo Done. You can close this window.\r\n"
                + "pause\r\n";
        runAsAdmin(b);
    }

    // ---- internals ----

    private static final Pattern IPV4 = Pattern.compile(
            "(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");

    /** Dotted-quad IPv4 value for a netsh argument. */
    private static String requireIpv4(String value) {
        // Null counts as empty and fails; the trimmed value is what goes into the batch.
        String v = value == null ? "" : value.trim();
        if (!IPV4.matcher(v).matches()) {
            throw new IllegalArgumentException("Invalid IPv4 address: " + value);
        }
        return v;
    }

    /** Adapter name for use inside a double-quoted batch argument. */
    private static String batchQuoted(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Adapter name is empty");
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // A quote would close the batch argument early, and a control character such as a line
            // break would start a new batch command, so both are refused rather than escaped.
            if (c == '"' || Character.isISOControl(c)) {
                throw new IllegalArgumentException("Invalid adapter name: " + name);
            }
        }
        // Batch expands %VAR% even inside double quotes; doubling leaves a literal percent, e.g.
        // "Eth%1" becomes "Eth%%1".
        return name.replace("%", "%%");
    }

    /** Adapter name for use as plain text on an echo line. */
    private static String batchEcho(String name) {
        String s = batchQuoted(name);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // On an unquoted echo line these characters act as separators, pipes, redirections or
            // grouping; a caret makes cmd print them literally.
            if ("^&|<>()".indexOf(c) >= 0) sb.append('^');
            sb.append(c);
        }
        return sb.toString();
    }

    /** Write the batch to temp and start it elevated (UAC) without waiting. */
    private static void runAsAdmin(String batBody) throws Exception {
        File bat = File.createTempFile("rm520-eth", ".bat");
        Files.writeString(bat.toPath(), batBody);
        // The file is removed only when this JVM exits, so the elevated console can still read it
        // after this method returns.
        bat.deleteOnExit();
        // Single quotes are doubled because the path sits inside a PowerShell single-quoted
        // string.
        String ps = "Start-Process -FilePath '" + bat.getAbsolutePath().replace("'", "''") + "' -Verb RunAs";
        // -EncodedCommand takes Base64 of UTF-16LE text, so the path needs no command-line
        // quoting.
        String b64 = Base64.getEncoder().encodeToString(ps.getBytes(StandardCharsets.UTF_16LE));
        new ProcessBuilder("powershell", "-NoProfile", "-EncodedCommand", b64).start();
        // returns immediately; the elevated console does the work and shows results
    }

    /** stdout of a PowerShell one-liner (UTF-16LE EncodedCommand, read UTF-8). */
    private static List<String> runPowerShell(String cmd) {
        var res = new ArrayList<String>();
        try {
            // Progress records are suppressed so they do not mix into the output read below, and
            // the output is UTF-8 whatever the console code page, as the reader below expects.
            String full = "$ProgressPreference='SilentlyContinue';"
                    + "[Console]::OutputEncoding=[System.Text.Encoding]::UTF8;" + cmd;
            String b64 = Base64.getEncoder().encodeToString(full.getBytes(StandardCharsets.UTF_16LE));
            // Stderr is discarded so a full error pipe cannot stall the process while only stdout
            // is read.
            Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive",
                    "-EncodedCommand", b64)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String t = line.trim();
                    if (t.isEmpty()) continue;
                    // Lines of this shape are CLIXML serialization records, not command output.
                    if (t.startsWith("#<") || t.startsWith("<Objs")
                            || t.contains("schemas.microsoft.com/powershell")) continue;
                    res.add(t);
                }
            }
            // Stdout has already reached end of stream here, so this wait is normally short. Any
            // exception still returns the lines read so far, possibly none.
            p.waitFor(8, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }
        return res;
    }
}
