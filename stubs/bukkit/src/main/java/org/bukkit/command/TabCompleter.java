/*
 * Stand-in for org.bukkit.command.TabCompleter of the Bukkit API.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

	List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
