/*
 * Holds the app's shared colour and font tokens and a few painting helpers that read them.
 * setHpTheme overwrites every mutable colour field in one go, while font() uses a family chosen
 * once, when the class loads, from an ordered list of installed candidates. statusColor maps a
 * Status to the current token, and paintStatusLed uses it to draw an LED. lighten, darken and
 * withAlpha derive colours from these tokens without changing them.
 */
package systems.oblazo.theme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;
import java.util.List;

/**
 * Shared design tokens (colours, fonts) and painting helpers.
 *
 * The Color fields are non-final and mutable; setHpTheme(boolean) swaps
 * them between light and dark values. Components read them at paint time,
 * so a mode change takes effect on the next paint.
 */
public final class HpUI {

    // ── Mode ──────────────────────────────────────────────────────────────────
    public static boolean HP_DARK = false;

    // ── Surfaces ──────────────────────────────────────────────────────────────
    public static Color HP_BG          = new Color(0xC2, 0xC6, 0xCC);
    public static Color HP_TILE        = new Color(0xCD, 0xD1, 0xD6);
    public static Color HP_BORDER      = new Color(0x8E, 0x94, 0xA0);
    public static Color HP_TEXT        = new Color(0x20, 0x26, 0x2C);
    public static Color HP_TEXT_SECONDARY = new Color(0x3E, 0x45, 0x4C);
    public static Color HP_TEXT_MUTED  = new Color(0x56, 0x5D, 0x66);
    public static Color HP_TEXT_FAINT  = new Color(0x9A, 0xA0, 0xA8);
    public static Color HP_TRACK       = new Color(0xAE, 0xB4, 0xBC);

    // ── Status semantics ──────────────────────────────────────────────────────
    public static Color HP_NORMAL      = new Color(0x4F, 0x56, 0x5E);
    public static Color HP_NORMAL_BAND = new Color(0x96, 0x9C, 0xA5);
    public static Color HP_WARN        = new Color(0xB5, 0x73, 0x0A);
    public static Color HP_ALARM       = new Color(0xC1, 0x35, 0x2B);
    public static Color HP_ROW         = new Color(0xD8, 0xDB, 0xE0);
    public static Color HP_ROW_WARN    = new Color(0xE7, 0xD4, 0xAE);
    public static Color HP_ROW_ALARM   = new Color(0xEC, 0xCF, 0xC9);

    // ── Segmented control ─────────────────────────────────────────────────────
    public static Color HP_SEG_TRACK   = new Color(0xD7, 0xDB, 0xE0);
    public static Color HP_SEG_THUMB   = new Color(0x3E, 0x45, 0x4C);
    public static Color HP_SEG_SELTEXT = new Color(0xEC, 0xEE, 0xF0);

    // ── E-Stop colours ────────────────────────────────────────────────────────
    public static final Color HP_ESTOP_YELLOW = new Color(0xEA, 0xB3, 0x08);
    /**
     * Both E-Stop colours are final, so setHpTheme leaves them unchanged in both modes.
     */
    public static final Color HP_ESTOP_RED    = new Color(0xC1, 0x12, 0x1F);

    // ── Fixed geometry ────────────────────────────────────────────────────────
    public static final float SEG_H = 50f;
    public static final float SEG_W = 48f;

    // ── Accent tones ──────────────────────────────────────────────────────────
    public static Color ACCENT        = new Color(0x2C, 0x5E, 0x96);
    public static Color ACCENT_VIOLET = new Color(0x5E, 0x3D, 0x82);
    public static Color ACCENT_AMBER  = new Color(0x9A, 0x4F, 0x0F);
    public static Color ACCENT_TEAL   = new Color(0x0C, 0x5F, 0x58);

    // ── Font stack ────────────────────────────────────────────────────────────
    private static final String FAMILY = pickFamily(
            "SF Pro Display", "SF Pro Text", "Helvetica Neue",
            "Segoe UI Variable Display", "Segoe UI",
            "Inter", "Roboto");

