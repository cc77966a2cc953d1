/*
 * Stores chat groups and known players in two MySQL tables through the one JDBC connection this
 * object holds, so connection() must have succeeded before any query method runs. Each group row
 * keeps its members as one string of player UUIDs, each followed by a semicolon. Adding or
 * removing a member reads that string by group name, edits it in Java and writes it back. Player
 * rows map a UUID to a lower-cased name, so every lookup by name lower-cases its input. On SQL
 * errors the methods print the trace and return false, an empty string, null or the list built so
 * far, depending on the method.
 */
package fr.BrideNor.GroupChatPlusBungee;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class SqlConnectionBungee {

	/**
	 * Shared by every query method; null until connection() succeeds.
	 */
	private Connection connection;
	private String urlbase;
	private String host;
	private String database;
	private String user;
	private String pass;
	private int port;
	/**
	 * Used to stop the proxy when connecting fails and to look up online players by UUID.
	 */
	private GroupChatPlus pl;
	
	/**
	 * Only stores the settings; no connection is opened until connection() is called.
	 */
	public SqlConnectionBungee(GroupChatPlus pl,String urlbase,String host, int port, String database, String user, String pass) {
		this.urlbase = urlbase;
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.pl = pl;
		this.pass = pass;
	}
	
	/**
	 * Opens the connection unless it is open, then creates both tables if they are absent. The
	 * driver opens the link again when the database has ended it. Any SQL failure here, including a
	 * failure to connect, stops the whole proxy.
	 */
	public void connection() {
		if(!isConnected()) {
			try {
				connection = DriverManager.getConnection(urlbase + host + ":" + port + "/" + database + "?autoReconnect=true&maxReconnects=1", user, pass);
				System.out.println("[GroupChatPlus] Sql connected");
				PreparedStatement q = connection.prepareStatement("CREATE TABLE IF NOT EXISTS groupchatplus ( `code` INT(11) NOT NULL AUTO_INCREMENT , `prefix` VARCHAR(11) NOT NULL , `color` VARCHAR(11) NOT NULL ,`name` VARCHAR(255) NOT NULL , `players` VARCHAR(10000) NOT NULL DEFAULT '' , UNIQUE (`code`)) ENGINE = MyISAM;");
				q.execute();
				q.close();
				PreparedStatement h = connection.prepareStatement("CREATE TABLE IF NOT EXISTS groupchatplusPlayer (`uuid` VARCHAR(36) NOT NULL DEFAULT '' , `name` VARCHAR(255) NOT NULL DEFAULT '' , UNIQUE (`uuid`)) ENGINE = MyISAM;");
				h.execute();
				h.close();
			} catch (SQLException e) {
				pl.getProxy().getConsole().sendMessage("[GroupChatPlus] §cPlease, configure your database in config.yml !");
				pl.getProxy().stop();
			}
		}
	}

	
	/**
	 * Once closed, isConnected() returns false, so a later connection() call opens a new link.
	 */
	public void disconnect() {
		if(isConnected()) {
			try {
				connection.close();
				System.out.println("[GroupChatPlus] Sql disconnected");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Checks that a connection object has been set and not closed. It does not check whether the
	 * database can still be reached.
	 */
	public boolean isConnected() {
		try {
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * True when at least one group row has exactly this prefix.
	 */
	public boolean verifyPrefix(String prefix) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT prefix FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			boolean b = result.next();
			q.close();
			return b;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Uses a substring test on the members string of every row with this prefix, so for
	 * "uuidA;uuidB;" a player with uuidB gives true.
	 */
	public boolean verifyUUIDForPrefix(String prefix , ProxiedPlayer cible) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT players FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			boolean b = false;
			while(result.next()) {
				if(result.getString("players").contains(cible.getUniqueId().toString())) {
					b = true;
				}
			}
			q.close();
			return b;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Members of every row with this prefix are added in stored order; null is returned only on an
	 * SQL error, and otherwise an empty list when nothing matches.
	 */
	public List<ProxiedPlayer> getPlayersForPrefix(String prefix) {
		List<ProxiedPlayer> ps = new ArrayList<>();
		try {
			PreparedStatement q = connection.prepareStatement("SELECT players FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			while(result.next()) {
				for(String sp : result.getString("players").split(";")) {
					// Each entry is looked up among players online on the proxy, so the list can
					// hold null for members who are offline. An empty list gives one empty piece,
					// which is skipped.
					if(sp.isEmpty())
						continue;
					// UUID.fromString throws IllegalArgumentException on a malformed piece, and
					// this method does not catch it.
					UUID u = UUID.fromString(sp);
					ps.add(pl.getProxy().getPlayer(u));
				}
			}
			q.close();
			return ps;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the colour code followed by the name; when several rows match, the last row read
	 * wins, and no match gives "".
	 */
	public String getChatNameForPrefix(String prefix) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name, color FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			String name = "";
			while(result.next()) {
				name = result.getString("color") + result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the raw members string, such as "uuidA;uuidB;", or "" when no group has this name.
	 */
	public String getChatPlayersForGroupName(String name) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT players FROM groupchatplus WHERE name = ?");
			q.setString(1, name);
			ResultSet result = q.executeQuery();
			String players = "";
			while(result.next()) {
				players = result.getString("players");
			}
			q.close();
			return players;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void addPlayerToGroup(String uuid, String group) {
		try {
			PreparedStatement q = connection.prepareStatement("UPDATE groupchatplus SET players = ? WHERE name = ?");
			// Appends the UUID and a semicolon to the current string, so "a;" with uuid "b"
			// becomes "a;b;".
			q.setString(1, getChatPlayersForGroupName(group) + uuid + ";");
			q.setString(2, group);
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same lookup as getChatNameForPrefix but keyed on the group name.
	 */
	public String getChatNameForGroupName(String group) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name, color FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			ResultSet result = q.executeQuery();
			String name = "";
			while(result.next()) {
				name = result.getString("color") + result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the colour code followed by the prefix, for example "§a" and "st" give "§ast".
	 */
	public String getChatPrefixForGroupName(String group) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT prefix, color FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			ResultSet result = q.executeQuery();
			String name = "";
			while(result.next()) {
				name = result.getString("color") + result.getString("prefix");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	public void removePlayerToGroup(ProxiedPlayer cible, String group) {
		try {
			// Removes every occurrence of the player's UUID followed by a semicolon, so "a;b;"
			// without b becomes "a;". The new string is then written back.
			String f = getChatPlayersForGroupName(group).replace(cible.getUniqueId().toString() + ";", "");
			PreparedStatement q = connection.prepareStatement("UPDATE groupchatplus SET players = ? WHERE name = ?");
			q.setString(1, f);
			q.setString(2, group);
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The code column auto-increments and players takes its default, so only prefix, colour and
	 * name are set here.
	 */
	public void createGroup(String name, String prefix, String color) {
		try {
			PreparedStatement q = connection.prepareStatement("INSERT INTO groupchatplus(prefix,color,name) VALUES (?,?,?)");
			q.setString(1, prefix);
			// Turns each '&' into '§' so the stored colour can be put directly in front of names
			// and prefixes.
			q.setString(2, color.replace("&", "§"));
			q.setString(3, name);
			q.execute();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when a row has exactly this name.
	 */
	public boolean existGroup(String group) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			ResultSet result = q.executeQuery();
			boolean b = result.next();
			q.close();
			return b;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Deletes every row with this name, members included.
	 */
	public void deleteGroup(String group) {
		try {
			PreparedStatement q = connection.prepareStatement("DELETE FROM groupchatplus WHERE name = ?");
			q.setString(1, group);
			q.execute();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each entry is colour plus name, the same form that getPrefixforGroupColorName expects back.
	 */
	public List<String> getGroups(){
		List<String> name = new ArrayList<>();
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name, color FROM groupchatplus");
			ResultSet result = q.executeQuery();
			while(result.next()) {
				name.add(result.getString("color") + result.getString("name"));
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return name;
		}
	}
	
	/**
	 * Reverses getGroups: it scans every row, rebuilds colour plus name and returns the prefix of
	 * the last row equal to l, or "" if none.
	 */
	public String getPrefixforGroupColorName(String l) {
		String name = "";
		try {
			PreparedStatement q = connection.prepareStatement("SELECT prefix, color, name FROM groupchatplus");
			ResultSet result = q.executeQuery();
			while(result.next()) {
				if((result.getString("color") + result.getString("name")).equals(l)) {
					name = result.getString("prefix");
				}
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return name;
		}
	}
	
	/**
	 * Null or empty start yields all names, since startsWith("") is always true; otherwise the
	 * match ignores case, so "ad" keeps "Admin".
	 */
	public List<String> getGroupsName(String start){
		List<String> name = new ArrayList<>();
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name FROM groupchatplus");
			ResultSet result = q.executeQuery();
			while(result.next()) {
				if(start == "" || start == null ) {
					name.add(result.getString("name"));
				}else {
					if(result.getString("name").toLowerCase().startsWith(start.toLowerCase())) {
						name.add(result.getString("name"));
					}
				}
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return name;
		}
	}
	
	/**
	 * The name comes back lower-cased as stored; an unknown UUID or an SQL error gives "".
	 */
	public String getPlayerNameForUUID(String uuid) {
		String name = "";
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name FROM groupchatplusPlayer WHERE uuid = ?");
			q.setString(1, uuid);
			ResultSet result = q.executeQuery();
			while(result.next()) {
				name = result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return name;
		}
	}
	
	/**
	 * Looks the player up by UUID.
	 */
	public boolean existPlayer(ProxiedPlayer p) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT uuid FROM groupchatplusPlayer WHERE uuid = ?");
			q.setString(1, p.getUniqueId().toString());
			ResultSet result = q.executeQuery();
			boolean isPlayer = result.next();
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Lower-cases the name because addPlayer and updatePlayer store names lower-cased.
	 */
	public boolean existPlayer(String pname) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name FROM groupchatplusPlayer WHERE name = ?");
			q.setString(1, pname.toLowerCase());
			ResultSet result = q.executeQuery();
			boolean isPlayer = result.next();
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The uuid column is UNIQUE, so a second insert for the same UUID fails and is only printed;
	 * updatePlayer changes the name of an existing row.
	 */
	public void addPlayer(ProxiedPlayer p) {
		try {
			PreparedStatement q = connection.prepareStatement("INSERT INTO groupchatplusPlayer(uuid,name) VALUES (?,?)");
			q.setString(1, p.getUniqueId().toString());
			q.setString(2, p.getName().toLowerCase());
			q.execute();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the stored name in step with the player's current name, lower-cased.
	 */
	public void updatePlayer(ProxiedPlayer p) {
		try {
			PreparedStatement q = connection.prepareStatement("UPDATE groupchatplusPlayer SET name = ? WHERE uuid = ?");
			q.setString(1, p.getName().toLowerCase());
			q.setString(2, p.getUniqueId().toString());
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same check as existPlayer(ProxiedPlayer) but takes the UUID as a string.
	 */
	public boolean existUUID(String l) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT uuid FROM groupchatplusPlayer WHERE uuid = ?");
			q.setString(1, l);
			ResultSet result = q.executeQuery();
			boolean isPlayer = result.next();
			q.close();
			return isPlayer;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Each entry reads colour, name, then the prefix after '!' in parentheses; for example "§a",
	 * "Staff" and "st" give "§aStaff §7(!st§7)".
	 */
	public List<String> getGroupsForPlayer(String p) {
		List<String> groups = new ArrayList<>();
		try {
			PreparedStatement q = connection.prepareStatement("SELECT prefix, color, name FROM groupchatplus WHERE players LIKE ?");
			// Resolves the name to a UUID first, then matches rows whose members string contains
			// it anywhere.
			q.setString(1, '%' + getUUIDForPlayerName(p) + '%');
			ResultSet result = q.executeQuery();
			while(result.next()) {
				groups.add(result.getString("color") + result.getString("name") + " §7(!" + result.getString("prefix") + "§7)");
			}
			q.close();
			return groups;
		} catch (SQLException e) {
			e.printStackTrace();
			return groups;
		}
	}
	
	/**
	 * Returns the UUID of the last row with this lower-cased name, or "" when none.
	 */
	public String getUUIDForPlayerName(String p) {
		String name = "";
		try {
			PreparedStatement q = connection.prepareStatement("SELECT uuid FROM groupchatplusPlayer WHERE name = ?");
			q.setString(1, p.toLowerCase());
			ResultSet result = q.executeQuery();
			while(result.next()) {
				name = result.getString("uuid");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return name;
		}
	}
	
	/**
	 * Returns the bare name without colour; null on an SQL error and "" when no row matches.
	 */
	public String getNameForPrefix(String prefix) {
		try {
			PreparedStatement q = connection.prepareStatement("SELECT name FROM groupchatplus WHERE prefix = ?");
			q.setString(1, prefix);
			ResultSet result = q.executeQuery();
			String name = "";
			while(result.next()) {
				name = result.getString("name");
			}
			q.close();
			return name;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}
