/*
 * Test helper that launches the Java programs under stubs/ as separate processes and wipes the
 * settings directory once per JVM. net() starts a single shared web-services process and blocks
 * until it prints ready. modem() starts a new module process per call, each behind socat on its
 * own pseudo-terminal, which logs every AT command it receives for commands() to read back.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Starts the stand-ins from stubs/ for the tests: the web services once, a module per test class. */
final class StandIns {
    /**
     * The stub sources run on the same JDK as the tests, through the single-file source launcher.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Hands out numbers from 20 upward, so each Modem gets its own port and log name.
     */
    private static final AtomicInteger NEXT_TTY = new AtomicInteger(20);
    private static Process net;

    static {
        // Each run starts from empty settings (user.home points into target/).
        try {
            Path home = Path.of(System.getProperty("user.home"));
            if (Files.exists(home)) {
                try (var files = Files.walk(home)) {
                    // Reverse order deletes children before their directories, because a directory
                    // must be empty before it can be deleted.
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            Files.createDirectories(home);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private StandIns() {
    }

    /** The HTTPS web-services stand-in on 127.0.0.1:443 (started once, before any HTTPS use). */
    static synchronized void net() throws Exception {
        if (net != null) return;
        net = new ProcessBuilder(JAVA, "stubs/NetStandIn.java", "target/stubs-tls").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(net::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(net.getInputStream()));
        String line;
        // Lines printed before ready are echoed to stderr. Reaching end of stream first means the
        // process exited, which is reported as a failed start.
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            System.err.println("net stand-in: " + line);
        }
        if (line == null) throw new IllegalStateException("net stand-in did not start");
    }

    /** A module stand-in on its own pseudo-terminal /dev/ttyUSBn. */
    static Modem modem(String... args) throws Exception {
        return new Modem(args);
    }

    static final class Modem implements AutoCloseable {
        final String port;
        final Path log;
        private final Process socat;

        Modem(String... args) throws Exception {
            int n = NEXT_TTY.getAndIncrement();
            port = "ttyUSB" + n;
            log = Path.of("target", "modem-" + n + ".log").toAbsolutePath();
            // Removing the old log first makes the existence check below wait for this run's log.
            Files.deleteIfExists(log);
            socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + port,
                    "EXEC:" + JAVA + " stubs/ModemStandIn.java log=" + log + " " + String.join(" ", args))
                    .inheritIO().start();
            Ui.waitFor("module stand-in on " + port, () -> Files.exists(log) && Files.exists(Path.of("/dev", port)), 30);
        }

        /** The AT commands the module received, in order. */
        List<String> commands() throws IOException {
            return Files.readAllLines(log);
        }

        @Override
        public void close() {
            // Children are destroyed first, because destroying socat does not by itself stop the
            // java process it started.
            socat.descendants().forEach(ProcessHandle::destroy);
            socat.destroy();
        }
    }
}
