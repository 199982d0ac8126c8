/*
 * Builds a two-card Swing panel whose upper card drives the module's data path through
 * ModemController (status readback, DHCP range, RJ45 enable, USB restore) and whose lower card
 * sets a static IP or DHCP on a PC Ethernet adapter through NetAdapters. Every module or adapter
 * change except Set DHCP first needs OK in a warning dialog. Adapter listing and adapter changes
 * run on short-lived named threads, and combo updates are posted back to the Swing event thread
 * with invokeLater. Picking a preset only fills the IP, mask and gateway fields; nothing reaches
 * the adapter until Apply static IP.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Module Ethernet configuration: RJ45/USB data path on the module side and static IP
 * assignment on the Windows-side Ethernet adapter.
 */
public class ModuleRj45Panel extends JPanel {
	private final ModemController modem;

	/**
	 * Shared by the whole upper card: it holds the cleaned status readback and the progress line
	 * each mode button writes after sending its command.
	 */
	private final JTextArea statusArea = new JTextArea(11, 72);
	/**
	 * These three DHCP fields feed both applyLanRange and enableRj45Mode, always trimmed;
	 * gatewayField is the module's LAN gateway and is separate from ethGatewayField, which goes to
	 * the PC adapter.
	 */
	private final JTextField dhcpStartField = new JTextField("192.168.225.20", 13);
	private final JTextField dhcpEndField = new JTextField("192.168.225.170", 13);
	private final JTextField gatewayField = new JTextField("192.168.225.1", 13);
	/**
	 * Order matters: enableRj45Mode treats index 1 as passthrough and any other index as NAT/DHCP.
	 */
	private final JComboBox<String> rj45ModeCombo = new JComboBox<>(new String[]{
			"NAT/DHCP private LAN",
			"IP passthrough to Ethernet client"
	});

	private final JComboBox<NetAdapters.AdapterEntry> adapterCombo = new JComboBox<>();
	/**
	 * presetLabels is static, so it is already set when this instance field runs even though it is
	 * declared further down.
	 */
	private final JComboBox<String> presetCombo = new JComboBox<>(presetLabels);
	private final JTextField ipField = new JTextField(14);
	private final JTextField maskField = new JTextField(14);
	private final JTextField ethGatewayField = new JTextField(14);

	// Preset labels; the last entry is "Custom" and leaves the fields untouched.
	private static final String[] presetLabels = {
			"DHCP from module",
			"192.168.225.100 -> gw 192.168.225.1  (Quectel)",
			"192.168.1.100   -> gw 192.168.1.1",
			"192.168.0.100   -> gw 192.168.0.1",
			"192.168.8.100   -> gw 192.168.8.1",
			"10.0.0.100      -> gw 10.0.0.1",
			"Custom"
	};
	// {ip, mask, gw} per preset; the DHCP and Custom rows are empty.
	private static final String[][] presetValues = {
			{"", "", ""},
			{"192.168.225.100", "255.255.255.0", "192.168.225.1"},
			{"192.168.1.100", "255.255.255.0", "192.168.1.1"},
			{"192.168.0.100", "255.255.255.0", "192.168.0.1"},
			{"192.168.8.100", "255.255.255.0", "192.168.8.1"},
			{"10.0.0.100", "255.255.255.0", "10.0.0.1"},
			{"", "", ""}
	};

	/**
	 * Builds both cards before the final calls, so the preset listener is registered before the
	 * selection is set and the adapter combo exists before enumeration fills it.
	 */
	public ModuleRj45Panel(ModemController modem) {
		super(new BorderLayout(12, 12));
		this.modem = modem;
		setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

		JPanel controls = new JPanel();
		controls.setOpaque(false);
		controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
		controls.add(createModeSection());
		controls.add(Box.createVerticalStrut(12));
		controls.add(createAdapterSection());

		JLabel note = new JLabel("<html>RJ45 mode reboots the module and changes the data path. "
				+ "Use Restore USB mode to bring back the Windows Cellular adapter.</html>");
		note.setForeground(UiStyles.mutedTextColor());

		add(controls, BorderLayout.NORTH);
		add(note, BorderLayout.SOUTH);

		// Returns at once; the adapter combo stays empty until the background listing posts its
		// results.
		refreshAdapters();
		presetCombo.setSelectedIndex(0);
		// Called directly so the fields match preset 0 (all empty, meaning DHCP) whether or not
		// setSelectedIndex fired the listener.
		applyPreset();
	}

