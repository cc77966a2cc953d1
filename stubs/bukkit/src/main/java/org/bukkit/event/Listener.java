/*
 * Stand-in for org.bukkit.event.Listener of the Bukkit API.
 */
package org.bukkit.event;

public interface Listener {
}
