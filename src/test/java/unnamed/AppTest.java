/*
 * Runs the program end to end in child JVMs with a temporary home folder, so settings never touch
 * the real user's files. One test checks the headless start report. One starts the desktop app
 * twice through Restart to see Night mode and window bounds persist. One calls IconRenderer
 * directly and checks the PNG sizes and the ICO header.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import systems.oblazo.rm520.Rm520MonitorApp;
import systems.oblazo.theme.AlphaBetaTheme;

/** Starting the program (headless and on a desktop), settings across a restart, and the icon set. */
class AppTest {

    /** Starts the program in its own JVM, as a user would, and returns what it printed. */
    private static String run(Path home, boolean headless, String mainClass, String... args) throws Exception {
        // Each child JVM gets its own user.home and headless flag and reuses this test's class
        // path, so both the program and helpers such as Restart are found.
        List<String> cmd = new java.util.ArrayList<>(List.of(StandIns.JAVA, "-Duser.home=" + home,
                "-Djava.awt.headless=" + headless, "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(List.of(args));
        // Stderr is merged into stdout, so the returned text, also used in assertion messages,
        // holds everything the child printed.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor drains the pipe, so a child that prints
        // a lot cannot block on a full buffer.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // A non-zero exit fails the test and shows the child's output.
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    @Test
    void headlessStartPrintsTheEnvironmentReport(@TempDir Path home) throws Exception {
        String out = run(home, true, Rm520MonitorApp.class.getName());
        assertTrue(out.contains("RM520 Monitor requires a graphical desktop and Java 21+. Environment check:"), out);
        assertTrue(out.contains("[OK] Java runtime: Java " + Runtime.version().feature()), out);
        assertTrue(out.contains("[FAIL] Graphical display: none (headless)"), out);
        assertTrue(out.contains("[OK] Settings folder: " + home.resolve(".rm520-monitor")), out);
    }

    @Test
    void nightModeAndWindowStateSurviveARestart(@TempDir Path home) throws Exception {
        // Both runs share the same home, so the second run reads the settings file the first one
        // left behind.
        String first = run(home, false, Restart.class.getName(), "first");
        assertTrue(first.contains("RM520 Monitor ready") && first.contains("tabs=13"), first);
        String second = run(home, false, Restart.class.getName(), "second");
        assertTrue(second.contains("dark=true laf=AlphaBeta Dark night=true"), second);
        assertTrue(second.contains("bounds=10,20,1600,1050"), second);
    }

    @Test
    void iconRendererWritesThePngSetAndAnIco(@TempDir Path out) throws Exception {
        IconRenderer.main(new String[] {out.toString()});
        for (int size : new int[] {16, 32, 48, 64, 128, 256, 512}) {
            assertTrue(Files.size(out.resolve("rm520monitor-" + size + ".png")) > 0);
        }
        byte[] ico = Files.readAllBytes(out.resolve("rm520monitor.ico"));
        // In an ICO header byte 2 is the image type, 1 for icons, and byte 4 the image count,
        // which must equal the seven PNG sizes.
        assertEquals(1, ico[2]);
        assertEquals(7, ico[4]);
    }

    /** Runs the program's main in a child JVM: "first" turns on Night mode, moves the window and closes it. */
    static final class Restart {
        public static void main(String[] args) throws Exception {
            Rm520MonitorApp.main(new String[0]);
            Frame frame = null;
            // Polls every 100 ms until the controller window is showing; the loop has no limit of
            // its own, only the 60 s wait in run.
            while (frame == null) {
                Thread.sleep(100);
                for (Frame f : Frame.getFrames()) if (f instanceof ModemController && f.isShowing()) frame = f;
            }
            ModemController app = (ModemController) frame;
            Thread.sleep(500);
            // Takes the first item of the first menu as the Night mode toggle.
            JCheckBoxMenuItem night = (JCheckBoxMenuItem) app.getJMenuBar().getMenu(0).getItem(0);
            if (args[0].equals("first")) {
                System.out.println(Ui.log(app) + "tabs=" + Ui.find(app.getContentPane(), javax.swing.JTabbedPane.class, t -> true).getTabCount());
                // The changes run on the EDT, and the closing event ends the first run as a user
                // closing the window would; the second run expects exactly these bounds.
                Ui.edt(() -> {
                    night.doClick();
                    app.setBounds(10, 20, 1600, 1050);
                    app.dispatchEvent(new WindowEvent(app, WindowEvent.WINDOW_CLOSING));
                });
            } else {
                java.awt.Rectangle b = app.getBounds();
                System.out.println("dark=" + AlphaBetaTheme.isDark() + " laf=" + UIManager.getLookAndFeel().getName()
                        + " night=" + night.isSelected() + " bounds=" + b.x + "," + b.y + "," + b.width + "," + b.height);
                // Exits explicitly because the open Swing window would otherwise keep the child
                // JVM alive until run times out.
                System.exit(0);
            }
        }
    }
}
