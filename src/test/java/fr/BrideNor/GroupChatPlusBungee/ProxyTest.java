/*
 * JUnit tests that run the bungeecord host through StandIn with the plugin jar, and check what it
 * prints and stores, as the server tests do for bukkit. On the proxy, rights come from
 * groupchatplus.all rather than op, and both gcp and groupchatplus are registered as commands.
 * Chat that isn't for a group is checked as passed on to the backend, shown by lines tagged
 * [server].
 */
package fr.BrideNor.GroupChatPlusBungee;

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

/** The jobs P1-P9, typed into the stand-in proxy with the packaged plugin jar. */
class ProxyTest {

	/**
	 * Alice gets groupchatplus.all in place of op; the group and its members are the same as in
	 * the server setup.
	 */
	private static final String[] STAFF = { "join Alice groupchatplus.all", "Alice: /gcp create Staff staff &c", "join Bob", "gcp add Staff alice", "gcp add Staff bob" };

	@BeforeEach
	void freshTables() throws Exception {
		StandIn.dropTables();
	}

	private static List<String> staff(String... lines) throws Exception {
		return new StandIn("bungeecord").runAfter(STAFF, lines);
	}

	@Test
	void startCreatesTablesServesBothCommandsAndStopCloses() throws Exception {
		// Both command names answer list, so the zero-group line is printed twice.
		List<String> out = new StandIn("bungeecord").run("gcp list", "groupchatplus list");
		assertEquals(Arrays.asList("[GroupChatPlus] Sql connected", "§6GroupChatPlus §f| 0 groups :", "§6GroupChatPlus §f| 0 groups :", "[GroupChatPlus] Sql disconnected"), out);
		// The groupchatplus table has these five columns, in this order.
		assertEquals(Arrays.asList("code", "prefix", "color", "name", "players"), StandIn.query("SELECT column_name FROM information_schema.columns WHERE table_schema = ? AND table_name = 'groupchatplus' ORDER BY ordinal_position", StandIn.DATABASE));

		// As on the server, the plugin's database links are ended after the create line, and the
		// second list must still show Staff.
		out = new StandIn("bungeecord").run(new String[] { "gcp create Staff staff &c" }, "§6GroupChatPlus §f| The group §cStaff§r has been created", StandIn::dropConnections, "gcp list", "gcp list");
		assertEquals(Arrays.asList("§6GroupChatPlus §f| 1 groups :", "    -  §cStaff §7(!§cstaff§7)", "[GroupChatPlus] Sql disconnected"), out.subList(out.size() - 3, out.size()));
	}

	@Test
	void fileManagerWritesTheMissingKeysAndWrongSettingsStopTheProxy() throws Exception {
		// The config holds only Host and Password. The plugin keeps both values, writes the
		// missing keys with their defaults, and stops with the warning because these settings
		// don't reach the database.
		StandIn proxy = new StandIn("bungeecord", "mySQL:\n  Host: elsewhere\n  Password: secret\n");
		List<String> out = proxy.run("join Alice groupchatplus.all", "Alice: /gcp help");
		assertEquals(Arrays.asList("[GroupChatPlus] §cPlease, configure your database in config.yml !"), out);
		String config = new String(Files.readAllBytes(proxy.config()), StandardCharsets.UTF_8);
		for (String kept : new String[] { "Host: elsewhere", "Password: secret", "Port: 3306", "Database: yourDatabase", "Username: yourUsername", "CheckUpdate: true" }) {
			assertTrue(config.contains(kept), config);
		}
	}

	@Test
	void theCommandNeedsItsPermission() throws Exception {
		// groupchatplus.group alone isn't enough. Both aliases are refused with the proxy's own
		// message, and the run prints only those two lines plus the connect and disconnect lines.
		List<String> out = new StandIn("bungeecord").run("join Bob groupchatplus.group", "Bob: /gcp help", "Bob: /groupchatplus list");
		assertEquals(2, out.stream().filter(l -> l.equals("[Bob] §cYou do not have permission to execute this command!")).count(), out.toString());
		assertEquals(4, out.size(), out.toString());
	}

