/*
 * Keeps the app-wide dark/light flag and switches the whole UI between modes. It records the flag,
 * swaps HpUI's colour tokens, then installs the matching FlatLaf look and feel. setup is for
 * startup; setMode also calls FlatLaf.updateUI so components that already exist repaint with the
 * new mode.
 */
package systems.oblazo.theme;

import com.formdev.flatlaf.FlatLaf;

import systems.oblazo.theme.dark.AlphaBetaDarkLaf;
import systems.oblazo.theme.light.AlphaBetaLightLaf;

public final class AlphaBetaTheme {
    private static boolean dark = false;

    private AlphaBetaTheme() {}

    public static boolean isDark() { return dark; }

    public static void setup(boolean isDark) {
        dark = isDark;
        HpUI.setHpTheme(isDark);
        installLaf(isDark);
    }

    public static void toggle() { setMode(!dark); }

    public static void setMode(boolean isDark) {
        dark = isDark;
        HpUI.setHpTheme(isDark);
        installLaf(isDark);
        // Runs after the tokens and look and feel have both changed, so refreshed components read
        // the new values.
        FlatLaf.updateUI();
    }

    private static void installLaf(boolean isDark) {
        if (isDark) AlphaBetaDarkLaf.setup();
        else        AlphaBetaLightLaf.setup();
    }
}
