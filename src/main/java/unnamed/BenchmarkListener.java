/*
 * Adapts the controller's band-benchmark callbacks to three Swing components. Progress text goes
 * to the label, and each finished band appends one fixed-width row to the text area. The final
 * message re-enables the start button that the caller disabled.
 */
package unnamed;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

// Live benchmark display. Each band's row fills as soon as its fast.com test lands; progress shows
// in the label; Done re-enables the button.
        class BenchmarkListener implements ModemController.BandBenchmarkListener {
                final JLabel label;
                final JTextArea area;
                final JButton button;

                BenchmarkListener(final JLabel label, final JTextArea area, final JButton button) {
                        this.label = label;
                        this.area = area;
                        this.button = button;
                }

                @Override
                public void onProgress(final String line) {
                        this.label.setText(line);
                }

                @Override
                public void onResult(final String band, final double dlMbps, final double ulMbps, final Integer rsrp, final String status) {
                        // Column widths match the header row that the dialog writes. A negative
                        // speed or a missing RSRP prints a dash, so rows for failed measurements
                        // still line up.
                        this.area.append(String.format("%-8s %10s %10s %8s  %s%n", band, (dlMbps < 0.0) ? "—" : String.format("%.1f", dlMbps), (ulMbps < 0.0) ? "—" : String.format("%.1f", ulMbps), (rsrp == null) ? "—" : rsrp.toString(), status));
                        // Moving the caret to the end scrolls the area to the newest row.
                        this.area.setCaretPosition(this.area.getDocument().getLength());
                }

                @Override
                public void onDone(final String message) {
                        this.label.setText(message);
                        this.button.setEnabled(true);
                }
        }
