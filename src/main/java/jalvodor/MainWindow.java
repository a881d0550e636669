/*
 * Builds a Swing window with three tabs: a port test, KXO beacons and room discovery, each a row
 * of controls above a text pane. Each tab's button starts its tool, PortTest, KxoBroadcastTest or
 * KaleidoDiscovery, on a new thread and passes it this window. The tools then report back through
 * the public set methods, which add styled text to the matching pane. Start and Stop on the beacon
 * tab share the static flag KxoBroadcastTest.stopThread.
 */
package jalvodor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/*
 * The main window: one tab for each tool, each with a pane that its tool reports into
 */
public class MainWindow extends JFrame {
	JTextField ipField = new JTextField(15);
	JButton portTestButton = new JButton("Test ports");
	JTextPane portTestTextPane = new JTextPane();
	/**
	 * Field initializers run before the constructor body, so both boxes are filled by then. If
	 * listing the interfaces throws, the box stays empty and getSelectedItem passes null to the
	 * tool.
	 */
	JComboBox<NetworkInterface> broadcastInterfaces = interfaceList();
	JButton startButton = new JButton("Start");
	JButton stopButton = new JButton("Stop");
	JTextPane broadcastTextPane = new JTextPane();
	JComboBox<NetworkInterface> discoveryInterfaces = interfaceList();
	JButton discoveryButton = new JButton("Discover rooms");
	JTextPane discoveryTextPane = new JTextPane();

	public MainWindow() {
		super("jalvodor");
		// The IP field is read at the moment of the click, and the test runs on its own thread
		// rather than the event thread.
		portTestButton.addActionListener(e -> new Thread(new PortTest(this, ipField.getText())).start());
		startButton.addActionListener(e -> {
			// Stop leaves the flag set, so it is cleared here before each new beacon thread
			// starts.
			KxoBroadcastTest.stopThread = false;
			new Thread(new KxoBroadcastTest(this, (NetworkInterface) broadcastInterfaces.getSelectedItem())).start();
		});
		stopButton.addActionListener(e -> KxoBroadcastTest.stopThread = true);
		discoveryButton.addActionListener(e -> {
			// The same discovery object runs its own thread and also sends the query from this
			// click handler.
			KaleidoDiscovery discovery = new KaleidoDiscovery(this, (NetworkInterface) discoveryInterfaces.getSelectedItem());
			new Thread(discovery).start();
			discovery.sendKxQueryPacket();
		});

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Port test", tab(portTestTextPane, new JLabel("Frame IP:"), ipField, portTestButton));
		tabs.addTab("KXO beacons", tab(broadcastTextPane, broadcastInterfaces, startButton, stopButton));
		tabs.addTab("Room discovery", tab(discoveryTextPane, discoveryInterfaces, discoveryButton));
		add(tabs);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(700, 450);
		setVisible(true);
	}

	public static void main(String[] args) {
		new MainWindow();
	}

	// A tab with its controls in a row above its text pane
	private JPanel tab(JTextPane pane, JComponent... controls) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
		for (JComponent control : controls) {
			row.add(control);
		}
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(row, BorderLayout.NORTH);
		panel.add(new JScrollPane(pane), BorderLayout.CENTER);
		return panel;
	}

	// A list of this machine's network interfaces
	private JComboBox<NetworkInterface> interfaceList() {
		JComboBox<NetworkInterface> list = new JComboBox<NetworkInterface>();
		try {
			for (NetworkInterface inter : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				list.addItem(inter);
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return list;
	}

	// Add the text at the end of the pane: "ok" in green, "error" in red, anything else plain
	private void append(JTextPane pane, String text, String style) {
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		// A null style would throw here; "regular" or any other string leaves the attributes
		// empty, which gives the pane's default colour.
		if (style.equals("ok")) {
			StyleConstants.setForeground(attributes, new Color(0, 128, 0));
		} else if (style.equals("error")) {
			StyleConstants.setForeground(attributes, Color.RED);
		}
		try {
			// The offset is the document's current length, read on each call, so the set methods
			// add to the pane rather than replace its text.
			pane.getDocument().insertString(pane.getDocument().getLength(), text, attributes);
		} catch (BadLocationException ex) {
			ex.printStackTrace();
		}
	}

	public void setPortTestTextPane(String text, String style) {
		append(portTestTextPane, text, style);
	}

	/**
	 * Beacon output is always plain, because "regular" matches neither colour.
	 */
	public void setBroadcastTextPane(String text) {
		append(broadcastTextPane, text, "regular");
	}

	public void setDiscoveryTextPane(String text) {
		append(discoveryTextPane, text, "regular");
	}

	public void setDiscoveryTextPane(String text, String style) {
		append(discoveryTextPane, text, style);
	}
}
