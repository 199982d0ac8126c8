/*
 * Dark variant of FlatLaf whose getName returns NAME; the static setup installs a fresh instance
 * through FlatLaf's own setup and returns its success flag.
 */
package systems.oblazo.theme.dark;

import com.formdev.flatlaf.FlatDarkLaf;

/** The app's dark FlatLaf look and feel. */
public class AlphaBetaDarkLaf extends FlatDarkLaf {
    public static final String NAME = "AlphaBeta Dark";

    public static boolean setup() {
        return setup(new AlphaBetaDarkLaf());
    }

    @Override
    public String getName() {
        return NAME;
    }
}
