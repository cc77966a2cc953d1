/*
 * Stand-in for org.bukkit.event.player.AsyncPlayerChatEvent of the Bukkit API.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event {

	private final Player player;
	/**
	 * The message is final here, while Bukkit's event lets handlers change it with setMessage.
	 */
	private final String message;
	private boolean cancelled;

	public AsyncPlayerChatEvent(Player player, String message) {
		this.player = player;
		this.message = message;
	}

	public Player getPlayer() {
		return player;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
}
