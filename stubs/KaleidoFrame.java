/*
 * A stand-in for a Kaleido-X frame and its KXO card, which this machine lacks; it is not the device.
 * It plays them on this machine only, until stopped:
 * - accepts and closes each TCP connection to ADDRESS on every port of jalvodor.KxPorts;
 * - answers each room discovery query on 230.8.8.9:5120 (interface lo) with its ROOMs;
 * - sends a KXO beacon to 230.8.8.8:7572 (interface lo) every second.
 * Started after the build with: java -cp target/classes stubs/KaleidoFrame.java ADDRESS ROOM...
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jalvodor.KxPorts;

public class KaleidoFrame {
	private static final byte[] QUERY_COMMAND = {0x03, 0x01, 0x00, 0x03, 0x20, 0x01, 0x10};

	public static void main(String[] args) throws Exception {
		InetAddress address = InetAddress.getByName(args[0]);
		NetworkInterface lo = NetworkInterface.getByName("lo");

		// The frame's ports: accept each connection and close it
		for (KxPorts p : KxPorts.values()) {
			ServerSocket server = new ServerSocket(p.getPort(), 50, address);
			new Thread(() -> {
				while (true) {
					try {
						server.accept().close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		}

		// Room discovery: the query's first two bytes, the byte count, 0x21 0x01, then 20 bytes a room
		ByteBuffer response = ByteBuffer.allocate(6 + 20 * (args.length - 1));
		response.put(QUERY_COMMAND, 0, 2).putShort((short) (response.capacity() - 2)).put((byte) 0x21).put((byte) 0x01);
		for (int i = 1; i < args.length; i++) {
			response.put(address.getAddress()).put(Arrays.copyOf(args[i].getBytes("UTF8"), 16));
		}
		InetAddress roomGroup = InetAddress.getByName("230.8.8.9");
		MulticastSocket discovery = new MulticastSocket(KxPorts.ROOM_DISCOVERY.getPort());
		discovery.setNetworkInterface(lo);
		discovery.joinGroup(new InetSocketAddress(roomGroup, KxPorts.ROOM_DISCOVERY.getPort()), lo);
		new Thread(() -> {
			while (true) {
				try {
					DatagramPacket query = new DatagramPacket(new byte[256], 256);
					discovery.receive(query);
					if (Arrays.equals(query.getData(), 0, query.getLength(), QUERY_COMMAND, 0, QUERY_COMMAND.length)) {
						discovery.send(new DatagramPacket(response.array(), response.capacity(), roomGroup, KxPorts.ROOM_DISCOVERY.getPort()));
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}).start();

		// KXO beacons: version, magic, flag, frame IP, KXO IP, reserved, slot, sequence number
		InetAddress beaconGroup = InetAddress.getByName("230.8.8.8");
		MulticastSocket beacons = new MulticastSocket();
		beacons.setNetworkInterface(lo);
		for (int sequence = 0; ; sequence++) {
			ByteBuffer beacon = ByteBuffer.allocate(20).put((byte) 1).put("KXOB".getBytes()).put((byte) 1);
			beacon.put(address.getAddress()).put(address.getAddress()).put((byte) 0).put((byte) 1).putInt(sequence);
			beacons.send(new DatagramPacket(beacon.array(), 20, beaconGroup, 7572));
			Thread.sleep(1000);
		}
	}
}
