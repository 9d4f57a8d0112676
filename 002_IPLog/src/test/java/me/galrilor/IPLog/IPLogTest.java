/*
 * Checks the IPLog command handler through the test Server. It covers help and unknown subcommands
 * by permission, names given in part or in another case, the iplog and ipl aliases, CSV
 * conversion, reload and restoring after a restart. run() is a full start-to-stop cycle in the
 * test's temporary folder with colour codes stripped, so a second call starts the plug-in again
 * over the saved data. Two tests build a Server themselves so they can edit config.yml after
 * enable and before the commands run.
 */
package me.galrilor.IPLog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Part 002, with part 001's listener and manager, run by the stand-in server as a server would;
 * the printed lines are compared without their colour codes.
 */
class IPLogTest {
	/**
	 * JUnit makes a new temporary directory for each test method; every run() in one test shares
	 * it.
	 */
	@TempDir
	File folder;

	private List<String> run(String... lines) throws Exception {
		// Each call loads the plug-in in a fresh class loader, and the regex drops each section
		// sign with the character after it.
		return Server.run(new File("target/classes"), folder, lines).stream().map(line -> line.replaceAll("\u00A7.", "")).toList();
	}

	@Test
	void helpAndUnknownSubcommandsAnswerByPermission() throws Exception {
		// The console's bare ip gets the full list including /ip convert; Mod gets the command
		// list, and Guest gets the refusal line.
		List<String> out = run("join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7", "@mod ip help", "@guest ip", "@mod ip bogus", "ip");
		assertTrue(out.containsAll(List.of("[Mod] [IPLog] IPLog v1.2 Command List:", "[Mod] [IPLog] /ip alias [player] to get possible alternate accounts of a player.",
				"[Guest] [IPLog] IPLog v1.2 - Insufficient permissions.", "[Mod] [IPLog] Invalid command. Use /ip help for a list of commands.",
				"[CONSOLE] [IPLog] /ip convert converts the log files to CSVs.")), out.toString());
		// A basic user's list must leave out /ip add.
		assertFalse(out.stream().anyMatch(line -> line.startsWith("[Mod] [IPLog] /ip add")), out.toString());
	}

	@Test
	void commandsResolveNamesAndCheckPermissionArgumentsAndIP() throws Exception {
		// Guest is refused four times, including dnd; Mod is refused add and purge. Names such as
		// AL, Ali, ALICE and XAV resolve to the stored alice and xavier.
		List<String> out = run("join Alice 203.0.113.1", "join Mod 203.0.113.8 iplog.basic", "join Guest 203.0.113.7",
				"@guest ip lookup al", "@guest ip alias al", "@guest ip history al", "@guest ip dnd", "@mod ip add x 198.51.100.1", "@mod ip purge x 198.51.100.1",
				"ip lookup", "ip alias", "ip history", "ip add x", "ip purge x", "ip add x 1.2.3", "ip purge x 1.2.3",
				"@mod ip lookup AL", "@mod ip alias Ali", "@mod ip history ALICE", "@mod ip lookup 203.0.113.1", "@mod ip lookup carol",
				"ip add Xavier 198.51.100.1", "ip purge XAV 198.51.100.1", "@mod ip lookup xavier", "@mod ip dnd");
		assertEquals(4, Collections.frequency(out, "[Guest] [IPLog] You do not have the appropriate permissions to do that."), out.toString());
		assertEquals(2, Collections.frequency(out, "[Mod] [IPLog] You do not have the appropriate permissions to do that."), out.toString());
		assertTrue(out.containsAll(List.of("[CONSOLE] [IPLog] Incorrect arguments. Use /ip lookup [player] or /ip lookup [ip]",
				"[CONSOLE] [IPLog] Incorrect arguments. Use /alias [player]", "[CONSOLE] [IPLog] Incorrect arguments. Use /ip history [player] or /ip history [ip]",
				"[CONSOLE] [IPLog] Incorrect arguments. Use /add [player] [ip]", "[CONSOLE] [IPLog] Incorrect arguments. Use /purge [player] [ip]",
				"[CONSOLE] [IPLog] Invalid IP. Use /add [player] [ip]", "[CONSOLE] [IPLog] Invalid IP. Use /purge [player] [ip]",
				"[Mod] [IPLog] alice: 203.0.113.1", "[Mod] [IPLog] Aliases of alice: alice", "[Mod] [IPLog] Last logins for alice:",
				"[Mod] [IPLog] 203.0.113.1: alice", "[Mod] [IPLog] No IPs associated with: carol",
				"[CONSOLE] [IPLog] xavier and 198.51.100.1 now linked.", "[CONSOLE] [IPLog] There is now no link between xavier and 198.51.100.1",
				"[Mod] [IPLog] No IPs associated with: xavier", "[Mod] [IPLog] You will no longer receive login messages.")), out.toString());
		// The history entry after its header has no prefix; it is the sender tag, a run of spaces,
		// then the IP and a dash.
		assertTrue(out.get(out.indexOf("[Mod] [IPLog] Last logins for alice:") + 1).startsWith("[Mod]                 203.0.113.1 - "), out.toString());
	}