	private JComponent createModeSection() {
		JButton refresh = new JButton("Refresh status");
		JButton apply = new JButton("Apply LAN range");
		JButton enableRj45 = new JButton("Enable RJ45 mode");
		JButton restoreUsb = new JButton("Restore USB mode");
		refresh.addActionListener(e -> refreshStatus());
		apply.addActionListener(e -> applyLanRange());
		enableRj45.addActionListener(e -> enableRj45Mode());
		restoreUsb.addActionListener(e -> restoreUsbMode());

		JPanel lan = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		lan.setOpaque(false);
		lan.add(new JLabel("DHCP start:"));
		lan.add(dhcpStartField);
		lan.add(new JLabel("end:"));
		lan.add(dhcpEndField);
		lan.add(new JLabel("gateway:"));
		lan.add(gatewayField);

		JPanel mode = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		mode.setOpaque(false);
		mode.add(new JLabel("RJ45 mode:"));
		mode.add(rj45ModeCombo);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		buttons.setOpaque(false);
		buttons.add(refresh);
		buttons.add(apply);
		buttons.add(enableRj45);
		buttons.add(restoreUsb);

		JTextArea explanation = new JTextArea("The RM520 exposes one data network path at a time: "
				+ "USB data or PCIe/RJ45 data. USB AT control can remain available in RJ45 mode, "
				+ "but the Windows Cellular USB internet adapter disconnects while RJ45 mode is active. "
				+ "To feed both this PC and a router at the same time, keep USB mode and share the PC's "
				+ "Cellular connection through this PC's Ethernet port.");
		explanation.setEditable(false);
		explanation.setOpaque(false);
		explanation.setLineWrap(true);
		explanation.setWrapStyleWord(true);
		explanation.setForeground(UiStyles.mutedTextColor());

		statusArea.setEditable(false);
		// Monospace with no wrapping keeps multi-line module responses in their own columns; the
		// scroll pane handles long lines.
		statusArea.setFont(UiStyles.monospaceFont(12f));
		statusArea.setLineWrap(false);
		statusArea.setText("Connect to the modem, then refresh status.");

		JPanel inner = new JPanel(new BorderLayout(8, 8));
		inner.setOpaque(false);
		JPanel fields = new JPanel();
		fields.setOpaque(false);
		fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
		fields.add(lan);
		fields.add(mode);
		fields.add(buttons);
		fields.add(explanation);
		inner.add(fields, BorderLayout.NORTH);
		inner.add(new JScrollPane(statusArea), BorderLayout.CENTER);

		return UiStyles.card("Module RJ45 Mode", inner);
	}

	private JComponent createAdapterSection() {
		JButton refresh = new JButton("Refresh adapters");
		refresh.addActionListener(e -> refreshAdapters());
		JPanel adapterRow = labeledRow("Wired adapter:", adapterCombo);
		adapterCombo.setPreferredSize(new Dimension(320, 26));
		adapterRow.add(refresh);

		// Each selection rewrites the three fields, so typed values are lost when any preset other
		// than Custom is chosen.
		presetCombo.addActionListener(e -> applyPreset());
		JPanel presetRow = labeledRow("Preset:", presetCombo);

		JPanel ipRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		ipRow.setOpaque(false);
		ipRow.add(new JLabel("IP:"));
		ipRow.add(ipField);
		ipRow.add(new JLabel("Mask:"));
		ipRow.add(maskField);
		ipRow.add(new JLabel("Gateway:"));
		ipRow.add(ethGatewayField);

		JButton apply = new JButton("Apply static IP");
		apply.addActionListener(e -> applyStaticIp());
		JButton dhcp = new JButton("Set DHCP");
		dhcp.addActionListener(e -> setDhcp());
		JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		actions.setOpaque(false);
		actions.add(apply);
		actions.add(dhcp);

		JPanel inner = new JPanel();
		inner.setOpaque(false);
		inner.setLayout(new BoxLayout(inner, BoxLayout.Y_AXIS));
		inner.add(adapterRow);
		inner.add(presetRow);
		inner.add(ipRow);
		inner.add(actions);

		return UiStyles.card("PC Ethernet Adapter", inner);
	}

