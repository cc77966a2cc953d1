/*
 * Stand-in for org.bukkit.command.ConsoleCommandSender of the Bukkit API: the console prints what it
 * receives as it is, and holds every permission.
 */
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {

	@Override
	public void sendMessage(String message) {
		System.out.println(message);
	}

	@Override
	public boolean hasPermission(String permission) {
		return true;
	}

	@Override
	public boolean isOp() {
		return true;
	}
}
