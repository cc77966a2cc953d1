/*
 * Stand-in for org.bukkit.configuration.file.FileConfiguration of the Bukkit API: a YAML file read
 * with SnakeYAML, whose values are found by dotted paths such as "mySQL.Port".
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Object values;

	public FileConfiguration(File file) {
		Object loaded = null;
		try (InputStream stream = Files.newInputStream(file.toPath())) {
			loaded = new Yaml().load(stream);
		} catch (IOException e) {
			// A missing file is reported here, while Bukkit's loadConfiguration silently leaves
			// the configuration empty.
			System.err.println("Cannot load " + file + ": " + e);
		}
		values = loaded;
	}

	private Object get(String path) {
		Object value = values;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}
}
