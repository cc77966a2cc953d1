/*
 * JUnit tests that start the bukkit host through StandIn with the plugin jar, type console and
 * player lines into it, and check both the printed lines and the MySQL tables. Each test starts
 * from dropped tables, so every group and player row comes from that test's own lines. Most group
 * tests run the STAFF lines first. Lines tagged [Name] are checked as what that player saw, and
 * untagged lines as console output.
 */
package fr.BrideNor.GroupChatPlus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.BrideNor.StandIn;

/** The jobs B1-B10, typed into the stand-in server with the packaged plugin jar. */
class ServerTest {

	/**
	 * Alice joins as an operator and creates Staff, with prefix staff and colour &c, from her own
	 * chat; the console then adds alice and bob by their lower-case names.
	 */
	private static final String[] STAFF = { "join Alice op", "Alice: /gcp create Staff staff &c", "join Bob", "gcp add Staff alice", "gcp add Staff bob" };

	@BeforeEach
	void freshTables() throws Exception {
		// Dropping both tables makes the plugin create them again at start, so no test sees
		// another test's groups or players.
		StandIn.dropTables();
	}

	private static List<String> staff(String... lines) throws Exception {
		// Each call starts a new host process in which the STAFF lines run first, followed by the
		// test's own lines.
		return new StandIn("bukkit").runAfter(STAFF, lines);
	}

	@Test
	void startCreatesTablesServesTheCommandAndStopCloses() throws Exception {
		// With no player joined, the console's list shows zero groups between the connect and
		// disconnect lines, and nothing else is printed.
		List<String> out = new StandIn("bukkit").run("gcp list");
		assertEquals(Arrays.asList("[GroupChatPlus] Sql connected", "§6GroupChatPlus §f| 0 groups :", "[GroupChatPlus] Sql disconnected"), out);
		// Exactly the two tables exist after start; LOWER keeps the check from depending on how
		// the database stores the case of groupchatplusPlayer.
		assertEquals(Arrays.asList("groupchatplus", "groupchatplusplayer"), StandIn.query("SELECT LOWER(table_name) FROM information_schema.tables WHERE table_schema = ? ORDER BY 1", StandIn.DATABASE));

		// Once the create line appears, dropConnections ends the plugin's database links before
		// the two list commands run, and the second list must still show Staff.
		out = new StandIn("bukkit").run(new String[] { "gcp create Staff staff &c" }, "§6GroupChatPlus §f| The group §cStaff§r has been created", StandIn::dropConnections, "gcp list", "gcp list");
		assertEquals(Arrays.asList("§6GroupChatPlus §f| 1 groups :", "    -  §cStaff §7(!§cstaff§7)", "[GroupChatPlus] Sql disconnected"), out.subList(out.size() - 3, out.size()));
	}

	@Test
	void defaultConfigIsWrittenAndWrongSettingsShutTheServerDown() throws Exception {
		// A null config leaves no config.yml, so the plugin writes its default with placeholder
		// values; the database warning is then the only line printed, and the player's help gets
		// no answer.
		StandIn server = new StandIn("bukkit", null);
		List<String> out = server.run("join Alice op", "Alice: /gcp help");
		assertEquals(Arrays.asList("[GroupChatPlus] §cPlease, configure your database in config.yml !"), out);
		String config = new String(Files.readAllBytes(server.config()), StandardCharsets.UTF_8);
		// Both the mySQL placeholders and the update switch are part of the default file.
		assertTrue(config.contains("Host: yourHost") && config.contains("CheckUpdate: true"), config);

		// The right keys with a wrong password give the same single warning.
		out = new StandIn("bukkit", StandIn.settings("wrong")).run("gcp list");
		assertEquals(Arrays.asList("[GroupChatPlus] §cPlease, configure your database in config.yml !"), out);
	}

	@Test
	void joiningStoresThePlayerOrRenamesTheKnownUuid() throws Exception {
		new StandIn("bukkit").run("join Alice");
		// The row's UUID is the offline one that StandIn.uuid derives from the name, and the
		// stored name is in lower case.
		assertEquals(Arrays.asList("alice"), StandIn.query("SELECT name FROM groupchatplusPlayer WHERE uuid = ?", StandIn.uuid("Alice")));
		// The stored name is changed by hand before Alice joins again; the single row with alice
		// shows that the plugin renames the known UUID instead of adding a second row.
		StandIn.database().createStatement().executeUpdate("UPDATE groupchatplusPlayer SET name = 'oldname'");
		new StandIn("bukkit").run("join Alice");
		assertEquals(Arrays.asList("alice"), StandIn.query("SELECT name FROM groupchatplusPlayer"));
	}

