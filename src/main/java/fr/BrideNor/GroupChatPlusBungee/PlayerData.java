/*
 * Keeps a player's group names in one semicolon-joined string that is null when empty; getGroups
 * splits it into a new list, addGroup appends, and removeGroup splits, drops one name and rejoins.
 */
package fr.BrideNor.GroupChatPlusBungee;

import java.util.ArrayList;
import java.util.List;

public class PlayerData {
	
	private String groups;
	
	public List<String> getGroups() {
		
		List<String> groupList = new ArrayList<String>();
		if (groups != null) {
			
			for (String group : groups.split(";")) {
				
				groupList.add(group);
				
			}
			
		} else {
			
			return groupList;
			
		}
		
		return groupList;
		
	}
	
	public void addGroup(String group) {
		
		if (groups == null) {
			
			groups = group;
			return;
			
		}
		// Duplicates are not checked, so adding "a" twice stores "a;a".
		groups += ";" + group;
		
	}
	
	public void removeGroup(String group) {
		
		List<String> remaining = new ArrayList<String>();
		for (String part : groups.split(";")) {
			
			remaining.add(part);
			
		}
		// Only the first match goes, so removing "a" from "a;b;a" gives "b;a".
		remaining.remove(group);
		
		boolean first = true;
		if (!remaining.isEmpty()) {
			
			for (String remainingGroup : remaining) {
				
				if (first) {
					
					groups = remainingGroup;
					
				} else {
					
					groups += ";" + remainingGroup;
					
				}
				first = false;
				
			}
			return;
			
		}
		groups = null;
	}

}