	@Test
	void connectingStoresThePlayerOrRenamesTheKnownUuid() throws Exception {
		new StandIn("bungeecord").run("join Alice");
		// The stored name is changed and Alice reconnects; the table must end with one row holding
		// the offline UUID and the lower-case name.
		StandIn.database().createStatement().executeUpdate("UPDATE groupchatplusPlayer SET name = 'oldname'");
		new StandIn("bungeecord").run("join Alice");
		assertEquals(Arrays.asList(StandIn.uuid("Alice") + " alice"), StandIn.query("SELECT CONCAT(uuid, ' ', name) FROM groupchatplusPlayer"));
	}

	@Test
	void groupChatReachesTheMembersAndNotTheServer() throws Exception {
		// A non-member's !staff and an unknown prefix are forwarded to the backend. Group lines,
		// including Alice's after Bob has quit, are not forwarded.
		List<String> out = staff("Alice: !staff hi @Bob", "join Carol", "Carol: !staff hey", "Alice: !nope x", "quit Bob", "Alice: !staff alone");
		assertTrue(out.contains("[Alice] §cStaff - Alice §r| hi @Bob"), out.toString());
		assertTrue(out.contains("[Bob] §cStaff - Alice §r| hi §6@Bob§f"), out.toString());
		assertTrue(out.contains("[Alice] §cStaff - Alice §r| alone"), out.toString());
		assertEquals(Arrays.asList("[server] Carol: !staff hey", "[server] Alice: !nope x"), out.stream().filter(l -> l.startsWith("[server]")).collect(java.util.stream.Collectors.toList()));
	}

	@Test
	void createDeleteAndTheirRules() throws Exception {
		// The refused creates and the second delete of Staff print nothing, unlike on the server,
		// where each gets the usage line; the exact list of lines checks this.
		List<String> out = new StandIn("bungeecord").run("gcp create Staff staff &c", "gcp create Staff other &a", "gcp create Team STAFF &a", "gcp create Team team", "gcp list", "gcp delete Staff", "gcp delete Staff", "gcp list");
		assertEquals(Arrays.asList("[GroupChatPlus] Sql connected", "§6GroupChatPlus §f| The group §cStaff§r has been created", "§6GroupChatPlus §f| 1 groups :", "    -  §cStaff §7(!§cstaff§7)",
				"§6GroupChatPlus §f| The group Staff§r has been destroyed", "§6GroupChatPlus §f| 0 groups :", "[GroupChatPlus] Sql disconnected"), out);
	}

