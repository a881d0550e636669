/*
 * Tries a TCP connection to every port in KxPorts on one address, allowing 250 ms for each. For
 * every port it reports a "connected" or "failed" line to the main window along with a style tag,
 * then finishes with a completion line. An empty address ends run before any attempt, and an
 * unresolvable address aborts the loop partway. main runs one test in a new thread against the
 * first command-line argument.
 */
package jalvodor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class PortTest implements Runnable{
	private MainWindow mw;
	private String frameIP = "";
	private InetAddress address;
	
	public PortTest(MainWindow window, String ip) {
		mw = window;
		frameIP = ip;
	}
	
	public PortTest(String ip) {
		frameIP = ip;
	}
	
	public void run() {
		
		if (frameIP.equals("")) {
			mw.setPortTestTextPane("Please enter an ip address and try again.\n", "error");
			return;
		}
		for (KxPorts p : KxPorts.values()) {
			int port = p.getPort();
			String use = p.getUse();
			boolean failedToConnect = false;
			// Each port gets a new socket, which is closed only after a successful connect.
			Socket s = new Socket();
			try {
				// A literal IP address resolves without a lookup, while a host name is looked up
				// again for every port.
				address = InetAddress.getByName(frameIP);
				InetSocketAddress socketAddress = new InetSocketAddress(address, port);
				// A silent port throws SocketTimeoutException after 250 ms, and a refused
				// connection throws another IOException; both produce the same failure line.
				s.connect(socketAddress, 250);
			} catch (UnknownHostException ex) {
				mw.setPortTestTextPane(frameIP+" is an invalid IP address.\n", "error");
				return;
			} catch (SocketTimeoutException ex) {
				failedToConnect = true;
				mw.setPortTestTextPane("Failed to connect to: "+frameIP+":"+port+"  ("+use+")\n", "error");
			} catch (IOException ex) {
				failedToConnect = true;
				mw.setPortTestTextPane("Failed to connect to: "+frameIP+":"+port+"  ("+use+")\n", "error");
			}
			
			if (failedToConnect == false) {
			mw.setPortTestTextPane("Connected to: "+frameIP+":"+port+"  ("+use+")\n", "ok");
			try {
				s.close();
			} catch (IOException ex) {
				mw.setPortTestTextPane("IOException occurred while trying to close socket.\n", "error");
			}
			}
		}
		mw.setPortTestTextPane("Test complete!\n", "regular");
		return;
	}
	
	public static void main(String[] args){
		// With no argument, a built-in default address is tested.
		PortTest pt = new PortTest(new MainWindow(), args.length > 0 ? args[0] : "10.47.0.20");
		Thread t = new Thread(pt);
		t.start();
	}
}
