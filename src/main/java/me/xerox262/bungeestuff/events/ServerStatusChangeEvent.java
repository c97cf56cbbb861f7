/*
 * Event posted by Server.update whenever a ping changes a server between online and offline,
 * carrying the new status and the server itself.
 */
package me.xerox262.bungeestuff.events;

import me.xerox262.bungeestuff.utils.Server;

import net.md_5.bungee.api.plugin.Event;

public class ServerStatusChangeEvent extends Event {
	private boolean online;
	private Server server;

	public boolean isOnline() {
		return this.online;
	}

	public Server getServer() {
		return this.server;
	}

	public ServerStatusChangeEvent(boolean online, Server server) {
		this.server = server;
		this.online = online;
	}
}
