/*
 * Stand-in for the BungeeCord proxy (net.md_5.bungee.BungeeCord): not a proxy, and no backend server
 * behind it. Started in a work folder, it loads and enables the plugins in plugins/ with the served
 * API's own PluginManager, then reads console lines until "end" or the end of input:
 *   join <name> [<permission> ...]   quit <name>
 *   <name>: <text>   (goes through ChatEvent; unless cancelled, "/..." runs a proxy command and
 *                     anything else is passed to the backend server, printed as "[server] <name>: <text>")
 *   anything else runs as a console command.
 * Members that the plugin never reaches throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager;
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = standIn(CommandSender.class, "CONSOLE", null, null, "");
	private final ProxyConfig config = standIn(ProxyConfig.class, "config", null, null, "");
	private boolean running = true;

	public BungeeCord() {
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		BungeeCord proxy = new BungeeCord();
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (proxy.running && (line = in.readLine()) != null && !line.equals("end")) {
			proxy.handle(line);
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		System.exit(0);
	}

	private void handle(String line) {
		String[] words = line.split(" ");
		int colon = line.indexOf(": ");
		if (words[0].equals("join") && words.length > 1) {
			UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
			ProxiedPlayer player = standIn(ProxiedPlayer.class, words[1], uuid, Arrays.asList(words).subList(2, words.length), "[" + words[1] + "] ");
			players.put(words[1].toLowerCase(), player);
			// Only ServerConnectEvent fires on a join here, and it has no target server.
			// BungeeCord first fires LoginEvent and PostLoginEvent and names the server being
			// joined.
			pluginManager.callEvent(new ServerConnectEvent(player, null, ServerConnectEvent.Reason.JOIN_PROXY));
		} else if (words[0].equals("quit") && words.length > 1) {
			// No PlayerDisconnectEvent fires here, unlike BungeeCord.
			players.remove(words[1].toLowerCase());
		} else if (colon > 0 && getPlayer(line.substring(0, colon)) != null) {
			ProxiedPlayer player = getPlayer(line.substring(0, colon));
			ChatEvent event = pluginManager.callEvent(new ChatEvent(player, null, line.substring(colon + 2)));
			if (!event.isCancelled() && !(event.isCommand() && pluginManager.dispatchCommand(player, event.getMessage().substring(1)))) {
				System.out.println("[server] " + player.getName() + ": " + event.getMessage());
			}
		} else if (!pluginManager.dispatchCommand(console, line)) {
			System.out.println("Command not found");
		}
	}

	/**
	 * A player (permissions listed), the console (permissions null: it holds them all) or the
	 * proxy's settings. What it receives is printed after the prefix; a component as its JSON.
	 */
	private static <T> T standIn(Class<T> type, String name, UUID uuid, List<String> permissions, String prefix) {
		InvocationHandler handler = (proxy, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "getDisplayName":
			case "toString":
				return name;
			case "getUniqueId":
				return uuid;
			case "hasPermission":
				return permissions == null || permissions.contains(args[0]);
			case "getPermissions":
				return permissions;
			case "isLogCommands":
				return false;
			case "sendMessage":
				Object message = args[args.length - 1];
				System.out.println(prefix + (message instanceof String ? message : ComponentSerializer.toString(message)));
				return null;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		};
		return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	@Override
	public String getName() {
		return "BungeeCord";
	}

	@Override
	public String getVersion() {
		return "stand-in";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Only no_permission is translated here, and the args are ignored. Any other key comes
		// back as it is, while BungeeCord looks it up in its message bundle and formats it with
		// the args.
		return name.equals("no_permission") ? "§cYou do not have permission to execute this command!" : name;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		for (ProxiedPlayer player : players.values()) {
			if (player.getUniqueId().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** Stops reading the console; the plugins are then disabled. */
	@Override
	public void stop() {
		running = false;
	}

	@Override
	public void stop(String reason) {
		// The reason is ignored here, while BungeeCord disconnects each player with it.
		running = false;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// The list is always empty here, while BungeeCord takes its disabled commands from its
		// config.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return config;
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void registerChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterChannel(String channel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<String> getChannels() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getGameVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getProtocolVersion() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TaskScheduler getScheduler() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOnlineCount() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(String message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent... message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void broadcast(BaseComponent message) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String partialName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Title createTitle() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Unsafe unsafe() {
		throw new UnsupportedOperationException();
	}
}
