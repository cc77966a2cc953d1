/*
 * Stand-in for org.bukkit.ChatColor of the Bukkit API: the chat colours and formats.
 */
package org.bukkit;

/**
 * toString gives the constant's name here, not Bukkit's § colour code.
 */
public enum ChatColor {
	BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE,
	MAGIC, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET
}
