/*
 * Keeps a name-sorted list of Server wrappers for every backend the proxy knows, pings each one at
 * startup, then hands the list to a ServerUpdater that reschedules itself. Settings come from
 * config.yml in the data folder, loaded lazily and written from the bundled resource when missing.
 * Status changes found by Server.update arrive here as ServerStatusChangeEvent and are broadcast
 * to permitted players, while ListCommand reads the same list and config.
 */
package me.xerox262.bungeestuff;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.xerox262.bungeestuff.commands.ListCommand;
import me.xerox262.bungeestuff.events.ServerStatusChangeEvent;
import me.xerox262.bungeestuff.utils.Server;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public class Core extends Plugin implements Listener {

	/**
	 * Built in onEnable and returned as-is by getServers, so ServerUpdater and ListCommand iterate
	 * these same objects.
	 */
	private List<Server> servers;
	private Configuration config;

	public List<Server> getServers() {
		return this.servers;
	}

	/**
	 * Loads on first use, so callers such as the ListCommand constructor can read settings without
	 * an earlier explicit load.
	 */
	public Configuration getConfig() {
		if (this.config == null) {
			reloadConfig();
		}
		return this.config;
	}

	public void reloadConfig() {
		File configFile = new File(this.getDataFolder(), "config.yml");
		if (!configFile.exists()) {
			this.saveDefaultConfig();
		}
		try {
			// If loading fails, the stack trace is printed and config keeps its previous value,
			// which is null on the first call.
			config = YamlConfiguration.getProvider(YamlConfiguration.class).load(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveDefaultConfig() {
		File configFile = new File(this.getDataFolder(), "config.yml");
		try {
			if (!configFile.exists()) {
				configFile.getParentFile().mkdirs();
				configFile.createNewFile();
			}
			// Runs even when the file already existed, so any call replaces the file with the
			// bundled copy.
			try (InputStream in = this.getResourceAsStream("config.yml");
					OutputStream out = new FileOutputStream(configFile)) {
				ByteStreams.copy(in, out);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onEnable() {
		// Starting server updater
		servers = new ArrayList<>();
		for (ServerInfo info : BungeeCord.getInstance().getServers().values()) {
			Server server = new Server(info);
			// These pings run before the listener is registered below, so status-change events
			// they fire are not handled by serverChangeStatus.
			server.update();
			servers.add(server);
		}
		Collections.sort(servers);
		// The first updater round waits the configured "Delay" milliseconds, and later rounds use
		// "Ping delay" when ServerUpdater reschedules itself.
		BungeeCord.getInstance().getScheduler().schedule(this, new ServerUpdater(this), getConfig().getLong("Delay"),
				TimeUnit.MILLISECONDS);

		// Registering events/commands
		getProxy().getPluginManager().registerCommand(this, new ListCommand(this));
		getProxy().getPluginManager().registerListener(this, this);
	}

	public void onDisable() {
		servers.clear();
	}

	@EventHandler
	public void serverChangeStatus(ServerStatusChangeEvent e) {
		// Both branches apply the same placeholder substitutions and differ only in which config
		// section supplies the permission and message lines.
		if (e.isOnline()) {
			for (ProxiedPlayer player : this.getProxy().getPlayers()) {
				if (player.hasPermission(getConfig().getString("Server.Update.Online.Permission"))) {
					for (String s : getConfig().getStringList("Server.Update.Online.Messages")) {
						// Color codes are translated before placeholders are replaced, so '&'
						// codes inside a server's MOTD are not turned into colors.
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', s)
								.replace("{SERVER}", e.getServer().getName())
								.replace("{ONLINE}", e.getServer().getOnlinePlayerAmount() + "")
								.replace("{TOTAL}", e.getServer().getTotalPlayerAmount() + "")
								.replace("{BUKKITMOTD}", e.getServer().getBukkitMOTD())
								.replace("{BUNGEEMOTD}", e.getServer().getBungeeMOTD())
								.replace("{IP}", e.getServer().getAddress().toString()));
					}
				}
			}
		} else {
			for (ProxiedPlayer player : this.getProxy().getPlayers()) {
				if (player.hasPermission(getConfig().getString("Server.Update.Offline.Permission"))) {
					for (String s : getConfig().getStringList("Server.Update.Offline.Messages")) {
						player.sendMessage(ChatColor.translateAlternateColorCodes('&', s)
								.replace("{SERVER}", e.getServer().getName())
								.replace("{ONLINE}", e.getServer().getOnlinePlayerAmount() + "")
								.replace("{TOTAL}", e.getServer().getTotalPlayerAmount() + "")
								.replace("{BUKKITMOTD}", e.getServer().getBukkitMOTD())
								.replace("{BUNGEEMOTD}", e.getServer().getBungeeMOTD())
								.replace("{IP}", e.getServer().getAddress().toString()));
					}
				}
			}
		}
	}
}
