/*
 * Parses the subcommands of the ip command and answers the sender with chat messages.
 * handleCommand keeps a coloured display copy of the player and IP arguments, lowercases those
 * arguments in place, and then dispatches on the first argument. Its branches toggle the
 * login-message opt-out, list last logins, link or unlink a name and an IP, list aliases, or look
 * up names by IP and IPs by name. Each branch checks permissions itself and returns after
 * replying, and all data goes through the static manager on the plugin class.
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
   * Chat prefix shared with the join listener, which reads it through the plugin's commandHandler
   * field.
   */
  public String prefix = ChatColor.DARK_RED + "[" + ChatColor.YELLOW + "IPLog" + ChatColor.DARK_RED + "] " + ChatColor.WHITE;

  /**
   * Each group matches one octet: one or two digits after an optional 0 or 1, 200 to 249, or 250
   * to 255. For example 256 fails every group, because 25 must be followed by a digit from 0 to 5.
   */
  private static final String IPv4_PATTERN =
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

  private Pattern pattern;
  /**
   * Holds the matcher from the latest validIP call; each call replaces it.
   */
  private Matcher matcher;
  
  IPLogCommand (IPLog instance) {
          plugin = instance;
          // Compiled once per handler and reused by every validIP call.
          pattern = Pattern.compile(IPv4_PATTERN);
  }
  
  /**
   * True when the whole string is a dotted quad. Each octet accepts 0 to 255, and "1.2.3" has too
   * few parts to match.
   */
  public boolean validIP ( String ip ) {
          matcher = pattern.matcher( ip );
          return matcher.matches();
  }
  
  @SuppressWarnings("deprecation")
