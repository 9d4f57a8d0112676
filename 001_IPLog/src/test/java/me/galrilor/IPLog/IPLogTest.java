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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Part 001 run by the stand-in server, as a server would, in one server folder per test.
 */
class IPLogTest {
	@TempDir
	File folder;

	private String run(String... lines) throws Exception {
		return Server.run(new File("target/classes"), folder, lines).replaceAll("\u00A7.", "");
	}

	private static void assertSaid(String out, String... lines) {
		for (String line : lines) assertTrue(out.contains(line + "\n"), line + " in " + out);
	}

	private File file(String name) {
		return new File(folder, "plugins/IPLog/" + name);
	}

	private void setting(String line) throws Exception {
		file("").mkdirs();
		Files.writeString(file("config.yml").toPath(), "settings:\n  " + line + "\n");
	}

	@Test
	void enableWritesTheConfigWithItsDefaults() throws Exception {
		run();
		String config = Files.readString(file("config.yml").toPath());
		for (String line : new String[] { "display-login-message: true", "save-delay: 5", "convert-automatically: false", "list-by-name: true", "list-by-ip: true" }) {
			assertTrue(config.contains(line), config);
		}
	}

	@Test
	void joinsAreLinkedAndLookedUpByNameAndIP() throws Exception {
		String out = run("join Alice 203.0.113.1", "join Bob 203.0.113.1", "ip lookup Alice", "ip lookup 203.0.113.1", "ip alias alice", "ip history alice", "ip history 203.0.113.1");
		assertSaid(out, "[CONSOLE] [IPLog] Alice: 203.0.113.1");
		assertTrue(out.matches("(?s).*\\[IPLog\\] 203\\.0\\.113\\.1: (alice, bob|bob, alice)\n.*"), out);
		assertTrue(out.matches("(?s).*\\[IPLog\\] Aliases of alice: (alice, bob|bob, alice)\n.*"), out);
		assertTrue(out.matches("(?s).*Last logins for alice:\n\\[CONSOLE\\] +203\\.0\\.113\\.1 - \\w{3} \\w{3} \\d\\d .*"), out);
		assertTrue(out.matches("(?s).*Last logins for 203\\.0\\.113\\.1:\n.*\\[CONSOLE\\] +bob - \\w{3} .*"), out);
	}

	@Test
	void lookupsAnswerUnknownsWrongCountsAndMissingPermissions() throws Exception {
		String out = run("join Guest 203.0.113.7", "@guest ip lookup x", "@guest ip history x", "@guest ip alias x",
				"ip lookup carol", "ip lookup 198.51.100.9", "ip alias carol", "ip history carol", "ip lookup", "ip alias", "ip history");
		assertEquals(3, out.split("\\[Guest\\] \\[IPLog\\] You do not have the appropriate permissions to do that.").length - 1, out);
		assertSaid(out, "[CONSOLE] [IPLog] No IPs associated with: carol", "[CONSOLE] [IPLog] No names associated with 198.51.100.9",
				"[CONSOLE] [IPLog] No known aliases of: carol", "[CONSOLE] [IPLog] No history found for carol",
				"[CONSOLE] [IPLog] Incorrect arguments. Use /lookup [player] or /lookup [ip]", "[CONSOLE] [IPLog] Incorrect arguments. Use /alias [player]",
				"[CONSOLE] [IPLog] Incorrect arguments. Use /history [player] or /history [ip]");
	}

	@Test
	void helpListsTheCommandsTheSenderMayUse() throws Exception {
		String out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7", "@admin ip", "@mod ip help", "@guest ip");
		assertSaid(out, "[Admin] [IPLog] IPLog v1.1 Command List:", "[Admin] [IPLog] /ip convert converts the log files to CSVs.");
		assertSaid(out, "[Mod] [IPLog] /ip history [player] or /ip history [ip] to get the last logins for the player or ip.");
		assertFalse(out.contains("[Mod] [IPLog] /ip add"), out);
		assertSaid(out, "[Guest] [IPLog] IPLog v1.1 - Insufficient permissions.");
		assertFalse(out.contains("[Guest] [IPLog] /ip"), out);
	}

