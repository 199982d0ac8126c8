/*
 * Panel for sending SMS and viewing the stored inbox through a ModemController. Sending checks the
 * inputs, asks for confirmation, disables the Send button, and appends the modem's reply when the
 * callback runs. Refreshing and delete-all both go through the modem with callbacks; delete-all
 * asks for confirmation and then reloads the inbox in its completion callback. The inbox text area
 * is read-only and is rewritten from each listSms result.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

// === SmsPanel ===
/** Send + view SMS. Sending a message may incur charges, so a confirm
 *  dialog gates every send. */
public class SmsPanel extends JPanel {
    private final ModemController modem;
    private final JTextArea inboxArea = new JTextArea();
    private final JTextField recipientField = new JTextField(14);
    private final JTextField messageField = new JTextField(26);
    private final JButton refreshButton = new JButton("Refresh inbox");
    private final JButton sendButton = new JButton("Send");
    private final JButton deleteAllButton = new JButton("Delete all");

    public SmsPanel(ModemController modem) {
        super(new BorderLayout(8, 8));
        this.modem = modem;
        setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        // send bar
        JPanel sendBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        sendBar.setOpaque(false);
        sendBar.add(new JLabel("To:"));
        sendBar.add(recipientField);
        sendBar.add(new JLabel("Message:"));
        sendBar.add(messageField);
        sendBar.add(sendButton);
        sendButton.addActionListener(e -> sendSms());

        // inbox
        inboxArea.setEditable(false);
        inboxArea.setFont(UiStyles.monospaceFont(13f));
        inboxArea.setLineWrap(true);
        inboxArea.setWrapStyleWord(true);
        refreshButton.addActionListener(e -> refreshInbox());
        deleteAllButton.addActionListener(e -> {
            int r = JOptionPane.showConfirmDialog(this,
                    "Delete ALL stored SMS from the SIM/module?", "Delete all SMS",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so pressing OK passes this
            // test. Passing refreshInbox as the callback reloads the inbox after the delete
            // completes.
            if (r == JOptionPane.YES_OPTION) modem.deleteAllSms(this::refreshInbox);
        });

        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        south.setOpaque(false);
        south.add(refreshButton);
        south.add(deleteAllButton);

        JPanel north = new JPanel(new BorderLayout());
        north.setOpaque(false);
        north.add(UiStyles.card("Send SMS", sendBar), BorderLayout.NORTH);
        north.add(south, BorderLayout.SOUTH);

        add(north, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(inboxArea);
        scroll.setBorder(BorderFactory.createTitledBorder("Inbox"));
        add(scroll, BorderLayout.CENTER);
    }

    private void sendSms() {
        String dest = recipientField.getText().trim();
        String text = messageField.getText();
        // The recipient is trimmed but the message is not, so a message made only of spaces still
        // passes.
        if (dest.isEmpty() || text.isEmpty()) {
            modem.log("SMS: enter a number and a message first.");
            return;
        }
        int ok = JOptionPane.showConfirmDialog(this,
                "Send SMS to " + dest + "?  (may incur charges)",
                "Send SMS", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel, or closing the dialog, sends nothing.
        if (ok != JOptionPane.YES_OPTION) return;
        // Send stays disabled until the modem's callback re-enables it, which blocks a second send
        // while one is pending.
        sendButton.setEnabled(false);
        modem.sendSms(dest, text, resp -> {
            sendButton.setEnabled(true);
            // CR and LF in the reply become spaces, so each sent message appears as one inbox
            // line.
            inboxArea.append("\n[sent to " + dest + "] -> "
                    + resp.replace("\r", " ").replace("\n", " ").trim() + "\n");
        });
    }

    private void refreshInbox() {
        // A placeholder is shown until listSms calls back with the result.
        inboxArea.setText("Loading…\n");
        modem.listSms(messages -> {
            StringBuilder sb = new StringBuilder();
            // A null list and an empty list are both shown as "(no messages)".
            if (messages == null || messages.isEmpty()) {
                sb.append("(no messages)\n");
            } else {
                for (ModemClient.SmsMessage m : messages) {
                    // A null sender or timestamp prints as blank, so the columns stay in place.
                    sb.append("#").append(m.index).append("   ")
                            .append(m.sender != null ? m.sender : "").append("   ")
                            .append(m.timestamp != null ? m.timestamp : "").append("   [")
                            .append(m.status).append("]\n")
                            .append(m.body).append("\n\n");
                }
            }
            inboxArea.setText(sb.toString());
            // After the text is replaced, the caret returns to the start so the view scrolls to
            // the first message.
            inboxArea.setCaretPosition(0);
        });
    }
}
