/*
 * Collects startup requirement checks into one ordered list: the Java feature version, the OS
 * architecture, whether a display exists, the serial ports seen by jSerialComm, and a writable
 * settings folder under the user's home. runChecks builds the list, and hasFailure and
 * formatReport only read a list that was already built, so callers run the checks first and then
 * decide or print. The serial and settings checks catch any Throwable and report it as a result
 * instead of throwing.
 */
package systems.oblazo.rm520;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Inspects the runtime environment and returns a status for the requirements
 * the RM520 Monitor needs (Java 21+, an interactive desktop, and,
 * informationally, the serial driver and settings storage).
 */
public final class EnvironmentCheck {

    /**
     * A runtime below this feature release makes the Java check FAIL; for example, feature 17 gets
     * "needs 21+" appended to its detail.
     */
    public static final int MIN_JAVA_VERSION = 21;

    private EnvironmentCheck() {
    }

    /**
     * hasFailure treats only FAIL as blocking, so a WARN is reported but never stops startup.
     */
    public enum Level { OK, WARN, FAIL }

    /** One check result: what was checked, what was found, and how serious it is. */
    public record Check(String name, String detail, Level level) {
        public String getName() {
            return name;
        }

        public String getDetail() {
            return detail;
        }

        public Level getLevel() {
            return level;
        }
    }

    /** Run every check and return the results in a stable order. */
    public static List<Check> runChecks() {
        List<Check> out = new ArrayList<>();
        // feature() is the major release number, for example 21 for 21.0.2, so update releases
        // don't change the comparison.
        int feature = Runtime.version().feature();
        out.add(new Check("Java runtime",
                "Java " + feature + " \u00b7 " + System.getProperty("java.vendor", "")
                        + (feature >= MIN_JAVA_VERSION ? "" : "  \u2014 needs " + MIN_JAVA_VERSION + "+"),
                feature >= MIN_JAVA_VERSION ? Level.OK : Level.FAIL));

        String arch = System.getProperty("os.arch", "?");
        out.add(new Check("Architecture",
                arch + " \u00b7 " + System.getProperty("os.name", ""),
                arch.contains("64") ? Level.OK : Level.WARN));

        boolean headless = GraphicsEnvironment.isHeadless();
        out.add(new Check("Graphical display",
                headless ? "none (headless) \u2014 a desktop is required" : "available",
                headless ? Level.FAIL : Level.OK));

        out.add(checkSerialPort());
        out.add(checkSettingsFolder());
        return out;
    }

    private static Check checkSerialPort() {
        try {
            // Loading the native serial library can throw an Error, not only an exception, so the
            // catch takes Throwable and reports it as a FAIL named "Serial driver".
            SerialPort[] ports = SerialPort.getCommPorts();
            boolean quectel = false;
            for (SerialPort p : ports) {
                // Both name fields are joined and lowercased so the vendor match ignores case.
                String s = (p.getDescriptivePortName() + " " + p.getPortDescription())
                        .toLowerCase();
                if (s.contains("quectel")) { quectel = true; break; }
            }
            // With no ports the loop above never runs, and this branch reports a WARN.
            if (ports.length == 0) {
                return new Check("Serial / modem", "driver OK \u00b7 no COM ports yet \u2014 connect the modem (and its USB driver)", Level.WARN);
            }
            return new Check("Serial / modem",
                    ports.length + " COM port(s)" + (quectel ? " \u00b7 Quectel modem detected" : " \u00b7 no Quectel port found"),
                    quectel ? Level.OK : Level.WARN);
        } catch (Throwable t) {
            return new Check("Serial driver", "native library failed to load (" + t.getClass().getSimpleName() + ")", Level.FAIL);
        }
    }

    private static Check checkSettingsFolder() {
        try {
            // Falls back to the current directory if user.home is unset.
            Path dir = Path.of(System.getProperty("user.home", "."), ".rm520-monitor");
            // Does nothing if the folder already exists, so repeated runs succeed, and any failure
            // to create it becomes a WARN in the catch.
            Files.createDirectories(dir);
            boolean ok = Files.isWritable(dir);
            return new Check("Settings folder", dir + (ok ? "" : " \u2014 NOT writable"),
                    ok ? Level.OK : Level.WARN);
        } catch (Throwable t) {
            return new Check("Settings folder", "cannot create: " + t.getMessage(), Level.WARN);
        }
    }

    /** @return true if any check is a hard FAIL. */
    public static boolean hasFailure(List<Check> checks) {
        return checks.stream().anyMatch(c -> c.getLevel() == Level.FAIL);
    }

    /** Human-readable report (used for the stderr fallback). */
    public static String formatReport(List<Check> checks) {
        StringBuilder sb = new StringBuilder();
        for (Check c : checks) {
            // Each line reads like "[OK] Java runtime: Java 21 · vendor".
            sb.append('[').append(c.getLevel()).append("] ").append(c.getName()).append(": ")
                    .append(c.getDetail()).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
