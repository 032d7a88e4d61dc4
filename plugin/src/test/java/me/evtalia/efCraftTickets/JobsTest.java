/*
 * Drives the ticket plug-in end to end through console lines, checking what each command prints
 * and what it saves. Each test gets a fresh Server over a JUnit temporary folder, with the plug-in
 * loaded from target/classes, and every sender's output goes into one shared byte buffer. run
 * clears that buffer before typing its lines, so each assertion sees only the output of its own
 * lines, and file reads the YAML the plug-in wrote under plugins/efCraftTickets. Lines follow
 * Server.line: join, perm and move set up players, "/cmd" runs a command as the console, and "NAME
 * /cmd" runs it as that player. A test may call stop and then start again on the same folder to
 * check what survives a restart.
 */
package me.evtalia.efCraftTickets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, driven through the stand-in server with its console lines. */
class JobsTest {
	/**
	 * JUnit gives each test its own empty directory, so every test starts with no config, tickets
	 * or stats, and the plug-in's files land in folder/plugins/efCraftTickets.
	 */
	@TempDir
	File folder;
	/**
	 * The console, the players and the worlds all print to this buffer through one autoflushing
	 * stream, so their lines are interleaved as "NAME: text" with colour codes removed.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Replaced on every start, including the restarts inside the restart and PermissionsEx tests.
	 */
	private Server server;

	/** Starts the stand-in server on the built classes and plugin.yml, as the start does on the jar. */
	@BeforeEach
	void start() throws Exception {
		// Starts without PermissionsEx, so the first test expects efCraft.pex to be false.
		start(false);
	}

	/**
	 * Reusing the same folder on a second call brings back whatever the previous run saved there;
	 * with pex the PermissionsEx plug-in is added before the ticket plug-in is loaded.
	 */
	private void start(boolean pex) throws Exception {
		server = new Server(folder, new PrintStream(out, true, StandardCharsets.UTF_8));
		if (pex) server.addPermissionsEx();
		// The path is relative to the working directory, so the main classes and plugin.yml must
		// already be built there; load throws IllegalArgumentException when no plugin.yml is
		// found.
		server.load(new File("target/classes"));
		server.enable();
	}

	@AfterEach
	void stop() {
		// Calls onDisable on every plug-in; tests that restart leave the last started server for
		// this to stop.
		server.stop();
	}

