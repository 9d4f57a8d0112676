package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server running Bukkit, not the real one. Started in a server folder
 * with a plug-in jar (or classes folder), it loads the plug-in in a class loader of its own, so
 * each start begins with fresh static fields, gives it the data folder plugins/NAME, enables it
 * and reads lines from standard input:
 * "join NAME IP [PERMISSION ...]", "@NAME COMMAND [ARGS]", "COMMAND [ARGS]" (the console), "stop".
 * Every message to a sender prints as "[NAME] message".
 */
public class Server {
	public final JavaPlugin plugin;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final Map<String, String> commands = new HashMap<String, String>();
	private final CommandSender console;

	@SuppressWarnings("unchecked")
	public Server(File pluginFile, File folder, PrintStream out) throws Exception {
		this.out = out;
		console = new Console("CONSOLE", null);
		Bukkit.server = this;
		ClassLoader loader = new PluginClassLoader(pluginFile.toURI().toURL());
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> command : declared.entrySet()) {
			commands.put(command.getKey().toLowerCase(), command.getKey());
			Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
			if (aliases instanceof String) aliases = List.of(aliases);
			if (aliases != null) {
				for (Object alias : (List<Object>) aliases) commands.put(alias.toString().toLowerCase(), command.getKey());
			}
		}
		String name = String.valueOf(description.get("name"));
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new PluginDescriptionFile(name, String.valueOf(description.get("version"))), new File(folder, "plugins/" + name));
		plugin.onEnable();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	/**
	 * Runs one line of input other than "stop". A fault in the plug-in is printed, as a server logs
	 * it, and the server goes on.
	 */
	public void handle(String line) {
		String[] words = line.trim().split("\\s+");
		try {
			if (words[0].equals("join")) {
				Player player = new OnlinePlayer(words[1], words[2], new HashSet<String>(Arrays.asList(words).subList(3, words.length)));
				players.put(words[1].toLowerCase(), player);
				pluginManager.callEvent(new PlayerJoinEvent(player));
			} else if (words[0].startsWith("@")) {
				CommandSender player = players.get(words[0].substring(1).toLowerCase());
				if (player == null) console.sendMessage("No player " + words[0].substring(1) + " is online.");
				else command(player, Arrays.copyOfRange(words, 1, words.length));
			} else if (!words[0].isEmpty()) {
				command(console, words);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void command(CommandSender sender, String[] words) {
		String name = commands.get(words[0].toLowerCase());
		if (name == null) sender.sendMessage("Unknown command.");
		else plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/**
	 * Disables the plug-in; tasks already due finish, the others are dropped.
	 */
	public void stop() throws InterruptedException {
		plugin.onDisable();
		scheduler.shutdown();
	}

	public static void main(String[] args) throws Exception {
		run(new File(args[0]), new File("."), System.in, System.out);
	}

	/**
	 * Starts the plug-in in the server folder, runs each line of input until "stop" or its end,
	 * then stops.
	 */
	public static void run(File pluginFile, File folder, InputStream input, PrintStream out) throws Exception {
		Server server = new Server(pluginFile, folder, out);
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			server.handle(line);
		}
		server.stop();
	}

	/**
	 * Runs the lines as typed input and gives the lines printed.
	 */
	public static List<String> run(File pluginFile, File folder, String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		run(pluginFile, folder, new ByteArrayInputStream(String.join("\n", lines).getBytes(UTF_8)), new PrintStream(out, true, UTF_8));
		return out.toString(UTF_8).lines().toList();
	}

	/**
	 * Defines the plug-in's classes and resources itself before asking the server's loader.
	 */
	private static class PluginClassLoader extends URLClassLoader {
		PluginClassLoader(URL url) {
			super(new URL[] { url }, Server.class.getClassLoader());
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded != null) return loaded;
				try {
					return findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
		}

		public URL getResource(String name) {
			URL url = findResource(name);
			return url != null ? url : super.getResource(name);
		}
	}

	private class Console implements CommandSender {
		private final String name;
		private final Set<String> permissions;

		Console(String name, Set<String> permissions) {
			this.name = name;
			this.permissions = permissions;
		}

		public void sendMessage(String message) {
			out.println("[" + name + "] " + message);
		}

		/**
		 * The console (no permission set) holds every permission.
		 */
		public boolean hasPermission(String permission) {
			return permissions == null || permissions.contains(permission);
		}

		public String getName() {
			return name;
		}
	}

	private class OnlinePlayer extends Console implements Player {
		private final InetSocketAddress address;

		OnlinePlayer(String name, String ip, Set<String> permissions) throws Exception {
			super(name, permissions);
			// Every player gets port 25565 here; a real player's address carries the port of the
			// client's own connection.
			address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
		}

		public InetSocketAddress getAddress() {
			return address;
		}
	}
}