	@Test
	void staffGetLoginNoticesUnlessTheySetDnd() throws Exception {
		String out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7",
				"@mod ip dnd", "join Dave 203.0.113.1", "@mod ip dnd", "join Erin 203.0.113.2", "@guest ip dnd");
		assertSaid(out, "[Admin] [IPLog] Dave has logged in using IP 203.0.113.1");
		assertSaid(out, "[Mod] [IPLog] You will no longer receive login messages.", "[Mod] [IPLog] You will now receive login messages.");
		assertFalse(out.contains("[Mod] [IPLog] Dave"), out);
		assertSaid(out, "[Mod] [IPLog] Erin has logged in using IP 203.0.113.2");
		assertFalse(out.contains("[Guest] [IPLog] Erin"), out);
		assertSaid(out, "[Guest] [IPLog] You do not have the appropriate permissions to do that.");
	}

	@Test
	void noNoticesWhenDisplayLoginMessageIsFalse() throws Exception {
		setting("display-login-message: false");
		String out = run("join Admin 203.0.113.9 iplog.admin", "join Dave 203.0.113.1", "ip lookup dave");
		assertFalse(out.contains("logged in"), out);
		assertSaid(out, "[CONSOLE] [IPLog] dave: 203.0.113.1");
	}

	@Test
	void addAndPurgeNeedAdminTheRightCountAndAValidIP() throws Exception {
		String out = run("join Mod 203.0.113.8 iplog.basic", "@mod ip add x 198.51.100.1", "@mod ip purge x 198.51.100.1", "ip add x", "ip purge x", "ip add x 1.2.3", "ip purge x 1.2.3",
				"ip add Xavier 198.51.100.1", "ip lookup xavier", "ip purge xavier 198.51.100.1", "ip lookup xavier");
		assertEquals(2, out.split("\\[Mod\\] \\[IPLog\\] You do not have the appropriate permissions to do that.").length - 1, out);
		assertSaid(out, "[CONSOLE] [IPLog] Incorrect arguments. Use /add [player] [ip]", "[CONSOLE] [IPLog] Incorrect arguments. Use /purge [player] [ip]",
				"[CONSOLE] [IPLog] Invalid IP. Use /add [player] [ip]", "[CONSOLE] [IPLog] Invalid IP. Use /purge [player] [ip]",
				"[CONSOLE] [IPLog] Xavier and 198.51.100.1 now linked.", "[CONSOLE] [IPLog] xavier: 198.51.100.1",
				"[CONSOLE] [IPLog] There is now no link between xavier and 198.51.100.1", "[CONSOLE] [IPLog] No IPs associated with: xavier");
	}

	@Test
	void convertWritesTheCsvsForAdminsOnly() throws Exception {
		String out = run("join Mod 203.0.113.8 iplog.basic", "@mod ip convert");
		assertSaid(out, "[Mod] [IPLog] You do not have the appropriate permissions to do that.");
		assertFalse(file("ipsbyname.csv").exists());
		out = run("ip convert");
		assertSaid(out, "[CONSOLE] [IPLog] Conversion starting...\n[CONSOLE] [IPLog] Conversion complete.");
		assertEquals("Names,IPs\nmod,203.0.113.8,\n", Files.readString(file("ipsbyname.csv").toPath()));
		assertEquals("IPs,Names\n203.0.113.8,mod,\n", Files.readString(file("namesbyip.csv").toPath()));
	}

	@Test
	void convertAutomaticallyFollowsEachJoinAndTheDisable() throws Exception {
		setting("convert-automatically: true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Server server = new Server(new File("target/classes"), folder, new PrintStream(out, true, UTF_8));
		server.handle("join Alice 203.0.113.1");
		for (int i = 0; i < 100 && !(file("ipsbyname.csv").exists() && Files.readString(file("ipsbyname.csv").toPath()).contains("\n")); i++) Thread.sleep(20);
		assertEquals("Names,IPs\nalice,203.0.113.1,\n", Files.readString(file("ipsbyname.csv").toPath()));
		server.handle("ip add bob 203.0.113.2");
		server.stop();
		assertTrue(Files.readString(file("namesbyip.csv").toPath()).contains("203.0.113.2,bob,\n"));
	}

	@Test
	void disableSavesAndTheNextStartRestores() throws Exception {
		run("join Admin 203.0.113.9 iplog.admin", "@admin ip dnd");
		String out = run("ip lookup admin", "ip lookup 203.0.113.9", "join Admin 203.0.113.9 iplog.admin", "join Dave 203.0.113.1");
		assertSaid(out, "[CONSOLE] [IPLog] admin: 203.0.113.9", "[CONSOLE] [IPLog] 203.0.113.9: admin");
		assertFalse(out.contains("Dave has logged in"), out);
	}

	@Test
	void legacyPlayersFileIsConvertedAtStartAndRemoved() throws Exception {
		file("").mkdirs();
		HashMap<String, HashSet<String>> players = new HashMap<String, HashSet<String>>();
		players.put("alice", new HashSet<String>(Set.of("203.0.113.1")));
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file("players.iplog")))) {
			oos.writeObject(players);
		}
		file("addresses.iplog").createNewFile();
		String out = run("ip lookup 203.0.113.1");
		assertSaid(out, "[CONSOLE] [IPLog] 203.0.113.1: alice");
		assertFalse(file("players.iplog").exists() || file("addresses.iplog").exists());
	}
}
