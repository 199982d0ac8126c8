package unnamed;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import systems.oblazo.theme.HpUI;

/**
 * The "Trends" dashboard: a small chart for each key signal, plotted from the rolling {@link ReadingHistory} buffer so
 * the user can see how RSRP, RSRQ, SINR, throughput (Rx), supply, and temperature have moved over the session at a glance.
 *
 * Each metric is drawn with its own vertical scale: fixed bounds where given (e.g. RSRP -125 to -60 dBm), otherwise
 * min/max computed from the data and padded slightly. The charts are read-only; call {@link #refresh()} after each poll
 * to redraw from the latest history snapshot.
 */
public class TrendsPanel extends JPanel {

    private final ModemController controller;

    private final JLabel titleLabel = UiStyles.captionLabel("Live trends");
    /**
     * The two Doubles pin the y-axis to a fixed range, and null bounds fit the scale to the data
     * instead. The last argument is the number of decimals used for both the readout and the axis
     * labels.
     */
    private final TrendChart rsrpChart = new TrendChart("RSRP", "dBm", -125d, -60d, 0);
    private final TrendChart rsrqChart = new TrendChart("RSRQ", "dB", -20d, 0d, 0);
    private final TrendChart sinrChart = new TrendChart("SINR", "dB", -5d, 30d, 0);
    /**
     * With no bounds the scale follows whatever range arrives, so small and large values both fill
     * the plot.
     */
    private final TrendChart throughputChart = new TrendChart("Throughput (Rx)", "Mbps", null, null, 1);
    private final TrendChart supplyChart = new TrendChart("Supply", "V", null, null, 2);
    private final TrendChart temperatureChart = new TrendChart("Temperature", "°C", null, null, 0);

    public TrendsPanel(ModemController controller) {
        super(new BorderLayout(0, 8));
        this.controller = controller;
        setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        // Three rows by two columns. The add order below fills the cells left to right, then top
        // to bottom, so reordering the adds moves the charts.
        JPanel grid = new JPanel(new GridLayout(3, 2, 12, 12));
        grid.setOpaque(false);
        grid.add(rsrpChart);
        grid.add(rsrqChart);
        grid.add(sinrChart);
        grid.add(throughputChart);
        grid.add(supplyChart);
        grid.add(temperatureChart);

        JLabel hint = UiStyles.mutedLabel(
                "Charts update on every poll. Connect and enable Auto-refresh to fill them; use Data ▸ Export session to CSV for the full readings.");

        add(titleLabel, BorderLayout.NORTH);
        add(grid, BorderLayout.CENTER);
        add(hint, BorderLayout.SOUTH);
    }

    /** Redraws every chart from the current {@link ReadingHistory} snapshot. */
    public void refresh() {
        // Taken once so every chart and the header are computed from the same list of samples.
        List<DeviceStatus> samples = this.controller.getHistory().snapshot();
        int count = samples.size();

        double[] rsrp = new double[count];
        double[] rsrq = new double[count];
        double[] sinr = new double[count];
        double[] throughput = new double[count];
        double[] supply = new double[count];
        double[] temperature = new double[count];

        for (int i = 0; i < count; i++) {
            DeviceStatus s = samples.get(i);
            // A null field becomes NaN. The chart draws no point for it, and the line runs
            // straight between the plotted neighbours on either side.
            rsrp[i] = s.rsrp == null ? Double.NaN : s.rsrp;
            rsrq[i] = s.rsrq == null ? Double.NaN : s.rsrq;
            sinr[i] = s.sinr == null ? Double.NaN : s.sinr;
            // Scaled down by 1000, e.g. 3850 becomes 3.85.
            supply[i] = s.vbattMv == null ? Double.NaN : s.vbattMv / 1000d;
            temperature[i] = s.tempC == null ? Double.NaN : s.tempC;
            // Throughput is the byte delta / time delta between this sample and the one before; the first has no predecessor.
            throughput[i] = i == 0 ? Double.NaN : throughputMbps(samples.get(i - 1), s);
        }

        this.rsrpChart.setValues(rsrp);
        this.rsrqChart.setValues(rsrq);
        this.sinrChart.setValues(sinr);
        this.throughputChart.setValues(throughput);
        this.supplyChart.setValues(supply);
        this.temperatureChart.setValues(temperature);

        // Reflect the window being sampled in the header so it's obvious how much history is on screen.
        String span = "";
        // A single sample has no duration to report.
        if (count >= 2) {
            // Integer division truncates to whole seconds, so 125_900 ms apart shows as "2:05".
            // Minutes aren't capped at 59, so a long session reads e.g. "75:10".
            long seconds = (samples.get(count - 1).createdAt.toEpochMilli() - samples.get(0).createdAt.toEpochMilli()) / 1000L;
            span = String.format("  ·  %d samples over %d:%02d", count, seconds / 60L, seconds % 60L);
        } else if (count == 1) {
            span = "  ·  1 sample";
        }
        // Uppercased to match the caption style the label was created with.
        this.titleLabel.setText(("Live trends" + span).toUpperCase());
    }