	@Test
	void addAndRemove() throws Exception {
		// BOB in upper case is found already in the group. Once Bob has been removed by Alice, the
		// console's second removal reports that he isn't from the group.
		List<String> out = staff("gcp add Staff BOB", "gcp add Staff nobody", "gcp add Nope bob", "Alice: /gcp remove Staff Bob", "gcp remove Staff Bob", "gcp remove Staff nobody");
		assertTrue(out.contains("[Bob] §cStaff §r| Welcome to the group ! To speack, start your message by !§cstaff"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player bob is already in the group §cStaff"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player nobody is not connected"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The group Nope doesn't exist !"), out.toString());
		assertTrue(out.contains("[Bob] §cStaff §r| You have been removed from the group !"), out.toString());
		assertTrue(out.contains("[Alice] §6GroupChatPlus §f| The player Bob has been removed from the group §cStaff"), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §f| The player Bob is not from the group §cStaff"), out.toString());
	}

	@Test
	void groupListAndPlayer() throws Exception {
		List<String> out = staff("Alice: /gcp group Staff", "Alice: /gcp list", "gcp player Bob", "Alice: /gcp player nobody");
		assertTrue(out.containsAll(Arrays.asList("[Alice] §6GroupChatPlus §f| Group members of §cStaff §7(!§cstaff§7) §f:", "[Alice]   §7- alice", "[Alice]   §7- bob")), out.toString());
		assertTrue(out.containsAll(Arrays.asList("[Alice] §6GroupChatPlus §f| 1 groups :", "[Alice]   - §cStaff §7(!§cstaff§7)")), out.toString());
		// The console's player view indents its entry with four spaces, while Alice's list lines
		// use two.
		assertTrue(out.containsAll(Arrays.asList("§6GroupChatPlus §f| Groups to which Bob belongs :", "    §7- §cStaff §7(!staff§7)")), out.toString());
		assertTrue(out.contains("[Alice] §6GroupChatPlus §f| The player nobody doesn't exist !"), out.toString());
	}

	@Test
	void spyTogglesAndAMemberCannotSpy() throws Exception {
		// Spying starts with STAFF in upper case and stops with Staff.
		List<String> out = staff("join Carol groupchatplus.all", "Carol: /gcp spy STAFF", "Bob: !staff one", "Carol: /gcp spy Staff", "Bob: !staff two", "Alice: /gcp spy Staff");
		assertTrue(out.contains("[Carol] §6GroupChatPlus §f| You are spying the group : §cStaff"), out.toString());
		assertTrue(out.contains("[Carol] §cStaff - Bob §r| one"), out.toString());
		assertTrue(out.contains("[Carol] §6GroupChatPlus §f| You are no longer spying the group: §cStaff"), out.toString());
		assertFalse(out.contains("[Carol] §cStaff - Bob §r| two"), out.toString());
		assertTrue(out.contains("[Alice] §6GroupChatPlus §f| You can't spy on a group you are already part of !"), out.toString());
	}

	@Test
	void help() throws Exception {
		List<String> out = new StandIn("bungeecord").run("join Alice groupchatplus.all", "Alice: /gcp help", "gcp help");
		// The help list has nine lines, sent once to Alice and once to the console.
		assertEquals(9, out.stream().filter(l -> l.startsWith("[Alice] §6GroupChatPlus")).count(), out.toString());
		assertEquals(9, out.stream().filter(l -> l.startsWith("§6GroupChatPlus")).count(), out.toString());
		assertTrue(out.contains("§6GroupChatPlus §3/gcp remove (group_name) (player) §f| Remove a player from a group"), out.toString());
	}

	@Test
	void updateIsCheckedAtStartAndOnDemand() throws Exception {
		List<String> out = new StandIn("bungeecord").published("9.9").run("join Alice groupchatplus.all", "Alice: /gcp update", "gcp update");
		// The console notice is the second line, right after the connect line.
		assertEquals("§eGroupChatPlus §7| §cA new update is available! §7(v9.9)", out.get(1));
		assertTrue(out.contains("[Alice] §eGroupChatPlus §7| §cYou will get no support for this version!"), out.toString());
		// On the proxy the link is a single component: the colour codes sit inside the text, and
		// the hover value is an array of components.
		assertTrue(out.contains("[Alice] {\"clickEvent\":{\"action\":\"open_url\",\"value\":\"https://dev.bukkit.org/projects/groupchatplus\"},"
				+ "\"hoverEvent\":{\"action\":\"show_text\",\"value\":[{\"text\":\"§fGroupChatPlus v9.9\"}]},\"text\":\"§eGroupChatPlus §7| §f§nClick here to download the new version\"}"), out.toString());
		assertEquals(2, out.stream().filter(l -> l.equals("§eGroupChatPlus §7| §cA new update is available! §7(v9.9)")).count(), out.toString());

		out = new StandIn("bungeecord").published("1.0").run("join Alice groupchatplus.all", "Alice: /gcp update");
		// At the running version, Alice's update prints nothing at all, whereas the server answers
		// it with the usage line.
		assertEquals(Arrays.asList("[GroupChatPlus] Sql connected", "[GroupChatPlus] Sql disconnected"), out);
	}
}
