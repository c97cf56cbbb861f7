/*
 * Pings every tracked server once per run, then schedules itself again with the "Ping delay"
 * setting, so one instance keeps the cached statuses refreshing indefinitely.
 */
package me.xerox262.bungeestuff;

import java.util.concurrent.TimeUnit;

import me.xerox262.bungeestuff.utils.Server;

import net.md_5.bungee.BungeeCord;

public class ServerUpdater implements Runnable {

	private Core plugin;

	public ServerUpdater(Core plugin) {
		this.plugin = plugin;
	}

	@Override
	public void run() {
		for (Server server : plugin.getServers()) {
			server.update();
		}
		// Reschedules itself for the next round of pings
		BungeeCord.getInstance().getScheduler().schedule(plugin, this, plugin.getConfig().getLong("Ping delay"),
				TimeUnit.MILLISECONDS);
	}
}
