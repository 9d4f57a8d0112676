/*
 * Parses /ip subcommands and answers them from the shared IPLog.manager, checking iplog.basic or
 * iplog.admin before each action. handleCommand shows help for no arguments or "help", then
 * lowercases the second and third arguments and replaces each one that is not an IPv4 address with
 * a name from convertName. It then branches on the first argument: reload and dnd change plugin or
 * opt-out state, history, alias and lookup read from the manager, and add and purge change the
 * link between a player and an IP.
 */
package me.galrilor.IPLog;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class IPLogCommand {
	private IPLog plugin;
	
	/**
	 * Colored [IPLog] tag placed before most replies.
	 */
	public String prefix = ChatColor.DARK_RED + "[" + ChatColor.YELLOW + "IPLog" + ChatColor.DARK_RED + "] " + ChatColor.WHITE;
	
	private Pattern pattern;
	/**
	 * Overwritten on each validIP call; only the latest match result is kept.
	 */
	private Matcher matcher;
	private static final String IPv4_PATTERN = 
	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
	"([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	
	IPLogCommand(IPLog plugin) {
		this.plugin = plugin;
		pattern = Pattern.compile(IPv4_PATTERN);
	}
	
	/**
	 * Decides whether an argument is read as an address or as a player name.
	 */
	public boolean validIP(final String ip){
		matcher = pattern.matcher(ip);
		return matcher.matches();
	}
	
	/**
	 * Returns the lowercased nick when the manager recognizes it, and otherwise whatever the
	 * manager's getClosest gives for it.
	 */
	private String convertName(String nick) {
		if (IPLog.manager.recognizes(nick)) {
			return nick.toLowerCase();
		} else {
			return IPLog.manager.getClosest(nick);
		}
	}
	
	public void handleCommand(CommandSender sender, Command cmd, String[] args) {
		String ipaddress = "";
		
		if (args.length == 0) {
			displayCommandList(sender);
			return;
		} else if (args[0].equalsIgnoreCase("help")) {
			displayCommandList(sender);
			return;
		}

		//Switch String to what manager knows
		if (args.length >= 2) {
			// The resolved name is written back into args, so every branch below sees it instead
			// of the typed text.
			args[1] = args[1].toLowerCase();
			if (!(validIP(args[1]))) {
				args[1] = convertName(args[1]);
			}
		}		
		if (args.length >= 3) {
			args[2] = args[2].toLowerCase();
			// Captured before conversion, so add and purge replies show the third argument as
			// typed, lowercased and in red.
			ipaddress = ChatColor.RED + args[2] + ChatColor.WHITE;
			if (!(validIP(args[2]))) {
				args[2] = convertName(args[2]);
			}
		}
		
		// Arguments were already converted above, even for subcommands such as reload and dnd that
		// ignore them.
		if (args[0].equalsIgnoreCase("reload")) {
			if (!(sender.hasPermission("iplog.admin"))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			plugin.reloadIPLog();
			sender.sendMessage("[IPLog] IPLog has been reloaded.");
			return;
		} else if (args[0].equalsIgnoreCase("dnd")) {
			if (!((sender.hasPermission("iplog.admin") || (sender.hasPermission("iplog.basic"))))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			// The sender's lowercased name in the shared optOut set means login messages are
			// suppressed; each dnd flips that state.
			if (IPLogManager.optOut.contains(sender.getName().toLowerCase())) {
				sender.sendMessage(prefix + "You will now receive login messages.");
				IPLogManager.optOut.remove(sender.getName().toLowerCase());
			} else {
				sender.sendMessage(prefix + "You will no longer receive login messages.");
				IPLogManager.optOut.add(sender.getName().toLowerCase());
			}
			return;
		} else if (args[0].equalsIgnoreCase("history")) {
			if (!((sender.hasPermission("iplog.admin") || (sender.hasPermission("iplog.basic"))))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			if (args.length < 2) {
				sender.sendMessage(prefix + "Incorrect arguments. Use /ip history [player] or /ip history [ip]");
				return;
			}
			// Keyed by names when the argument is an IP, or by IPs when it is a name, each with
			// its getRecentLogin date; HashMap order decides the printed order.
			HashMap<String,Date> values = new HashMap<String,Date>();
			if (validIP(args[1])) {
				for (String name : IPLog.manager.getNamesByIP(args[1])) {
					values.put(name,IPLog.manager.getRecentLogin(name,args[1]));
				}
			} else {
				for (String ip : IPLog.manager.getIPsByName(args[1])) {
					values.put(ip,IPLog.manager.getRecentLogin(args[1],ip));
				}
			}
			if (values.size() == 0) {
				sender.sendMessage(prefix + "No history found for " + ChatColor.GRAY + args[1]);
			} else {
				sender.sendMessage(prefix + "Last logins for " + ChatColor.BLUE + args[1] + ChatColor.WHITE + ":");
				for (String key : values.keySet()) {
					// The date is printed with its default toString form.
					sender.sendMessage("                " + key + " - " + ChatColor.GRAY + values.get(key));
				}
			}
		} else if (args[0].equalsIgnoreCase("add")) {
			// The argument count is checked before the permission, so wrong usage gets the usage
			// text even without iplog.admin.
			if (args.length != 3) {
				sender.sendMessage(prefix + "Incorrect arguments. Use /add [player] [ip]");
				return;
			}
			if (!(sender.hasPermission("iplog.admin"))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			// A third argument that was not an IP was replaced by a name above, so it is rejected
			// here.
			if (!validIP(args[2])) {
				sender.sendMessage(prefix + "Invalid IP. Use /add [player] [ip]");
				return;
			}
			IPLog.manager.add(args[1],args[2]);
			sender.sendMessage(prefix + ChatColor.BLUE + args[1] + ChatColor.WHITE + " and " + ipaddress + " now linked.");
		} else if (args[0].equalsIgnoreCase("purge")) {
			if (args.length != 3) {
				sender.sendMessage(prefix + "Incorrect arguments. Use /purge [player] [ip]");
				return;
			}
			if (!(sender.hasPermission("iplog.admin"))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			if (!validIP(args[2])) {
				sender.sendMessage(prefix + "Invalid IP. Use /purge [player] [ip]");
				return;
			}
			IPLog.manager.purge(args[1],args[2]);
			sender.sendMessage(prefix + "There is now no link between " + ChatColor.BLUE + args[1] + ChatColor.WHITE + " and " + ipaddress);
		} else if (args[0].equalsIgnoreCase("alias")) {
			if (args.length != 2) {
				sender.sendMessage(prefix + "Incorrect arguments. Use /alias [player]");
				return;
			}
			if (!((sender.hasPermission("iplog.admin") || (sender.hasPermission("iplog.basic"))))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			HashSet<String> names = IPLog.manager.getAliases(args[1],0);
			if (names.isEmpty()) {
				sender.sendMessage(prefix + "No known aliases of: " + ChatColor.BLUE + args[1] + ChatColor.WHITE);
				return;
			}
			String message = prefix + "Aliases of " + ChatColor.BLUE + args[1] + ChatColor.WHITE + ": ";
			// names is non-empty here, so the loop adds at least one trailing ", " and the
			// substring below always has two characters to remove.
			Iterator<String> itr = names.iterator();
			while (itr.hasNext()) {
				message = message + ChatColor.RED + itr.next() + ChatColor.WHITE + ", ";
			}
			//remove extra ", "
			message = message.substring(0, message.length()-2); 
			sender.sendMessage(message);
			return;
		} else if (args[0].equalsIgnoreCase("lookup")) {
			if (args.length != 2) {
				sender.sendMessage(prefix + "Incorrect arguments. Use /ip lookup [player] or /ip lookup [ip]");
				return;
			}
			if (!((sender.hasPermission("iplog.admin") || (sender.hasPermission("iplog.basic"))))) {
				sender.sendMessage(prefix + "You do not have the appropriate permissions to do that.");
				return;
			}
			// An IP lists the names seen on it; anything else is treated as a player and lists
			// that player's IPs.
			if (validIP(args[1])) {
				HashSet<String> names = IPLog.manager.getNamesByIP(args[1]);
				if (names.isEmpty()) {
					sender.sendMessage(prefix + "No names associated with " + ChatColor.RED + args[1]);
					return;
				}
				String message = prefix + ChatColor.RED + args[1] + ChatColor.WHITE + ": ";
				Iterator<String> itr = names.iterator();
				while (itr.hasNext()) {
					message = message + ChatColor.BLUE + itr.next() + ChatColor.WHITE + ", ";
				}
				message = message.substring(0, message.length()-2); //remove extra ", "
				sender.sendMessage(message);
				return;
			} else {
				HashSet<String> ips = IPLog.manager.getIPsByName(args[1]);
				if (ips.isEmpty()) {
					sender.sendMessage(prefix + "No IPs associated with: " + ChatColor.BLUE + args[1]);
					return;
				}
				String message = prefix + args[1] + ": ";
				Iterator<String> itr = ips.iterator();
				while (itr.hasNext()) {
					message = message + ChatColor.RED + itr.next() + ChatColor.WHITE + ", ";
				}
				message = message.substring(0, message.length()-2); //remove extra ", "
				sender.sendMessage(message);
				return;
			}
		} else {
			// Reached only for unknown subcommands; lookup, alias, dnd and reload return inside
			// their own branches.
			sender.sendMessage(prefix + "Invalid command. Use /ip help for a list of commands.");
		}
	}
	
	/**
	 * Lines for iplog.basic go to holders of either permission, lines for iplog.admin only to that
	 * permission, and a sender with neither gets only the name, version and a notice.
	 */
	private void displayCommandList(CommandSender sender) {	
		if ((sender.hasPermission("iplog.basic")) || (sender.hasPermission("iplog.admin"))) {
			sender.sendMessage(prefix + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion() + " Command List:");
			sender.sendMessage(prefix + "/ip lookup [player]" + ChatColor.GRAY + " or " + ChatColor.WHITE + "/ip lookup [ip]" + ChatColor.GRAY + " to get the ips a player has used, or the players that have been on an ip.");
			sender.sendMessage(prefix + "/ip alias [player]" + ChatColor.GRAY + " to get possible alternate accounts of a player.");
			sender.sendMessage(prefix + "/ip history [player]" + ChatColor.GRAY + " or "  + ChatColor.WHITE + "/ip history [ip]" + ChatColor.GRAY + " to get the last logins for the player or ip.");
		}
		if (sender.hasPermission("iplog.admin")) {
			sender.sendMessage(prefix + "/ip add [player] [ip]" + ChatColor.GRAY + " to add a connection between the player and the ip.");
			sender.sendMessage(prefix + "/ip purge [player] [ip]" + ChatColor.GRAY + " to remove the connections between the player and the ip.");
			// Listed here, but convert is run by IPLog.onCommand before it reaches this handler.
			sender.sendMessage(prefix + "/ip convert" + ChatColor.GRAY + " converts the log files to CSVs.");
		}
		if (!(sender.hasPermission("iplog.basic") || sender.hasPermission("iplog.admin"))) {
			sender.sendMessage(prefix + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion() + ChatColor.GRAY + " - Insufficient permissions.");
		}
	}
	
}
