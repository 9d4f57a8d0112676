/*
 * Drives the IPLog plug-in built into target/classes through the test Server and checks what it
 * prints, the config.yml it writes, and its CSV and legacy data files under plugins/IPLog. Each
 * test gets its own temporary server folder. run() enables the plug-in, handles every line, stops
 * it and returns the printed lines with colour codes removed. Because each call is a full
 * start-to-stop cycle, two calls in one test check saving at disable and restoring at the next
 * enable. setting() is called before run() so the edited config.yml is already there when the
 * server starts. Two tests build a Server themselves so they can wait on conversion before stop().
 */
package me.galrilor.IPLog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Part 001 run by the stand-in server, as a server would, in one server folder per test; the
 * printed lines are compared without their colour codes.
 */
class IPLogTest {
	/**
	 * JUnit makes a new temporary directory for each test method, so no data carries over between
	 * tests; within one test, every run() call uses the same folder as its server folder.
	 */
	@TempDir
	File folder;

	private List<String> run(String... lines) throws Exception {
		// Each call loads the plug-in afresh in the Server's own class loader, so its static
		// fields start clean. The regex drops the section sign and the one character after it,
		// e.g. "§4[§eIPLog§4] §fhi" becomes "[IPLog] hi".
		return Server.run(new File("target/classes"), folder, lines).stream().map(line -> line.replaceAll("\u00A7.", "")).toList();
	}

	/**
	 * With an empty name this gives the plug-in's data folder itself, which setting() and the
	 * legacy test create with mkdirs().
	 */
	private File file(String name) {
		return new File(folder, "plugins/IPLog/" + name);
	}

	private void setting(String line) throws Exception {
		// The data folder does not exist in a fresh temporary folder until the plug-in has been
		// enabled, so it is created before config.yml is written into it.
		file("").mkdirs();
		// The two-space indent makes YAML read the line as a child of settings; keys left out fall
		// back on the defaults the plug-in ships.
		Files.writeString(file("config.yml").toPath(), "settings:\n  " + line + "\n");
	}

	@Test
	void enableWritesTheConfigWithItsDefaults() throws Exception {
		// An empty run only enables and disables, which is enough for the defaults to be written
		// out.
		run();
		List<String> config = Files.readAllLines(file("config.yml").toPath());
		// The whole file is compared in order, so this also fixes the layout and key order of the
		// shipped defaults.
		assertEquals(List.of("settings:", "  display-login-message: true", "  save-delay: 5", "  convert-automatically: false", "  convert-type:", "    list-by-name: true", "    list-by-ip: true"), config);
	}

	@Test
	void joinsAreLinkedAndLookedUpByNameAndIP() throws Exception {
		// Both players join from one address, so each name maps to that IP and the IP maps to both
		// names.
		List<String> out = run("join Alice 203.0.113.1", "join Bob 203.0.113.1", "ip lookup Alice", "ip lookup 203.0.113.1", "ip alias alice", "ip history alice", "ip history 203.0.113.1");
		// The lookup echoes the name as typed ("Alice"), while the names stored for the IP are
		// lower case.
		assertTrue(out.contains("[CONSOLE] [IPLog] Alice: 203.0.113.1"), out.toString());
		// The order of the names is not fixed, so both orders are accepted.
		assertTrue(out.contains("[CONSOLE] [IPLog] 203.0.113.1: alice, bob") || out.contains("[CONSOLE] [IPLog] 203.0.113.1: bob, alice"), out.toString());
		assertTrue(out.contains("[CONSOLE] [IPLog] Aliases of alice: alice, bob") || out.contains("[CONSOLE] [IPLog] Aliases of alice: bob, alice"), out.toString());
		// The line after the history header must be the IP, a dash and a timestamp starting with
		// three-letter day and month names and a two-digit day, the shape Date.toString() gives.
		assertTrue(out.get(out.indexOf("[CONSOLE] [IPLog] Last logins for alice:") + 1).matches("\\[CONSOLE\\] +203\\.0\\.113\\.1 - \\w{3} \\w{3} \\d\\d .*"), out.toString());
		// indexOf gives -1 for a missing header, so > 0 checks that it was printed; it cannot be
		// index 0 here because earlier lookups print first.
		assertTrue(out.indexOf("[CONSOLE] [IPLog] Last logins for 203.0.113.1:") > 0 && out.stream().anyMatch(line -> line.matches("\\[CONSOLE\\] +bob - \\w{3} \\w{3} \\d\\d .*")), out.toString());
	}

