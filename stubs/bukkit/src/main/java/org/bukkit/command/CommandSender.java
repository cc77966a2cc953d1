/*
 * Stand-in for org.bukkit.command.CommandSender of the Bukkit API.
 */
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);

	boolean hasPermission(String permission);

	boolean isOp();
}