	@Test
	void groupChatReachesTheMembersOnly() throws Exception {
		// Alice stands at 1.5 70 -3.2, and %coords% becomes x=1 / y=70 / z=-4, so both x and z are
		// rounded down. !STAFF shows that the prefix is matched regardless of case. A mention is
		// coloured only in the copy shown to the mentioned player, and a lone @ stays plain.
		List<String> out = staff("tp Alice 1.5 70 -3.2", "Alice: !staff hi @Bob at %coords%", "Bob: !STAFF yo", "Alice: !staff mail me @");
		assertTrue(out.contains("[Alice] §cStaff - Alice §r| hi @Bob at x=1 / y=70 / z=-4"), out.toString());
		assertTrue(out.contains("[Bob] §cStaff - Alice §r| hi §6@Bob§f at x=1 / y=70 / z=-4"), out.toString());
		assertTrue(out.contains("[Alice] §cStaff - Bob §r| yo"), out.toString());
		assertTrue(out.contains("[Bob] §cStaff - Alice §r| mail me @"), out.toString());
		// No line has the vanilla "> " chat form, so none of these group messages also reached
		// public chat.
		assertFalse(out.stream().anyMatch(l -> l.contains("> ")), out.toString());
	}

	@Test
	void nonMembersAndUnknownPrefixesStayInPublicChat() throws Exception {
		// Carol isn't a member, !nope names no group and a bare ! names nothing, so each line
		// stays an ordinary public message that Bob sees.
		List<String> out = staff("join Carol", "Carol: !staff hi", "Alice: !nope hi", "Alice: !", "Alice: hello");
		assertTrue(out.contains("[Bob] <Carol> !staff hi"), out.toString());
		assertTrue(out.contains("[Bob] <Alice> !nope hi"), out.toString());
		assertTrue(out.contains("[Bob] <Alice> !"), out.toString());
		assertTrue(out.contains("[Bob] <Alice> hello"), out.toString());
		assertFalse(out.stream().anyMatch(l -> l.contains("§cStaff - ")), out.toString());
	}

	@Test
	void anOfflineMemberDoesNotStopTheGroupLine() throws Exception {
		// With Bob gone, Alice is the only member online; she still gets her own group line, and
		// her message doesn't fall back to public chat.
		List<String> out = staff("quit Bob", "Alice: !staff hi");
		assertTrue(out.contains("[Alice] §cStaff - Alice §r| hi"), out.toString());
		assertFalse(out.contains("[Alice] <Alice> !staff hi"), out.toString());
	}

