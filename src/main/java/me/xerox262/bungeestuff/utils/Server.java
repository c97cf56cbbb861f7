/*
 * Wraps one backend ServerInfo and caches the MOTD and player counts from its last ping. update
 * connects to the backend, sends one legacy ping byte, reads until the stream ends and splits the
 * reply into fields; any failure marks the server offline with placeholder values. When the online
 * flag changes, it posts a ServerStatusChangeEvent on whichever thread called update.
 */
package me.xerox262.bungeestuff.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import me.xerox262.bungeestuff.events.ServerStatusChangeEvent;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;

public class Server implements Comparable<Server> {

	private ServerInfo info;
	/**
	 * Starts false, so the first successful ping fires an online event while a first failed ping
	 * fires none.
	 */
	private boolean online = false;
	private String motd;
	private int playersOnline;
	private int playersTotal;

	public boolean isOnline() {
		return this.online;
	}

	public int getOnlinePlayerAmount() {
		return this.playersOnline;
	}

	public String getBukkitMOTD() {
		return this.motd;
	}

	public String getName() {
		return this.info.getName();
	}

	public String getBungeeMOTD() {
		return this.info.getMotd();
	}

	public InetSocketAddress getAddress() {
		return this.info.getAddress();
	}

	public int getTotalPlayerAmount() {
		return this.playersTotal;
	}

	public Server(ServerInfo info) {
		this.info = info;
	}

	public boolean canAccess(CommandSender sender) {
		return info.canAccess(sender);
	}

	@Override
	public int compareTo(Server server) {
		return this.getName().compareTo(server.getName());
	}

	public void update() {
		boolean oldStatus = online;
		try (Socket socket = new Socket()) {
			// A backend that never answers counts as offline after five seconds
			socket.connect(this.info.getAddress(), 5000);
			socket.setSoTimeout(5000);

			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(socket.getInputStream());

			// Legacy server list ping; the reply fields are separated by '\u00a7'
			out.write(0xFE);

			int b;
			StringBuilder str = new StringBuilder();

			// Reading continues until the backend closes the connection or the five-second read
			// timeout throws, which counts as offline.
			while ((b = in.read()) != -1) {
				if (b != 0 && b > 16 && b != 255 && b != 23 && b != 24) {
					str.append((char) b);
				}
			}

			// For example, a filtered reply of "A Server§3§20" yields MOTD "A Server", 3 online
			// and 20 total.
			String[] data = str.toString().split("\u00a7");

			this.online = true;
			this.motd = data[0];
			this.playersOnline = Integer.parseInt(data[1]);
			this.playersTotal = Integer.parseInt(data[2]);
		} catch (Exception e) {
			online = false;
			this.motd = "Server not online";
			this.playersOnline = 0;
			this.playersTotal = 0;
		}
		if (oldStatus != online) {
			ServerStatusChangeEvent event = new ServerStatusChangeEvent(online, this);
			BungeeCord.getInstance().getPluginManager().callEvent(event);
		}
	}
}
