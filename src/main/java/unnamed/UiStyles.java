package unnamed;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.View;

import systems.oblazo.theme.HpUI;
import systems.oblazo.theme.Status;

/**
 * Small helpers that keep consistent visual styling across the app's panels, based on the
 * {@link HpUI} theme.
 *
 * Colors are provided as methods that read {@link HpUI} at call time; the deprecated fields
 * hold the values captured when this class was loaded.
 */
public final class UiStyles {

    /**
     * Captured once when the class loads, so later changes to HpUI are not seen here. The matching
     * method reads the current value.
     */
    @Deprecated
    public static final Color mutedColor = HpUI.HP_TEXT_MUTED;

    @Deprecated
    public static final Color accentColor = HpUI.ACCENT;

    @Deprecated
    public static final Color warnColor = HpUI.HP_WARN;

    @Deprecated
    public static final Color alarmColor = HpUI.HP_ALARM;

    private UiStyles() {
    }

    /**
     * Read on every call, so a changed HpUI field is returned the next time it is asked for.
     */
    public static Color textColor() {
        return HpUI.HP_TEXT;
    }

    public static Color secondaryTextColor() {
        return HpUI.HP_TEXT_SECONDARY;
    }

    public static Color mutedTextColor() {
        return HpUI.HP_TEXT_MUTED;
    }

    public static Color faintTextColor() {
        return HpUI.HP_TEXT_FAINT;
    }

    public static Color normalColor() {
        return HpUI.HP_NORMAL;
    }

    public static Color warnColor() {
        return HpUI.HP_WARN;
    }

    public static Color alarmColor() {
        return HpUI.HP_ALARM;
    }

    public static Color accentColor() {
        return HpUI.ACCENT;
    }

    public static Color tileColor() {
        return HpUI.HP_TILE;
    }

    public static Color borderColor() {
        return HpUI.HP_BORDER;
    }

    public static Color statusColor(Status status) {
        return HpUI.statusColor(status);
    }

    public static Font font(int style, float size) {
        return HpUI.font(style, size);
    }

    public static Font monospaceFont(float size) {
        // The float size is truncated to whole points, e.g. 12.7 becomes 12.
        return new Font(Font.MONOSPACED, Font.PLAIN, (int) size);
    }

    /**
     * Returns the value's text, or an em-dash when it's null/blank so empty fields
     * render as "—".
     */
    public static String orDash(Object value) {
        if (value == null) {
            return "—";
        }
        String text = value.toString();
        // Whitespace-only text also renders as the dash.
        return text.isBlank() ? "—" : text;
    }

    /** A bold primary-text label. */
    public static JLabel textLabel(String text) {
        return new RoleLabel(text, Font.BOLD, 13f, TextRole.TEXT);
    }

    /** A big bold primary-text label. */
    public static JLabel bigLabel(String text) {
        return new RoleLabel(text, Font.BOLD, 20f, TextRole.TEXT);
    }

    /** A small muted secondary-text label. */
    public static JLabel mutedLabel(String text) {
        return new RoleLabel(text, Font.PLAIN, 12f, TextRole.MUTED);
    }

    /** A small uppercase "caption" label used as a card header. */
    public static JLabel captionLabel(String text) {
        // Null gives an empty caption rather than failing on toUpperCase.
        return new RoleLabel(text == null ? "" : text.toUpperCase(), Font.BOLD, 11f, TextRole.MUTED);
    }

    /**
     * A multi-line label for longer, prose-like text. Unlike a plain {@link JLabel}, it
     * wraps to the parent's width instead of growing a single line, and reports the
     * preferred height of the wrapped lines.
     */
    public static JComponent htmlLabel(String text) {
        String html = text == null ? "" : text.trim();
        // Checked case-insensitively on trimmed text, so input already starting with "<HTML>" is
        // not wrapped a second time.
        if (!html.toLowerCase().startsWith("<html>")) {
            html = "<html>" + html + "</html>";
        }
        return new HtmlLabel(html);
    }

    enum TextRole { TEXT, SECONDARY, MUTED, FAINT }

    static final class RoleLabel extends JLabel {
        private final TextRole role;

        RoleLabel(String text, int fontStyle, float size, TextRole role) {
            super(text);
            this.role = role;
            this.setFont(HpUI.font(fontStyle, size));
        }

