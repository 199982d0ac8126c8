package unnamed;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Minimal blocking AT-command helper for the serial transport (jSerialComm). The port is owned
 * here, so AT commands and SMS both go straight down it.
 */
public class SerialModem {

    // A complete AT response must contain one of these — we keep reading until one shows up or the
    // caller-side deadline expires.
    private static final Pattern RESPONSE_PATTERN = Pattern.compile(
            "(?m)^\\s*(OK|ERROR|NO CARRIER|\\+CME ERROR:.*|\\+CMS ERROR:.*)\\s*$");

    /**
     * Port and streams are set together in open() and cleared together in close(). Every access
     * goes through a synchronized method, so one command's bytes never interleave with another's.
     */
    private SerialPort port;
    private InputStream input;
    private OutputStream output;

    /** A COM port for the dropdown: the system port name ("COM15") plus a readable description. */
    public record PortInfo(String portName, String description) {
        @Override public String toString() {
            if (description == null || description.isBlank()) return portName;
            return description.contains(portName) ? description : portName + "  —  " + description;
        }

        public String getName() {
            return portName;
        }

        public String getDescription() {
            return description;
        }
    }

    /** Enumerates currently-present serial ports with a human label (friendly name preferred). */
    public static List<PortInfo> listPorts() {
        List<PortInfo> out = new ArrayList<>();
        for (SerialPort p : SerialPort.getCommPorts()) {
            String d = p.getDescriptivePortName();
            if (d == null || d.isBlank()) d = p.getPortDescription();
            out.add(new PortInfo(p.getSystemPortName(), d));
        }
        return out;
    }

    public synchronized boolean isPortOpen() {
        return port != null && port.isOpen();
    }

    public synchronized String getPortName() {
        return port == null ? null : port.getSystemPortName();
    }