	@Test
	void iplogAndIplReachTheIpHandler() throws Exception {
		// The Server maps each alias declared in plugin.yml to its command. So iplog reaches the
		// lookup, and ipl bogus gets the ip handler's unknown-subcommand reply.
		assertEquals(List.of("[CONSOLE] [IPLog] alice: 203.0.113.1", "[CONSOLE] [IPLog] Invalid command. Use /ip help for a list of commands."),
				run("join Alice 203.0.113.1", "iplog lookup alice", "ipl bogus"));
	}

	@Test
	void convertWritesTheCsvsForAdminsOnly() throws Exception {
		List<String> out = run("join Mod 203.0.113.8 iplog.basic", "@mod ip convert", "ip convert");
		assertTrue(out.containsAll(List.of("[Mod] [IPLog] You do not have the appropriate permissions to do that.", "[CONSOLE] [IPLog] Conversion starting...",
				"[CONSOLE] [IPLog] Conversion complete.")), out.toString());
		// The CSV holds only mod, the one player who joined.
		assertEquals("Names,IPs\nmod,203.0.113.8,\n", Files.readString(new File(folder, "plugins/IPLog/ipsbyname.csv").toPath()));
	}

	@Test
	void reloadKeepsTheDataAndGivesOneNoticeAJoin() throws Exception {
		// Mod's reload is refused. After Admin's reload, the data from before stays queryable.
		List<String> out = run("join Admin 203.0.113.9 iplog.admin", "join Mod 203.0.113.8 iplog.basic", "@mod ip reload", "@admin ip reload",
				"join Alice 203.0.113.1", "@admin ip lookup mod");
		assertTrue(out.containsAll(List.of("[Mod] [IPLog] You do not have the appropriate permissions to do that.", "[Admin] [IPLog] IPLog has been reloaded.",
				"[Admin] [IPLog] mod: 203.0.113.8")), out.toString());
		// Exactly one notice per join must reach Admin after the reload.
		assertEquals(1, Collections.frequency(out, "[Admin] [IPLog] Alice has logged in using IP 203.0.113.1"), out.toString());
	}

	@Test
	void reloadReadsTheEditedConfigInsteadOfOverwritingIt() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Building the Server enables the plug-in, which writes config.yml, so the file exists to
		// be edited on the next lines.
		Server server = new Server(new File("target/classes"), folder, new PrintStream(out, true, UTF_8));
		Path config = new File(folder, "plugins/IPLog/config.yml").toPath();
		// The setting is flipped on disk while the plug-in runs, so only the reload can pick it
		// up.
		Files.writeString(config, Files.readString(config).replace("display-login-message: true", "display-login-message: false"));
		for (String line : List.of("join Admin 203.0.113.9 iplog.admin", "@admin ip reload", "join Alice 203.0.113.1")) server.handle(line);
		server.stop();
		// No notice for Alice means the reload read the edited file.
		assertFalse(out.toString(UTF_8).contains("Alice"), out.toString(UTF_8));
		// The file still says false, so the reload did not write the old value back.
		assertTrue(Files.readString(config).contains("display-login-message: false"));
	}

	@Test
	void enablesWithMetricsAndTheNextStartRestores() throws Exception {
		run("join Alice 203.0.113.1");
		// The link saved when the first run disabled is found by the second run.
		assertEquals(List.of("[CONSOLE] [IPLog] 203.0.113.1: alice"), run("ip lookup 203.0.113.1"));
	}
}