        @Override
        public Color getForeground() {
            Color color;
            // A null role falls back to primary text.
            switch (this.role == null ? TextRole.TEXT : this.role) {
                case SECONDARY:
                    color = HpUI.HP_TEXT_SECONDARY;
                    break;
                case MUTED:
                    color = HpUI.HP_TEXT_MUTED;
                    break;
                case FAINT:
                    color = HpUI.HP_TEXT_FAINT;
                    break;
                default:
                    color = HpUI.HP_TEXT;
                    break;
            }
            return color;
        }
    }

    /**
     * The wrapping HTML label behind {@link #htmlLabel(String)}.
     *
     * Swing's HTML view lays its content out on one line unless it is given a width.
     * This label ties the HTML view's width to the parent's inner width and reports
     * the height of the resulting wrap as its preferred height.
     */
    static final class HtmlLabel extends JLabel {
        HtmlLabel(String html) {
            super(html);
            this.setFont(HpUI.font(Font.PLAIN, 12f));
            this.setVerticalAlignment(SwingConstants.TOP);
            this.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        }

        @Override
        public Color getForeground() {
            return HpUI.HP_TEXT_MUTED;
        }

        @Override
        public Dimension getMaximumSize() {
            // Horizontally unbounded so BoxLayout stretches us to full width; vertically
            // held at our preferred height.
            return new Dimension(Integer.MAX_VALUE, this.getPreferredSize().height);
        }

        @Override
        public void setBounds(int x, int y, int width, int height) {
            // Compared before super.setBounds replaces the width.
            boolean widthChanged = width != this.getWidth();
            super.setBounds(x, y, width, height);
            // A new width means a new wrap, so the preferred height must be measured again.
            if (widthChanged) {
                this.revalidate();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // Swing keeps an HTML view under this property only for text starting with <html>.
            // Without one, the plain label size is used.
            javax.swing.text.View view = (javax.swing.text.View) this.getClientProperty(javax.swing.plaf.basic.BasicHTML.propertyKey);
            if (view == null) {
                return super.getPreferredSize();
            }
            // Wrap to the parent's inner width, falling back to our own width; with
            // neither known, use the default size.
            int available = 0;
            Container parent = this.getParent();
            if (parent != null && parent.getWidth() > 0) {
                // Only a JComponent exposes insets here; any other container counts as having
                // none.
                Insets insets = parent instanceof JComponent ? ((JComponent) parent).getInsets() : new Insets(0, 0, 0, 0);
                available = parent.getWidth() - insets.left - insets.right;
            }
            if (available <= 0) {
                available = this.getWidth();
            }
            if (available <= 0) {
                return super.getPreferredSize();
            }
            // Setting the width with zero height makes the view wrap at that width before its
            // height is read.
            view.setSize(available, 0);
            Insets insets = this.getInsets();
            int height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS)) + insets.top + insets.bottom;
            // Reports the available width, not the text's natural width, so the label never asks
            // to be wider than its parent.
            return new Dimension(available, height);
        }
    }

    /**
     * A rounded card surface (background + thin border + rounded corners) with an optional
     * uppercase caption header.
     */
    public static JPanel card(String title, JComponent content) {
        return new CardPanel(title, content);
    }

    /** A rounded card surface with no header, just the content. */
    public static JPanel card(JComponent content) {
        return new CardPanel(null, content);
    }

    static final class CardPanel extends JPanel {
        CardPanel(String title, JComponent content) {
            super(new BorderLayout(0, 8));
            this.setOpaque(false);
            // Padding inside the painted card keeps the content clear of the rounded border.
            this.setBorder(BorderFactory.createEmptyBorder(12, 14, 14, 14));
            if (title != null && !title.isBlank()) {
                this.add(UiStyles.captionLabel(title), BorderLayout.NORTH);
            }
            if (content != null) {
                // Made non-opaque so the card's painted surface shows through the content.
                content.setOpaque(false);
                this.add(content, BorderLayout.CENTER);
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            float arc = 14f;
            float w = this.getWidth();
            float h = this.getHeight();
            g.setColor(HpUI.HP_TILE);
            // The half-pixel offset, with the outline shrunk by 1.5, keeps the 1 px stroke inside
            // the component bounds.
            g.fill(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, arc, arc));
            g.setColor(HpUI.HP_BORDER);
            g.setStroke(new BasicStroke(1f));
            g.draw(new java.awt.geom.RoundRectangle2D.Float(0.5f, 0.5f, w - 1.5f, h - 1.5f, arc, arc));
            g.dispose();
            // Runs after the card is drawn. The panel is non-opaque, so the superclass does not
            // fill over it.
            super.paintComponent(graphics);
        }
    }
}
