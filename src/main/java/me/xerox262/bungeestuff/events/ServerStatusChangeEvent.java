package me.xerox262.bungeestuff.events;

import me.xerox262.bungeestuff.utils.Server;

import net.md_5.bungee.api.plugin.Event;

/**
 * Fired by Server.update only when the online flag flips; isOnline gives the new state.
 */
public class ServerStatusChangeEvent extends Event {
	private boolean to;
	private Server server;

	public boolean isOnline() {
		return this.to;
	}

	public Server getServer() {
		return this.server;
	}

	public ServerStatusChangeEvent(boolean to, Server server) {
		this.server = server;
		this.to = to;
	}
}