    /** Cellular Rx throughput (Mbps) derived from the byte-counter deltas between two consecutive samples. */
    private static double throughputMbps(DeviceStatus prev, DeviceStatus cur) {
        if (prev.dataRecvBytes == null || cur.dataRecvBytes == null) {
            return Double.NaN;
        }
        // Zero or negative gaps, from equal or out-of-order timestamps, would divide by zero or
        // flip the sign, so they yield NaN.
        double seconds = (cur.createdAt.toEpochMilli() - prev.createdAt.toEpochMilli()) / 1000d;
        if (seconds <= 0) {
            return Double.NaN;
        }
        double delta = cur.dataRecvBytes - prev.dataRecvBytes;
        if (delta < 0) {
            return Double.NaN; // counter went backwards — no meaningful rate
        }
        // Bytes to megabits per second. For example, 2_500_000 bytes over 2 s gives 2_500_000 × 8
        // / 1e6 / 2 = 10.0.
        return (delta * 8d) / 1_000_000d / seconds;
    }

    /** Draws one metric as a categorical line chart with a faint area fill, a card background and a corner readout. */
    static final class TrendChart extends JComponent {

        private final String title;
        private final String unit;
        private final Double minBound;
        private final Double maxBound;
        private final int decimals;
        /**
         * Never null, because setValues swaps null for an empty array. The caller's array is kept
         * as passed.
         */
        private double[] values = new double[0];

        TrendChart(String title, String unit, Double minBound, Double maxBound, int decimals) {
            this.title = title;
            this.unit = unit;
            this.minBound = minBound;
            this.maxBound = maxBound;
            this.decimals = decimals;
            this.setPreferredSize(new Dimension(300, 150));
        }

        void setValues(double[] values) {
            this.values = values == null ? new double[0] : values;
            this.repaint();
        }