	/** Types the lines on the console and gives what they printed. */
	private String run(String... lines) throws Exception {
		// Each line also advances the scheduler by 20 ticks, so delayed tasks have run before the
		// text is read.
		out.reset();
		for (String line : lines) server.line(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	private String file(String name) throws Exception {
		// Throws NoSuchFileException if the plug-in never saved that file.
		return Files.readString(new File(folder, "plugins/efCraftTickets/" + name).toPath());
	}

	private static void assertHas(String text, String... parts) {
		// Checks only that each part is present, not their order; the message supplier builds the
		// full text only when the check fails.
		for (String part : parts) assertTrue(text.contains(part), () -> "missing \"" + part + "\" in:\n" + text);
	}

	@Test
	void startWritesConfigCreatesDataFilesAndRegistersTheCommand() throws Exception {
		// These are the defaults the plug-in writes on first start: a prefix, a type list that
		// includes buycraft, a limit of 5 live tickets and a timer of 3600.
		assertHas(file("config.yml"), "prefix: '&0[&befCraft&0] &2'", "- buycraft", "maxlivetickets: 5", "tickettimer: 3600");
		assertEquals("{}", file("stats.yml").trim());
		assertEquals("{}", file("tickets.yml").trim());
		// pex is read off the class, so its value is the one left by the last enable.
		assertFalse(efCraft.pex);
		// The expected text shows the prefix "&0[&befCraft&0] &2" printed as "[efCraft] " once its
		// colour codes are stripped.
		assertHas(run("/ticket list"), "CONSOLE: [efCraft] NO TICKETS OPEN! :D");
	}

	@Test
	void restartBringsBackTicketsStatsAndTheIdCounter() throws Exception {
		// alice is moved to world_the_end so that the stored location can be checked later through
		// tp, and the console's buycraft ticket is stored at once as ticket 1.
		run("join alice op", "move alice world_the_end 1 2 3", "alice /ticket new build fix roof", "alice /ticket confirm", "/ticket new buycraft rank");
		String view = run("/ticket view 0");
		server.stop();
		// A restart on the same folder, so only what was saved to tickets.yml and stats.yml is
		// there now.
		start(false);
		assertHas(run("/ticket list"), "[0] alice: build", "[1] BuyCraft: buycraft");
		// The whole view must be identical after the restart, creation time included.
		assertEquals(view, run("/ticket view 0"));
		assertHas(run("/ticket view 1"), "Creator: BuyCraft", "Description: rank");
		run("join alice", "join bob op", "bob /ticket tp 0");
		assertEquals("world_the_end 1.0 2.0 3.0", server.getPlayer("bob").getLocation().toString());
		assertHas(run("/ticket stats alice"), "live tickets: 1", "tickets made: 1");
		// The new id is 2, not 0, so the id counter came back from tickets.yml instead of starting
		// over.
		assertHas(run("/ticket new buycraft more"), "New ticket: [2] BuyCraft");
		assertHas(run("bob /ticket close 0"), "Closing ticket: [0] alice: build");
		assertHas(run("/ticket stats alice"), "live tickets: 0");
	}

	@Test
	void theConsoleViewsAndClosesTickets() throws Exception {
		run("join alice op", "alice /ticket new build fix roof", "alice /ticket confirm");
		assertHas(run("/ticket view 0"), "CONSOLE: [efCraft] Creator: alice");
		assertHas(run("/ticket close 0"), "alice: [efCraft] CONSOLE is closing your ticket.", "CONSOLE: [efCraft] Closing ticket: [0] alice: build");
		assertHas(run("/ticket stats alice"), "live tickets: 0");
	}

	@Test
	void helpShowsEightCommandsAPageAndReportsBadPages() throws Exception {
		String first = run("/ticket");
		// Splitting on the console prefix plus "/ticket " gives n+1 pieces for n help lines, so 8
		// lines fit on one page and page 1 of 2 means between 9 and 16 entries in all.
		assertEquals(8, first.split("CONSOLE: \\[efCraft\\] /ticket ").length - 1);
		assertHas(first, "Displaying page 1 out of 2");
		assertEquals(first, run("/ticket help"));
		// An unknown subcommand falls back to the first help page, the same as a bare /ticket.
		assertEquals(first, run("/ticket nonsense"));
		assertHas(run("/ticket help 2"), "Displaying page 2 out of 2", "/ticket reload -- Reloads ticket config file");
		assertHas(run("/ticket help 3"), "There are only 2 pages available.");
		assertHas(run("/ticket help two"), "Incorrect Usage:", "/ticket help [#]");
	}

	@Test
	void newTicketShowsAPreviewOrTellsWhatIsWrong() throws Exception {
		// alice holds only the new and new.build nodes, root is an op, and alice's location is set
		// so that the preview can show it.
		run("join alice", "perm alice efcraft.ticket.new", "perm alice efcraft.ticket.new.build", "move alice world 10 70 -5", "join root op");
		// The preview already names id 0, because nothing has been stored yet.
		assertHas(run("alice /ticket new build fix my roof"), "alice: [efCraft] Ticket preview:", "--build Ticket--",
				"Creator: alice", "Description: fix my roof", "/ticket tp 0", "Use /ticket confirm");
		assertHas(run("alice /ticket new grief x"), "Insufficient permissions for making type: grief");
		assertHas(run("alice /ticket new build"), "Incorrect Usage: /ticket new <type> <description>");
		// The valid types are listed in the order of the default config.
		assertHas(run("root /ticket new nosuch x"), "Invalid server type: nosuch valid types: build grief help server buycraft");
		assertHas(run("root /ticket new buycraft x"), "Players cannot make this ticket.");
		run("root /ticket new help x", "root /ticket confirm");
		// With the default 3600-second timer, the wait shown right after one confirmed ticket is
		// just under an hour, and the live-ticket limit of 5 is stated as well.
		assertHas(run("root /ticket new help y"), "0 Hours 59 Mins", "until you can make a ticket", "You cannot create more than 5 tickets.");
	}

	@Test
	void aPlayerWithSixLiveTicketsMustWaitEvenWithoutATimer() throws Exception {
		// The config is overwritten with only a bug type and a timer of 0, so only the live-ticket
		// limit can stop alice here.
		Files.writeString(new File(folder, "plugins/efCraftTickets/config.yml").toPath(), "tickets: [bug]\ntickettimer: 0\n");
		run("/ticket reload", "join alice op");
		// Six rounds of new and confirm; the test expects the next new ticket to be refused.
		for (int i = 0; i < 6; i++) run("alice /ticket new bug crash", "alice /ticket confirm");
		assertHas(run("alice /ticket new bug crash"), "until you can make a ticket");
	}

	@Test
	void confirmStoresThePendingTicketRaisesStatsAndBroadcasts() throws Exception {
		run("join alice op", "join bob");
		assertHas(run("alice /ticket confirm"), "You have no pending tickets to confirm.");
		run("alice /ticket new help lost my pick");
		// Confirming broadcasts the new ticket to every online player and to the console, and
		// shows the creator their raised stats.
		assertHas(run("alice /ticket confirm"), "alice: [efCraft]     live tickets: 1", "tickets made: 1",
				"alice: [efCraft] Added new ticket:", "bob: [efCraft] New ticket: [0] alice: help", "CONSOLE: [efCraft] New ticket: [0] alice: help");
		// The location is stored as dotted keys under the ticket; alice joined at world 0 64 0.
		assertHas(file("tickets.yml"), "count: 1", "creator: alice", "lost my pick", "location.world: world");
		assertHas(file("stats.yml"), "ticketsMade: 1", "liveTickets: 1");
		// A second confirm finds nothing, so the pending ticket is cleared once it is stored.
		assertHas(run("alice /ticket confirm"), "You have no pending tickets to confirm.");
		assertHas(run("/ticket confirm"), "CONSOLE: [efCraft] You have no pending tickets to confirm.");
	}

	@Test
	void consoleStoresABuycraftTicketAtOnce() throws Exception {
		run("join bob");
		// The console's buycraft ticket skips preview and confirm, and is stored under the creator
		// name BuyCraft.
		assertHas(run("/ticket new buycraft rank for bob"), "CONSOLE: [efCraft] Added new ticket:", "bob: [efCraft] New ticket: [0] BuyCraft: buycraft");
		assertHas(file("tickets.yml"), "creator: BuyCraft", "rank for bob");
		// A console ticket has no location.
		assertFalse(file("tickets.yml").contains("location"));
	}

	@Test
	void typesListsTheConfiguredTypes() throws Exception {
		assertHas(run("/ticket types"), "CONSOLE: [efCraft] Ticket types: [build, grief, help, server, buycraft]");
	}

	@Test
	void listShowsTheTypesTheSenderMayListWithoutServer() throws Exception {
		// alice may list only build tickets, while bob and carol are ops.
		run("join alice", "perm alice efcraft.ticket.list", "perm alice efcraft.ticket.list.build", "join bob op", "join carol op");
		// The ids follow the order of storing: 0 bob build, 1 carol server, 2 BuyCraft buycraft.
		run("bob /ticket new build wall", "bob /ticket confirm", "carol /ticket new server lag", "carol /ticket confirm", "/ticket new buycraft rank");
		String mine = run("alice /ticket list");
		assertHas(mine, "alice: [efCraft] Tickets:", "[0] bob: build");
		assertFalse(mine.contains("buycraft"));
		String all = run("/ticket list");
		assertHas(all, "[0] bob: build", "[2] BuyCraft: buycraft");
		// Even the console's list leaves out server tickets.
		assertFalse(all.contains("carol: server"));
		assertHas(run("/ticket list two"), "two is not a valid number.");
		// Two listed tickets fill less than one page, so page 2 is refused.
		assertHas(run("/ticket list 2"), "There are only 1 pages available.");
	}

	@Test
	void viewPrintsATicketTheViewerMaySee() throws Exception {
		run("join alice op", "alice /ticket new build fix roof", "alice /ticket confirm", "join bob", "perm bob efcraft.ticket.view");
		// The general view node alone is not enough; the node for the ticket's type is needed too.
		assertHas(run("bob /ticket view 0"), "Insufficient permissions to view ticket of type: build");
		run("perm bob efcraft.ticket.view.build");
		// "Created on: 2" only checks that the creation text begins with the digit 2, without
		// pinning the exact time.
		assertHas(run("bob /ticket view 0"), "bob: [efCraft] --build Ticket--", "Creator: alice", "Description: fix roof", "Created on: 2", "/ticket tp 0");
		assertHas(run("bob /ticket view 7"), "Could not find tickets for 7");
		assertHas(run("bob /ticket view x"), "x is not a valid number.");
	}

	@Test
	void teleportMovesThePlayerAndTellsTheCreator() throws Exception {
		// alice's ticket 0 records world_nether 5 70 -3, and ticket 1 is the console's buycraft
		// ticket, which has no location.
		run("join alice op", "move alice world_nether 5 70 -3", "alice /ticket new build fix roof", "alice /ticket confirm", "/ticket new buycraft rank");
		run("join bob", "perm bob efcraft.ticket.tp", "perm bob efcraft.ticket.tp.build", "perm bob efcraft.ticket.tp.buycraft");
		assertHas(run("bob /ticket tp 0"), "alice: [efCraft] bob is teleporting to your ticket.", "bob: [efCraft] Teleporting to ticket:");
		Location at = server.getPlayer("bob").getLocation();
		// Location.toString gives the world name followed by x, y and z as doubles.
		assertEquals("world_nether 5.0 70.0 -3.0", at.toString());
		assertHas(run("bob /ticket tp 1"), "You cannot teleport to a buycraft ticket.");
		// The console cannot teleport; the refusal it gets is the view-permission message.
		assertHas(run("/ticket tp 0"), "CONSOLE: [efCraft] Insufficient permissions to view ticket of type: build");
	}

	@Test
	void nextShowsTheFirstTicketTheSenderMayList() throws Exception {
		// The buycraft ticket is stored first, so it has id 0 and alice's build ticket has id 1.
		run("/ticket new buycraft rank", "join alice op", "alice /ticket new build fix roof", "alice /ticket confirm");
		run("join bob", "perm bob efcraft.ticket.next");
		// Tickets are open, but bob may list none of their types, so he is told that none are
		// open.
		assertHas(run("bob /ticket next"), "bob: [efCraft] NO TICKETS OPEN! :D");
		run("perm bob efcraft.ticket.list.buycraft");
		assertHas(run("bob /ticket next"), "--buycraft Ticket--", "Creator: BuyCraft");
		assertHas(run("/ticket next"), "--build Ticket--", "Creator: alice");
	}

	@Test
	void closeRemovesTheTicketAndSettlesStats() throws Exception {
		// alice gets new, confirm and close but not close.build, yet she closes her own ticket
		// later.
		run("join alice", "perm alice efcraft.ticket.new", "perm alice efcraft.ticket.new.build", "perm alice efcraft.ticket.close",
				"perm alice efcraft.ticket.confirm");
		run("alice /ticket new build fix roof", "alice /ticket confirm", "join bob", "perm bob efcraft.ticket.close");
		assertHas(run("bob /ticket close 0"), "Insufficient permissions to close ticket of type: build");
		run("perm bob efcraft.ticket.close.build");
		// Closing tells the creator who closed the ticket and tells the closer which ticket went.
		assertHas(run("bob /ticket close 0"), "alice: [efCraft] bob is closing your ticket.", "bob: [efCraft] Closing ticket: [0] alice: build");
		assertFalse(file("tickets.yml").contains("alice"));
		// Both stats lines are run together so one check covers alice's live count and bob's
		// completed count.
		assertHas(run("/ticket stats alice", "/ticket stats bob"), "live tickets: 0", "tickets bob completed: 1");
		assertHas(run("bob /ticket close 0"), "Could not find ticket 0");
		run("alice /ticket new build again", "alice /ticket confirm");
		assertHas(run("alice /ticket close 1"), "Closing ticket: [1] alice: build");
		// Closing one's own ticket does not count as completing it.
		assertHas(run("/ticket stats alice"), "tickets alice completed: 0");
	}

	@Test
	void statsShowTheSendersOrAMatchedPlayers() throws Exception {
		// alice and alina share the prefix "ali" for the ambiguous case, and bob is online without
		// any stats.
		run("join alice op", "join alina", "join bob", "alice /ticket new help lost", "alice /ticket confirm");
		assertHas(run("alice /ticket stats"), "alice: [efCraft] Player: alice", "live tickets: 1");
		// An exact name in another case still finds alice.
		assertHas(run("/ticket stats ALICE"), "CONSOLE: [efCraft] Player: alice");
		assertHas(run("/ticket stats ali"), "ali matches too many people online:", "alice", "alina");
		assertHas(run("/ticket stats zed"), "zed does not match anyone online");
		assertHas(run("/ticket stats bob"), "bob has no stats!");
	}

	@Test
	void resetLiveTicketsSetsTheCountToZeroAndSaves() throws Exception {
		run("join alice op", "alice /ticket new help lost", "alice /ticket confirm");
		assertHas(run("/ticket resetlivetickets alice"), "Reset alice complete.");
		// The reset is written to stats.yml at once, not only kept in memory.
		assertHas(file("stats.yml"), "liveTickets: 0");
		assertHas(run("/ticket resetlivetickets zed"), "zed does not have stats");
	}

	@Test
	void reloadPutsTheChangedConfigInForce() throws Exception {
		// The expected output shows lowercase "&a" removed as a colour code while "&C" stays in
		// the printed prefix.
		Files.writeString(new File(folder, "plugins/efCraftTickets/config.yml").toPath(),
				"prefix: '&a<T>&C '\ntickets: [bug]\nmaxlivetickets: 2\ntickettimer: 60\n");
		assertHas(run("/ticket reload", "/ticket types"), "CONSOLE: <T>&C Ticket types: [bug]");
		run("join alice op", "alice /ticket new bug crash", "alice /ticket confirm");
		// A 60-second timer leaves a wait of just under a minute, and the limit shown is the new
		// maxlivetickets of 2.
		assertHas(run("alice /ticket new bug again"), "0 Hours 0 Mins 59 Secs", "You cannot create more than 2 tickets.");
	}

	@Test
	void joiningPlayersAreToldWhatTheyMayWorkOn() throws Exception {
		assertHas(run("join bob"), "bob: [efCraft] NO TICKETS OPEN! :D");
		run("/ticket new buycraft rank");
		// An op who joins is told how many tickets they can work on and is shown the first one.
		assertHas(run("join carol op"), "carol: [efCraft] You have 1 tickets that can be done.", "carol: [efCraft] --buycraft Ticket--");
		assertHas(run("join dan"), "dan: [efCraft] NO TICKETS OPEN! :D");
	}

	@Test
	void permissionsEx_answersPerWorldInsteadOfTheServer() throws Exception {
		// The server is stopped so that the PermissionsEx file exists before the restart with pex.
		server.stop();
		File perms = new File(folder, "plugins/PermissionsEx/permissions.yml");
		perms.getParentFile().mkdirs();
		// The user key "Alice" and the node "EFCRAFT..." differ in case from the player and node
		// names, and ticket.types is granted only in world_nether.
		Files.writeString(perms.toPath(), "users:\n  Alice:\n    permissions: [efcraft.ticket.list, EFCRAFT.ticket.list.buycraft]\n"
				+ "    worlds:\n      world_nether:\n        permissions: [ticket.types]\n");
		start(true);
		assertTrue(efCraft.pex);
		run("/ticket new buycraft rank", "join alice", "join bob", "perm bob efcraft.ticket.list");
		assertHas(run("alice /ticket list"), "[0] BuyCraft: buycraft");
		// With PermissionsEx in use, bob's node granted through the server's perm line is not
		// honoured.
		assertHas(run("bob /ticket list"), "bob: [efCraft] Insufficient permissions for this command");
		assertHas(run("alice /ticket types"), "Insufficient permissions for this command");
		// The same command succeeds once alice stands in world_nether, so the answer depends on
		// the player's current world.
		assertHas(run("move alice world_nether 0 0 0", "alice /ticket types"), "alice: [efCraft] Ticket types:");
	}

	@Test
	void everyMessageStartsWithTheColouredPrefix() throws Exception {
		run("join bob", "bob /ticket", "bob /ticket stats", "/ticket new buycraft rank");
		// received keeps every message bob was sent, with colour codes stripped.
		List<String> got = server.getPlayer("bob").received;
		assertTrue(got.size() > 3);
		for (String message : got) assertTrue(message.startsWith("[efCraft] "), message);
	}

	@Test
	void helpersGiveTheirResultsToOtherPlugins() throws Exception {
		// 3723004 ms = 3600000 + 120000 + 3000 + 4, giving 1 hour, 2 minutes, 3 seconds and 4 ms,
		// each part after its own colour code.
		assertEquals("§a1 Hours §c2 Mins §d3 Secs §64 MS", Utils.getTime(3723004L));
		// 90061001 ms = 86400000 + 3600000 + 60000 + 1000 + 1, so every unit from days down to ms
		// is 1.
		assertEquals("§b1 Days §a1 Hours §c1 Mins §d1 Secs §61 MS", Utils.getAllTime(90061001L));
		assertEquals(0, Utils.getRandomInt(0));
		assertEquals(3, Utils.getRandomInt(3, 3));
		int r = Utils.getRandomInt(2, 4);
		// The test expects the upper bound to be excluded, so the range 2 to 4 gives 2 or 3.
		assertTrue(r == 2 || r == 3);
		assertTrue(Utils.checkWorld("world", List.of("world", "world_nether")));
		efCraft plugin = (efCraft) server.getPluginManager().getPlugin("efCraftTickets");
		run("join bob", "join bea");
		assertEquals("bob", Utils.getOnlinePlayer(server.getPlayer("bob"), "bo", plugin));
		// "bo" matches only bob, while "b" matches both bob and bea, and that ambiguity gives an
		// empty string.
		assertEquals("", Utils.getOnlinePlayer(server.getPlayer("bob"), "b", plugin));
		out.reset();
		Utils.furyAllOver(server.getPlayer("bob").getLocation(), new Object[] {"not a world", server.getWorld("world_nether")});
		// The test expects output only for the world in the array, and bob's location is the join
		// point, world 0 64 0.
		assertHas(out.toString(StandardCharsets.UTF_8), "[world_nether] lightning effect at world 0.0 64.0 0.0", "thundering false");
		assertTrue(plugin.saveMyConfig());
		// The "==" key names the class, so loading rebuilds zed's entry as a PlayerStats object.
		Files.writeString(new File(folder, "plugins/efCraftTickets/stats.yml").toPath(), "Players:\n  zed:\n    ==: me.evtalia.efCraftTickets.PlayerStats\n    player: zed\n    ticketsHelped: 4\n");
		plugin.loadStatsFile();
		// zed has stats now but is not online, so the stats command still reports no match.
		assertHas(run("/ticket stats zed"), "zed does not match anyone online");
		assertEquals(4, plugin.getStats("zed").serialize().get("ticketsHelped"));
		// Reloading the configs restores the default type list.
		plugin.reloadConfigs();
		assertHas(run("/ticket types"), "[build, grief, help, server, buycraft]");
	}
}
