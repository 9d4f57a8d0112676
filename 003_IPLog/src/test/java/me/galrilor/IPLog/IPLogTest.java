/*
 * Runs the IPLog plug-in through the test Server without stripping output. It checks lookups by
 * name and IP and aliases, refusal of the console, the permission, argument and IP checks, and
 * saving to players.iplog and addresses.iplog at disable. It also checks aliases computed at
 * degree one. Each run() is a full start-to-stop cycle in the test's temporary folder, so two
 * calls test a restart. The last test reaches the plug-in's static manager by reflection, because
 * the Server defines the plug-in's classes in its own class loader.
 */
package me.galrilor.IPLog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Part 003 run by the stand-in server, as a server would, in one server folder per test.
 */
class IPLogTest {
	@TempDir
	File folder;

	private List<String> run(String... lines) throws Exception {
		return Server.run(new File("target/classes"), folder, lines);
	}

	@Test
	void joinsAreLinkedAndLookedUp() throws Exception {
		List<String> out = run("join Admin 203.0.113.9 iplog.basic", "join Alice 203.0.113.1", "join Bob 203.0.113.1", "@admin ip lookup alice", "@admin ip lookup 203.0.113.1", "@admin ip alias bob");
		// Lookup lines end with a space after the last value; both orders of the names are
		// accepted.
		assertTrue(out.contains("[Admin] Player-alice : 203.0.113.1 "), out.toString());
		assertTrue(out.contains("[Admin] IP-203.0.113.1 : alice bob ") || out.contains("[Admin] IP-203.0.113.1 : bob alice "), out.toString());
		assertTrue(out.contains("[Admin] Aliases of-bob : alice bob ") || out.contains("[Admin] Aliases of-bob : bob alice "), out.toString());
	}

	@Test
	void theConsoleIsRefusedAndNoArgumentsGiveNameAndVersion() throws Exception {
		// The console is refused even for a lookup; a bare ip from a player prints the name and
		// version.
		assertEquals(List.of("[CONSOLE] Must be logged in to use IPLog commands.", "[Guest] IPLog v1.3"), run("join Guest 203.0.113.7", "ip lookup guest", "@guest ip"));
	}

	@Test
	void commandsCheckPermissionArgumentsAndIP() throws Exception {
		// Mod is refused add and purge, and Guest alias and lookup. Each command with too few
		// arguments, and 1.2.3, gets its usage line. After the purge, xavier and its IP have
		// nothing left.
		List<String> out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7",
				"@mod ip add x 198.51.100.1", "@mod ip purge x 198.51.100.1", "@guest ip alias x", "@guest ip lookup x",
				"@admin ip add x", "@admin ip purge x", "@admin ip alias", "@admin ip lookup", "@admin ip add x 1.2.3", "@admin ip purge x 1.2.3",
				"@admin ip add Xavier 198.51.100.1", "@mod ip lookup xavier", "@admin ip purge xavier 198.51.100.1", "@mod ip lookup xavier",
				"@mod ip lookup 198.51.100.1", "@mod ip alias xavier");
		assertEquals(2, Collections.frequency(out, "[Mod] You do not have the appropriate permissions to do that."), out.toString());
		assertEquals(2, Collections.frequency(out, "[Guest] You do not have the appropriate permissions to do that."), out.toString());
		assertTrue(out.containsAll(List.of("[Admin] Incorrect arguments. Use /add [player] [ip]", "[Admin] Incorrect arguments. Use /purge [player] [ip]",
				"[Admin] Incorrect arguments. Use /alias [player]", "[Admin] Incorrect arguments. Use /lookup [player] or /lookup [ip]",
				"[Admin] Invalid IP. Use /add [player] [ip]", "[Admin] Invalid IP. Use /purge [player] [ip]", "[Admin] Xavier and 198.51.100.1 now linked.",
				"[Mod] Player-xavier : 198.51.100.1 ", "[Admin] There is now no link between xavier and 198.51.100.1", "[Mod] No IPs associated with the player: xavier",
				"[Mod] No names associated the IP: 198.51.100.1", "[Mod] No known aliases of: xavier")), out.toString());
	}

	@Test
	void disableSavesAndTheNextStartRestores() throws Exception {
		run("join Alice 203.0.113.1");
		// After one run both data files exist in the data folder.
		assertTrue(new File(folder, "plugins/IPLog/players.iplog").exists() && new File(folder, "plugins/IPLog/addresses.iplog").exists());
		assertEquals(List.of("[Admin] Player-alice : 203.0.113.1 ", "[Admin] IP-203.0.113.1 : alice "),
				run("join Admin 203.0.113.9 iplog.basic", "@admin ip lookup alice", "@admin ip lookup 203.0.113.1"));
	}

	@Test
	void aliasesOfDegreeOneChangeNoStoredIPs() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Server server = new Server(new File("target/classes"), folder, new PrintStream(out, true, UTF_8));
		for (String line : new String[] { "join a 203.0.113.1", "join b 203.0.113.1", "join b 203.0.113.2", "join c 203.0.113.2", "join Admin 203.0.113.9 iplog.basic" }) {
			server.handle(line);
		}
		// getField needs a public field, and get(null) needs it to be static.
		Object manager = server.plugin.getClass().getField("manager").get(null);
		// Degree 1 must already give a, b and c.
		assertEquals(Set.of("a", "b", "c"), manager.getClass().getMethod("getAliases", String.class, Integer.class).invoke(manager, "a", 1));
		server.handle("@admin ip lookup a");
		server.stop();
		// The output holds this one line, and a still has only its own IP, so computing the
		// aliases added no IPs to a.
		assertEquals("[Admin] Player-a : 203.0.113.1 \n", out.toString(UTF_8));
	}
}
