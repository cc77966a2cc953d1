/*
 * Stand-in for org.bukkit.plugin.Plugin of the Bukkit API.
 */
package org.bukkit.plugin;

public interface Plugin {
}
