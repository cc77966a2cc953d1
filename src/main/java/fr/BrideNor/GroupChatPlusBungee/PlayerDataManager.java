/*
 * Keeps per-player spy subscriptions in the shared pl.dataPlayers map, keyed by ProxiedPlayer,
 * with group names always lowercased so lookups ignore case. A player has an entry only while
 * spying at least one group: the first add creates it and removing the last group deletes it.
 * getPlayersWhoSpyingGroup turns a chat prefix into a group name through pl.sql and returns the
 * online players spying that group.
 */
package fr.BrideNor.GroupChatPlusBungee;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class PlayerDataManager {

	private GroupChatPlus pl;
	
	public PlayerDataManager(GroupChatPlus pl){
		this.pl = pl;
	}
	
	public void addSpyGroupForPlayer(ProxiedPlayer p, String group) {
		if(!pl.dataPlayers.containsKey(p)) {
			PlayerData dataP = new PlayerData();
			dataP.addGroup(group.toLowerCase());
			pl.dataPlayers.put(p, dataP);
		}
		else {
			PlayerData dataP = pl.dataPlayers.get(p);
			// Adding a group already spied changes nothing, so the list holds no duplicates.
			if(!dataP.getGroups().contains(group.toLowerCase())) {
				dataP.addGroup(group.toLowerCase());
			}
		}
	}
	
	public void removeGroupForPlayer(ProxiedPlayer p, String group) {
		if(pl.dataPlayers.containsKey(p)) {
			PlayerData dataP = pl.dataPlayers.get(p);
			dataP.removeGroup(group.toLowerCase());
			// Dropping empty entries means containsKey alone tells whether a player spies
			// anything.
			if(dataP.getGroups().isEmpty()) {
				pl.dataPlayers.remove(p);
			}
		}
	}
	
	public boolean isSpyingGroup(ProxiedPlayer p, String group) {
		if(pl.dataPlayers.containsKey(p)) {
			PlayerData dataP = pl.dataPlayers.get(p);
			if(dataP.getGroups().contains(group.toLowerCase()))
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	public List<ProxiedPlayer> getPlayersWhoSpyingGroup(String prefix){
		List<ProxiedPlayer> ps = new ArrayList<ProxiedPlayer>();
		String groupName = pl.sql.getNameForPrefix(prefix);
		// Only connected players are scanned, so map entries for anyone not in getPlayers() are
		// never returned.
		for(ProxiedPlayer p : pl.getProxy().getPlayers()) {
			if(pl.dataPlayers.containsKey(p)) {
				PlayerData dataP = pl.dataPlayers.get(p);
				if(dataP.getGroups().contains(groupName.toLowerCase()))
					ps.add(p);
			}
		}
		return ps;
	}
	
}