public void handleCommand (CommandSender sender, Command cmd, String[] args) {
          // Both stay empty unless args has a second or third element; they are used only in reply
          // text.
          String playername = "";
          String ipaddress = "";

          // No arguments or help shows only the command list; returning here guarantees args[0]
          // exists for every later check.
          if ( args.length == 0 ) {
                  displayCommandList(sender);
                  return;
          }

          if ( args[0].equalsIgnoreCase("help") ) {
                  displayCommandList(sender);
                  return;
          }
          if ( args.length >= 2 ) {
                  // The display copy keeps the typed case in blue. The array element is then
                  // lowercased, so manager calls get lowercase names: Steve is shown as Steve but
                  // passed on as steve.
                  playername = ChatColor.BLUE + args[1] + ChatColor.WHITE;
                  args[1] = args[1].toLowerCase();
          }
          if ( args.length >= 3 ) {
                  // The third argument is lowercased before its display copy is made, so the shown
                  // IP matches what is passed to the manager.
                  args[2] = args[2].toLowerCase();
                  ipaddress = ChatColor.RED + args[2] + ChatColor.WHITE;
          }
          // Toggles the sender's lowercase name in the shared opt-out set that the join listener
          // checks before sending login messages. Running it twice restores the starting state.
          if ( args[0].equalsIgnoreCase("dnd") ) {
                  if ( !sender.hasPermission("iplog.admin") && !sender.hasPermission("iplog.basic") ) {
                          sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
                          return;
                  }
                  if ( IPLogManager.optOut.contains( sender.getName().toLowerCase() ) ) {
                          sender.sendMessage( prefix + "You will now receive login messages." );
                          IPLogManager.optOut.remove( sender.getName().toLowerCase() );
                  } else {
                          sender.sendMessage( prefix + "You will no longer receive login messages." );
                          IPLogManager.optOut.add( sender.getName().toLowerCase() );
                  }
                  return;
          }
          if ( args[0].equalsIgnoreCase("history") ) {
                  if ( !sender.hasPermission("iplog.admin") && !sender.hasPermission("iplog.basic") ) {
                          sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
                          return;
                  }
                  if ( args.length < 2 ) {
                          sender.sendMessage( prefix + "Incorrect arguments. Use /history [player] or /history [ip]" );
                          return;
                  }
                  // Maps each matching name (for an IP query) or IP (for a name query) to the
                  // latest login the manager reports for that pair. HashMap order is arbitrary, so
                  // lines print in no set order, and each Date prints through its toString.
                  HashMap<String, Date> values = new HashMap<String, Date>();
                  // A dotted quad is taken as an IP; anything else, including an incomplete
                  // address such as 1.2.3, is looked up as a player name.
                  if ( validIP( args[1] ) ) {
                          for ( String name : IPLog.manager.getNamesByIP( args[1] ) ) values.put( name, IPLog.manager.getRecentLogin( name, args[1] ) );
                  } else {
                          for ( String ip : IPLog.manager.getIPsByName( args[1] ) ) values.put( ip, IPLog.manager.getRecentLogin( args[1], ip ) );
                  }
                  if ( values.size() == 0 ) {
                          sender.sendMessage( prefix + "No history found for " + ChatColor.GRAY + args[1] );
                          return;
                  }
                  sender.sendMessage( prefix + "Last logins for " + ChatColor.BLUE + args[1] + ChatColor.WHITE + ":" );
                  for ( String key : values.keySet() ) {
                          sender.sendMessage( "                " + key + " - " + ChatColor.GRAY + values.get(key) );
                  }
                  return;
          }
          if ( args[0].equalsIgnoreCase("add") ) {
                  // The argument count is checked before permission, so a caller without
                  // permission who gives the wrong count sees the usage message, not a denial.
                  if ( args.length == 3 ) {
                          if ( !sender.hasPermission("iplog.admin") ) {
                                  sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
                                  return;
                          }
                          // Only the IP is validated; the player name goes to the manager as
                          // typed, lowercased above.
                          if ( !validIP(args[2]) ) {
                                  sender.sendMessage( prefix + "Invalid IP. Use /add [player] [ip]" );
                                  return;
                          }
                          IPLog.manager.add( args[1], args[2] );
                          sender.sendMessage( prefix + playername + " and " + ipaddress + " now linked." );
                  } else {
                          sender.sendMessage( prefix + "Incorrect arguments. Use /add [player] [ip]" );
                  }
                  return;
          }
          if ( args[0].equalsIgnoreCase("purge") ) {
                  // Same order of checks as add: argument count, then permission, then IP format.
                  if ( args.length == 3 ) {
                          if ( !sender.hasPermission("iplog.admin") ) {
                                  sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
                                  return;
                          }
                          if ( !validIP(args[2]) ) {
                                  sender.sendMessage( prefix + "Invalid IP. Use /purge [player] [ip]" );
                                  return;
                          }
                          IPLog.manager.purge( args[1], args[2] );
                          sender.sendMessage( prefix + "There is now no link between " + playername + " and " + ipaddress );
                  } else {
                          sender.sendMessage( prefix + "Incorrect arguments. Use /purge [player] [ip]" );
                  }
                  return;
          }
          if ( args[0].equalsIgnoreCase("alias") ) {
                  if ( args.length == 2 ) {
                          if ( !sender.hasPermission("iplog.admin") && !sender.hasPermission("iplog.basic") ) {
                                  sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
                                  return;
                          }
                          // The 0 is passed to the manager unchanged; an empty result means no
                          // aliases are reported.
                          HashSet<String> names = IPLog.manager.getAliases( args[1], 0 );
                          if ( names.isEmpty() ) {
                                  sender.sendMessage( prefix + "No known aliases of: " + playername );
                                  return;
                          }
                          String message = prefix + "Aliases of " + playername + ": ";
                          Iterator<String> itr = names.iterator();
                          while ( itr.hasNext() ) message = message + ChatColor.RED + itr.next() + ChatColor.WHITE + ", ";
                          // Every appended name ends in a comma and a space, and the set is
                          // non-empty here, so dropping two characters removes only the last
                          // separator: a and b give "a, b, ", which becomes "a, b".
                          message = message.substring( 0, message.length()-2 );

                          sender.sendMessage( message );
                  } else {
                          sender.sendMessage( prefix + "Incorrect arguments. Use /alias [player]" );
                  }
                  return;
          }
          // A first argument that matches none of the branches, including convert, gets past this
          // last one, and the method returns without a reply.
          if ( args[0].equalsIgnoreCase("lookup") ) {
                  if ( args.length == 2 ) {
                          if ( !sender.hasPermission("iplog.admin") && !sender.hasPermission("iplog.basic") ) {
                                  sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
                                  return;
                          }
                          // After an IP the names are listed in blue, and after a name the IPs are
                          // listed in red, the same colours used for players and addresses
                          // elsewhere.
                          if ( validIP(args[1]) ) {
                                  HashSet<String> names = IPLog.manager.getNamesByIP( args[1] );
                                  if ( names.isEmpty() ) {
                                          sender.sendMessage( prefix + "No names associated with " + ChatColor.RED + args[1] );
                                          return;
                                  }
                                  String message = prefix + ChatColor.RED + args[1] + ChatColor.WHITE + ": ";
                                  Iterator<String> itr = names.iterator();
                                  while ( itr.hasNext() ) message = message + ChatColor.BLUE + itr.next() + ChatColor.WHITE + ", ";
                                  // Trims the trailing separator as in the alias branch; the
                                  // emptiness check above ensures at least one was appended.
                                  message = message.substring( 0, message.length()-2 );
                                  
                                  sender.sendMessage( message );
                          } else {
                                  HashSet<String> ips = IPLog.manager.getIPsByName( args[1] );
                                  if ( ips.isEmpty() ) {
                                          sender.sendMessage( prefix + "No IPs associated with: " + playername );
                                          return;
                                  }
                                  String message = prefix + playername + ": ";
                                  Iterator<String> itr = ips.iterator();
                                  while ( itr.hasNext() ) message = message + ChatColor.RED + itr.next() + ChatColor.WHITE + ", ";
                                  message = message.substring( 0, message.length()-2 );
                                  
                                  sender.sendMessage( message );
                          }
                  } else {
                          sender.sendMessage( prefix + "Incorrect arguments. Use /lookup [player] or /lookup [ip]" );
                  }
                  return;
          }
  }

  /**
   * Basic or admin permission shows the lookup, alias and history lines, and admin alone adds add,
   * purge and convert. A sender with neither permission gets only the version line with a
   * permissions notice.
   */
  private void displayCommandList ( CommandSender sender ) {
          if ( sender.hasPermission("iplog.basic") || sender.hasPermission("iplog.admin") ) {
                  sender.sendMessage( prefix + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion() + " Command List:" );
                  sender.sendMessage( prefix + "/ip lookup [player]" + ChatColor.GRAY + " or " + ChatColor.WHITE + "/ip lookup [ip]" + ChatColor.GRAY + " to get the ips a player has used, or the players that have been on an ip." );
                  sender.sendMessage( prefix + "/ip alias [player]" + ChatColor.GRAY + " to get possible alternate accounts of a player." );
                  sender.sendMessage( prefix + "/ip history [player]" + ChatColor.GRAY + " or " + ChatColor.WHITE + "/ip history [ip]" + ChatColor.GRAY + " to get the last logins for the player or ip." );
          }
          if ( sender.hasPermission("iplog.admin") ) {
                  sender.sendMessage( prefix + "/ip add [player] [ip]" + ChatColor.GRAY + " to add a connection between the player and the ip." );
                  sender.sendMessage( prefix + "/ip purge [player] [ip]" + ChatColor.GRAY + " to remove the connections between the player and the ip." );
                  sender.sendMessage( prefix + "/ip convert" + ChatColor.GRAY + " converts the log files to CSVs." );
          }
          if ( !(sender.hasPermission("iplog.basic") || sender.hasPermission("iplog.admin")) ) {
                  sender.sendMessage( prefix + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion() + ChatColor.GRAY + " - Insufficient permissions." );
          }
  }
}
