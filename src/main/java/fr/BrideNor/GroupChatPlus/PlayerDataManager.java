/*
 * Tracks in memory which groups each player spies on, in the plugin's shared dataPlayers map from
 * Player to PlayerData. Group names are stored lowercase, so adding, removing and looking up
 * ignore case. A player keeps an entry only while spying on at least one group.
 * getPlayersWhoSpyingGroup turns a chat prefix into a group name through the SQL layer before
 * checking online players.
 */
package fr.BrideNor.GroupChatPlus;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class PlayerDataManager {
	private GroupChatPlus pl;
	public PlayerDataManager(GroupChatPlus pl){
		this.pl=pl;
	}
	public void addSpyGroupForPlayer(Player p, String group){
		// The entry is created on the first spied group; later calls skip a name already present,
		// so a group is never listed twice.
		if(!pl.dataPlayers.containsKey(p)){
			PlayerData dataP = new PlayerData();
			dataP.addGroup(group.toLowerCase());
			pl.dataPlayers.put(p, dataP);
		}else{
			PlayerData dataP = pl.dataPlayers.get(p);
			if(!dataP.getGroups().contains(group.toLowerCase())){
				dataP.addGroup(group.toLowerCase());
			}
		}
	}
	public void removeGroupForPlayer(Player p, String group){
		if(pl.dataPlayers.containsKey(p)){
			PlayerData dataP = pl.dataPlayers.get(p);
			dataP.removeGroup(group.toLowerCase());
			// Dropping emptied entries means containsKey holds only for players spying on
			// something.
			if(dataP.getGroups().isEmpty()){
				pl.dataPlayers.remove(p);
			}
		}
	}
	public boolean isSpyingGroup(Player p, String group){
		if(pl.dataPlayers.containsKey(p)){
			PlayerData dataP = pl.dataPlayers.get(p);
			if(dataP.getGroups().contains(group.toLowerCase())){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	public List<Player> getPlayersWhoSpyingGroup(String prefix){
		List<Player> ps = new ArrayList<Player>();
		// The prefix is resolved to a group name, which is then compared in lowercase against each
		// online player's spied groups.
		String groupName = this.pl.sql.getNameForPrefix(prefix);
		for(Player p : this.pl.getServer().getOnlinePlayers()){
			if(pl.dataPlayers.containsKey(p)){
				PlayerData dataP = pl.dataPlayers.get(p);
				if(dataP.getGroups().contains(groupName.toLowerCase())){
					ps.add(p);
				}
			}
		}
		
		return ps;
	}
}
