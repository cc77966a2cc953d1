/*
 * Stand-in for a Bukkit/Spigot server (org.bukkit.Server of the Bukkit API): not a Minecraft server.
 * Started in a work folder, it loads each plugin jar in plugins/, enables it, then reads console
 * lines until "stop" or the end of input:
 *   join <name> [op] [<permission> ...]   quit <name>   tp <name> <x> <y> <z>
 *   <name>: <text>   (a player types: "/..." runs a command, anything else is chat)
 *   tab <name>: <command line>   (prints the completions offered to that player)
 *   anything else runs as a console command.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

	private final Map<String, Player> players = new LinkedHashMap<>();
	private final ConsoleCommandSender console = new ConsoleCommandSender();
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<PluginCommand> commands = new ArrayList<>();
	private boolean running = true;

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		Server server = new Server();
		Bukkit.server = server;
		File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(jar);
		}
		for (JavaPlugin plugin : server.plugins) {
			plugin.onEnable();
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (server.running && (line = in.readLine()) != null && !line.equals("stop")) {
			server.handle(line);
		}
		for (JavaPlugin plugin : server.plugins) {
			plugin.onDisable();
		}
		System.exit(0);
	}

	@SuppressWarnings("unchecked")
	private void load(File jar) throws Exception {
		PluginDescriptionFile description;
		try (JarFile file = new JarFile(jar); InputStream stream = file.getInputStream(file.getEntry("plugin.yml"))) {
			description = new PluginDescriptionFile(stream);
		}
		for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
			Map<String, Object> values = command.getValue();
			// The aliases must be a YAML list here, while Bukkit also accepts a single string.
			commands.add(new PluginCommand(command.getKey(), (List<String>) values.getOrDefault("aliases", Collections.emptyList()), String.valueOf(values.getOrDefault("usage", "/<command>"))));
		}
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, jar);
		plugins.add(plugin);
	}

	private void handle(String line) {
		String[] words = line.split(" ");
		int colon = line.indexOf(": ");
		if (words[0].equals("join") && words.length > 1) {
			List<String> rest = Arrays.asList(words).subList(2, words.length);
			Player player = new Player(words[1], rest.contains("op"), rest);
			players.put(words[1].toLowerCase(), player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("quit") && words.length > 1) {
			players.remove(words[1].toLowerCase());
		} else if (words[0].equals("tp") && words.length == 5 && getPlayerExact(words[1]) != null) {
			getPlayerExact(words[1]).teleport(new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
		} else if (words[0].equals("tab") && colon > 0 && getPlayerExact(line.substring(4, colon)) != null) {
			Player player = getPlayerExact(line.substring(4, colon));
			String[] typed = line.substring(colon + 2).replaceFirst("^/", "").split(" ", -1);
			PluginCommand command = getPluginCommand(typed[0].toLowerCase());
			// With no tab completer set, the list is empty here. Bukkit instead tries the executor
			// when it is a TabCompleter, then offers the names of matching online players.
			List<String> offered = command == null || command.getTabCompleter() == null ? Collections.<String>emptyList()
					: command.getTabCompleter().onTabComplete(player, command, typed[0], Arrays.copyOfRange(typed, 1, typed.length));
			System.out.println("[" + player.getName() + "] " + offered);
		} else if (colon > 0 && getPlayerExact(line.substring(0, colon)) != null) {
			chat(getPlayerExact(line.substring(0, colon)), line.substring(colon + 2));
		} else {
			dispatchCommand(console, line);
		}
	}

	private void chat(Player player, String text) {
		if (text.startsWith("/")) {
			dispatchCommand(player, text.substring(1));
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) {
			for (Player p : getOnlinePlayers()) {
				// Only the players get the chat line here, while Bukkit's server also logs it to
				// the console.
				p.sendMessage("<" + player.getDisplayName() + "> " + event.getMessage());
			}
		}
	}

	public PluginCommand getPluginCommand(String name) {
		for (PluginCommand command : commands) {
			// Only plain names and aliases match here, while Bukkit also knows each command as
			// <plugin>:<name>.
			if (command.getName().equals(name) || command.getAliases().contains(name)) {
				return command;
			}
		}
		return null;
	}

	/**
	 * Runs a plugin command, with the usage line when its executor returns false, or the vanilla
	 * tellraw command, which shows its JSON to the player.
	 */
	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		if (words[0].equals("tellraw") && words.length > 2) {
			Player target = getPlayerExact(words[1]);
			if (target != null) {
				target.sendMessage(commandLine.split(" ", 3)[2]);
			}
			return true;
		}
		String label = words[0].toLowerCase();
		PluginCommand command = getPluginCommand(label);
		if (command == null || command.getExecutor() == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		try {
			// The permission named in plugin.yml is not tested here. Bukkit refuses a sender who
			// lacks it, with a message, before the executor runs.
			if (!command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))) {
				for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
					sender.sendMessage(usage);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
		}
		return true;
	}

	public Collection<Player> getOnlinePlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	/** The player of that name, else the online player with the shortest name that starts with it. */
	public Player getPlayer(String name) {
		Player found = getPlayerExact(name);
		if (found != null) {
			return found;
		}
		for (Player player : players.values()) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase()) && (found == null || player.getName().length() < found.getName().length())) {
				found = player;
			}
		}
		return found;
	}

	public Player getPlayerExact(String name) {
		return players.get(name.toLowerCase());
	}

	public Player getPlayer(UUID uuid) {
		for (Player player : players.values()) {
			if (player.getUniqueId().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** Stops reading the console; the plugins are then disabled. */
	public void shutdown() {
		running = false;
	}
}
