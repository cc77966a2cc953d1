/*
 * Stand-in for org.bukkit.plugin.java.JavaPlugin of the Bukkit API: a plugin loaded by the stand-in
 * server, with its data folder plugins/<name> and its config.yml.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private PluginDescriptionFile description;
	private File file;
	private File dataFolder;
	private FileConfiguration config;

	/** Called by the stand-in server once it has made the plugin. */
	public final void init(Server server, PluginDescriptionFile description, File file) {
		this.server = server;
		this.description = description;
		this.file = file;
		this.dataFolder = new File(file.getParentFile(), description.getName());
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public PluginCommand getCommand(String name) {
		return server.getPluginCommand(name);
	}

	/** Copies the jar's config.yml into the data folder when the folder has none. */
	public void saveDefaultConfig() {
		File target = new File(dataFolder, "config.yml");
		if (target.exists()) {
			return;
		}
		dataFolder.mkdirs();
		try (JarFile jar = new JarFile(file); InputStream stream = jar.getInputStream(jar.getEntry("config.yml"))) {
			Files.copy(stream, target.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig() {
		// Unlike Bukkit, the jar's config.yml is not set as defaults, so unset paths give null, 0
		// or false.
		config = new FileConfiguration(new File(dataFolder, "config.yml"));
	}
}
