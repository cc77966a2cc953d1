/*
 * Stand-in for org.bukkit.entity.Player of the Bukkit API: a player of the stand-in server, whose
 * UUID is the offline-mode one derived from the name. What the player receives is printed as
 * "[name] text".
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

	private final String name;
	private final UUID uuid;
	private final boolean op;
	private final Collection<String> permissions;
	private Location location = new Location(0, 64, 0);

	public Player(String name, boolean op, Collection<String> permissions) {
		this.name = name;
		this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		this.op = op;
		this.permissions = permissions;
	}

	public String getName() {
		return name;
	}

	/**
	 * Always the name in this stub, as it has no setDisplayName, unlike Bukkit.
	 */
	public String getDisplayName() {
		return name;
	}

	public UUID getUniqueId() {
		return uuid;
	}

	public Location getLocation() {
		return location;
	}

	public void teleport(Location location) {
		this.location = location;
	}

	public boolean isOnline() {
		return Bukkit.getServer().getPlayer(uuid) == this;
	}

	@Override
	public boolean isOp() {
		return op;
	}

	@Override
	public boolean hasPermission(String permission) {
		return op || permissions.contains(permission);
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}
}
