package systems.oblazo.rm520;

import java.awt.GraphicsEnvironment;
import java.util.List;

import javax.swing.SwingUtilities;

import systems.oblazo.theme.AlphaBetaTheme;

import unnamed.ModemController;
import unnamed.Preferences2;
import unnamed.SerialLibLoader;

/**
 * Entry point for the RM520 Monitor.
 * Runs an environment check first; without a desktop it prints the report
 * instead of opening a window, and failed checks are shown in the main window.
 */
public class Rm520MonitorApp {

    public static void main(String[] args) {
        // Runs before the environment check, which probes serial ports.
        SerialLibLoader.loadNativeLibrary();
        // Identify the app in HTTP requests unless a user agent is already set.
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "RM520Monitor/1.0 (systems.oblazo)");
        }

        // Checks run before the headless test so the report exists for both the stderr path and
        // the window.
        List<EnvironmentCheck.Check> checks = EnvironmentCheck.runChecks();

        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("RM520 Monitor requires a graphical desktop and Java 21+. Environment check:");
            System.err.print(EnvironmentCheck.formatReport(checks));
            return;
        }

        // Either the stored preference or the hp.dark system property turns dark mode on.
        boolean dark = Preferences2.getBoolean("ui.dark", false) || Boolean.getBoolean("hp.dark");

        // Swing setup and windows are created on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
            AlphaBetaTheme.setup(dark);
            ModemController modem = new ModemController();
            modem.setVisible(true);
            // Only FAIL results open the requirements view; WARN results do not.
            if (EnvironmentCheck.hasFailure(checks)) {
                modem.showRequirements(checks, true);
            }
        });
    }
}