	@Test
	void lookupsAnswerUnknownsWrongCountsAndMissingPermissions() throws Exception {
		// Guest joins with no permissions, so all three of its commands are refused. The console
		// then tries an unknown name, an unknown IP, an unknown alias and history, and each
		// command with no argument.
		List<String> out = run("join Guest 203.0.113.7", "@guest ip lookup x", "@guest ip history x", "@guest ip alias x",
				"ip lookup carol", "ip lookup 198.51.100.9", "ip alias carol", "ip history carol", "ip lookup", "ip alias", "ip history");
		assertEquals(3, Collections.frequency(out, "[Guest] [IPLog] You do not have the appropriate permissions to do that."), out.toString());
		assertTrue(out.containsAll(List.of("[CONSOLE] [IPLog] No IPs associated with: carol", "[CONSOLE] [IPLog] No names associated with 198.51.100.9",
				"[CONSOLE] [IPLog] No known aliases of: carol", "[CONSOLE] [IPLog] No history found for carol",
				"[CONSOLE] [IPLog] Incorrect arguments. Use /lookup [player] or /lookup [ip]", "[CONSOLE] [IPLog] Incorrect arguments. Use /alias [player]",
				"[CONSOLE] [IPLog] Incorrect arguments. Use /history [player] or /history [ip]")), out.toString());
	}

	@Test
	void helpListsTheCommandsTheSenderMayUse() throws Exception {
		// The words after the IP on a join line are the player's permissions: Admin has
		// iplog.admin, Mod has iplog.basic, and Guest has none.
		List<String> out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7", "@admin ip", "@mod ip help", "@guest ip");
		assertTrue(out.containsAll(List.of("[Admin] [IPLog] IPLog v1.1 Command List:", "[Admin] [IPLog] /ip convert converts the log files to CSVs.",
				"[Mod] [IPLog] /ip history [player] or /ip history [ip] to get the last logins for the player or ip.",
				"[Guest] [IPLog] IPLog v1.1 - Insufficient permissions.")), out.toString());
		// A basic user gets exactly three /ip lines; /ip convert appears in Admin's list.
		assertEquals(3, out.stream().filter(line -> line.startsWith("[Mod] [IPLog] /ip ")).count(), out.toString());
		// Guest gets only the one insufficient-permissions line and no command list.
		assertEquals(1, out.stream().filter(line -> line.startsWith("[Guest] ")).count(), out.toString());
	}

