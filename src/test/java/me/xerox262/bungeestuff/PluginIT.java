/*
 * Integration tests for the plug-in jar, whose path comes from the system property "jar". Each
 * test copies the jar into a fresh temp folder and writes a proxy config with servers on three
 * free ports and players admin, guest and stranger. It sends System.out into a buffer and then
 * builds the stub proxy, which enables the plug-in. Tests then dispatch commands through run() and
 * compare the printed text, or poll for timed announcements with await(). After each test, stop()
 * disables the plug-in, restores standard output and closes any alpha backend.
 */
package me.xerox262.bungeestuff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

import stubs.BackendServer;

/**
 * Runs the built jar in the stand-in proxy, as the README does, and reads what the proxy prints.
 */
class PluginIT {

	/**
	 * Kept so stop() can restore the real standard output after start() redirects it.
	 */
	private static final PrintStream OUT = System.out;

	@TempDir
	Path folder;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Index 0 is zeta, 1 is mid and 2 is alpha, matching the order of the format arguments in
	 * start() and the first argument of line().
	 */
	private final int[] ports = new int[3];
	private String bundled;
	private BackendServer alpha;
	private BungeeCord proxy;

	/**
	 * Starts the proxy with servers zeta (restricted), mid and alpha, and the plug-in's config.yml.
	 */
	private void start(String dataConfig) throws Exception {
		// The proxy is one per JVM; each test starts its own
		Field instance = ProxyServer.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clears the static slot so the setInstance call in the new proxy's constructor starts
		// from an empty instance.
		instance.set(null, null);
		Files.createDirectories(folder.resolve("plugins"));
		Files.copy(Path.of(System.getProperty("jar")), folder.resolve("plugins/BungeeStuff.jar"));
		if (dataConfig != null) {
			// Writing the plug-in's data config before the proxy starts means the plug-in finds an
			// existing file; enableKeepsExistingConfig depends on this.
			Files.writeString(Files.createDirectories(folder.resolve("plugins/BungeeStuff")).resolve("config.yml"), dataConfig);
		}
		// admin gets list, notify and access to restricted zeta; guest gets only list through
		// group user; stranger has no groups and so no permissions.
		Files.writeString(folder.resolve("config.yml"), String.format("servers:\n"
				+ "  zeta: {address: 'localhost:%d', motd: Zeta world, restricted: true}\n"
				+ "  mid: {address: 'localhost:%d', motd: Mid world, restricted: false}\n"
				+ "  alpha: {address: 'localhost:%d', motd: Alpha world, restricted: false}\n"
				+ "groups: {admin: [admin], guest: [user], stranger: []}\n"
				+ "permissions: {user: [bungeestuff.list], admin: [bungeestuff.list, bungeestuff.notify, bungeecord.server.zeta]}\n",
				ports[0], ports[1], ports[2]));
		// Redirected before the proxy is built, so output from enabling the plug-in also lands in
		// the buffer; autoflush makes each println visible at once.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		proxy = new BungeeCord(folder.toFile());
	}

	/**
	 * JUnit makes a new instance per test, so every test gets freshly chosen ports.
	 */
	PluginIT() throws Exception {
		bundled = Files.readString(Path.of("src/main/resources/config.yml"));
		for (int i = 0; i < ports.length; i++) {
			// Binding port 0 lets the system pick a free port, which is read and then released for
			// the backends and config.
			try (ServerSocket socket = new ServerSocket(0)) {
				ports[i] = socket.getLocalPort();
			}
		}
	}

	@AfterEach
	void stop() throws Exception {
		proxy.stop();
		System.setOut(OUT);
		if (alpha != null) {
			alpha.stop();
		}
	}