	@Test
	void createAndDelete() throws Exception {
		List<String> out = new StandIn("bukkit").run("gcp create Staff staff &c", "gcp list", "gcp delete Staff", "gcp list");
		assertTrue(out.contains("§6GroupChatPlus §f| The group §cStaff§r has been created"), out.toString());
		assertTrue(out.contains("    -  §cStaff §7(!§cstaff§7)"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The group Staff§r has been destroyed"), out.toString());
		// The second-to-last line, just before the disconnect line, shows that the list is empty
		// again.
		assertEquals("§6GroupChatPlus §f| 0 groups :", out.get(out.size() - 2));
	}

	@Test
	void createRefusesATakenNameOrPrefixAndDeleteAnUnknownGroup() throws Exception {
		// Four lines are refused, each printing the usage line once: a taken name, the taken
		// prefix in upper case, a create with no colour, and a delete of an unknown group. Only
		// the first group's prefix is stored.
		List<String> out = new StandIn("bukkit").run("gcp create Staff staff &c", "gcp create Staff other &a", "gcp create Team STAFF &a", "gcp create Team team", "gcp delete Nope");
		assertEquals(4, out.stream().filter(l -> l.equals("§6GroupChatPlus §f| Usage: /gcp help")).count(), out.toString());
		assertEquals(Arrays.asList("staff"), StandIn.query("SELECT prefix FROM groupchatplus"));
	}

	@Test
	void addAndRemoveTellTheTarget() throws Exception {
		List<String> out = staff("gcp remove Staff Bob", "gcp player bob");
		assertTrue(out.contains("[Bob] §cStaff §r| Welcome to the group ! To speack, start your message by !§cstaff"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player bob has been added to the group §cStaff"), out.toString());
		assertTrue(out.contains("[Bob] §cStaff §r| You have been removed from the group !"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player Bob has been removed from the group §cStaff"), out.toString());
		// Members are stored in one column as UUIDs, each followed by ';', so after Bob's removal
		// only Alice's entry is left.
		assertEquals(Arrays.asList(StandIn.uuid("Alice") + ";"), StandIn.query("SELECT players FROM groupchatplus"));
	}

	@Test
	void addAndRemoveRefuseWhatCannotBeDone() throws Exception {
		List<String> out = staff("gcp add Nope bob", "gcp add Staff nobody", "gcp add Staff BOB", "join Carol", "gcp remove Staff Carol", "join Bobby", "gcp add Staff bobby", "quit Bob", "gcp remove Staff Bob");
		assertTrue(out.contains("§6GroupChatPlus §f| The group Nope doesn't exist !"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player nobody is not connected"), out.toString());
		// BOB in upper case is still found as the member bob, and the reply uses the stored
		// lower-case name.
		assertTrue(out.contains("§6GroupChatPlus §f| The player bob is already in the group §cStaff"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player Carol is not from the group §cStaff"), out.toString());
		// Removing a member needs him online: Bob is still in Staff but has quit, so the reply is
		// "not connected" rather than "not from the group".
		assertTrue(out.contains("§6GroupChatPlus §f| The player Bob is not connected"), out.toString());
	}

	@Test
	void groupListAndPlayer() throws Exception {
		List<String> out = staff("Alice: /gcp group Staff", "Alice: /gcp list", "Alice: /gcp player Bob", "gcp player nobody", "gcp group Nope");
		// Members are listed by their stored lower-case names.
		assertTrue(out.containsAll(Arrays.asList("[Alice] §6GroupChatPlus §f| Group members of §cStaff §7(!§cstaff§7) §f:", "[Alice]   §7- alice", "[Alice]   §7- bob")), out.toString());
		assertTrue(out.containsAll(Arrays.asList("[Alice] §6GroupChatPlus §f| 1 groups :", "[Alice]   - §cStaff §7(!§cstaff§7)")), out.toString());
		// In the player view the prefix is shown without the group colour, unlike in the group and
		// list views.
		assertTrue(out.containsAll(Arrays.asList("[Alice] §6GroupChatPlus §f| Groups to which Bob belongs :", "[Alice]   §7- §cStaff §7(!staff§7)")), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player nobody doesn't exist !"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The group Nope doesn't exist !"), out.toString());
	}

	@Test
	void spyTogglesAndAMemberCannotSpy() throws Exception {
		// Carol is an operator but not a member. Her spy on staff in lower case turns spying on,
		// and her spy on Staff turns it off again, so she sees Bob's first message but not his
		// second.
		List<String> out = staff("join Carol op", "Carol: /gcp spy staff", "Bob: !staff one", "Carol: /gcp spy Staff", "Bob: !staff two", "Alice: /gcp spy Staff", "Carol: /gcp spy Nope", "Carol: /gcp spy");
		assertTrue(out.contains("[Carol] §6GroupChatPlus §f| You are spying the group : §cStaff"), out.toString());
		assertTrue(out.contains("[Carol] §cStaff - Bob §r| one"), out.toString());
		assertTrue(out.contains("[Carol] §6GroupChatPlus §f| You are no longer spying the group: §cStaff"), out.toString());
		assertFalse(out.contains("[Carol] §cStaff - Bob §r| two"), out.toString());
		// Alice is a member, so her spy is refused; a spy with no group name is answered with a
		// request for one.
		assertTrue(out.contains("[Alice] §6GroupChatPlus §f| You can't spy on a group you are already part of !"), out.toString());
		assertTrue(out.contains("[Carol] §6GroupChatPlus §f| The group Nope doesn't exist !"), out.toString());
		assertTrue(out.contains("[Carol] §6GroupChatPlus §f| Please, mention a group !"), out.toString());
	}

	@Test
	void helpReloadAndUsage() throws Exception {
		List<String> out = new StandIn("bukkit").run("join Alice op", "Alice: /gcp help", "gcp help", "gcp reload", "Alice: /gcp", "Alice: /groupchatplus nope");
		// Ten of Alice's lines are help entries or red messages. The usage reply names whichever
		// alias she typed, gcp or groupchatplus, and 24 is the exact number of lines the whole run
		// prints.
		assertEquals(10, out.stream().filter(l -> l.startsWith("[Alice] §6GroupChatPlus §3") || l.startsWith("[Alice] §6GroupChatPlus §c")).count(), out.toString());
		assertTrue(out.contains("[Alice] §6GroupChatPlus §3/gcp reload §f| Reload the configuration"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §3/gcp remove (group_name) (player) §f| Remove a player from a group"), out.toString());
		assertTrue(out.containsAll(Arrays.asList("[Alice] §6GroupChatPlus §f| Usage: /gcp help", "[Alice] §6GroupChatPlus §f| Usage: /groupchatplus help")), out.toString());
		assertEquals(24, out.size(), out.toString());
	}

	@Test
	void aPlayerNeedsAllFourPermissions() throws Exception {
		// Ann lacks groupchatplus.spy and gets no answer at all to help; Bea, who holds all four
		// permissions, gets the help list.
		List<String> out = new StandIn("bukkit").run("join Ann groupchatplus.all groupchatplus.group groupchatplus.player", "Ann: /gcp help",
				"join Bea groupchatplus.all groupchatplus.group groupchatplus.player groupchatplus.spy", "Bea: /gcp help");
		assertFalse(out.stream().anyMatch(l -> l.startsWith("[Ann]")), out.toString());
		assertTrue(out.contains("[Bea] §6GroupChatPlus §3/gcp reload §f| Reload the configuration"), out.toString());
	}

	@Test
	void updateIsCheckedAtStartAndOnDemand() throws Exception {
		// The update URL answers 9.9, which differs from the running version, so the check at
		// start prints the console notice as the second line.
		StandIn server = new StandIn("bukkit").published("9.9");
		List<String> out = server.run("join Alice op", "Alice: /gcp update", "join Bea groupchatplus.all groupchatplus.group groupchatplus.player groupchatplus.spy", "Bea: /gcp update", "gcp update");
		assertEquals("§eGroupChatPlus §7| §cA new update is available! §7(v9.9)", out.get(1));
		assertTrue(out.contains("[Alice] §eGroupChatPlus §7| §cA new update is available! §7(v9.9)"), out.toString());
		// An operator's /gcp update gets the notice and then the FancyMessage JSON: white
		// underlined text that opens the project page, with the version as its tooltip.
		assertTrue(out.contains("[Alice] {\"text\":\"\",\"extra\":[{\"text\":\"§eGroupChatPlus §7| \"},{\"text\":\"Click here to download the new version\",\"color\":\"white\",\"underlined\":true,"
				+ "\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://dev.bukkit.org/projects/groupchatplus\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"GroupChatPlus v9.9\"}}]}"), out.toString());
		// Bea holds every permission but isn't an operator, so her update is refused.
		assertTrue(out.contains("[Bea] §6GroupChatPlus §f| You need to be an operator to use this command"), out.toString());
		// There are exactly two console notices: the one at start and the one for the console's
		// gcp update.
		assertEquals(2, out.stream().filter(l -> l.equals("§eGroupChatPlus §7| §cA new update is available! §7(v9.9)")).count(), out.toString());
	}

	@Test
	void noUpdateWhenThePublishedVersionIsTheRunningOne() throws Exception {
		// When the published version equals the running one, Alice's update gets only the usage
		// line, and nothing else is printed.
		List<String> out = new StandIn("bukkit").published("1.0").run("join Alice op", "Alice: /gcp update");
		assertEquals(Arrays.asList("[GroupChatPlus] Sql connected", "[Alice] §6GroupChatPlus §f| Usage: /gcp help", "[GroupChatPlus] Sql disconnected"), out);
	}

	@Test
	void tabCompletion() throws Exception {
		List<String> out = staff("tab Alice: gcp ", "tab Alice: gcp de", "tab Alice: gcp add st", "tab Alice: gcp add Staff b", "join Carol", "tab Carol: gcp ");
		// An empty first argument lists the eleven subcommands in alphabetical order, and a typed
		// prefix narrows the list. The second argument completes group names and the third online
		// players. Carol, who joined without op or permissions, gets an empty list.
		assertTrue(out.contains("[Alice] [add, create, delete, group, help, list, player, reload, remove, spy, update]"), out.toString());
		assertTrue(out.containsAll(Arrays.asList("[Alice] [delete]", "[Alice] [Staff]", "[Alice] [Bob]", "[Carol] []")), out.toString());
	}
}
