/*
 * Relays proxy chat to named groups stored in MySQL. Enabling prepares folders and the default
 * config, connects to the database using the config's values, registers the two command aliases
 * and this class as listener, optionally checks for updates, then inserts or refreshes a row for
 * each player already online. Each server connect does the same insert-or-update for the joining
 * player. A chat message starting with "!group" from a permitted member is sent to that group's
 * members and spies and kept from the server.
 */
package fr.BrideNor.GroupChatPlusBungee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class GroupChatPlus extends Plugin implements Listener {
	
	public SqlConnectionBungee sql;
	private static FileManager mgr = new FileManager();
	public Configuration config;
	public static boolean update = false, updateCheck;
	public static String updateVersion;
	public PlayerDataManager dataManager = new PlayerDataManager(this);
	public Map<ProxiedPlayer, PlayerData> dataPlayers = new HashMap<ProxiedPlayer, PlayerData>();
	
	public void onEnable() {
		mgr.createFolders(this);
		mgr.setStandartCfg();
		config = new FileManager().getConfig("", "config.yml");
		// The connection must open here, before the player loop and before events can reach the
		// handlers that use sql.
		sql = new SqlConnectionBungee(this, "jdbc:mysql://", config.getString("mySQL.Host"), config.getInt("mySQL.Port"), config.getString("mySQL.Database"), config.getString("mySQL.Username"), config.getString("mySQL.Password"));
		sql.connection();
		updateCheck = config.getBoolean("gcp.CheckUpdate");
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new GroupChatPlusCommand("groupchatplus", this));
		BungeeCord.getInstance().getPluginManager().registerCommand(this, new GroupChatPlusCommand("gcp", this));
		BungeeCord.getInstance().getPluginManager().registerListener(this, this);
		if(updateCheck) {
			if(PluginUpdater.check()) {
				update = true;
				getProxy().getConsole().sendMessage("§eGroupChatPlus §7| §cA new update is available! §7(v"+updateVersion+")");
				getProxy().getConsole().sendMessage("§eGroupChatPlus §7| §cPlease update your plugin!");
				getProxy().getConsole().sendMessage("§eGroupChatPlus §7| §cYou will get no support for this version!");
			}
		}
		// Players already online at enable fire no connect event, so they are synced here.
		for(ProxiedPlayer p : getProxy().getPlayers()) {
			if(!sql.existPlayer(p)) {
				sql.addPlayer(p);
			} else {
				sql.updatePlayer(p);
			}
		}
	}
	
	public void onDisable() {
		sql.disconnect();
	}
	
	@EventHandler
	public void onJoin(ServerConnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if(!sql.existPlayer(p)) {
			sql.addPlayer(p);
		} else {
			sql.updatePlayer(p);
		}
	}
	
	@EventHandler
	public void onChat(ChatEvent e) {
		if(e.getSender() instanceof ProxiedPlayer) {
			ProxiedPlayer se = (ProxiedPlayer) e.getSender();
			// "!<prefix> text" sends the text to the members of that group and to its spies
			if(e.getMessage().startsWith("!") && e.getMessage().split(" ")[0].split("!").length > 1) {
				if(sql.verifyPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase())) {
					if(sql.verifyUUIDForPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase(), se)) {
						List<ProxiedPlayer> ps = sql.getPlayersForPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase());
						ps.addAll(dataManager.getPlayersWhoSpyingGroup(e.getMessage().split(" ")[0].split("!")[1].toLowerCase()));
						for(ProxiedPlayer p : ps) {
							// Null entries from either list are skipped.
							if(p == null) continue;
							// Strips the token with its original case, so "!Staff hi" becomes
							// "hi".
							String message = e.getMessage().replace("!"+e.getMessage().split(" ")[0].split("!")[1]+" ", "");
							// Highlight the mention for the player named after "@"
							if(e.getMessage().contains("@") && e.getMessage().split("@").length > 1) {
								// Only the name right after the first "@" is checked, and only
								// that player's copy is highlighted.
								if(getProxy().getPlayer(e.getMessage().split("@")[1].split(" ")[0]) == p) {
									message = message.replace("@"+e.getMessage().split("@")[1].split(" ")[0], "§6@"+e.getMessage().split("@")[1].split(" ")[0]+"§f");
								}
							}
							p.sendMessage(sql.getChatNameForPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase())+" - "+se.getDisplayName()+" §r| "+message);
						}
						// Cancelled only for a verified sender; otherwise the message passes
						// through unchanged.
						e.setCancelled(true);
					}
				}
			}
		}
	}
	
}
