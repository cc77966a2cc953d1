/*
 * Handles the plugin's admin command on the proxy: execute reads the first argument as a
 * subcommand and runs an update notice, a spy toggle, a player or group lookup, the group list,
 * create, delete, add, remove or help. Group and membership data are read and written through
 * pl.sql, while spy subscriptions go through pl.dataManager. Most branches answer a player sender
 * directly and print the same text on the proxy console otherwise. Some paths send no reply at
 * all, such as a wrong argument count in create, delete, add or remove.
 */
package fr.BrideNor.GroupChatPlusBungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Registered as a proxy command; the constructor fixes the command name and the permission needed
 * for any use of it.
 */
public class GroupChatPlusCommand extends Command{

	private GroupChatPlus pl;
	
	public GroupChatPlusCommand(String name, GroupChatPlus pl) {
		// Every subcommand needs the groupchatplus.all permission, and the empty array gives the
		// command no aliases.
		super(name, "groupchatplus.all", new String[0]);
		this.pl = pl;
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// With no arguments nothing is sent, not even the help text.
		if(args.length>=1) {
			if(args[0].equals("update")) {
				// The console gets the update notice without PluginUpdater.check() being run, and
				// then the method returns.
				if(!(sender instanceof ProxiedPlayer)) {
					pl.getProxy().getConsole().sendMessage("§eGroupChatPlus §7| §cA new update is available! §7(v"+GroupChatPlus.updateVersion+")");
					pl.getProxy().getConsole().sendMessage("§eGroupChatPlus §7| §cPlease update your plugin!");
					pl.getProxy().getConsole().sendMessage("§eGroupChatPlus §7| §cYou will get no support for this version!");
					return;
				}
				ProxiedPlayer p = (ProxiedPlayer) sender;
				// A player sees the notice only when check() returns true; otherwise control
				// leaves this block, and because args[0] is "update" none of the later branches
				// match, so the player gets no reply.
				if(PluginUpdater.check()) {
					
					p.sendMessage("§eGroupChatPlus §7| §cA new update is available! §7(v"+GroupChatPlus.updateVersion+")");
					p.sendMessage("§eGroupChatPlus §7| §cPlease update your plugin!");
					p.sendMessage("§eGroupChatPlus §7| §cYou will get no support for this version!");
					
					// The clickable line opens the project page when clicked and shows the new
					// version number on hover.
					TextComponent textComp = new TextComponent("§eGroupChatPlus §7| §f§nClick here to download the new version");
					textComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§fGroupChatPlus v"+GroupChatPlus.updateVersion).create()));
					textComp.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://dev.bukkit.org/projects/groupchatplus"));
					p.sendMessage(textComp);
				
					return;
				}
				
			}
			// This starts a new if chain instead of continuing the update check, which is how a
			// player with no update pending reaches it; console senders get no reply anywhere in
			// the spy branch.
			if(args[0].equals("spy")) {
				if(sender instanceof ProxiedPlayer) {
					ProxiedPlayer p = (ProxiedPlayer) sender;
					if(args.length==2) {
						if(pl.sql.existGroup(args[1])) {
							// Membership is a substring test on the stored ';'-separated UUID
							// string, so a player already in the group is refused as a spy.
							if(!pl.sql.getChatPlayersForGroupName(args[1]).contains(p.getUniqueId().toString())) {
								// Running the same command twice toggles the state: a player
								// spying the group stops, any other starts; dataManager lowercases
								// the name, so "Staff" and "staff" are the same subscription.
								if(pl.dataManager.isSpyingGroup(p, args[1])) {
									pl.dataManager.removeGroupForPlayer(p, args[1]);
									p.sendMessage("§6GroupChatPlus §f| You are no longer spying the group: "+pl.sql.getChatNameForGroupName(args[1]));
								}
								else {
									pl.dataManager.addSpyGroupForPlayer(p, args[1]);
									p.sendMessage("§6GroupChatPlus §f| You are spying the group : "+pl.sql.getChatNameForGroupName(args[1]));
								}
							}
							else
								p.sendMessage("§6GroupChatPlus §f| You can't spy on a group you are already part of !");
						}
						else {
							p.sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
						}
					}
					else
						p.sendMessage("§6GroupChatPlus §f| Please, mention a group !");
				}
			}
			else if(args[0].equals("player")) {
				// Exactly one player name is needed; any other count gets the "mention a player"
				// reply.
				if(args.length==2) {
					if(pl.sql.existPlayer(args[1])) {
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.sendMessage("§6GroupChatPlus §f| Groups to which "+args[1]+" belongs :");
							// When the player belongs to no group, only the heading line is
							// printed.
							for(String l : pl.sql.getGroupsForPlayer(args[1])) {
								p.sendMessage("  §7- "+l);
							}
						}
						else {
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| Groups to which "+args[1]+" belongs :");
							for(String l : pl.sql.getGroupsForPlayer(args[1])) {
								pl.getProxy().getConsole().sendMessage("    §7- "+l);
							}
						}
					}
					else {
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.sendMessage("§6GroupChatPlus §f| The player "+args[1]+" doesn't exist !");
						}
						else
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[1]+" doesn't exist !");
					}
				}
				else {
					if(sender instanceof ProxiedPlayer) {
						ProxiedPlayer p = (ProxiedPlayer) sender;
						p.sendMessage("§6GroupChatPlus §f| Please, mention a player !");
					}
					else
						pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| Please, mention a player !");
				}
			}
			else if(args[0].equals("group")) {
				if(args.length==2) {
					if(pl.sql.existGroup(args[1])) {
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							// The heading shows the group's chat name followed by its prefix with
							// the "!" used to speak in it.
							p.sendMessage("§6GroupChatPlus §f| Group members of "+pl.sql.getChatNameForGroupName(args[1])+" §7(!"+pl.sql.getChatPrefixForGroupName(args[1])+"§7) §f:");
							// Members are stored as one string separated by ";". An empty list
							// still yields one empty entry, which is skipped like any unknown UUID.
							for(String l : pl.sql.getChatPlayersForGroupName(args[1]).split(";")) {
								if(pl.sql.existUUID(l))
									p.sendMessage("  §7- "+pl.sql.getPlayerNameForUUID(l));
							}
						}
						else {
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| Group members of "+pl.sql.getChatNameForGroupName(args[1])+" §7(!"+pl.sql.getChatPrefixForGroupName(args[1])+"§7) §f:");
							for(String l : pl.sql.getChatPlayersForGroupName(args[1]).split(";")) {
								// The console listing skips UUIDs with no stored player, as the
								// player listing does.
								if(pl.sql.existUUID(l))
									pl.getProxy().getConsole().sendMessage("    §7- "+pl.sql.getPlayerNameForUUID(l));
							}
						}
					}
					else {
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
						}
						else
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
					}
				}
				else {
					if(sender instanceof ProxiedPlayer) {
						ProxiedPlayer p = (ProxiedPlayer) sender;
						p.sendMessage("§6GroupChatPlus §f| Please, mention a group !");
					}
					else
						pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| Please, mention a group !");
				}
			}
			else if(args[0].equals("list")) {
				if(sender instanceof ProxiedPlayer) {
					ProxiedPlayer p = (ProxiedPlayer) sender;
					// getGroups() runs once for the count and again for the loop, so the number
					// and the listed names come from two separate queries.
					p.sendMessage("§6GroupChatPlus §f| "+pl.sql.getGroups().size()+" groups :");
					for(String l : pl.sql.getGroups()) {
						// Group names from getGroups may carry color codes, and the prefix lookup
						// needs the plain name, so each code in this chain is stripped first; for
						// example "§cstaff" becomes "staff" before getChatPrefixForGroupName is
						// called.
						p.sendMessage("  - "+l+" §7(!"+pl.sql.getChatPrefixForGroupName(l.replace("§c", "").replace("§4", "").replace("§6", "").replace("§f", "").replace("§r", "").replace("§7", "").replace("§k", "").replace("§e", "").replace("§2", "").replace("§a", "").replace("§b", "").replace("§3", "").replace("§1", "").replace("§9", "").replace("§d", "").replace("§5", "").replace("§8", "").replace("§l", "").replace("§n", "").replace("§o", "").replace("§m", ""))+"§7)");
					}
				}
				else {
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| "+pl.sql.getGroups().size()+" groups :");
					for(String l : pl.sql.getGroups()) {
						// The console listing strips the same codes before the prefix lookup.
						pl.getProxy().getConsole().sendMessage("    -  "+l+" §7(!"+pl.sql.getChatPrefixForGroupName(l.replace("§c", "").replace("§4", "").replace("§6", "").replace("§f", "").replace("§r", "").replace("§7", "").replace("§k", "").replace("§e", "").replace("§2", "").replace("§a", "").replace("§b", "").replace("§3", "").replace("§1", "").replace("§9", "").replace("§d", "").replace("§5", "").replace("§8", "").replace("§l", "").replace("§n", "").replace("§o", "").replace("§m", ""))+"§7)");
					}
				}
			}
			else if(args[0].equals("create")) {
				// Needs exactly 4 arguments. A wrong count, a duplicate name or a taken prefix
				// gets no reply.
				if(args.length==4) {
					if(!pl.sql.existGroup(args[1])) {
						// The prefix is lowercased both for the check and for the save, so "ST"
						// and "st" count as the same prefix.
						if(!pl.sql.verifyPrefix(args[2].toLowerCase())) {
							// args[3] is stored as typed.
							pl.sql.createGroup(args[1], args[2].toLowerCase(), args[3]);
							if(sender instanceof ProxiedPlayer) {
								ProxiedPlayer p = (ProxiedPlayer) sender;
								// In the reply each '&' of args[3] becomes '§', so the name is
								// shown in that format; for example "&c" with "staff" prints
								// "§cstaff".
								p.sendMessage("§6GroupChatPlus §f| The group "+args[3].replace("&", "§")+args[1]+"§r has been created");
							}
							else
								pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The group "+args[3].replace("&", "§")+args[1]+"§r has been created");
						}
					}
				}
			}
			else if(args[0].equals("delete")) {
				// Deletion needs exactly one name and an existing group; in any other case nothing
				// is sent.
				if(args.length==2) {
					if(pl.sql.existGroup(args[1])) {
						pl.sql.deleteGroup(args[1]);
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.sendMessage("§6GroupChatPlus §f| The group "+args[1]+"§r has been destroyed");
						}
						else
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The group "+args[1]+"§r has been destroyed");
						
					}
				}
			}
			else if(args[0].equals("add")) {
				if(args.length==3) {
					if(pl.sql.existGroup(args[1])) {
						if(pl.sql.existPlayer(args[2])) {
							// cible comes from the connected players only and is null when the
							// named player is offline; it is used only for the welcome message.
							ProxiedPlayer cible = pl.getProxy().getPlayer(args[2]);
							// The UUID is looked for as a substring of the stored member string,
							// and a player already found there is not added again.
							if(!pl.sql.getChatPlayersForGroupName(args[1]).contains(pl.sql.getUUIDForPlayerName(args[2]))) {
								pl.sql.addPlayerToGroup(pl.sql.getUUIDForPlayerName(args[2]), args[1]);
								
								// only online players get the welcome message
								if(pl.getProxy().getPlayers().contains(cible))
									cible.sendMessage(pl.sql.getChatNameForGroupName(args[1])+" §r| Welcome to the group ! To speack, start your message by !"+pl.sql.getChatPrefixForGroupName(args[1]));
								
								// The confirmation shows the player name lowercased, while args[2]
								// itself is passed unchanged to the lookups.
								if(sender instanceof ProxiedPlayer) {
									ProxiedPlayer p = (ProxiedPlayer) sender;
									p.sendMessage("§6GroupChatPlus §f| The player "+args[2].toLowerCase()+" has been added to the group "+pl.sql.getChatNameForGroupName(args[1]));
								}
								else
									pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[2].toLowerCase()+" has been added to the group "+pl.sql.getChatNameForGroupName(args[1]));
							}
							else {
								if(sender instanceof ProxiedPlayer) {
									ProxiedPlayer p = (ProxiedPlayer) sender;
									p.sendMessage("§6GroupChatPlus §f| The player "+args[2].toLowerCase()+" is already in the group "+pl.sql.getChatNameForGroupName(args[1]));
								}
								else
									pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[2].toLowerCase()+" is already in the group "+pl.sql.getChatNameForGroupName(args[1]));
							}
						}
						else {
							if(sender instanceof ProxiedPlayer) {
								ProxiedPlayer p = (ProxiedPlayer) sender;
								p.sendMessage("§6GroupChatPlus §f| The player "+args[2]+" is not connected");
							}
							else
								pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[2]+" is not connected");
						}
					}
					else {
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
						}
						else
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
					}
				}
			}
			else if(args[0].equals("remove")) {
				if(args.length==3) {
					// Unlike add, remove needs the target to be online, because the UUID is taken
					// from the live player object and the target is told of the removal.
					ProxiedPlayer cible = pl.getProxy().getPlayer(args[2]);
					// contains(cible) is false when getPlayer found nobody, so cible is never null
					// inside this branch.
					if(pl.getProxy().getPlayers().contains(cible)) {
						if(pl.sql.existGroup(args[1])) {
							if(pl.sql.getChatPlayersForGroupName(args[1]).contains(cible.getUniqueId().toString())) {
								// The row is changed through the player object, not through a name
								// lookup as in add.
								pl.sql.removePlayerToGroup(cible, args[1]);
								cible.sendMessage(pl.sql.getChatNameForGroupName(args[1])+" §r| You have been removed from the group !");
								if(sender instanceof ProxiedPlayer) {
									ProxiedPlayer p = (ProxiedPlayer) sender;
									p.sendMessage("§6GroupChatPlus §f| The player "+args[2]+" has been removed from the group "+pl.sql.getChatNameForGroupName(args[1]));
								}
								else
									pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[2]+" has been removed from the group "+pl.sql.getChatNameForGroupName(args[1]));
								
							}
							else {
								if(sender instanceof ProxiedPlayer) {
									ProxiedPlayer p = (ProxiedPlayer) sender;
									p.sendMessage("§6GroupChatPlus §f| The player "+args[2]+" is not from the group "+pl.sql.getChatNameForGroupName(args[1]));
								}
								else
									pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[2]+" is not from the group "+pl.sql.getChatNameForGroupName(args[1]));
							}
						}
						else {
							if(sender instanceof ProxiedPlayer) {
								ProxiedPlayer p = (ProxiedPlayer) sender;
								p.sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
							}
							else
								pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The group "+args[1]+" doesn't exist !");
						}
					}
					else {
						if(sender instanceof ProxiedPlayer) {
							ProxiedPlayer p = (ProxiedPlayer) sender;
							p.sendMessage("§6GroupChatPlus §f| The player "+args[2]+" is not connected");
						}
						else
							pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §f| The player "+args[2]+" is not connected");
					}
				}
			}
			else if(args[0].equals("help")) {
				// A player gets the list from sendHelpMessage, while the console gets the same
				// entries written out here.
				if(sender instanceof ProxiedPlayer) {
					ProxiedPlayer p = (ProxiedPlayer) sender;
					sendHelpMessage(p);
				}
				else {
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §c------------------[§6Page 1§c]------------------"); 
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp add (group_name) (player) §f| Add a player to a group");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp create (name) (prefix) (color) §f| Create a group chat");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp delete (group_name) §f| Delete a group chat");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp group (group_name) §f| List all players who belong to a specified group");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp list §f| List all existing groups");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp player (player) §f| List all groups to which the player belongs");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §3/gcp remove (group_name) (player) §f| Remove a player from a group");
					pl.getProxy().getConsole().sendMessage("§6GroupChatPlus §c-------------------------------------------"); 
				}
			}
		}
	}
	
	/**
	 * Sends a player the fixed list of seven subcommands with their arguments, between two
	 * separator lines.
	 */
	public void sendHelpMessage(ProxiedPlayer p) {
		p.sendMessage("§6GroupChatPlus §c----------------[§6Page 1§c]-----------------"); 
		p.sendMessage("§6GroupChatPlus §3/gcp add (group_name) (player) §f| Add a player to a group");
		p.sendMessage("§6GroupChatPlus §3/gcp create (name) (prefix) (color) §f| Create a group chat");
		p.sendMessage("§6GroupChatPlus §3/gcp delete (group_name) §f| Delete a group chat");
		p.sendMessage("§6GroupChatPlus §3/gcp group (group_name) §f| List all players who belong to a specified group");
		p.sendMessage("§6GroupChatPlus §3/gcp list §f| List all existing groups");
		p.sendMessage("§6GroupChatPlus §3/gcp player (player) §f| List all groups to which the player belongs");
		p.sendMessage("§6GroupChatPlus §3/gcp remove (group_name) (player) §f| Remove a player from a group");
		p.sendMessage("§6GroupChatPlus §c----------------------------------------"); 
	}
	
}
