package fr.BrideNor.GroupChatPlus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the newest published version, the first line of a plain-text answer at the update URL,
 * which the system property groupchatplus.updateUrl overrides.
 */
public class PluginUpdater {

	public static final String UPDATE_URL = "https://dev.bukkit.org/projects/groupchatplus/version.txt";

	/**
	 * Stores the newest version in GroupChatPlus.updateVersion and tells whether it differs from
	 * the running one; false when it can't be read.
	 */
	public static boolean check() {
		// The property lets a run read a local file: URL instead of the network, as the tests do.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(System.getProperty("groupchatplus.updateUrl", UPDATE_URL)).openStream(), StandardCharsets.UTF_8))) {
			String version = reader.readLine();
			if (version == null) {
				// An empty answer counts as no update and leaves updateVersion as it was.
				return false;
			}
			// Trimmed so surrounding spaces don't make the running version look new. The value is
			// stored even when it matches.
			GroupChatPlus.updateVersion = version.trim();
			return !GroupChatPlus.updateVersion.equals(GroupChatPlus.getInstance().getDescription().getVersion());
		} catch (IOException e) {
			return false;
		}
	}
}