    /** Opens {@code portName} (8-N-1) at {@code baud} with DTR/RTS asserted. Throws on failure. */
    public synchronized void open(String portName, int baud) {
        // Reopening always releases any port already held. If the new open fails, the object is
        // left closed.
        close();
        SerialPort p = SerialPort.getCommPort(portName);
        p.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // A semi-blocking read returns as soon as any byte is present. The loops below only read
        // what available() reports, so they poll rather than wait on these 200 ms timeouts.
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 200);
        if (!p.openPort()) throw new RuntimeException("Could not open " + portName + " (in use or unavailable)");
        // The control lines are raised only after a successful open. A failed open throws before
        // any field changes.
        p.setDTR();
        p.setRTS();
        port = p;
        input = p.getInputStream();
        output = p.getOutputStream();
    }

    public synchronized void close() {
        if (port != null) {
            // Close errors are swallowed so the fields are always reset. Afterwards isPortOpen()
            // is false.
            try { if (port.isOpen()) port.closePort(); } catch (Exception ignored) {}
            port = null; input = null; output = null;
        }
    }

    /**
     * Sends one AT command (CR-terminated) and blocks until a complete response arrives (OK /
     * ERROR / etc. seen) or {@code timeoutMillis} elapses, whichever comes first. Returns what the
     * modem sent within that window, or whatever was buffered on timeout.
     */
    public synchronized String sendCommand(String command, int timeoutMillis) {
        if (!isPortOpen()) throw new IllegalStateException("Serial port not open");
        try {
            // Drain any stale bytes left over from a prior timeout / unsolicited URC.
            byte[] drain = new byte[1024];
            int n;
            // Stops as soon as available() reports nothing or a read yields no bytes, so it cannot
            // spin on an empty stream.
            while ((n = input.available()) > 0 && input.read(drain, 0, Math.min(n, drain.length)) > 0) { /*drop*/ }

            output.write((command + "\r").getBytes(StandardCharsets.US_ASCII));
            output.flush();

            StringBuilder resp = new StringBuilder();
            byte[] buf = new byte[2048];
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // The deadline is checked only between reads. Bytes arriving just after it are left in
            // the buffer for the next call's drain.
            while (System.currentTimeMillis() < deadline) {
                int avail = input.available();
                // A negative available() is treated as the device going away.
                if (avail < 0) throw new RuntimeException("Serial port disconnected");
                if (avail > 0) {
                    int read = input.read(buf, 0, Math.min(avail, buf.length));
                    if (read < 0) break;
                    if (read == 0) continue;
                    resp.append(new String(buf, 0, read, StandardCharsets.US_ASCII));
                    // The whole accumulated text is re-matched on each chunk because a terminator
                    // line can be split across two reads. (?m) lets ^ and $ match at each line.
                    if (RESPONSE_PATTERN.matcher(resp).find()) break;
                } else {
                    // Nothing buffered yet; poll again shortly.
                    try {
                        Thread.sleep(12);
                    } catch (InterruptedException e) {
                        // Restore the interrupt flag and hand back whatever arrived so far.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // On timeout this may be partial or empty. Callers must look for OK themselves.
            return resp.toString();
        } catch (IOException e) {
            throw new RuntimeException("Serial I/O error: " + e.getMessage(), e);
        }
    }

    /**
     * Two-phase AT+CMGS flow: wait for the ">" input prompt, write the message body + Ctrl-Z,
     * then read the result until OK/ERROR.
     */
    public synchronized String sendSms(String recipient, String message) {
        if (!isPortOpen()) throw new IllegalStateException("Serial port not open");
        try {
            byte[] drain = new byte[1024];
            int n;
            while ((n = input.available()) > 0 && input.read(drain, 0, Math.min(n, drain.length)) > 0) { /*drop*/ }

            // Keep the number from closing the quoted argument or starting another command.
            String safeRecipient = recipient == null ? null : recipient.replaceAll("[\"\\r\\n]", "");
            output.write(("AT+CMGS=\"" + safeRecipient + "\"\r").getBytes(StandardCharsets.US_ASCII));
            output.flush();

            StringBuilder promptResp = new StringBuilder();
            byte[] buf = new byte[512];
            // The prompt wait is a fixed 5 s, independent of any caller timeout.
            long deadline = System.currentTimeMillis() + 5000;
            boolean gotPrompt = false;
            while (System.currentTimeMillis() < deadline) {
                int avail = input.available();
                // An interrupt during this sleep reaches the outer catch and surfaces as the
                // wrapping RuntimeException.
                if (avail <= 0) { Thread.sleep(15); continue; }
                int read = input.read(buf, 0, Math.min(avail, buf.length));
                if (read <= 0) continue;
                promptResp.append(new String(buf, 0, read, StandardCharsets.US_ASCII));
                // Any '>' anywhere in the accumulated text counts as the prompt.
                if (promptResp.indexOf(">") >= 0) { gotPrompt = true; break; }
                // ERROR before the prompt returns at once, and no message body is written.
                if (promptResp.indexOf("ERROR") >= 0) return promptResp.toString();
            }
            if (!gotPrompt) {
                // Without a prompt, ESC cancels the text entry, so a late prompt cannot take the
                // next command as the message body.
                output.write(0x1B);
                output.flush();
                return promptResp.toString().trim() + " (no prompt — SMS not sent)";
            }

            // Ctrl-Z / ESC inside the body would end the input early and let the rest run as commands.
            output.write(message.replaceAll("[\\x1A\\x1B]", "").getBytes(StandardCharsets.US_ASCII));
            // Ctrl-Z ends the body and submits it.
            output.write(0x1A);
            output.flush();

            StringBuilder resp = new StringBuilder();
            // Submission gets a fixed 20 s window for the final OK/ERROR.
            long submitDeadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < submitDeadline) {
                int avail = input.available();
                if (avail <= 0) { Thread.sleep(20); continue; }
                int read = input.read(buf, 0, Math.min(avail, buf.length));
                if (read <= 0) continue;
                resp.append(new String(buf, 0, read, StandardCharsets.US_ASCII));
                if (RESPONSE_PATTERN.matcher(resp).find()) break;
            }
            // On timeout this is whatever arrived, possibly without a final result line.
            return resp.toString();
        } catch (Exception e) {
            throw new RuntimeException("SMS send error: " + e.getMessage(), e);
        }
    }
}
