/*
 * Stand-in for org.bukkit.command.PluginCommand of the Bukkit API: a command that plugin.yml declares.
 */
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

	/**
	 * The executor starts null here. In Bukkit it defaults to the owning plugin.
	 */
	private CommandExecutor executor;
	private TabCompleter tabCompleter;

	public PluginCommand(String name, List<String> aliases, String usage) {
		super(name, aliases, usage);
	}

	public CommandExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public TabCompleter getTabCompleter() {
		return tabCompleter;
	}

	public void setTabCompleter(TabCompleter tabCompleter) {
		this.tabCompleter = tabCompleter;
	}
}
