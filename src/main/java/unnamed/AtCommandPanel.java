/*
 * Provides a Swing panel for picking or typing an AT command, sending it through the
 * ModemController, and reading the replies in a scrolling log. The group combo filters which
 * commands the command combo lists. Choosing a command only copies its text into the editable
 * field; sending happens only through the Send button or Enter. The updatingCombo flag is shared
 * between populateCommands and the command combo's listener. Replies come back through the
 * callback handed to sendAt and are written out with appendOutput.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AtCommandPanel extends JPanel {

    private final ModemController owner;
    private final JTextField commandField = new JTextField();
    private final JTextArea outputArea = new JTextArea();
    private final JComboBox<String> groupCombo = new JComboBox<>();
    private final JComboBox<AtCommands.Command> commandCombo = new JComboBox<>();
    private boolean updatingCombo = false;   // suppress auto-type while repopulating the list

    public AtCommandPanel(ModemController controller) {
        super(new BorderLayout(8, 8));
        this.owner = controller;
        setBorder(BorderFactory.createEmptyBorder(10, 12, 12, 12));

        outputArea.setEditable(false);
        outputArea.setFont(UiStyles.monospaceFont(13f));
        outputArea.setLineWrap(false);

        // ---- group + command picker (auto-types into the field; doesn't send) ----
        groupCombo.addItem("All");
        // "All" is added before the real groups so it is the first entry and the initial
        // selection, matching the populateCommands("All") call below.
        for (String g : AtCommands.getGroups()) groupCombo.addItem(g);
        commandCombo.setRenderer(new CommandRenderer());
        commandCombo.setMaximumRowCount(20);
        // The width is fixed at 640 and the default height is kept, so the long "command —
        // description" rows from CommandRenderer have room.
        commandCombo.setPreferredSize(new Dimension(640, commandCombo.getPreferredSize().height));
        populateCommands("All");
        // Every group change rebuilds the command list; the cast holds because the group combo
        // only ever receives strings.
        groupCombo.addActionListener(e -> populateCommands((String) groupCombo.getSelectedItem()));
        commandCombo.addActionListener(e -> {
            if (updatingCombo) return;
            Object sel = commandCombo.getSelectedItem();
            // Only Command items fill the field. The caret goes to the end so the user can edit a
            // value placeholder or append to it before sending.
            if (sel instanceof AtCommands.Command c) {
                commandField.setText(c.getCmd());
                commandField.requestFocusInWindow();
                commandField.setCaretPosition(commandField.getText().length());
            }
        });

        JPanel pickerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
        pickerRow.setOpaque(false);
        pickerRow.add(new JLabel("AT commands:"));
        pickerRow.add(groupCombo);
        pickerRow.add(commandCombo);

        // ---- free-text command line ----
        JPanel inputRow = new JPanel(new BorderLayout(8, 0));
        inputRow.setOpaque(false);
        commandField.setFont(UiStyles.monospaceFont(13f));
        JButton sendBtn = new JButton("Send");
        JButton clearBtn = new JButton("Clear");
        JPanel btns = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        btns.setOpaque(false);
        btns.add(sendBtn);
        btns.add(clearBtn);

        inputRow.add(new JLabel("AT> "), BorderLayout.WEST);
        inputRow.add(commandField, BorderLayout.CENTER);
        inputRow.add(btns, BorderLayout.EAST);

        // The input is trimmed and blank input is ignored. The command is echoed with a ">> "
        // prefix, and the field text is selected so the next keystrokes replace it. Each reply has
        // its carriage returns removed, is trimmed and gets a blank line after it; for example
        // "\r\nOK\r\n" becomes "OK\n\n".
        Runnable send = () -> {
            String cmd = commandField.getText().trim();
            if (cmd.isEmpty()) return;
            appendOutput(">> " + cmd + "\n");
            commandField.selectAll();
            controller.sendAt(cmd, resp -> appendOutput(resp.replace("\r", "").trim() + "\n\n"));
        };
        sendBtn.addActionListener(e -> send.run());
        // Pressing Enter in the field takes the same path as the Send button.
        commandField.addActionListener(e -> send.run());
        clearBtn.addActionListener(e -> outputArea.setText(""));

        JPanel north = new JPanel(new BorderLayout(0, 4));
        north.setOpaque(false);
        north.add(pickerRow, BorderLayout.NORTH);
        north.add(inputRow, BorderLayout.SOUTH);

        JLabel hint = UiStyles.mutedLabel(
                "Pick a command above to auto-type it (edit any <value>, then Send), or type your own. "
                + "Set/reset commands change the module — read the description first.");
        hint.setBorder(BorderFactory.createEmptyBorder(2, 4, 6, 4));

        add(north, BorderLayout.NORTH);
        add(new JScrollPane(outputArea), BorderLayout.CENTER);
        add(hint, BorderLayout.SOUTH);
    }

    private void populateCommands(String group) {
        // removeAllItems and addItem can fire action events on commandCombo. Without the flag,
        // rebuilding the list would overwrite the field with the first command of the new group.
        updatingCombo = true;
        commandCombo.removeAllItems();
        for (AtCommands.Command c : AtCommands.getCommandsInGroup(group)) commandCombo.addItem(c);
        updatingCombo = false;
    }

    public void appendOutput(String text) {
        outputArea.append(text);
        // Moving the caret to the end makes the enclosing scroll pane follow the newest output.
        outputArea.setCaretPosition(outputArea.getDocument().getLength());
    }

    /** Renders "command   —   description" for the command dropdown. */
    private static class CommandRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // The super call keeps the list's selection colours and focus look; only Command
            // values get the combined text, and other values keep the default rendering.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof AtCommands.Command c) {
                setText(c.getCmd() + "      —      " + c.getDesc());
            }
            return this;
        }
    }
}
