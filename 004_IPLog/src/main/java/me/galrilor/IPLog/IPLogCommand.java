/*
 * Parses the subcommands of /ip for a player: add and purge link or unlink a name and an IPv4
 * address, alias lists names tied to a player, and lookup lists names for an address or addresses
 * for a name. Each branch checks argument count, then permission, then validIP where an address is
 * expected, and passes the raw arguments to the shared IPLog.manager. The coloured copies are used
 * only in replies, and any other first argument gets no reply.
 */
package me.galrilor.IPLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;

public class IPLogCommand{
	private IPLog plugin;
	
	private static final String IPv4_PATTERN = 
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
			"([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
	
	private Pattern pattern;
	/**
	 * Reused across calls; validIP replaces it with a new matcher each time.
	 */
	private Matcher matcher;

	IPLogCommand(IPLog plugin){
		this.plugin=plugin;

		pattern = Pattern.compile(IPv4_PATTERN);
	}
	
	/**
	 * True when the whole string is a dotted quad.
	 */
	public boolean validIP(final String ip){
		matcher = pattern.matcher(ip);
		return matcher.matches();
	}
	
	
	/**
	 * Expects args[0] to exist; args[1] is the player name or lookup key and args[2] the address.
	 */
	public void handleCommand(Player player, Command cmd, String[] args){
		String prefix = ChatColor.DARK_RED+"["+ChatColor.YELLOW+"IPLog"+ChatColor.DARK_RED+"] "+ChatColor.WHITE;
		
		String playername="";
		String ipaddress="";
		// These stay empty when the argument is absent, but every branch that prints them first
		// requires enough arguments.
		if(args.length>=2){
			playername=ChatColor.BLUE+args[1]+ChatColor.WHITE;
		}
		if(args.length>=3){
			ipaddress=ChatColor.RED+args[2]+ChatColor.WHITE;
		}
		if(args[0].equalsIgnoreCase("add")){
			if(args.length==3){
				if(player.hasPermission("iplog.admin")){
					// Only the address is validated; the name is handed to the manager exactly as
					// typed.
					if(validIP(args[2])){
						IPLog.manager.add(args[1],args[2]);
						player.sendMessage(prefix+playername+" and "+ipaddress+" now linked.");
					}else{
						player.sendMessage(prefix+"Invalid IP. Use /add [player] [ip]");
					}
				}else{
					player.sendMessage(prefix+"You do not have the appropriate permissions to do that.");
				}
			}else{
				player.sendMessage(prefix+"Incorrect arguments. Use /add [player] [ip]");
			}
			return;
		}
		
		if(args[0].equalsIgnoreCase("purge")){
			if(args.length==3){
				if(player.hasPermission("iplog.admin")){
					if(validIP(args[2])){
						IPLog.manager.purge(args[1],args[2]);
						player.sendMessage(prefix+"There is now no link between "+playername+" and "+ipaddress);
					}else{
						player.sendMessage(prefix+"Invalid IP. Use /purge [player] [ip]");
					}
				}else{
					player.sendMessage(prefix+"You do not have the appropriate permissions to do that.");
				}
			}else{
				player.sendMessage(prefix+"Incorrect arguments. Use /purge [player] [ip]");
			}
			return;
		}
		
		if(args[0].equalsIgnoreCase("alias")){
			if(args.length==2){
				// alias and lookup accept either the basic or the admin permission, while add and
				// purge need admin.
				if(player.hasPermission("iplog.admin")||player.hasPermission("iplog.basic")){
					HashSet<String> names = IPLog.manager.getAliases(args[1],0);
					if(names.isEmpty()){
						player.sendMessage(prefix+"No known aliases of: "+playername);
						return;
					}
					String message = prefix+"Aliases of "+playername+": ";
					Iterator<String> itr = names.iterator();
					while(itr.hasNext()){
						message+=ChatColor.RED+itr.next()+ChatColor.WHITE+", ";
					}
					
					// Cuts the trailing ", " left by the loop; the set is non-empty here, so at
					// least one entry precedes it.
					message = message.substring(0,message.length()-2);
					
					player.sendMessage(message);
				}else{
					player.sendMessage(prefix+"You do not have the appropriate permissions to do that.");
				}
			}else{
				player.sendMessage(prefix+"Incorrect arguments. Use /alias [player]");
			}
			return;
		}
		
		if(args[0].equalsIgnoreCase("lookup")){
			if(args.length==2){
				if(player.hasPermission("iplog.admin")||player.hasPermission("iplog.basic")){

					HashSet<String> names;
					HashSet<String> ips;
					if(validIP(args[1])){

						
						names = IPLog.manager.getNamesByIP(args[1]);
						if(names.isEmpty()){
							player.sendMessage(prefix+"No names associated with "+ChatColor.RED+args[1]);
							return;
						}
						String message = prefix+ChatColor.RED+args[1]+ChatColor.WHITE+": ";
						Iterator<String> itr = names.iterator();
						while(itr.hasNext()){
							message+=ChatColor.BLUE+itr.next()+ChatColor.WHITE+", ";
						}
						
						message = message.substring(0,message.length()-2);
						
						player.sendMessage(message);
						
					}else{
						ips = IPLog.manager.getIPsByName(args[1]);

						if(ips.isEmpty()){
							player.sendMessage(prefix+"No IPs associated with: "+playername);
							return;
						}
						String message = prefix+playername+": ";
						Iterator<String> itr = ips.iterator();
						while(itr.hasNext()){
							message+=ChatColor.RED+itr.next()+ChatColor.WHITE+", ";
						}
						
						message = message.substring(0,message.length()-2);
						
						player.sendMessage(message);
						
					}
				}else{
					player.sendMessage(prefix+"You do not have the appropriate permissions to do that.");
				}
			}else{
				player.sendMessage(prefix+"Incorrect arguments. Use /lookup [player] or /lookup [ip]");
			}
			// Returning stops a matched subcommand from falling through to the later checks.
			return;
		}
		

	}
	
}
