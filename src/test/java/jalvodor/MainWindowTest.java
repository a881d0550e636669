package jalvodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Each tool used from a real window against this machine: TCP on 127.0.0.x, multicast on lo
 */
public class MainWindowTest {
	private MainWindow window;
	private NetworkInterface lo;

	@Before
	public void openWindow() throws Exception {
		window = new MainWindow();
		// "lo" is the loopback name on Linux. Where no interface has that name, this is null.
		lo = NetworkInterface.getByName("lo");
	}

	@After
	public void closeWindow() {
		window.dispose();
	}

	// Wait up to ten seconds for the pane to hold the text, and return all it holds
	private static String waitFor(JTextPane pane, String text) throws InterruptedException {
		// 100 tries of 100 ms make the ten seconds. On timeout the text is still returned, so the
		// assertion shows what did arrive.
		for (int i = 0; i < 100 && !pane.getText().contains(text); i++) {
			Thread.sleep(100);
		}
		return pane.getText();
	}

	// Send a datagram to a multicast group on lo
	private void send(byte[] data, String group, int port) throws Exception {
		try (MulticastSocket socket = new MulticastSocket()) {
			socket.setNetworkInterface(lo);
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
		}
	}

	@Test
	public void mainOpensThreeTools() {
		MainWindow.main(new String[0]);
		Frame[] frames = Frame.getFrames();
		// main keeps no reference to its window, so the window is taken as the last entry of
		// Frame.getFrames.
		MainWindow opened = (MainWindow) frames[frames.length - 1];
		assertTrue(opened.isShowing());
		assertEquals(3, ((JTabbedPane) opened.getContentPane().getComponent(0)).getTabCount());
		opened.dispose();
	}

	@Test
	public void portTestConnectsToEveryPort() throws Exception {
		List<ServerSocket> servers = new ArrayList<ServerSocket>();
		for (KxPorts p : KxPorts.values()) {
			servers.add(new ServerSocket(p.getPort(), 50, InetAddress.getByName("127.0.0.2")));
		}
		window.ipField.setText("127.0.0.2");
		window.portTestButton.doClick();
		String text = waitFor(window.portTestTextPane, "Test complete!");
		for (ServerSocket server : servers) {
			server.close();
			// getLocalPort still gives the bound port after close.
			assertTrue(text.contains("Connected to: 127.0.0.2:" + server.getLocalPort() + "  ("));
		}
		// There is one line per port plus "Test complete!". split drops the empty string after the
		// final newline.
		assertEquals(KxPorts.values().length + 1, text.split("\n").length);
	}

	@Test
	public void portTestRejectsMissingOrUnknownAddress() throws Exception {
		window.portTestButton.doClick();
		assertTrue(waitFor(window.portTestTextPane, "Please").contains("Please enter an ip address"));
		window.ipField.setText("no.such.host.invalid");
		window.portTestButton.doClick();
		// Names ending in .invalid never resolve.
		assertTrue(waitFor(window.portTestTextPane, "invalid").contains("no.such.host.invalid is an invalid IP address"));
	}

	@Test
	public void portTestMainReportsEachClosedPort() throws Exception {
		PortTest.main(new String[] {"127.0.0.3"});
		Frame[] frames = Frame.getFrames();
		MainWindow opened = (MainWindow) frames[frames.length - 1];
		String text = waitFor(opened.portTestTextPane, "Test complete!");
		opened.dispose();
		for (KxPorts p : KxPorts.values()) {
			assertTrue(text.contains("Failed to connect to: 127.0.0.3:" + p.getPort() + "  (" + p.getUse() + ")\n"));
		}
		assertTrue(text.endsWith("Test complete!\n"));
	}

	@Test
	public void beaconTestShowsEachBeaconUntilStopped() throws Exception {
		window.broadcastInterfaces.setSelectedItem(lo);
		window.startButton.doClick();
		// version, magic, flag, frame IP, KXO IP, reserved, slot, sequence number
		send(new byte[] {1, 'K', 'X', 'O', 'B', 1, 127, 0, 0, 5, 127, 0, 0, 6, 0, 3, 1, 2, 3, 4}, "230.8.8.8", 7572);
		String text = waitFor(window.broadcastTextPane, "Sequence#");
		assertEquals("Received KXO beacon from: 127.0.0.1,  KX slot: 3,  Frame IP: 127.0.0.5,  Sequence#: 16909060\n", text);
		window.stopButton.doClick();
		assertTrue(waitFor(window.broadcastTextPane, "Stopping").endsWith("Stopping listening thread on:\n--lo\n"));
	}

	@Test
	public void discoveryListsRoomsOfResponsesOnly() throws Exception {
		window.discoveryInterfaces.setSelectedItem(lo);
		window.discoveryButton.doClick();
		// The tool's own query loops back on lo first: it is no response and must list nothing
		byte[] response = new byte[46];
		byte[] header = {0x03, 0x01, 0x00, 44, 0x21, 0x01, 127, 0, 0, 5};
		System.arraycopy(header, 0, response, 0, header.length);
		System.arraycopy("Studio A".getBytes(), 0, response, 10, 8);
		System.arraycopy(new byte[] {127, 0, 0, 6, 'B'}, 0, response, 26, 5);
		send(response, "230.8.8.9", 5120);
		String text = waitFor(window.discoveryTextPane, "Room: B");
		// The zero padding of each 16-byte name does not show in the text.
		assertEquals("A response packet has been received containing:\n"
				+ "Frame IP: 127.0.0.5 Room: Studio A\nFrame IP: 127.0.0.6 Room: B\n", text);
	}
}
