/*
 * Sends a fixed query datagram to a multicast group on the room-discovery port, then gathers
 * replies for a limited time and turns each recognised reply into a list of frame IPs and room
 * names for the main window. The constructors join the group and set a receive timeout.
 * sendKxQueryPacket puts the query on the wire, and run buffers raw datagrams until a receive
 * times out or five seconds pass. Only then does run parse the buffered datagrams and close the
 * socket, so each instance serves one discovery cycle.
 */
package jalvodor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class KaleidoDiscovery implements Runnable {
	/**
	 * Static, so constructing any instance replaces the window that every instance reports to.
	 */
	private static MainWindow mw;
	private MulticastSocket socket;
	/**
	 * Receive timeout in milliseconds; two seconds with no datagram ends listening in run even
	 * inside the five-second window.
	 */
	private int timeout = 2000;
	private InetAddress group;
	
	private DatagramPacket readPacket;
	private DatagramPacket sendPacket;
	private static final byte[] QUERY_COMMAND = {0x03, 0x01, 0x00, 0x03, 0x20, 0x01, 0x10};
	
	/**
	 * Raw byte arrays of received datagrams, parsed only after listening has ended.
	 */
	private ArrayList receivedPackets = new ArrayList();
	
	private InetAddress address;
	private String printableRoomName;
	private NetworkInterface inter;
	
	public KaleidoDiscovery(MainWindow window) {
		mw = window;
		try {
			group = InetAddress.getByName("230.8.8.9");
			socket = new MulticastSocket(KxPorts.ROOM_DISCOVERY.getPort());
			socket.setSoTimeout(timeout);
			socket.joinGroup(group);			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public KaleidoDiscovery(MainWindow window, NetworkInterface inter) {
		mw = window;
		this.inter = inter;
		try {
			group = InetAddress.getByName("230.8.8.9");
			socket = new MulticastSocket(KxPorts.ROOM_DISCOVERY.getPort());
			// Set before joinGroup so that both the group join and outgoing datagrams use the
			// chosen interface.
			socket.setNetworkInterface(inter);
			socket.setSoTimeout(timeout);
			socket.joinGroup(group);			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void sendKxQueryPacket() {
		try {
			// The socket is a member of the group it sends to, so it may receive its own query;
			// processPacket drops that echo because the query's byte 4 is 0x20, not 0x21.
			sendPacket = new DatagramPacket(QUERY_COMMAND, QUERY_COMMAND.length, group, KxPorts.ROOM_DISCOVERY.getPort());
			socket.send(sendPacket);
		} catch (SocketException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	// Process discovery responses
	private void processPacket(byte[] packet) {
		
		// Check for the discovery response
		if (packet[4] == 0x21 && packet[5] == 0x01) {
			
			// Get the byte count of all of the room data in the packet
			long bc = KaleidoDiscovery.unsignedShortToLong(Arrays.copyOfRange(packet, 2, 4));
			
			// Each room description is 20 bytes, so calculate room amount
			long amountRooms = (bc-4)/20;
			
			// Bytes 2-3 hold a big-endian byte count, and each room takes 20 bytes after 4 others;
			// a count of 44 gives (44-4)/20 = 2 rooms, and integer division drops any partial
			// record.
			ArrayList rooms = new ArrayList();
			
			// Loop through and calculate and print out the rooms found
			for(int j=0; j<(amountRooms*20); j+=20) {
				// Record j starts at offset 6+j with four IPv4 bytes followed by a 16-byte name,
				// so the first room spans offsets 6-25 and the second spans 26-45.
				byte[] ipAddress = Arrays.copyOfRange(packet, 6+j, 10+j);
				byte[] roomName = Arrays.copyOfRange(packet, 10+j, 26+j);
				String printableAddress = "";
				try {
					address = InetAddress.getByAddress(ipAddress);
					// An address built from raw bytes prints as "/a.b.c.d" with no host name, so
					// substring(1) removes the leading slash.
					printableAddress = address.toString().substring(1);
				} catch (UnknownHostException ex) {
					ex.printStackTrace();
				}
				
				String printableRoomName = "";
				try {
					printableRoomName = new String(roomName, 0, roomName.length, "UTF8");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				// trim strips every character up to U+0020, which removes trailing NUL or space
				// padding from the fixed-width name.
				rooms.add("Frame IP: "+printableAddress + " Room: "+printableRoomName.trim());
			}
			String printableRoomList = "A response packet has been received containing:\n";
			for (int j=0; j<rooms.size(); j++) {
				printableRoomList = printableRoomList + rooms.get(j)+"\n";
			}
			// Print the room list
			mw.setDiscoveryTextPane(printableRoomList);
			
		} else {
			return;
		}
	}
	
	// Helper method to convert unsigned short to a long number
	public static final long unsignedShortToLong(byte[] b) 
	{
	    // Masking with 0xFF stops sign extension before the bytes are combined big-endian; for
	    // example {0x01, 0x2C} gives 256 + 44 = 300.
	    long l = 0;
	    l |= b[0] & 0xFF;
	    l <<= 8;
	    l |= b[1] & 0xFF;
	    return l;
	}
	
	// Start up the listening thread
	public void run() {
		long startTime = System.currentTimeMillis();
		// The deadline is checked only between receives, so a check passing at 4.9 s followed by a
		// full 2 s timeout can stretch listening to about 6.9 s.
		while (startTime + 5000 >= System.currentTimeMillis()) {
			try {
				// A fresh 256-byte buffer on each pass keeps the arrays already stored from being
				// overwritten; longer datagrams are truncated to 256 bytes.
				readPacket = new DatagramPacket(new byte[256], 256);
				socket.receive(readPacket);
				receivedPackets.add(readPacket.getData());
			} catch (SocketTimeoutException ex) {
				// Timeout reached so stop listening
				break;
			} catch (IOException ex) {
				ex.printStackTrace();
				mw.setDiscoveryTextPane(ex.getMessage(), "error");
				break;
			}
		}
		
		for (int i=0; i<receivedPackets.size(); i++) {
			processPacket((byte[]) receivedPackets.get(i));	
		}
		// Closing here means run cannot be repeated on the same instance.
		socket.close();
	}

}
