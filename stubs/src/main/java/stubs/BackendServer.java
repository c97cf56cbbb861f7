/*
 * Stand-in for a backend game server of the proxy. It answers the legacy server-list ping (0xFE)
 * as a pre-1.4 server does: the byte 0xFF, the reply's length in characters as a big-endian short,
 * then the reply "MOTD§ONLINE§MAX" in UTF-16BE; then it closes the connection.
 */
package stubs;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class BackendServer {

	private final ServerSocket socket = new ServerSocket();

	/**
	 * Listens on the port of the loopback address and answers each ping with the reply.
	 */
	public BackendServer(int port, String reply) throws IOException {
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					if (client.getInputStream().read() == 0xFE) {
						DataOutputStream out = new DataOutputStream(client.getOutputStream());
						out.write(0xFF);
						out.writeShort(reply.length());
						out.writeChars(reply);
					}
				} catch (IOException e) {
					// Stopped, or the client went away
				}
			}
		}).start();
	}

	public void stop() throws IOException {
		socket.close();
	}

	/**
	 * Arguments: port, MOTD, online count and maximum.
	 */
	public static void main(String[] args) throws IOException {
		new BackendServer(Integer.parseInt(args[0]), args[1] + "\u00a7" + args[2] + "\u00a7" + args[3]);
	}
}