	/**
	 * Runs a command as the player, or the console when null, and returns what was printed.
	 */
	private String run(String player, String command) {
		// Cleared first so the result holds only this command's output, since dispatch and
		// sendMessage run synchronously in the stub.
		printed.reset();
		proxy.getPluginManager().dispatchCommand(player == null ? proxy.getConsole() : proxy.getPlayer(player), command);
		return printed.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The bundled Server.Offline line for a server, or Server.Online with counts and MOTD.
	 */
	private String line(int server, String name, String online) {
		// For example, line(2, "alpha", null) gives "§calpha §70/0 §fServer not online §7| Alpha
		// world " plus the address text, and line(2, "alpha", "3/40 §fLobby") starts "§aalpha
		// §73/40 §fLobby".
		return (online == null ? "§c" + name + " §70/0 §fServer not online" : "§a" + name + " §7" + online) + " §7| "
				+ name.toUpperCase().charAt(0) + name.substring(1) + " world " + new InetSocketAddress("localhost", ports[server]) + "\n";
	}

	@Test
	void enableWritesBundledConfigAndRegistersCommand() throws Exception {
		start(null);
		// With no data config present, the plug-in writes the bundled resource unchanged.
		assertEquals(bundled, Files.readString(folder.resolve("plugins/BungeeStuff/config.yml")));
		for (String command : new String[] { "servers", "serverlist", "sl" }) {
			// The console holds every permission, so each of the three command names lists all
			// three servers, one per line.
			assertEquals(3, run(null, command).lines().count(), command);
		}
	}

	@Test
	void enableKeepsExistingConfig() throws Exception {
		// Renaming the main command in a pre-existing config shows that the file is read rather
		// than overwritten: "hubs" lists the servers and "servers" prints nothing.
		start(bundled.replace("Main: servers", "Main: hubs"));
		assertEquals(3, run(null, "hubs").lines().count());
		assertEquals("", run(null, "servers"));
	}

	@Test
	@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
	void listCommandShowsAccessibleServersInNameOrder() throws Exception {
		// mid accepts the ping but never answers
		try (ServerSocket silent = new ServerSocket(ports[1])) {
			// No server answers, so all three show the offline line, ordered alpha, mid, zeta
			// although the config lists zeta first.
			start(null);
		}
		String all = line(2, "alpha", null) + line(1, "mid", null) + line(0, "zeta", null);
		assertEquals(all, run(null, "servers"));
		// The (?m)^ pattern inserts the prefix at each line start but not after the final newline,
		// giving three "[admin] " lines.
		assertEquals(all.replaceAll("(?m)^", "[admin] "), run("admin", "servers"));
		// guest lacks bungeecord.server.zeta, so the restricted zeta is left out.
		assertEquals("[guest] " + line(2, "alpha", null) + "[guest] " + line(1, "mid", null), run("guest", "servers"));
		// stranger lacks bungeestuff.list, so the proxy prints its no_permission translation
		// instead.
		assertEquals("[stranger] You do not have permission to execute this command!\n", run("stranger", "servers"));
	}

	@Test
	void ignoreAccessListsRestrictedServers() throws Exception {
		// With access ignored, guest also sees restricted zeta, making three lines.
		start(bundled.replace("Ignore access: false", "Ignore access: true"));
		assertEquals(3, run("guest", "servers").lines().count());
	}

	@Test
	void disableEmptiesServerList() throws Exception {
		start(null);
		// Stopping here disables the plug-in, after which the command prints nothing; stop() after
		// the test then stops the proxy a second time.
		proxy.stop();
		assertEquals("", run(null, "servers"));
	}

	@Test
	void statusTrackingReadsLegacyPing() throws Exception {
		// The reply parses as MOTD Lobby with 3 of 40 players online, shown as "3/40 §fLobby"; mid
		// and zeta are stopped right after start and show offline.
		alpha = new BackendServer(ports[2], "Lobby§3§40");
		BackendServer mid = new BackendServer(ports[1], "Mid");
		BackendServer zeta = new BackendServer(ports[0], "Zeta§x§20");
		start(null);
		mid.stop();
		zeta.stop();
		assertEquals(line(2, "alpha", "3/40 §fLobby") + line(1, "mid", null) + line(0, "zeta", null), run(null, "servers"));
	}

	@Test
	void statusChangesAreAnnouncedToPermittedPlayers() throws Exception {
		BackendServer first = new BackendServer(ports[2], "Lobby§3§20");
		// Shortening both delays to 100 ms lets status changes appear well within the roughly five
		// seconds that await() polls.
		start(bundled.replace("Delay: 5000", "Delay: 100").replace("Ping delay: 10000", "Ping delay: 100"));
		first.stop();
		// Only admin holds bungeestuff.notify, so only its lines appear; the offline notice
		// repeats the server's configured MOTD and address.
		await("[admin] §calpha is now offline\n[admin] §7Alpha world " + new InetSocketAddress("localhost", ports[2]) + "\n");
		// Stored in the field so stop() closes this backend after the test.
		alpha = new BackendServer(ports[2], "Lobby§3§20");
		await("[admin] §aalpha is now online (3/20)\n[admin] §7Lobby\n");
	}

	/**
	 * Waits until exactly these lines are printed and checks that no others follow.
	 */
	private void await(String lines) throws InterruptedException {
		// Polls at most 100 times every 50 ms, about five seconds, for the exact text.
		for (int i = 0; i < 100 && !printed.toString(StandardCharsets.UTF_8).equals(lines); i++) {
			Thread.sleep(50);
		}
		// The extra pause and second assertion catch any unexpected line that arrives after the
		// expected ones.
		Thread.sleep(300);
		assertEquals(lines, printed.toString(StandardCharsets.UTF_8));
		// Cleared so the next await() matches only output printed after this point.
		printed.reset();
	}
}
