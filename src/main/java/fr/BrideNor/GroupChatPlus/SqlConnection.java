/*
 * Wraps one JDBC connection to a MySQL database holding two tables: groupchatplus, one row per
 * chat group with its prefix, color code, name and member list, and groupchatplusPlayer, mapping
 * player UUIDs to lowercased names. connection() must run before the query methods, which all use
 * the connection field directly and prepare a fresh statement per call. Members are kept as one
 * string of UUIDs, each followed by a semicolon, which the add, remove and membership methods
 * build, edit and search as text. SQL errors are printed and replaced by a default result: false,
 * an empty or partial list, an empty string or null, depending on the method.
 */
package fr.BrideNor.GroupChatPlus;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

public class SqlConnection {

	/**
	 * Set by connection(); it stays null until then, which isConnected treats as not connected.
	 */
	private Connection connection;
	/**
	 * Start of the JDBC URL, joined directly with host, port and database.
	 */
	private String urlbase;
	private String host;
	private String database;
	private String user;
	private String pass;
	private int port;
	private GroupChatPlus pl;

	public SqlConnection(GroupChatPlus pl, String urlbase, String host,
			int port, String database, String user, String pass) {
		this.urlbase = urlbase;
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.pl = pl;
		this.pass = pass;
	}

	/**
	 * Does nothing while the connection is open. The driver opens the link again when the database
	 * has ended it, for example after a long idle time.
	 */
	public void connection() {
		if (!isConnected()) {
			try {
				// For example, host db, port 3306 and database chat give urlbase +
				// "db:3306/chat?autoReconnect=true&maxReconnects=1".
				this.connection = DriverManager.getConnection(this.urlbase + this.host + ":"
						+ this.port + "/" + this.database
						+ "?autoReconnect=true&maxReconnects=1", this.user, this.pass);
				System.out.println("[GroupChatPlus] Sql connected");

				// players defaults to '', which createGroup relies on because it inserts only
				// prefix, color and name; a new group therefore starts with no members.
				PreparedStatement q = this.connection
						.prepareStatement("CREATE TABLE IF NOT EXISTS groupchatplus ( `code` INT(11) NOT NULL AUTO_INCREMENT , `prefix` VARCHAR(11) NOT NULL , `color` VARCHAR(11) NOT NULL ,`name` VARCHAR(255) NOT NULL , `players` VARCHAR(10000) NOT NULL DEFAULT '' , UNIQUE (`code`)) ENGINE = MyISAM;");
				q.execute();
				q.close();

				// uuid is UNIQUE, so a second row for the same player is rejected by the database.
				PreparedStatement h = this.connection
						.prepareStatement("CREATE TABLE IF NOT EXISTS groupchatplusPlayer (`uuid` VARCHAR(36) NOT NULL DEFAULT '' , `name` VARCHAR(255) NOT NULL DEFAULT '' , UNIQUE (`uuid`)) ENGINE = MyISAM;");
				h.execute();
				h.close();
			} catch (SQLException e) {
				// Any failure while connecting or creating the tables logs a hint to the console
				// and stops the whole server.
				this.pl.getServer()
						.getConsoleSender()
						.sendMessage(
								"[GroupChatPlus] §cPlease, configure your database in config.yml !");
				this.pl.getServer().shutdown();
			}
		}
	}

