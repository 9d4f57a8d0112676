/*
 * Runs the IPLog plug-in through the test Server with colour codes kept. It checks that player
 * messages carry PREFIX, with names coloured blue (§9) and IPs red (§c), and that the console is
 * refused under a plain [IPLog] prefix. It also checks permission, argument and IP handling, and
 * that data is kept across a restart. Each run() is a full start-to-stop cycle in the test's
 * temporary folder.
 */
package me.galrilor.IPLog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Part 004, with part 003's listener and manager, run by the stand-in server as a server would;
 * the printed lines keep their colour codes, shown here as {@code §}.
 */
class IPLogTest {
	@TempDir
	File folder;

	/**
	 * Dark red brackets around yellow IPLog, then white text: ChatColor codes 4, e, 4 and f.
	 */
	private static final String PREFIX = "\u00A74[\u00A7eIPLog\u00A74] \u00A7f";

	private List<String> run(String... lines) throws Exception {
		return Server.run(new File("target/classes"), folder, lines);
	}

	@Test
	void noArgumentsGiveThePrefixedVersionAndTheConsoleIsRefused() throws Exception {
		// Only the player's reply is coloured; the console's refusal has no colour codes.
		assertEquals(List.of("[Guest] " + PREFIX + "IPLog v1.4", "[CONSOLE] [IPLog] Must be logged in to use IPLog commands."), run("join Guest 203.0.113.7", "@guest ip", "ip lookup guest"));
	}

	@Test
	void commandsCheckPermissionArgumentsAndIP() throws Exception {
		List<String> out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7",
				"@mod ip add x 198.51.100.1", "@mod ip purge x 198.51.100.1", "@guest ip alias x", "@guest ip lookup x",
				"@admin ip add x", "@admin ip purge x", "@admin ip alias", "@admin ip lookup", "@admin ip add x 1.2.3", "@admin ip purge x 1.2.3",
				"@admin ip add xavier 198.51.100.1", "@mod ip lookup 198.51.100.1", "@mod ip alias xavier", "@admin ip purge xavier 198.51.100.1",
				"@mod ip lookup xavier", "@mod ip lookup 198.51.100.1", "@mod ip alias xavier");
		assertEquals(2, Collections.frequency(out, "[Mod] " + PREFIX + "You do not have the appropriate permissions to do that."), out.toString());
		assertEquals(2, Collections.frequency(out, "[Guest] " + PREFIX + "You do not have the appropriate permissions to do that."), out.toString());
		for (String line : new String[] { "[Admin] Incorrect arguments. Use /add [player] [ip]", "[Admin] Incorrect arguments. Use /purge [player] [ip]",
				"[Admin] Incorrect arguments. Use /alias [player]", "[Admin] Incorrect arguments. Use /lookup [player] or /lookup [ip]",
				"[Admin] Invalid IP. Use /add [player] [ip]", "[Admin] Invalid IP. Use /purge [player] [ip]",
				"[Admin] §9xavier§f and §c198.51.100.1§f now linked.", "[Mod] §c198.51.100.1§f: §9xavier§f", "[Mod] Aliases of §9xavier§f: §cxavier§f",
				"[Admin] There is now no link between §9xavier§f and §c198.51.100.1§f", "[Mod] No IPs associated with: §9xavier§f",
				"[Mod] No names associated with §c198.51.100.1", "[Mod] No known aliases of: §9xavier§f" }) {
			// replaceFirst puts PREFIX after the sender tag, e.g. "[Mod] No known…" becomes "[Mod]
			// §4[§eIPLog§4] §fNo known…".
			assertTrue(out.contains(line.replaceFirst("] ", "] " + PREFIX)), line + " in " + out);
		}
	}

	@Test
	void joinsAreLoggedAndKeptAfterARestart() throws Exception {
		assertEquals(List.of("[Admin] " + PREFIX + "§9alice§f: §c203.0.113.1§f"), run("join Admin 203.0.113.9 iplog.basic", "join Alice 203.0.113.1", "@admin ip lookup alice"));
		// The second run is a fresh start, so alice is found only from the saved data.
		assertEquals(List.of("[Admin] " + PREFIX + "§c203.0.113.1§f: §9alice§f"), run("join Admin 203.0.113.9 iplog.basic", "@admin ip lookup 203.0.113.1"));
	}
}
