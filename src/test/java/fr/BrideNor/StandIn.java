package fr.BrideNor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs a stand-in host (stubs/bukkit or stubs/bungeecord) in a work folder whose plugins/ holds the
 * packaged plugin jar, types lines into its console and gives back what it printed.
 */
public final class StandIn {

	/**
	 * Database settings come from system properties, with these defaults otherwise.
	 */
	public static final String DATABASE = System.getProperty("db.name", "groupchatplus_test");
	public static final String USER = System.getProperty("db.user", "gcp");
	public static final String PASSWORD = System.getProperty("db.password", "gcp");

	public final Path folder;
	private final String host;

	/** A work folder with the plugin jar; with the test database's settings unless config is null. */
	public StandIn(String host, String config) throws IOException {
		this.host = host;
		// A fresh folder per instance, so no config or data carries over between runs.
		folder = Files.createTempDirectory("gcp-" + host);
		Files.createDirectories(folder.resolve("plugins/GroupChatPlus"));
		Files.copy(Paths.get(System.getProperty("pluginJar")), folder.resolve("plugins/GroupChatPlus.jar"));
		if (config != null) {
			Files.write(config(), config.getBytes(StandardCharsets.UTF_8));
		}
	}

	public StandIn(String host) throws IOException {
		// Valid settings with the update check on.
		this(host, settings(PASSWORD) + "gcp:\n  CheckUpdate: true\n");
	}

	public static String settings(String password) {
		// E.g. settings("wrong") gives the same settings with a password that fails.
		return "mySQL:\n  Host: localhost\n  Port: 3306\n  Database: " + DATABASE + "\n  Username: " + USER + "\n  Password: " + password + "\n";
	}

	public Path config() {
		return folder.resolve("plugins/GroupChatPlus/config.yml");
	}

	/** Makes the update URL answer this version. */
	public StandIn published(String version) throws IOException {
		// run passes this file's URI as groupchatplus.updateUrl, so the updater reads it instead
		// of the network.
		Files.write(folder.resolve("version.txt"), version.getBytes(StandardCharsets.UTF_8));
		return this;
	}

	/** Runs the host with the first lines, then the others. */
	public List<String> runAfter(String[] first, String... then) throws Exception {
		String[] all = Arrays.copyOf(first, first.length + then.length);
		System.arraycopy(then, 0, all, first.length, then.length);
		return run(all);
	}

	/** Starts the host, types the lines, ends the input and returns every line that it printed. */
	public List<String> run(String... lines) throws Exception {
		return run(lines, null, null);
	}

	/** As run, but once the host has printed the line seen, runs the action and then types the lines after. */
	public List<String> run(String[] lines, String seen, Callable<?> action, String... after) throws Exception {
		// The host jar is expected at stubs/<host>/target/<host>-1.0.jar.
		Path jar = Paths.get(System.getProperty("stubs"), host, "target", host + "-1.0.jar");
		Process process = new ProcessBuilder("java", "-Dgroupchatplus.updateUrl=" + folder.resolve("version.txt").toUri(), "-jar", jar.toString())
				.directory(folder.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// A host that never prints the line seen is stopped, and the test fails instead of waiting.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				// Ending the process closes its output, so the reads below return null and the
				// test fails on its asserts.
				process.destroy();
			}
		}, 60000);
		List<String> out = new ArrayList<>();
		try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line : lines) {
				// Every line is typed before any output is read.
				in.write(line + "\n");
			}
			in.flush();
			// Reads up to and including the line seen. It stops early at end of output and is
			// skipped when seen is null.
			for (String line; seen != null && (line = reader.readLine()) != null && out.add(line) && !line.equals(seen);) {
			}
			if (action != null) {
				action.call();
			}
			for (String line : after) {
				in.write(line + "\n");
			}
			// Closing the input ends the console. The tests expect the host to stop then and print
			// its closing line.
			in.close();
			for (String line; (line = reader.readLine()) != null;) {
				out.add(line);
			}
		}
		process.waitFor();
		return out;
	}

	public static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/" + DATABASE, USER, PASSWORD);
	}

	public static void dropTables() throws SQLException {
		try (Connection c = database()) {
			c.createStatement().execute("DROP TABLE IF EXISTS groupchatplus, groupchatplusPlayer");
		}
	}

	/** Ends the plugin's database connections, as a database does with a link left idle too long; gives their count. */
	public static int dropConnections() throws SQLException {
		int ended = 0;
		// Its own connection is left out so it isn't killed. Every other session of that user is
		// ended.
		try (Connection c = database(); PreparedStatement ids = c.prepareStatement("SELECT id FROM information_schema.processlist WHERE user = ? AND id <> CONNECTION_ID()");
				PreparedStatement kill = c.prepareStatement("KILL ?")) {
			ids.setString(1, USER);
			ResultSet result = ids.executeQuery();
			while (result.next()) {
				kill.setLong(1, result.getLong(1));
				kill.execute();
				ended++;
			}
		}
		return ended;
	}

	/** The first column of each row that the query gives. */
	public static List<String> query(String sql, String... values) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = database(); PreparedStatement q = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				q.setString(i + 1, values[i]);
			}
			ResultSet result = q.executeQuery();
			while (result.next()) {
				rows.add(result.getString(1));
			}
		}
		return rows;
	}

	public static String uuid(String name) {
		// The uuid an offline-mode server gives a player: the name-based UUID of "OfflinePlayer:"
		// plus the name.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
