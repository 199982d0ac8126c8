/*
 * Light variant of FlatLaf whose getName returns NAME; the static setup installs a fresh instance
 * through FlatLaf's own setup and returns its success flag.
 */
package systems.oblazo.theme.light;

import com.formdev.flatlaf.FlatLightLaf;

/** The app's light FlatLaf look and feel. */
public class AlphaBetaLightLaf extends FlatLightLaf {
    public static final String NAME = "AlphaBeta Light";

    public static boolean setup() {
        return setup(new AlphaBetaLightLaf());
    }

    @Override
    public String getName() {
        return NAME;
    }
}
