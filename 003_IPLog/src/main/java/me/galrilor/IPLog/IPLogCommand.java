/*
 * Handles the add, purge, alias and lookup subcommands and replies in chat. Each branch checks the
 * argument count, then the permission, then validates any IP against the IPv4 regex before calling
 * the manager. Add and purge need iplog.admin, while alias and lookup accept either iplog.admin or
 * iplog.basic. Any other subcommand gets no reply.
 */
package me.galrilor.IPLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;

public class IPLogCommand {
	private IPLog plugin;
	private static final String IPv4_PATTERN =
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	private Pattern pattern;
	private Matcher matcher;
	
	IPLogCommand(IPLog p) {
		this.plugin = p;
		pattern = Pattern.compile(IPv4_PATTERN);
	}
	
	public boolean validIP(String ip) {
		matcher = pattern.matcher(ip);
		return matcher.matches();
	}
	
	public void handleCommand(Player player, Command cmd, String[] args) {

		if (args[0].equalsIgnoreCase("add")) {
			if (args.length == 3) {
				if (!player.hasPermission("iplog.admin")) {
					player.sendMessage("You do not have the appropriate permissions to do that.");
					return;
				}
				if (!validIP(args[2])) {
					player.sendMessage("Invalid IP. Use /add [player] [ip]");
					return;
				}
				plugin.manager.add(args[1], args[2]);
				player.sendMessage(args[1] + " and " + args[2] + " now linked.");
			}
			else {
				player.sendMessage("Incorrect arguments. Use /add [player] [ip]");
			}
		}
		else if (args[0].equalsIgnoreCase("purge")) {
			if (args.length == 3) {
				if (!player.hasPermission("iplog.admin")) {
						player.sendMessage("You do not have the appropriate permissions to do that.");
						return;
				}
				if (!validIP(args[2])) {
						player.sendMessage("Invalid IP. Use /purge [player] [ip]");
						return;
				}
				plugin.manager.purge(args[1], args[2]);
				player.sendMessage("There is now no link between " + args[1] + " and " + args[2]);
			}
			else {
				player.sendMessage("Incorrect arguments. Use /purge [player] [ip]");
			}
		}
		else if (args[0].equalsIgnoreCase("alias")) {
			if (args.length == 2) {
				if (!player.hasPermission("iplog.admin") && !player.hasPermission("iplog.basic")) {
					player.sendMessage("You do not have the appropriate permissions to do that.");
					return;
				}
				// Degree 0 returns the names that share any IP with the player, and that set
				// includes the player's own name whenever they have a recorded IP.
				HashSet<String> names = plugin.manager.getAliases(args[1], 0);
				if (names.isEmpty()) {
					player.sendMessage("No known aliases of: " + args[1]);
				}
				else {
					// Names are appended in set iteration order, which is not fixed, each followed
					// by a space, e.g. "Aliases of-bob : bob alice ".
					String message = "Aliases of-" + args[1] + " : ";
					Iterator<String> itr = names.iterator();
					while (itr.hasNext()) {
						message += itr.next() + " ";
					}
					player.sendMessage(message);
				}
			}
			else {
				player.sendMessage("Incorrect arguments. Use /alias [player]");
			}
		}
		else if (args[0].equalsIgnoreCase("lookup")) {
			if (args.length == 2) {
				if (!player.hasPermission("iplog.admin") && !player.hasPermission("iplog.basic")) {
					player.sendMessage("You do not have the appropriate permissions to do that.");
					return;
				}
				// The shape of the argument picks the lookup: a valid IPv4 string lists the names
				// seen at that address, and anything else is treated as a player name and lists
				// that player's IPs.
				if (validIP(args[1])) {
					HashSet<String> names = plugin.manager.getNamesByIP(args[1]);
					if (names.isEmpty()) {
						player.sendMessage("No names associated the IP: " + args[1]);
					}
					else {
						String message = "IP-" + args[1] + " : ";
						Iterator<String> itr = names.iterator();
						while (itr.hasNext()) {
							message += itr.next() + " ";
						}
						player.sendMessage(message);
					}
				}
				else {
					HashSet<String> ips = plugin.manager.getIPsByName(args[1]);
					if (ips.isEmpty()) {
						player.sendMessage("No IPs associated with the player: " + args[1]);
					}
					else {
						String message = "Player-" + args[1] + " : ";
						Iterator<String> itr = ips.iterator();
						while (itr.hasNext()) {
							message += itr.next() + " ";
						}
						player.sendMessage(message);
					}
				}
			}
			else {
				player.sendMessage("Incorrect arguments. Use /lookup [player] or /lookup [ip]");
			}
		}
	
	}
}