	private JPanel labeledRow(String label, JComponent editor) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		row.setOpaque(false);
		row.add(new JLabel(label));
		row.add(editor);
		return row;
	}

	/**
	 * The placeholder shows until the callback replaces it with the cleaned response.
	 */
	private void refreshStatus() {
		statusArea.setText("Reading module RJ45 status...");
		modem.moduleRj45Status(response -> statusArea.setText(cleanResponse(response)));
	}

	/**
	 * Values go to the module trimmed but otherwise unchecked; Cancel or closing the dialog
	 * returns without sending anything.
	 */
	private void applyLanRange() {
		String start = dhcpStartField.getText().trim();
		String end = dhcpEndField.getText().trim();
		String gateway = gatewayField.getText().trim();
		int choice = JOptionPane.showConfirmDialog(this,
				"Apply module DHCP range?\n\nStart: " + start
				+ "\nEnd: " + end
				+ "\nGateway: " + gateway,
				"Apply Module LAN",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return;
		}
		modem.setModuleLan(start, end, gateway);
		statusArea.setText("Applying module LAN range...");
	}

	private void enableRj45Mode() {
		int choice = JOptionPane.showConfirmDialog(this,
				"Enable the module RJ45 data path now?\n\n"
				+ "Mode: " + rj45ModeCombo.getSelectedItem() + "\n"
				+ "This reboots the module and disconnects the Windows Cellular adapter until USB mode is restored.",
				"Enable RJ45 Mode",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return;
		}
		// The DHCP range is sent along with the mode; the final flag is true only for "IP
		// passthrough to Ethernet client".
		modem.enableModuleEthernet(
				dhcpStartField.getText().trim(),
				dhcpEndField.getText().trim(),
				gatewayField.getText().trim(),
				rj45ModeCombo.getSelectedIndex() == 1);
		statusArea.setText("Enabling RJ45 mode and rebooting module...");
	}

	private void restoreUsbMode() {
		int choice = JOptionPane.showConfirmDialog(this,
				"Restore USB data mode now?\n\nThis reboots the module and brings back the Windows Cellular adapter.",
				"Restore USB Mode",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return;
		}
		modem.restoreUsbData();
		statusArea.setText("Restoring USB mode and rebooting module...");
	}

	private void applyPreset() {
		int index = presetCombo.getSelectedIndex();
		if (index < 0 || index >= presetValues.length - 1) {
			return;
		}
		ipField.setText(presetValues[index][0]);
		maskField.setText(presetValues[index][1]);
		ethGatewayField.setText(presetValues[index][2]);
	}

	/**
	 * Listing runs on the eth-enum thread so the UI is not blocked; the combo is cleared and
	 * refilled on the event thread, so the previous selection is not kept.
	 */
	private void refreshAdapters() {
		new Thread(() -> {
			List<NetAdapters.AdapterEntry> list = NetAdapters.listAdapters();
			SwingUtilities.invokeLater(() -> {
				adapterCombo.removeAllItems();
				for (NetAdapters.AdapterEntry a : list) {
					adapterCombo.addItem(a);
				}
			});
		}, "eth-enum").start();
	}

	/**
	 * IP and mask are required and the gateway is optional; with no adapter or an empty field, the
	 * problem is logged through the modem and no dialog appears.
	 */
	private void applyStaticIp() {
		NetAdapters.AdapterEntry adapter = (NetAdapters.AdapterEntry) adapterCombo.getSelectedItem();
		if (adapter == null) {
			modem.log("Ethernet: no adapter selected.");
			return;
		}
		String ip = ipField.getText().trim();
		String mask = maskField.getText().trim();
		String gw = ethGatewayField.getText().trim();
		if (ip.isEmpty() || mask.isEmpty()) {
			modem.log("Ethernet: enter IP and mask, or choose DHCP.");
			return;
		}
		int choice = JOptionPane.showConfirmDialog(this,
				"Set " + adapter.getName() + " to static " + ip + " / " + mask
						+ (gw.isEmpty() ? "" : " / gw " + gw) + " ?\n(A Windows UAC prompt will appear.)",
				"Apply Ethernet IP", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return;
		}
		new Thread(() -> {
			try {
				// The applying message is logged only after configureStatic returns normally; any
				// exception is logged with its message instead, and the adapter list is refreshed
				// in both cases.
				NetAdapters.configureStatic(adapter.getName(), ip, mask, gw);
				modem.log("Ethernet: applying " + ip + " to " + adapter.getName() + " (approve the UAC prompt).");
			} catch (Exception ex) {
				modem.log("Ethernet apply error: " + ex.getMessage());
			}
			try {
				// Waits 2.5 s before listing again so the refreshed entries are read after the
				// change has had time to take effect; an interrupt just cuts the wait short.
				Thread.sleep(2500);
			} catch (InterruptedException ignored) {
			}
			refreshAdapters();
		}, "eth-apply").start();
	}

	/**
	 * Unlike applyStaticIp, this asks for no confirmation; it goes straight to a worker thread,
	 * then follows the same log, wait and refresh steps.
	 */
	private void setDhcp() {
		NetAdapters.AdapterEntry adapter = (NetAdapters.AdapterEntry) adapterCombo.getSelectedItem();
		if (adapter == null) {
			modem.log("Ethernet: no adapter selected.");
			return;
		}
		new Thread(() -> {
			try {
				NetAdapters.useDhcp(adapter.getName());
				modem.log("Ethernet: reverting " + adapter.getName() + " to DHCP (approve the UAC prompt).");
			} catch (Exception ex) {
				modem.log("Ethernet DHCP error: " + ex.getMessage());
			}
			try {
				Thread.sleep(2500);
			} catch (InterruptedException ignored) {
			}
			refreshAdapters();
		}, "eth-dhcp").start();
	}

	/**
	 * Null or blank input gives "(no response)"; otherwise carriage returns are removed and the
	 * ends trimmed, so "\r\nOK\r\n" becomes "OK".
	 */
	private static String cleanResponse(String response) {
		if (response == null || response.isBlank()) {
			return "(no response)";
		}
		return response.replace("\r", "").trim();
	}
}
