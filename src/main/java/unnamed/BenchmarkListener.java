package unnamed;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

// Live benchmark display. Each band's row fills as soon as its fast.com test lands; progress shows
// in the label; Done re-enables the button.
        class BenchmarkListener implements ModemController.ConsoleListener {
                final JLabel label;
                final JTextArea area;
                final JButton button;

                BenchmarkListener(final NeighborCellPanel panel, final JLabel label, final JTextArea area, final JButton button) {
                        this.label = label;
                        this.area = area;
                        this.button = button;
                }

                @Override
                public void onProgress(final String s) {
                        this.label.setText(s);
                }

                @Override
                public void onResult(final String label, final double d, final double d2, final Integer n, final String s) {
                        // Negative speeds and a null RSRP print as a dash. Column widths match the
                        // header written in benchmarkBands.
                        this.area.append(String.format("%-8s %10s %10s %8s  %s%n", label, (d < 0.0) ? "—" : String.format("%.1f", d), (d2 < 0.0) ? "—" : String.format("%.1f", d2), (n == null) ? "—" : n.toString(), s));
                        // Move the caret to the end so the scroll view follows the newest row.
                        this.area.setCaretPosition(this.area.getDocument().getLength());
                }

                @Override
                public void onDone(final String text) {
                        this.label.setText(text);
                        // Re-enables the Start button that was disabled when the run began.
                        this.button.setEnabled(true);
                }
        }
