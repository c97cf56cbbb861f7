/*
 * Registers a proxy command whose name, permission and aliases come from the config, and answers
 * it with one formatted line per tracked server, choosing the online or offline template from that
 * server's last ping result.
 */
package me.xerox262.bungeestuff.commands;

import me.xerox262.bungeestuff.Core;
import me.xerox262.bungeestuff.utils.Server;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class ListCommand extends Command {

	private Core plugin;

	/**
	 * The config is read when the command is built, so changing the command name or aliases in
	 * config.yml affects only a newly constructed ListCommand.
	 */
	public ListCommand(Core core) {
		super(core.getConfig().getString("Command.Main"), core.getConfig().getString("Command.Permission"), core
				.getConfig().getStringList("Command.Aliases")
				.toArray(new String[core.getConfig().getStringList("Command.Aliases").size()]));
		plugin = core;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		for (Server server : plugin.getServers()) {
			// A server is skipped only when the sender lacks access and "Server.Ignore access" is
			// false, so setting that option true lists every server.
			if (!server.canAccess(sender) && !plugin.getConfig().getBoolean("Server.Ignore access")) {
				continue;
			}
			if (server.isOnline()) {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("Server.Online"))
						.replace("{SERVER}", server.getName())
						.replace("{ONLINE}", server.getOnlinePlayerAmount() + "")
						.replace("{TOTAL}", server.getTotalPlayerAmount() + "")
						.replace("{BUKKITMOTD}", server.getBukkitMOTD())
						.replace("{BUNGEEMOTD}", server.getBungeeMOTD())
						.replace("{IP}", server.getAddress().toString()));
			} else {
				sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("Server.Offline"))
						.replace("{SERVER}", server.getName())
						.replace("{ONLINE}", server.getOnlinePlayerAmount() + "")
						.replace("{TOTAL}", server.getTotalPlayerAmount() + "")
						.replace("{BUKKITMOTD}", server.getBukkitMOTD())
						.replace("{BUNGEEMOTD}", server.getBungeeMOTD())
						.replace("{IP}", server.getAddress().toString()));
			}
		}
	}
}