	public void disconnect() {
		if (isConnected()) {
			try {
				this.connection.close();
				System.out.println("[GroupChatPlus] Sql disconnected");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isConnected() {
		try {
			// isClosed can itself throw, so an error there counts as disconnected.
			return this.connection != null && !this.connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean verifyPrefix(String prefix) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT prefix FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			// True when at least one group uses exactly this prefix.
			boolean isPrefix = result.next();
			q.close();
			return isPrefix;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean verifyUUIDForPrefix(String prefix, Player player) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT players FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			boolean isPlayer = false;
			while (result.next()) {
				// A substring test on the whole member string; the result is true if any row with
				// this prefix lists the UUID.
				if ((result.getString("players").contains(player
						.getUniqueId().toString()))) {
					isPlayer = true;
				}
			}
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<Player> getPlayersForPrefix(String prefix) {
		List<Player> ps = new ArrayList<Player>();
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT players FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			while (result.next()) {
				// Each entry becomes an online Player or null when offline; an empty players value
				// yields "", which is skipped.
				for (String sp : result.getString("players").split(";")) {
					if (sp.isEmpty()) {
						continue;
					}
					UUID u = UUID.fromString(sp);
					ps.add(this.pl.getServer().getPlayer(u));
				}
			}
			q.close();
			return ps;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Unlike getGroups, an SQL error here yields null rather than an empty list.
		return null;
	}

	public String getChatNameForPrefix(String prefix) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name, color FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			// If several rows match, the last one wins; no match yields "".
			String name = "";
			while (result.next()) {
				// The stored color is already a § code, so color "§a" and name "Team" give
				// "§aTeam".
				name = result.getString("color") + result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getChatPlayersForGroupName(String name) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT players FROM groupchatplus WHERE name = ?");
			q.setString(1, name);
			ResultSet result = q.executeQuery();
			String players = "";
			while (result.next()) {
				// Returns the raw member string, such as "uuidA;uuidB;", or "" for an unknown
				// group.
				players = result.getString("players");
			}
			q.close();
			return players;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void addPlayerToGroup(String uuid, String group) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("UPDATE groupchatplus SET players = ? WHERE name = ?");
			// Read-modify-write in two statements: the current list plus the uuid and a semicolon,
			// so "uuidA;" becomes "uuidA;uuidB;". The uuid is appended even if it is already
			// listed.
			q.setString(1, getChatPlayersForGroupName(group) + uuid + ";");
			q.setString(2, group);
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getChatNameForGroupName(String group) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name, color FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			ResultSet result = q.executeQuery();
			String name = "";
			while (result.next()) {
				name = result.getString("color") + result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getChatPrefixForGroupName(String group) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT prefix, color FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			ResultSet result = q.executeQuery();
			String name = "";
			while (result.next()) {
				// Yields the colored prefix, for example "§atm".
				name = result.getString("color") + result.getString("prefix");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void removePlayerToGroup(Player cible, String group) {
		try {
			// Removes every occurrence of "<uuid>;" from the member string, then writes the result
			// back under the group name.
			String f = getChatPlayersForGroupName(group).replace(
					cible.getUniqueId().toString() + ";", "");
			PreparedStatement q = this.connection
					.prepareStatement("UPDATE groupchatplus SET players = ? WHERE name = ?");
			q.setString(1, f);
			q.setString(2, group);
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createGroup(String name, String prefix, String color) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("INSERT INTO groupchatplus(prefix,color,name) VALUES (?,?,?)");
			q.setString(1, prefix);
			// Color codes typed with & are stored with §, so "&a" becomes "§a", the form that the
			// colored getters concatenate.
			q.setString(2, color.replace("&", "§"));
			q.setString(3, name);
			q.execute();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean existGroup(String group) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			ResultSet result = q.executeQuery();
			boolean isGroup = result.next();
			q.close();
			return isGroup;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void deleteGroup(String group) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("DELETE FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			q.execute();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<String> getGroups() {
		List<String> name = new ArrayList<String>();
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name, color FROM groupchatplus");
			ResultSet result = q.executeQuery();
			while (result.next()) {
				// Entries are colored names in the same form that getPrefixforGroupColorName
				// expects back.
				name.add(result.getString("color") + result.getString("name"));
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return name;
	}

	public String getPrefixforGroupColorName(String l) {
		String name = "";
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT prefix, color, name FROM groupchatplus");
			ResultSet result = q.executeQuery();
			while (result.next()) {
				// Matches the colored name exactly, so "§aTeam" finds the row with color "§a" and
				// name "Team"; the last matching prefix is kept, and "" means no match.
				if ((result.getString("color") + result.getString("name"))
						.equals(l)) {
					name = result.getString("prefix");
				}
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return name;
	}

	public List<String> getGroupsName(String start) {
		List<String> name = new ArrayList<String>();
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name FROM groupchatplus");
			ResultSet result = q.executeQuery();
			while (result.next()) {
				// Names keep their stored case but are compared in lowercase, so start "te" keeps
				// "Team"; a null start keeps every name.
				if ((start != "") && (start != null)) {
					if (result.getString("name").toLowerCase()
							.startsWith(start.toLowerCase())) {
						name.add(result.getString("name"));
					}
				} else {
					name.add(result.getString("name"));
				}
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return name;
	}

	public String getPlayerNameForUUID(String uuid) {
		String name = "";
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name FROM groupchatplusPlayer WHERE uuid = ?");
			q.setString(1, uuid);
			ResultSet result = q.executeQuery();
			while (result.next()) {
				name = result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return name;
	}

	public boolean existPlayer(Player p) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT uuid FROM groupchatplusPlayer WHERE uuid = ?");
			q.setString(1, p.getUniqueId().toString());
			ResultSet result = q.executeQuery();
			boolean isPlayer = result.next();
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean existPlayer(String pname) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name FROM groupchatplusPlayer WHERE name = ?");
			// addPlayer and updatePlayer store names lowercased, so lowering the argument makes
			// this lookup ignore case.
			q.setString(1, pname.toLowerCase());
			ResultSet result = q.executeQuery();
			boolean isPlayer = result.next();
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void addPlayer(Player p) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("INSERT INTO groupchatplusPlayer(uuid,name) VALUES (?,?)");
			q.setString(1, p.getUniqueId().toString());
			// Inserting a UUID already in the table fails on its UNIQUE key, and the error is only
			// printed.
			q.setString(2, p.getName().toLowerCase());
			q.execute();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the stored lowercase name current for this UUID, for example after a rename.
	 */
	public void updatePlayer(Player p) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("UPDATE groupchatplusPlayer SET name = ? WHERE uuid = ?");
			q.setString(1, p.getName().toLowerCase());
			q.setString(2, p.getUniqueId().toString());
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public boolean existUUID(String l) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT uuid FROM groupchatplusPlayer WHERE uuid = ?");
			q.setString(1, l);
			ResultSet result = q.executeQuery();
			boolean isPlayer = result.next();
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<String> getGroupsForPlayer(String p) {
		List<String> groups = new ArrayList<String>();
		try {
			PreparedStatement q = this.connection
					.prepareStatement(
					"SELECT prefix, color, name FROM groupchatplus WHERE players LIKE ?");
			// Resolves the name to a UUID through groupchatplusPlayer, then matches groups whose
			// member string contains that UUID.
			q.setString(1, "%" + getUUIDForPlayerName(p) + "%");
			ResultSet result = q.executeQuery();
			while (result.next()) {
				// Each entry reads like "§aTeam §7(!tm§7)": the colored name followed by the
				// prefix in gray parentheses.
				groups.add(result.getString("color") + result.getString("name")
						+ " §7(!" + result.getString("prefix") + "§7)");
			}
			q.close();
			return groups;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return groups;
	}

	public String getUUIDForPlayerName(String p) {
		String name = "";
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT uuid FROM groupchatplusPlayer WHERE name = ?");
			q.setString(1, p.toLowerCase());
			ResultSet result = q.executeQuery();
			// The last matching row wins; an unknown name yields "".
			while (result.next()) {
				name = result.getString("uuid");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Used by PlayerDataManager to turn a chat prefix into the group name that spies are tracked
	 * under; it returns "" when no group has the prefix and null on an SQL error.
	 */
	public String getNameForPrefix(String prefix) {
		try {
			PreparedStatement q = this.connection
					.prepareStatement("SELECT name FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			String name = "";
			while (result.next()) {
				name = result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
}
