/*
 * Supplies tab completions for the plugin's command, choosing suggestions from the argument count
 * and the sender's permissions. A first argument is matched against subcommand names by prefix. A
 * second argument after a group-related subcommand is completed from group names read through the
 * plugin's SQL connection. A third argument after add or remove is completed from online player
 * names, and an empty list means there is nothing to suggest.
 */
package fr.BrideNor.GroupChatPlus;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class GroupChatPlusTab implements TabCompleter{
	/**
	 * Plugin instance, used for the server's online players and for its sql field.
	 */
	GroupChatPlus pl;
	public GroupChatPlusTab(GroupChatPlus pl){
		this.pl=pl;
	}
	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String msg, String[] args){
		// Only Player senders are filtered here: a player holding none of the four groupchatplus
		// permissions gets nothing, while other senders such as the console go on to the checks
		// below.
		if(sender instanceof Player && (!sender.hasPermission("groupchatplus.all") && !sender.hasPermission("groupchatplus.player") && !sender.hasPermission("groupchatplus.group") && !sender.hasPermission("groupchatplus.spy"))){
			return new ArrayList<String>();
		}
		List<String> list = new ArrayList<String>();
		if((args.length == 3) && (sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")) && (args[0].equals("add") || args[0].equals("remove"))){
			if(args[2] == "" && args[2] == null){
				for(Player p : this.pl.getServer().getOnlinePlayers()){
					list.add(p.getName());
				}
				return list;
			}else{
				for(Player p : this.pl.getServer().getOnlinePlayers()){
					// Matching ignores case on both sides, so typing "st" offers "Steve".
					if(p.getName().toLowerCase().startsWith(args[2].toLowerCase())){
						list.add(p.getName());
					}
				}
				return list;
			}
		}else if(args.length == 2){
			// These group name suggestions are not gated by a permission check, unlike the
			// player-name suggestions below.
			if(args[0].equals("add") || args[0].equals("delete") || args[0].equals("remove") || args[0].equals("group") || args[0].equals("spy")){
				for(String p : this.pl.sql.getGroupsName(args[1])){
					list.add(p);
				}
				return list;
			}else if((sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")) && args[0].equals("player")){
				for(Player p : this.pl.getServer().getOnlinePlayers()){
					list.add(p.getName());
				}
				return list;
			}
		}else if(args.length == 1){
			// Subcommand matching is case-sensitive and stops at the first branch that fits, so an
			// operator typing "u" gets only "update".
			if(sender.isOp() && args[0].startsWith("u")){
				list.add("update");
				return list;
			}else if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")){
					if(args[0].startsWith("a")){
						list.add("add");
						return list;
					}else if(args[0].startsWith("p")){
						list.add("player");
						return list;
					}else if(args[0].startsWith("s")){
						list.add("spy");
						return list;
					}else if(args[0].startsWith("r")){
						if(sender.hasPermission("groupchatplus.all")){
							if(args[0].startsWith("rel")){
								list.add("reload");
								return list;
							}else{
								list.add("reload");
							}
						}
						if(args[0].startsWith("rem")){
							list.add("remove");
							return list;
						}else{
							list.add("remove");
							return list;
						}
					}
			}
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.group")){
				if(args[0].startsWith("c")){
					list.add("create");
					return list;
				}else if(args[0].startsWith("d")){
					list.add("delete");
					return list;
				}else if(args[0].startsWith("g")){
					list.add("group");
					return list;
				}else if(args[0].startsWith("l")){
					list.add("list");
					return list;
				}
			}
			// Help is offered without any permission check.
			if(args[0].startsWith("h")){
				list.add("help");
				return list;
			}
			// No prefix above matched, for example an empty first argument, so the full set of
			// subcommands this sender may use is built in alphabetical order.
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")){
				list.add("add");
			}
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.group")){
				list.add("create");
				list.add("delete");
				list.add("group");
			}
			list.add("help");
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.group")){
				list.add("list");
			}
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")){
				list.add("player");
			}
			if(sender.hasPermission("groupchatplus.all")){
				list.add("reload");
			}
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")){
				list.add("remove");
			}
			if(sender.hasPermission("groupchatplus.all") || sender.hasPermission("groupchatplus.player")){
				list.add("spy");
			}
			if(sender.isOp()){
				list.add("update");
			}
			return list;
		}
		// Other argument counts, and combinations that match no branch above, get no suggestions.
		return new ArrayList<String>();
	}
}