    private HpUI() {}

    // ─── Theme switching ──────────────────────────────────────────────────────

    public static boolean isHpDark() { return HP_DARK; }

    /**
     * Swap active design tokens and flip state.
     */
    public static void setHpTheme(boolean dark) {
        // The flag is set first; each branch then reassigns all 22 mutable colour fields, so no
        // token is left over from the other mode.
        HP_DARK = dark;
        // The light branch repeats the field initialisers exactly, so setHpTheme(false) restores
        // the startup palette.
        if (dark) {
            // dark mode
            HP_BG              = new Color(0x22, 0x25, 0x2A);
            HP_TILE            = new Color(0x2D, 0x31, 0x3A);
            HP_BORDER          = new Color(0x45, 0x4B, 0x55);
            HP_TEXT            = new Color(0xE4, 0xE7, 0xEC);
            HP_TEXT_SECONDARY  = new Color(0xAE, 0xB5, 0xBF);
            HP_TEXT_MUTED      = new Color(0x7C, 0x83, 0x8E);
            HP_TEXT_FAINT      = new Color(0x52, 0x58, 0x60);
            HP_TRACK           = new Color(0x3B, 0x41, 0x4A);
            HP_NORMAL          = new Color(0x9A, 0xA1, 0xAB);
            HP_NORMAL_BAND     = new Color(0x56, 0x5D, 0x67);
            HP_WARN            = new Color(0xE2, 0x98, 0x2E);
            HP_ALARM           = new Color(0xE5, 0x52, 0x4A);
            HP_ROW             = new Color(0x35, 0x3A, 0x43);
            HP_ROW_WARN        = new Color(0x4A, 0x3C, 0x24);
            HP_ROW_ALARM       = new Color(0x48, 0x2E, 0x2C);
            HP_SEG_TRACK       = new Color(0x3E, 0x44, 0x50);
            HP_SEG_THUMB       = new Color(0x5C, 0x63, 0x6E);
            HP_SEG_SELTEXT     = new Color(0xF0, 0xF2, 0xF5);

            ACCENT = new Color(0x3F, 0x72, 0xAF);
            ACCENT_VIOLET = new Color(0x81, 0x59, 0xA8);
            ACCENT_AMBER = new Color(0xC7, 0x6A, 0x1A);
            ACCENT_TEAL = new Color(0x2D, 0xBF, 0xAD);
        } else {
            // light mode
            HP_BG              = new Color(0xC2, 0xC6, 0xCC);
            HP_TILE            = new Color(0xCD, 0xD1, 0xD6);
            HP_BORDER          = new Color(0x8E, 0x94, 0xA0);
            HP_TEXT            = new Color(0x20, 0x26, 0x2C);
            HP_TEXT_SECONDARY  = new Color(0x3E, 0x45, 0x4C);
            HP_TEXT_MUTED      = new Color(0x56, 0x5D, 0x66);
            HP_TEXT_FAINT      = new Color(0x9A, 0xA0, 0xA8);
            HP_TRACK           = new Color(0xAE, 0xB4, 0xBC);
            HP_NORMAL          = new Color(0x4F, 0x56, 0x5E);
            HP_NORMAL_BAND     = new Color(0x96, 0x9C, 0xA5);
            HP_WARN            = new Color(0xB5, 0x73, 0x0A);
            HP_ALARM           = new Color(0xC1, 0x35, 0x2B);
            HP_ROW             = new Color(0xD8, 0xDB, 0xE0);
            HP_ROW_WARN        = new Color(0xE7, 0xD4, 0xAE);
            HP_ROW_ALARM       = new Color(0xEC, 0xCF, 0xC9);
            HP_SEG_TRACK       = new Color(0xD7, 0xDB, 0xE0);
            HP_SEG_THUMB       = new Color(0x3E, 0x45, 0x4C);
            HP_SEG_SELTEXT     = new Color(0xEC, 0xEE, 0xF0);

            ACCENT = new Color(0x2C, 0x5E, 0x96);
            ACCENT_VIOLET = new Color(0x5E, 0x3D, 0x82);
            ACCENT_AMBER = new Color(0x9A, 0x4F, 0x0F);
            ACCENT_TEAL = new Color(0x0C, 0x5F, 0x58);
        }
    }

