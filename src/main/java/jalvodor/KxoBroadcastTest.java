/*
 * Listens on a multicast group for beacon datagrams, decodes each one into its source, slot, frame
 * IP and sequence number, and posts one line per beacon to the main window. run loops until the
 * static stopThread flag becomes true, and the one-second receive timeout lets it recheck the flag
 * even when no beacons arrive. Because the flag is static, setting it stops every running
 * listener, and it must be false when run starts or the loop is skipped entirely.
 */
package jalvodor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/*
 * This class tests for the reception of KXO beacon broadcasts
 */
public class KxoBroadcastTest implements Runnable {
	private MulticastSocket socket;
	/**
	 * Bounds how long a stop request can wait: at most about one second before the flag is seen.
	 */
	private int timeout = 1000;
	private InetAddress group;
	private DatagramPacket packet;
	private String sourceAddress;
	/**
	 * A single buffer reused for every receive; getData in analyzePacket returns the same array.
	 */
	private byte[] data = new byte[256];
	private MainWindow mw;
	/**
	 * Shared by all instances; setting it to true ends each listener's loop once its current
	 * receive returns.
	 */
	public static boolean stopThread = false;
	private NetworkInterface inter;

	public KxoBroadcastTest(MainWindow window) {
		mw = window;
		try {
			group = InetAddress.getByName("230.8.8.8");
			socket = new MulticastSocket(7572);
			socket.setSoTimeout(timeout);
			socket.joinGroup(group);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public KxoBroadcastTest(MainWindow window, NetworkInterface inter) {
		mw = window;
		this.inter = inter;
		try {
			group = InetAddress.getByName("230.8.8.8");
			socket = new MulticastSocket(7572);
			socket.setNetworkInterface(inter);
			socket.setSoTimeout(timeout);
			socket.joinGroup(group);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private String analyzePacket(DatagramPacket p) {
		String reply;
		sourceAddress = p.getAddress().toString().substring(1);
		data = p.getData();
		// Layout read below: byte 0 version, 1-4 text, 5 flag, 6-9 and 10-13 IPv4 addresses, 14
		// reserved, 15 slot, 16-19 big-endian sequence number.
		int protocolVersion = data[0];
		String magicString = new String(data, 1, 4);
		if (data[5] == 1) {
			reply = "yes";
		} else {
			reply = "no";
		}
		String frameRefID = "";
		byte[] byteAddress = Arrays
				.copyOfRange(data, 6, 10);
		try {
			InetAddress frameAddress = InetAddress.getByAddress(byteAddress);
			frameRefID = frameAddress.toString().substring(1);
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
		String kxoIP = "";
		byte[] byteKxo = Arrays.copyOfRange(
				data, 10, 14);
		try {
			InetAddress kxoAddress = InetAddress.getByAddress(byteKxo);
			kxoIP = kxoAddress.toString().substring(1);
		} catch (UnknownHostException ex) {
			ex.printStackTrace();
		}
		int reserved = data[14];
		// Java bytes are signed, so a slot byte above 127 is read as a negative number.
		int kxoSlot = data[15];
		long sequenceNumber = KxoBroadcastTest.unsignedIntToLong(Arrays
				.copyOfRange(data, 16, 20));
		String packetData = "Received KXO beacon from: " + sourceAddress
				+ ",  KX slot: " + kxoSlot + ",  Frame IP: " + frameRefID
				+ ",  Sequence#: " + sequenceNumber + "\n";
		return packetData;
	}
	
	// Helper method to convert unsigned int to a long number
	public static final long unsignedIntToLong(byte[] b) 
	{
	    // Builds a big-endian 32-bit value in a long so it stays positive up to 4294967295; for
	    // example {0, 0, 1, 0} gives 256.
	    long l = 0;
	    l |= b[0] & 0xFF;
	    l <<= 8;
	    l |= b[1] & 0xFF;
	    l <<= 8;
	    l |= b[2] & 0xFF;
	    l <<= 8;
	    l |= b[3] & 0xFF;
	    return l;
	}
	
	// Start up the listening thread
	public void run() {
		while (stopThread == false) {
			try {
				packet = new DatagramPacket(data, data.length);
				socket.receive(packet);
			} catch (SocketTimeoutException ex) {
				// A timeout only means no beacon arrived, so the loop goes back to check the stop
				// flag.
				continue;
			} catch (IOException ex) {
				mw.setBroadcastTextPane(ex.getMessage());
			}
			mw.setBroadcastTextPane(analyzePacket(packet));
		}
		mw.setBroadcastTextPane("Stopping listening thread on:\n--"+inter.getDisplayName()+"\n");
	}
}
