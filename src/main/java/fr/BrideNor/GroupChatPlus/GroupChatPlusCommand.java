/*
 * Handles a group-chat admin command. onCommand branches on the first argument to spy on groups,
 * inspect a player's or a group's membership, list, create and delete groups, and add or remove
 * members, plus an update notice, help and a config reload. Group and player data are read and
 * written through pl.sql, spying state through pl.dataManager. Replies go either to the sending
 * player or to the server console. The subcommand tests are mostly plain ifs in sequence, so a
 * subcommand whose arguments are rejected falls through the remaining tests and ends in return
 * false.
 */
package fr.BrideNor.GroupChatPlus;

import fr.BrideNor.Fanciful.FancyMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class GroupChatPlusCommand implements CommandExecutor, Listener
{
	/**
	 * Plugin instance whose sql and dataManager fields back every lookup and change made by this
	 * executor.
	 */
	public GroupChatPlus pl;

	public GroupChatPlusCommand(GroupChatPlus pl) {
		this.pl = pl;
	}

	public boolean onCommand(CommandSender sender, Command cmd, String msg, String[] args)
	{
		// A player passes this gate only when holding all four of groupchatplus.all, .group,
		// .player and .spy. Lacking any one ends the command with true, so nothing is sent back
		// and no usage text appears. Console senders skip the gate entirely.
		if ((sender instanceof Player))
		{
			Player p = (Player)sender;
			if ((!p.hasPermission("groupchatplus.all")) || (!p.hasPermission("groupchatplus.group")) || (!p.hasPermission("groupchatplus.player")) || (!p.hasPermission("groupchatplus.spy"))) {
				return true;
			}
		}

		// With no arguments the method reaches the final return false, which in Bukkit makes the
		// server show the command's usage text.
		if (args.length >= 1) {
			if (args[0].equals("update")) {
				// A console sender gets the update notice printed without PluginUpdater.check()
				// being consulted.
				if (!(sender instanceof Player))
				{
					Bukkit.getConsoleSender().sendMessage("§eGroupChatPlus §7| §cA new update is available! §7(v" + GroupChatPlus.updateVersion + ")");
					Bukkit.getConsoleSender().sendMessage("§eGroupChatPlus §7| §cPlease update your plugin!");
					Bukkit.getConsoleSender().sendMessage("§eGroupChatPlus §7| §cYou will get no support for this version!");
					return true;
				}

				Player p = (Player)sender;
				if (!p.isOp()) {
					p.sendMessage("§6GroupChatPlus §f| You need to be an operator to use this command");
					return true;
				}

				// When check() reports nothing new, no message is sent. Control then falls through
				// the later subcommand tests, none of which match "update", ending in return
				// false.
				if (PluginUpdater.check()) {
					p.sendMessage("§eGroupChatPlus §7| §cA new update is available! §7(v" + GroupChatPlus.updateVersion + ")");
					p.sendMessage("§eGroupChatPlus §7| §cPlease update your plugin!");
					p.sendMessage("§eGroupChatPlus §7| §cYou will get no support for this version!");
					new FancyMessage("§eGroupChatPlus §7| ")
					.then("Click here to download the new version").style(ChatColor.UNDERLINE).color(ChatColor.WHITE)
					.link("https://dev.bukkit.org/projects/groupchatplus").tooltip("GroupChatPlus v" + GroupChatPlus.updateVersion)
					.send(p);
					return true;
				}
			}

			// Only a player can spy. For a console sender this test fails and the else-if below is
			// tried instead, so "spy" from the console reaches return false.
			if ((args[0].equals("spy")) 
					&& ((sender instanceof Player))) {
				Player p = (Player)sender;
				// Spying needs both groupchatplus.spy and groupchatplus.all, a stricter test than
				// the either-or rule sendHelpMessage applies.
				if ((!p.hasPermission("groupchatplus.spy")) || (!p.hasPermission("groupchatplus.all"))) {
					return false;
				}
				if (args.length == 2)
				{
					if (pl.sql.existGroup(args[1])) {
						// The members come back as one string, so this is a substring test of the
						// player's UUID text against it.
						if (!pl.sql.getChatPlayersForGroupName(args[1]).contains(p.getUniqueId().toString())) {
							// Acts as a toggle: running spy a second time on the same group
							// removes it from the player's spy set.
							if (pl.dataManager.isSpyingGroup(p, args[1])) {
								pl.dataManager.removeGroupForPlayer(p, args[1]);
								p.sendMessage("§6GroupChatPlus §f| You are no longer spying the group: " + pl.sql.getChatNameForGroupName(args[1]));
							} else {
								pl.dataManager.addSpyGroupForPlayer(p, args[1]);
								p.sendMessage("§6GroupChatPlus §f| You are spying the group : " + pl.sql.getChatNameForGroupName(args[1]));
							}
							return true;
						} else {
							p.sendMessage("§6GroupChatPlus §f| You can't spy on a group you are already part of !");
							return true;
						}
					} else {
						p.sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
						return true;
					}
				} else {
					p.sendMessage("§6GroupChatPlus §f| Please, mention a group !");
					return true;
				}

			}
			else if (args[0].equals("player")) {
				// Only player senders are permission-checked here; the console may always look up
				// a player's groups.
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					if ((!p.hasPermission("groupchatplus.player")) || (!p.hasPermission("groupchatplus.all"))) {
						return false;
					}
				}

				if (args.length == 2) {
					if (pl.sql.existPlayer(args[1])) {
						if ((sender instanceof Player)) {
							Player p = (Player)sender;
							p.sendMessage("§6GroupChatPlus §f| Groups to which " + args[1] + " belongs :");
							// getGroupsForPlayer is queried once per output loop, and the player
							// and console branches differ only in destination and indent.
							for (String l : pl.sql.getGroupsForPlayer(args[1])) {
								p.sendMessage("  §7- " + l);
							}
						} else {
							pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| Groups to which " + args[1] + " belongs :");
							for (String l : pl.sql.getGroupsForPlayer(args[1])) {
								pl.getServer().getConsoleSender().sendMessage("    §7- " + l);
							}
						}
						return true;
					}
					if ((sender instanceof Player)) {
						Player p = (Player)sender;
						p.sendMessage("§6GroupChatPlus §f| The player " + args[1] + " doesn't exist !");
						return true;
					}
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[1] + " doesn't exist !");
					return true;
				}

				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					p.sendMessage("§6GroupChatPlus §f| Please, mention a player !");
					return true;
				}
				pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| Please, mention a player !");
				return true;
			}

			if (args[0].equals("group")) {
				// Any sender that passed the top gate may view members, since this branch has no
				// permission test of its own.
				if (args.length == 2) {
					if (pl.sql.existGroup(args[1])) {
						if ((sender instanceof Player)) {
							Player p = (Player)sender;
							p.sendMessage("§6GroupChatPlus §f| Group members of " + pl.sql.getChatNameForGroupName(args[1]) + " §7" + "(!" + pl.sql.getChatPrefixForGroupName(args[1]) + "§7" + ") §f:");
							// Members are stored as one string of UUIDs separated by ";", and each
							// known piece is turned back into a player name for display.
							for (String l : pl.sql.getChatPlayersForGroupName(args[1]).split(";")) {
								// Pieces that are not known as UUIDs are skipped silently, so the
								// printed list can be shorter than the split result.
								if (pl.sql.existUUID(l)) {
									p.sendMessage("  §7- " + pl.sql.getPlayerNameForUUID(l));
								}
							}
						} else {
							pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| Group members of " + pl.sql.getChatNameForGroupName(args[1]) + " §7" + "(!" + pl.sql.getChatPrefixForGroupName(args[1]) + "§7" + ") §f:");
							for (String l : pl.sql.getChatPlayersForGroupName(args[1]).split(";")) {
								if (pl.sql.existUUID(l)) {
									pl.getServer().getConsoleSender().sendMessage("    §7- " + pl.sql.getPlayerNameForUUID(l));
								}
							}
						}
						return true;
					}
					if ((sender instanceof Player)) {
						Player p = (Player)sender;
						p.sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
						return true;
					}
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
					return true;
				}

				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					p.sendMessage("§6GroupChatPlus §f| Please, mention a group !");
					return true;
				}
				pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| Please, mention a group !");
				return true;
			}

			if (args[0].equals("list")) {
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					if ((!p.hasPermission("groupchatplus.group")) || (!p.hasPermission("groupchatplus.all"))) {
						return false;
					}
				}
				// Color codes are stripped from the displayed name to look up the group's prefix
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					// getGroups() is called once for the count and again for the loop, so the two
					// reflect separate queries.
					p.sendMessage("§6GroupChatPlus §f| " + pl.sql.getGroups().size() + " groups :");
					for (String l : pl.sql.getGroups()) {
						// Example: a listed name "§cStaff" becomes "Staff" before the prefix
						// lookup. Only the twenty-one codes in this chain are removed, so any
						// other §-code stays in the lookup key.
						p.sendMessage("  - " + l + " §7" + "(!" + pl.sql.getChatPrefixForGroupName(l.replace("§c", "").replace("§4", "").replace("§6", "").replace("§f", "").replace("§r", "").replace("§7", "").replace("§k", "").replace("§e", "").replace("§2", "").replace("§a", "").replace("§b", "").replace("§3", "").replace("§1", "").replace("§9", "").replace("§d", "").replace("§5", "").replace("§8", "").replace("§l", "").replace("§n", "").replace("§o", "").replace("§m", "")) + "§7" + ")");
					}
				} else {
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| " + pl.sql.getGroups().size() + " groups :");
					for (String l : pl.sql.getGroups()) {
						pl.getServer().getConsoleSender().sendMessage("    -  " + l + " §7" + "(!" + pl.sql.getChatPrefixForGroupName(l.replace("§c", "").replace("§4", "").replace("§6", "").replace("§f", "").replace("§r", "").replace("§7", "").replace("§k", "").replace("§e", "").replace("§2", "").replace("§a", "").replace("§b", "").replace("§3", "").replace("§1", "").replace("§9", "").replace("§d", "").replace("§5", "").replace("§8", "").replace("§l", "").replace("§n", "").replace("§o", "").replace("§m", "")) + "§7" + ")");
					}
				}
				return true;
			}

			if (args[0].equals("create")) {
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					if ((!p.hasPermission("groupchatplus.group")) || (!p.hasPermission("groupchatplus.all"))) {
						return false;
					}
				}
				// All three conditions must hold: exactly four arguments, an unused group name,
				// and a prefix not already taken once lowercased. If any fails, no reply is sent
				// and control falls through to return false.
				if ((args.length == 4) && 
						(!pl.sql.existGroup(args[1])) && (!pl.sql.verifyPrefix(args[2].toLowerCase()))) {
					// The prefix is stored lowercased, so "Staff" becomes "staff", matching the
					// lowercased verifyPrefix check. The color argument is stored exactly as
					// typed.
					pl.sql.createGroup(args[1], args[2].toLowerCase(), args[3]);
					if ((sender instanceof Player)) {
						Player p = (Player)sender;
						// "&" is turned into "§" only in this confirmation, so a color of "&c"
						// shows the new name with the §c code.
						p.sendMessage("§6GroupChatPlus §f| The group " + args[3].replace("&", "§") + args[1] + "§r has been created");
					} else {
						pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The group " + args[3].replace("&", "§") + args[1] + "§r has been created");
					}

					return true;
				}
			}
			if (args[0].equals("delete")) {
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					if ((!p.hasPermission("groupchatplus.group")) || (!p.hasPermission("groupchatplus.all"))) {
						return false;
					}
				}
				// A wrong argument count or an unknown group sends nothing and falls through to
				// return false.
				if (args.length == 2) {
					if (pl.sql.existGroup(args[1])) {
						pl.sql.deleteGroup(args[1]);
						if ((sender instanceof Player)) {
							Player p = (Player)sender;
							p.sendMessage("§6GroupChatPlus §f| The group " + args[1] + "§r has been destroyed");
						} else {
							pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The group " + args[1] + "§r has been destroyed");
						}

						return true;
					}
				}
			}
			if (args[0].equals("add")) {
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					if ((!p.hasPermission("groupchatplus.player")) || (!p.hasPermission("groupchatplus.all"))) {
						return false;
					}
				}
				// add needs exactly a group name and a player name; any other count falls through
				// to return false.
				if (args.length == 3) {
					if (pl.sql.existGroup(args[1])) {
						// existPlayer asks storage rather than the server, so a known player who
						// is offline can still be added. The stored UUID comes from
						// getUUIDForPlayerName.
						if (pl.sql.existPlayer(args[2])) {
							Player cible = pl.getServer().getPlayerExact(args[2]);

							// Membership is again a substring test on the stored UUID string. A
							// match sends the "already in the group" reply instead of adding.
							if (!pl.sql.getChatPlayersForGroupName(args[1]).contains(pl.sql.getUUIDForPlayerName(args[2]))) {
								pl.sql.addPlayerToGroup(pl.sql.getUUIDForPlayerName(args[2]), args[1]);
								// getPlayerExact returns null for an offline name, and the online list
								// never contains null, so the welcome message is only sent to a
								// target who is connected right now.
								if (pl.getServer().getOnlinePlayers().contains(cible)) {
									cible.sendMessage(pl.sql.getChatNameForGroupName(args[1]) + " §r| Welcome to the group ! To speack, start your message by !" + pl.sql.getChatPrefixForGroupName(args[1]));
								}

								if ((sender instanceof Player)) {
									Player p = (Player)sender;
									// The player name is echoed lowercased, whatever case was
									// typed.
									p.sendMessage("§6GroupChatPlus §f| The player " + args[2].toLowerCase() + " has been added to the group " + pl.sql.getChatNameForGroupName(args[1]));
								} else {
									pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[2].toLowerCase() + " has been added to the group " + pl.sql.getChatNameForGroupName(args[1]));
								}
							} else {
								if ((sender instanceof Player)) {
									Player p = (Player)sender;
									p.sendMessage("§6GroupChatPlus §f| The player " + args[2].toLowerCase() + " is already in the group " + pl.sql.getChatNameForGroupName(args[1]));
								} else {
									pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[2].toLowerCase() + " is already in the group " + pl.sql.getChatNameForGroupName(args[1]));
								}
							}
							return true;
						} else {
							// Reached when storage has no record of the name. The reply wording is
							// the same as in remove's offline branch.
							if ((sender instanceof Player)) {
								Player p = (Player)sender;
								p.sendMessage("§6GroupChatPlus §f| The player " + args[2] + " is not connected");
							} else {
								pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[2] + " is not connected");
							}

							return true;
						}
					}
					else {
						if ((sender instanceof Player)) {
							Player p = (Player)sender;
							p.sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
						} else {
							pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
						}
						return true;
					}
				}
			}if (args[0].equals("remove")) {
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					if ((!p.hasPermission("groupchatplus.player")) || (!p.hasPermission("groupchatplus.all"))) {
						return false;
					}
				}
				if (args.length == 3) {
					// Unlike add, remove only acts on a player connected right now. The offline
					// case answers "not connected" before the group is even looked up.
					Player cible = pl.getServer().getPlayerExact(args[2]);

					if (cible != null && cible.isOnline())
					{
						if (pl.sql.existGroup(args[1])) {
							if (pl.sql.getChatPlayersForGroupName(args[1]).contains(cible.getUniqueId().toString())) {
								// Storage removal takes the online Player object, which is why
								// cible must be non-null before this branch is reached.
								pl.sql.removePlayerToGroup(cible, args[1]);
								cible.sendMessage(pl.sql.getChatNameForGroupName(args[1]) + " §r| You have been removed from the group !");
								if ((sender instanceof Player)) {
									Player p = (Player)sender;
									p.sendMessage("§6GroupChatPlus §f| The player " + args[2] + " has been removed from the group " + pl.sql.getChatNameForGroupName(args[1]));
								} else {
									pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[2] + " has been removed from the group " + pl.sql.getChatNameForGroupName(args[1]));
								}
							} else {
								if ((sender instanceof Player)) {
									Player p = (Player)sender;
									p.sendMessage("§6GroupChatPlus §f| The player " + args[2] + " is not from the group " + pl.sql.getChatNameForGroupName(args[1]));
								} else {
									pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[2] + " is not from the group " + pl.sql.getChatNameForGroupName(args[1]));
								}
							}
							return true;
						} else {
							if ((sender instanceof Player)) {
								Player p = (Player)sender;
								p.sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
							} else {
								pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The group " + args[1] + " doesn't exist !");
							}

							return true;
						}
					} else {
						if ((sender instanceof Player)) {
							Player p = (Player)sender;
							p.sendMessage("§6GroupChatPlus §f| The player " + args[2] + " is not connected");
						} else {
							pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §f| The player " + args[2] + " is not connected");
						}
						return true;
					}
				}
			}
			// Players get the permission-filtered list from sendHelpMessage, while the console
			// always gets every line.
			if (args[0].equals("help")) {
				if ((sender instanceof Player)) {
					Player p = (Player)sender;
					sendHelpMessage(p);
				} else {
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §c------------------[§6Page 1§c]------------------");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp add (group_name) (player) §f| Add a player to a group");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp create (name) (prefix) (color) §f| Create a group chat");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp delete (group_name) §f| Delete a group chat");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp group (group_name) §f| List all players who belong to a specified group");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp list §f| List all existing groups");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp player (player) §f| List all groups to which the player belongs");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp reload §f| Reload the configuration");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §3/gcp remove (group_name) (player) §f| Remove a player from a group");
					pl.getServer().getConsoleSender().sendMessage("§6GroupChatPlus §c-------------------------------------------");
				}

				return true;
			}if (args[0].equals("reload")) {
				pl.reloadConfig();
				return true;
			}
			// An unknown first argument, or a matched branch that rejected its arguments without
			// replying, returns false so Bukkit shows the usage text.
			return false;
		}
		return false;
	}

	/**
	 * Each help entry is shown when the player holds its specific permission or groupchatplus.all.
	 * The group entry is always listed, and reload needs groupchatplus.all itself.
	 */
	public void sendHelpMessage(Player p)
	{
		p.sendMessage("§6GroupChatPlus §c----------------[§6Page 1§c]-----------------");

		if ((p.hasPermission("groupchatplus.player")) || (p.hasPermission("groupchatplus.all"))) {
			p.sendMessage("§6GroupChatPlus §3/gcp add (group_name) (player) §f| Add a player to a group");
		}

		if ((p.hasPermission("groupchatplus.group")) || (p.hasPermission("groupchatplus.all"))) {
			p.sendMessage("§6GroupChatPlus §3/gcp create (name) (prefix) (color) §f| Create a group chat");
		}

		// delete uses the same group permission as create, so a player who sees one line also sees
		// the other.
		if ((p.hasPermission("groupchatplus.group")) || (p.hasPermission("groupchatplus.all"))) {
			p.sendMessage("§6GroupChatPlus §3/gcp delete (group_name) §f| Delete a group chat");
		}

		p.sendMessage("§6GroupChatPlus §3/gcp group (group_name) §f| List all players who belong to a specified group");

		if ((p.hasPermission("groupchatplus.group")) || (p.hasPermission("groupchatplus.all"))) {
			p.sendMessage("§6GroupChatPlus §3/gcp list §f| List all existing groups");
		}

		// Shown with groupchatplus.player, although the player subcommand itself also demands
		// groupchatplus.all once the top gate is passed.
		if ((p.hasPermission("groupchatplus.player")) || (p.hasPermission("groupchatplus.all"))) {
			p.sendMessage("§6GroupChatPlus §3/gcp player (player) §f| List all groups to which the player belongs");
		}

		if (p.hasPermission("groupchatplus.all")) {
			p.sendMessage("§6GroupChatPlus §3/gcp reload §f| Reload the configuration");
		}

		if ((p.hasPermission("groupchatplus.player")) || (p.hasPermission("groupchatplus.all"))) {
			p.sendMessage("§6GroupChatPlus §3/gcp remove (group_name) (player) §f| Remove a player from a group");
		}
		p.sendMessage("§6GroupChatPlus §c----------------------------------------");
	}
}
