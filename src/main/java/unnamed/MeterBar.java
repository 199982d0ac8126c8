/*
 * Draws one labelled horizontal meter: the label at top left, the formatted value at top right,
 * and a rounded fill bar below. Its colour comes either from an explicit override or from the
 * okAt/warnAt thresholds against the current HpUI tokens. Both setters store the value and request
 * a repaint; paintComponent then reads that state on each paint.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

import systems.oblazo.theme.HpUI;

// === MeterBar ===
/** Single-sensor horizontal bar: name on the left, value on the right, and a
 *  horizontal fill bar rendered in the severity colour. */
public class MeterBar extends JComponent {
    private final String label;
    private final String unit;
    private final double min, max;
    private final double warnAt;
    private final double okAt;
    /**
     * A null value means no reading: the text shows a dash, the colour is HP_TEXT_FAINT and no
     * fill is drawn.
     */
    private Double value;
    private Color overrideColor;

    public MeterBar(String label, String unit, double min, double max, double warnAt, double okAt) {
        this.label = label; this.unit = unit;
        this.min = min; this.max = max; this.warnAt = warnAt; this.okAt = okAt;
        setPreferredSize(new Dimension(220, 56));
    }

    /**
     * Clears any override, so the thresholds colour this value.
     */
    public void setValue(Double v) { this.value = v; this.overrideColor = null; repaint(); }

    /** Push a value with an explicit colour, overriding the
     *  warn/ok threshold the bar normally uses. */
    public void setValueWithColor(Double v, Color c) {
        this.value = v; this.overrideColor = c; repaint();
    }

    private Color currentColor() {
        if (overrideColor != null) return overrideColor;
        if (value == null) return HpUI.HP_TEXT_FAINT;
        // Higher values are treated as better. With okAt 10 and warnAt 5, a value of 7 gets
        // HP_WARN and 4 gets HP_ALARM; a value exactly at a threshold takes the better colour.
        if (value >= okAt) return HpUI.ACCENT;
        if (value >= warnAt) return HpUI.HP_WARN;
        return HpUI.HP_ALARM;
    }

    private String formatValue() {
        if (value == null) return "—";
        // Whole values print with no decimals (3.0 becomes "3"); other values round to one decimal
        // (3.14 becomes "3.1").
        String num = (value == Math.rint(value))
                ? Long.toString((long) value.doubleValue())
                : Double.toString(Math.round(value * 10.0) / 10.0);
        // An empty unit adds no trailing space.
        return unit.isEmpty() ? num : num + " " + unit;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the Graphics, so the antialiasing hint and fonts do not leak to other
        // painting; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth();

        // label on the left, value on the right
        g2.setColor(HpUI.HP_TEXT_SECONDARY);
        g2.setFont(HpUI.font(Font.BOLD, 12f));
        g2.drawString(label, 0, 14);

        String vs = formatValue();
        g2.setFont(HpUI.font(Font.BOLD, 13f));
        int vw = g2.getFontMetrics().stringWidth(vs);
        g2.setColor(currentColor());
        // Right-aligns the value; clamping at 0 keeps its start on screen when the text is wider
        // than the component.
        g2.drawString(vs, Math.max(0, w - vw), 14);

        // bar below
        int barY = 28, barH = 12, radius = barH;
        g2.setColor(HpUI.HP_TRACK);
        g2.fill(new RoundRectangle2D.Float(0, barY, w, barH, radius, radius));
        if (value != null) {
            // The fraction of the range is clamped to 0..1: with min 0, max 100, value 25 and w
            // 200, fw is 50.
            int fw = (int) Math.round(w * Math.max(0.0, Math.min(1.0, (value-min)/(max-min))));
            g2.setColor(currentColor());
            // The fill is never narrower than barH, so even a zero reading shows a full rounded
            // cap.
            g2.fill(new RoundRectangle2D.Float(0, barY, Math.max(fw, barH), barH, radius, radius));
        }
        g2.dispose();
    }
}