    /**
     * The Font constructor only takes an int size, so size is rounded first (12.5f becomes 13) and
     * deriveFont then restores the exact float size of 12.5.
     */
    public static Font font(int style, float size) {
        return new Font(FAMILY, style, Math.round(size)).deriveFont(size);
    }

    /**
     * Keeps the RGB channels and replaces only the alpha; for example, 90 out of 255 is about 35%
     * opacity. Color rejects an alpha outside 0..255 with IllegalArgumentException.
     */
    public static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }

    // ─── Status colours ───────────────────────────────────────────────────────

    public static Color statusColor(Status s) {
        // The switch reads the live fields, so the colour it returns follows the current mode; a
        // null Status throws NullPointerException.
        return switch (s) {
            case NORMAL  -> HP_NORMAL;
            case WARNING -> HP_WARN;
            case ALARM   -> HP_ALARM;
        };
    }

    // ─── Status LED ───────────────────────────────────────────────────────────

    /** Filled status LED with a thin translucent outline. */
    public static void paintStatusLed(Graphics2D g, float cx, float cy, float size, Status level) {
        // cx and cy are the centre, so the bounding box starts half a diameter up and to the left.
        g.setColor(statusColor(level));
        g.fill(new Ellipse2D.Float(cx - size / 2f, cy - size / 2f, size, size));

        // The outline is drawn after the fill so it sits on the edge; the stroke and colour stay
        // set on g for the caller.
        g.setStroke(new BasicStroke(1f));
        g.setColor(withAlpha(HpUI.HP_TEXT, 90));
        g.draw(new Ellipse2D.Float(cx - size / 2f, cy - size / 2f, size, size));
    }

    // ─── Colour arithmetic ────────────────────────────────────────────────────

    /** Uniformly lighten a colour toward white by fraction f (0..1). */
    public static Color lighten(Color c, float f) {
        // Each channel moves f of the way to 255: red 100 with f 0.5 gives 100 + 155 × 0.5 =
        // 177.5, which rounds to 178. clamp keeps f outside 0..1 within range, and alpha is kept.
        int r = clamp(Math.round(c.getRed()   + (255 - c.getRed())   * f));
        int g = clamp(Math.round(c.getGreen() + (255 - c.getGreen()) * f));
        int b = clamp(Math.round(c.getBlue()  + (255 - c.getBlue())  * f));
        return new Color(r, g, b, c.getAlpha());
    }

    /** Uniformly darken a colour toward black by fraction f (0..1). */
    public static Color darken(Color c, float f) {
        // Each channel is scaled by (1 − f): green 200 with f 0.25 gives 150. An f above 1 would
        // go negative, so clamp pins it to 0.
        int r = clamp(Math.round(c.getRed() * (1f - f)));
        int g = clamp(Math.round(c.getGreen() * (1f - f)));
        int b = clamp(Math.round(c.getBlue() * (1f - f)));
        return new Color(r, g, b, c.getAlpha());
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    // ─── Font family lookup: first installed candidate, else SansSerif ────────

    private static String pickFamily(String... candidates) {
        // Runs once, while FAMILY is initialised. Candidates are tried in the given order, so an
        // earlier name wins, and each must match an installed family name exactly.
        List<String> available = Arrays.asList(
                GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAvailableFontFamilyNames());
        for (String name : candidates) {
            if (available.contains(name)) return name;
        }
        // SansSerif is one of Java's logical font names, which resolve on every platform.
        return "SansSerif";
    }
}