	@Test
	void staffGetLoginNoticesUnlessTheySetDnd() throws Exception {
		// Mod turns notices off before Dave joins and back on before Erin joins, so Mod sees only
		// Erin's notice. Admin never toggles and sees Dave's. The same command from Guest is
		// refused.
		List<String> out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7",
				"@mod ip dnd", "join Dave 203.0.113.1", "@mod ip dnd", "join Erin 203.0.113.2", "@guest ip dnd");
		assertTrue(out.containsAll(List.of("[Admin] [IPLog] Dave has logged in using IP 203.0.113.1", "[Mod] [IPLog] You will no longer receive login messages.",
				"[Mod] [IPLog] You will now receive login messages.", "[Mod] [IPLog] Erin has logged in using IP 203.0.113.2",
				"[Guest] [IPLog] You do not have the appropriate permissions to do that.")), out.toString());
		assertFalse(out.contains("[Mod] [IPLog] Dave has logged in using IP 203.0.113.1"), out.toString());
		// Guest has no permission, so it receives no login notices.
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[Guest] [IPLog] Erin")), out.toString());
	}

	@Test
	void noNoticesWhenDisplayLoginMessageIsFalse() throws Exception {
		setting("display-login-message: false");
		// The expected list is exact, so the console lookup is the only line printed; this proves
		// Admin got no notice for Dave.
		assertEquals(List.of("[CONSOLE] [IPLog] dave: 203.0.113.1"), run("join Admin 203.0.113.9 iplog.admin", "join Dave 203.0.113.1", "ip lookup dave"));
	}

	@Test
	void addAndPurgeNeedAdminTheRightCountAndAValidIP() throws Exception {
		// Mod lacks admin rights for add and purge. One argument is too few. 1.2.3 is rejected as
		// an IP. Xavier is added capitalised and reported as typed, then found and purged in lower
		// case, after which the lookup finds nothing.
		List<String> out = run("join Mod 203.0.113.8 iplog.basic", "@mod ip add x 198.51.100.1", "@mod ip purge x 198.51.100.1", "ip add x", "ip purge x", "ip add x 1.2.3", "ip purge x 1.2.3",
				"ip add Xavier 198.51.100.1", "ip lookup xavier", "ip purge xavier 198.51.100.1", "ip lookup xavier");
		assertEquals(2, Collections.frequency(out, "[Mod] [IPLog] You do not have the appropriate permissions to do that."), out.toString());
		assertTrue(out.containsAll(List.of("[CONSOLE] [IPLog] Incorrect arguments. Use /add [player] [ip]", "[CONSOLE] [IPLog] Incorrect arguments. Use /purge [player] [ip]",
				"[CONSOLE] [IPLog] Invalid IP. Use /add [player] [ip]", "[CONSOLE] [IPLog] Invalid IP. Use /purge [player] [ip]",
				"[CONSOLE] [IPLog] Xavier and 198.51.100.1 now linked.", "[CONSOLE] [IPLog] xavier: 198.51.100.1",
				"[CONSOLE] [IPLog] There is now no link between xavier and 198.51.100.1", "[CONSOLE] [IPLog] No IPs associated with: xavier")), out.toString());
	}

	@Test
	void convertWritesTheCsvsForAdminsOnly() throws Exception {
		// The refused convert must leave no CSV behind; the second run on the same folder then
		// converts as the console.
		assertTrue(run("join Mod 203.0.113.8 iplog.basic", "@mod ip convert").contains("[Mod] [IPLog] You do not have the appropriate permissions to do that."));
		assertFalse(file("ipsbyname.csv").exists());
		assertEquals(List.of("[CONSOLE] [IPLog] Conversion starting...", "[CONSOLE] [IPLog] Conversion complete."), run("ip convert"));
		// Each row ends with a comma after its last value. The only data is the mod player from
		// the first run, which shows the data survived the restart.
		assertEquals("Names,IPs\nmod,203.0.113.8,\n", Files.readString(file("ipsbyname.csv").toPath()));
		assertEquals("IPs,Names\n203.0.113.8,mod,\n", Files.readString(file("namesbyip.csv").toPath()));
	}

	@Test
	void convertAutomaticallyFollowsEachJoinAndTheDisable() throws Exception {
		setting("convert-automatically: true");
		// Output is discarded; this test checks only the files that conversion writes.
		Server server = new Server(new File("target/classes"), folder, new PrintStream(new ByteArrayOutputStream(), true, UTF_8));
		server.handle("join Alice 203.0.113.1");
		// Conversion follows the join without any command, so the test polls up to 100 times at 20
		// ms, about two seconds, until the CSV holds a data row.
		for (int i = 0; i < 100 && !(file("ipsbyname.csv").exists() && Files.readString(file("ipsbyname.csv").toPath()).contains("\n")); i++) Thread.sleep(20);
		assertEquals("Names,IPs\nalice,203.0.113.1,\n", Files.readString(file("ipsbyname.csv").toPath()));
		server.handle("ip add bob 203.0.113.2");
		// The add is not polled for: stop() disables the plug-in and lets due tasks finish, so the
		// updated namesbyip.csv is expected right after it.
		server.stop();
		assertTrue(Files.readString(file("namesbyip.csv").toPath()).contains("203.0.113.2,bob,\n"));
	}

	@Test
	void conversionsWhilePlayersJoinAllComplete() throws Exception {
		List<String> lines = new ArrayList<String>();
		// This interleaves 1000 joins with 1000 converts. i % 250 reuses each of 250 addresses
		// four times, e.g. P0, P250, P500 and P750 all join from 203.0.113.0.
		for (int i = 0; i < 1000; i++) lines.addAll(List.of("join P" + i + " 203.0.113." + (i % 250), "ip convert"));
		List<String> out = run(lines.toArray(new String[0]));
		// Every convert must report completion; none may be lost to one that overlaps it.
		assertEquals(1000, Collections.frequency(out, "[CONSOLE] [IPLog] Conversion complete."));
	}

	@Test
	void disableSavesAndTheNextStartRestores() throws Exception {
		// The first run ends with Admin's notices switched off, and that state and the link are
		// saved at disable.
		run("join Admin 203.0.113.9 iplog.admin", "@admin ip dnd");
		// The second run rejoins Admin and lets Dave join, yet prints only the two lookups. So the
		// link and Admin's dnd choice were both restored.
		assertEquals(List.of("[CONSOLE] [IPLog] admin: 203.0.113.9", "[CONSOLE] [IPLog] 203.0.113.9: admin"),
				run("ip lookup admin", "ip lookup 203.0.113.9", "join Admin 203.0.113.9 iplog.admin", "join Dave 203.0.113.1"));
	}

	@Test
	void legacyPlayersFileIsConvertedAtStartAndRemoved() throws Exception {
		file("").mkdirs();
		HashMap<String, HashSet<String>> players = new HashMap<String, HashSet<String>>();
		players.put("alice", new HashSet<String>(Set.of("203.0.113.1")));
		// Writes a serialized HashMap of lower-case names to sets of IPs as players.iplog;
		// addresses.iplog is created empty beside it.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file("players.iplog")))) {
			oos.writeObject(players);
		}
		file("addresses.iplog").createNewFile();
		// The IP lookup finds alice even though addresses.iplog was empty, so the names-by-IP side
		// was rebuilt from the players map at start.
		assertEquals(List.of("[CONSOLE] [IPLog] 203.0.113.1: alice"), run("ip lookup 203.0.113.1"));
		// Both legacy files must be deleted once they have been converted.
		assertFalse(file("players.iplog").exists() || file("addresses.iplog").exists());
	}
}
