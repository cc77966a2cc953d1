/*
 * Runs a group chat plugin. On enable it reads the config, opens the SQL connection, wires up the
 * command, tab completer and listeners, optionally checks for updates, and inserts or refreshes
 * each online player in the database. Joining players get the same insert-or-update. Chat lines
 * beginning with "!prefix" go only to that group's members and spies, and only when the sender
 * belongs to the group. getInstance returns null until onEnable has run.
 */
package fr.BrideNor.GroupChatPlus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class GroupChatPlus extends JavaPlugin implements Listener {
	
	public static GroupChatPlus instance;
	
	public SqlConnection sql;
	
	public static String updateVersion;
	public static boolean update = false;
	
	public static boolean updateCheck;
	
	public PlayerDataManager dataManager = new PlayerDataManager(this);
	
	public Map<Player, PlayerData> dataPlayers = new HashMap<>();
	
    public static GroupChatPlus getInstance() {
        return instance;
    }
	
	public void onEnable() {
		
		// This runs first so that a fresh install has a config file to read the keys below from.
		this.saveDefaultConfig();
		
		updateCheck = this.getConfig().getBoolean("gcp.CheckUpdate");
		
		instance = this;
		sql = new SqlConnection(this, "jdbc:mysql://", this.getConfig().getString("mySQL.Host"), this.getConfig().getInt("mySQL.Port"), this.getConfig().getString("mySQL.Database"), this.getConfig().getString("mySQL.Username"), this.getConfig().getString("mySQL.Password"));
		// The connection is opened before the online-player loop and the listeners, all of which
		// query it.
		sql.connection();
		
		this.getCommand("groupchatplus").setExecutor(new GroupChatPlusCommand(this));
		this.getCommand("groupchatplus").setTabCompleter(new GroupChatPlusTab(this));
		
		// This listener is a second GroupChatPlusCommand object, separate from the executor, so
		// the two share no instance fields.
		this.getServer().getPluginManager().registerEvents(new GroupChatPlusCommand(this), this);
		this.getServer().getPluginManager().registerEvents(this, this);

		if(updateCheck) {
			if(PluginUpdater.check()) {
				update = true;
	            Bukkit.getConsoleSender().sendMessage("§eGroupChatPlus §7| §cA new update is available! §7(v"+updateVersion+")");
	            Bukkit.getConsoleSender().sendMessage("§eGroupChatPlus §7| §cPlease update your plugin!");
	            Bukkit.getConsoleSender().sendMessage("§eGroupChatPlus §7| §cYou will get no support for this version!");
			}
		}
		
		// Players already online when the plugin enables fire no join event, so they are synced
		// here.
		for(Player p : this.getServer().getOnlinePlayers()) {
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
	public void onJoin(PlayerJoinEvent e) {
		Player p = e.getPlayer();
		if(!sql.existPlayer(p)) {
			sql.addPlayer(p);
		} else {
			sql.updatePlayer(p);
		}
	}
	
	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		// Messages of the form "!<prefix> text" go to the group with that prefix
		if(e.getMessage().startsWith("!") && e.getMessage().split(" ")[0].split("!").length > 1) {
			// The prefix is lowercased, so "!Staff" and "!staff" name the same group.
			if(sql.verifyPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase())) {
				if(sql.verifyUUIDForPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase(), e.getPlayer())) {
					
					List<Player> ps = sql.getPlayersForPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase());
					ps.addAll(dataManager.getPlayersWhoSpyingGroup(e.getMessage().split(" ")[0].split("!")[1].toLowerCase()));

					// Built once from the sender's block position and substituted for %coords% in
					// every copy.
					String coords = "x="+e.getPlayer().getLocation().getBlockX()+" / y="+e.getPlayer().getLocation().getBlockY()+" / z="+e.getPlayer().getLocation().getBlockZ();
					
					for(Player p : ps) {
						if(p == null) continue;
						
						// Strips the prefix in its typed case plus one space. For example, "!Staff
						// hi %coords%" becomes "hi x=1 / y=64 / z=-3".
						String message = e.getMessage().replace("!"+e.getMessage().split(" ")[0].split("!")[1]+" ", "").replace("%coords%", coords);
						
						// Highlight the mention when the recipient is the mentioned player
						if(e.getMessage().contains("@") && e.getMessage().split("@").length > 1) {
							// Takes the name after the first "@" up to the next space. Only the
							// recipient who is that online player sees it highlighted.
							if(this.getServer().getPlayer(e.getMessage().split("@")[1].split(" ")[0]) == p) {
								message = message.replace("@"+e.getMessage().split("@")[1].split(" ")[0], "§6@"+e.getMessage().split("@")[1].split(" ")[0]+"§f");
							}
						}
						
						p.sendMessage(sql.getChatNameForPrefix(e.getMessage().split(" ")[0].split("!")[1].toLowerCase())+" - "+e.getPlayer().getDisplayName()+" §r| "+message);
					}
					
					// Cancels the public broadcast only after group delivery. Unverified senders
					// still chat publicly.
					e.setCancelled(true);
				}
			}
		}
	}
	
}
