/*
 * Stand-in for the BungeeCord proxy, which no registry serves: it does the proxy's part for the
 * plug-in and no more.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {

	private final File folder;
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final TaskScheduler scheduler = implement(TaskScheduler.class, Map.of("schedule", a -> {
		executor.schedule((Runnable) a[1], (Long) a[2], (TimeUnit) a[3]);
		return null;
	}));
	private final PluginManager pluginManager;

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	/**
	 * Reads servers, players and permissions from FOLDER/config.yml, then loads and enables the
	 * plug-ins in FOLDER/plugins.
	 */
	public BungeeCord(File folder) throws IOException {
		setInstance(this);
		this.folder = folder;
		Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
		Configuration section = config.getSection("servers");
		for (String name : section.getKeys()) {
			String[] address = section.getString(name + ".address").split(":");
			servers.put(name, constructServerInfo(name, new InetSocketAddress(address[0], Integer.parseInt(address[1])),
					section.getString(name + ".motd"), section.getBoolean(name + ".restricted")));
		}
		for (String name : config.getSection("groups").getKeys()) {
			Set<String> permissions = new HashSet<>(config.getStringList("permissions.default"));
			for (String group : config.getStringList("groups." + name)) {
				permissions.addAll(config.getStringList("permissions." + group));
			}
			players.put(name, sender(ProxiedPlayer.class, name, permissions));
		}
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/**
	 * Runs in the current folder. Each line of standard input is a console command, or "NAME:
	 * command" for player NAME; "end" or the end of input stops the proxy.
	 */
	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("end");) {
			int colon = line.indexOf(':');
			CommandSender sender = colon < 0 ? proxy.getConsole() : proxy.getPlayer(line.substring(0, colon));
			proxy.getPluginManager().dispatchCommand(sender, line.substring(colon + 1).trim());
		}
		proxy.stop();
	}

	/**
	 * Implements an interface with answers by method name; other methods are unsupported.
	 */
	private static <T> T implement(Class<T> type, Map<String, Function<Object[], Object>> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (!answers.containsKey(method.getName())) {
				throw new UnsupportedOperationException(method.getName());
			}
			return answers.get(method.getName()).apply(args);
		}));
	}

	/**
	 * A player prints its messages as "[NAME] message"; the console (null permissions) holds every
	 * permission and prints them as they are.
	 */
	private static <T extends CommandSender> T sender(Class<T> type, String name, Set<String> permissions) {
		return implement(type, Map.of("getName", a -> name,
				"hasPermission", a -> permissions == null || permissions.contains(a[0]),
				"sendMessage", a -> {
					System.out.println(permissions == null ? a[0] : "[" + name + "] " + a[0]);
					return null;
				}));
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return implement(ServerInfo.class, Map.of("getName", a -> name, "getAddress", a -> address, "getMotd", a -> motd,
				"canAccess", a -> !restricted || ((CommandSender) a[0]).hasPermission("bungeecord.server." + name)));
	}

	/**
	 * Disables the plug-ins and stops the scheduler.
	 */
	@Override
	public void stop() {
		for (Plugin plugin : pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		// Only disables plug-ins and ends the scheduler here, whereas BungeeCord also disconnects
		// players, closes its listeners and exits the process.
		executor.shutdownNow();
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Only no_permission gets text in this stub; any other key comes back unchanged, unlike
		// BungeeCord, which looks keys up in its message bundle.
		return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
	}

	@Override
	public ProxyConfig getConfig() {
		// Only isLogCommands answers, with false; any other ProxyConfig method throws here, unlike
		// BungeeCord's full configuration.
		return implement(ProxyConfig.class, Map.of("isLogCommands", a -> false));
	}

	public Map<String, ServerInfo> getServers() { return servers; }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	public File getPluginsFolder() { return new File(folder, "plugins"); }
	public PluginManager getPluginManager() { return pluginManager; }
	public TaskScheduler getScheduler() { return scheduler; }
	public CommandSender getConsole() { return console; }
	public Logger getLogger() { return Logger.getLogger("BungeeCord"); }
	public ServerInfo getServerInfo(String name) { return servers.get(name); }
	public Collection<String> getDisabledCommands() { return Collections.emptySet(); }
	public int getOnlineCount() { return players.size(); }
	public String getName() { return "BungeeCord"; }
	public String getVersion() { return "stand-in"; }
	public String getGameVersion() { return "1.21"; }
	public int getProtocolVersion() { return 0; }
	/**
	 * The reason is ignored here, whereas BungeeCord uses it as the message shown to disconnected
	 * players.
	 */
	public void stop(String reason) { stop(); }
	/**
	 * Always null in this stub, unlike BungeeCord, which looks the player up by UUID.
	 */
	public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	public ConfigurationAdapter getConfigurationAdapter() { return null; }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	public ReconnectHandler getReconnectHandler() { return null; }
	public void setReconnectHandler(ReconnectHandler handler) { }
	public void registerChannel(String channel) { }
	public void unregisterChannel(String channel) { }
	public Collection<String> getChannels() { return null; }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	/**
	 * Broadcasts do nothing here, whereas BungeeCord sends them to every player and the console.
	 */
	public void broadcast(String message) { }
	public void broadcast(BaseComponent... message) { }
	public void broadcast(BaseComponent message) { }
	/**
	 * Returns null instead of the players whose names match, as BungeeCord returns.
	 */
	public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
	public Title createTitle() { return null; }
	public Unsafe unsafe() { return null; }
}