        /** Latest non-NaN value, or NaN when there is none. */
        private double latestValue() {
            for (int i = this.values.length - 1; i >= 0; i--) {
                if (!Double.isNaN(this.values[i])) {
                    return this.values[i];
                }
            }
            return Double.NaN;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawing uses a copy of the Graphics so the hints, colours and strokes set here stay
            // local to this chart. The copy is disposed on every return path.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = this.getWidth();
            int h = this.getHeight();

            // Card surface
            g.setColor(HpUI.HP_TILE);
            g.fill(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1f, h - 1f, 14, 14));
            g.setColor(HpUI.HP_BORDER);
            g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, w - 1.5f, h - 1.5f, 14, 14));

            // Header: caption on the left, current value on the right
            g.setFont(HpUI.font(Font.BOLD, 11));
            g.setColor(HpUI.HP_TEXT_MUTED);
            g.drawString(this.title.toUpperCase(), 12, 18);

            double latest = this.latestValue();
            String readout = Double.isNaN(latest) ? "—" : this.formatValue(latest) + " " + this.unit;
            g.setFont(HpUI.font(Font.BOLD, 16));
            g.setColor(Double.isNaN(latest) ? HpUI.HP_TEXT_FAINT : HpUI.ACCENT);
            FontMetrics valueMetrics = g.getFontMetrics();
            // Right-aligned by measuring the text, so the readout always ends 12 px from the right
            // edge.
            g.drawString(readout, w - valueMetrics.stringWidth(readout) - 12, 20);

            // Plot area
            int padL = 12;
            int padR = 12;
            int top = 30;
            int bottom = h - 14;
            int plotW = w - padL - padR;
            int plotH = bottom - top;
            // Too small to plot; only the card and header are drawn.
            if (plotW < 10 || plotH < 10) {
                g.dispose();
                return;
            }

            // Y scale: use the fixed bounds when provided, otherwise fit the data (padded so the line isn't glued to the edge).
            double dataMin = Double.POSITIVE_INFINITY;
            double dataMax = Double.NEGATIVE_INFINITY;
            int plottableCount = 0;
            for (double v : this.values) {
                if (Double.isNaN(v)) {
                    continue;
                }
                plottableCount++;
                dataMin = Math.min(dataMin, v);
                dataMax = Math.max(dataMax, v);
            }
            // lo stays +infinity only when there is no minBound and no plottable value.
            double lo = this.minBound != null ? this.minBound : dataMin;
            double hi = this.maxBound != null ? this.maxBound : dataMax;
            if (plottableCount == 0 || lo == Double.POSITIVE_INFINITY) {
                g.setColor(HpUI.HP_TEXT_FAINT);
                g.setFont(HpUI.font(Font.PLAIN, 12));
                g.drawString("waiting for data…", padL, top + plotH / 2);
                g.dispose();
                return;
            }
            // Equal lo and hi would make span zero and divide by zero below. Widening by 1 each
            // way avoids that.
            if ((hi - lo) < 1e-9) { // flat line — give it a little breathing room
                hi += 1;
                lo -= 1;
            }
            // The 8% margin goes only on an edge without a fixed bound, e.g. data 10..20 becomes
            // 9.2..20.8. A fixed edge is reset to its bound even if it was just widened.
            double pad = (hi - lo) * 0.08;
            lo = this.minBound != null ? this.minBound : lo - pad;
            hi = this.maxBound != null ? this.maxBound : hi + pad;
            double span = hi - lo;

            // Faint horizontal grid + Y-axis labels at four evenly spaced levels
            g.setFont(HpUI.font(Font.PLAIN, 10));
            g.setStroke(new BasicStroke(1f));
            for (int i = 0; i <= 3; i++) {
                // Lines sit at 0, 1/3, 2/3 and full height. Label i runs from hi at the top to lo
                // at the bottom.
                int y = top + (int) Math.round((plotH * i) / 3.0);
                g.setColor(HpUI.withAlpha(HpUI.HP_BORDER, 90));
                g.drawLine(padL, y, padL + plotW, y);
                double axisValue = hi - (span * i) / 3.0;
                g.setColor(HpUI.HP_TEXT_FAINT);
                g.drawString(this.formatValue(axisValue), padL + 2, y - 2);
            }

            // Plot the line + translucent fill, one category per sample.
            int n = this.values.length;
            if (n < 1) {
                g.dispose();
                return;
            }
            GeneralPath line = new GeneralPath();
            GeneralPath fill = new GeneralPath();
            boolean started = false;
            // Points are spaced by index, not by time, and a lone sample sits at the left edge.
            // Five samples across 276 px gives 69 px steps.
            double xStep = (n == 1) ? 0 : ((double) plotW) / (n - 1);
            for (int i = 0; i < n; i++) {
                if (Double.isNaN(this.values[i])) {
                    continue;
                }
                double x = padL + xStep * i;
                // lo maps to bottom and hi to top, because screen y grows downward.
                double y = bottom - ((this.values[i] - lo) / span) * plotH;
                // Needed with fixed bounds, since values outside them would otherwise draw over
                // the header or below the card.
                y = Math.max(top, Math.min(bottom, y)); // clamp a runaway spike into view
                if (!started) {
                    line.moveTo(x, y);
                    // The fill starts on the baseline under the first point so the closed shape
                    // covers the area beneath the line.
                    fill.moveTo(x, bottom);
                    fill.lineTo(x, y);
                    started = true;
                } else {
                    line.lineTo(x, y);
                    fill.lineTo(x, y);
                }
            }
            if (started) {
                // Drops to the baseline at the last index's x, even when that sample was NaN.
                fill.lineTo(padL + xStep * (n - 1), bottom);
                fill.closePath();
                g.setColor(HpUI.withAlpha(HpUI.ACCENT, 36));
                g.fill(fill);
                g.setColor(HpUI.ACCENT);
                g.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(line);
            }
            g.dispose();
        }

        private String formatValue(double v) {
            return String.format("%." + this.decimals + "f", v);
        }
    }
}
