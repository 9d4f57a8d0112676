/*
 * Handles player joins. One handler records the joining player's name and IP through the shared
 * manager and calls save. The other runs only when settings.display-login-message is true and
 * tells each online player with basic or admin permission the joiner's IP, unless that player
 * opted out through the dnd command.
 */
package me.galrilor.IPLog;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class IPLogListener implements Listener {

  /**
   * Static and set by the constructor; displayLoginIP uses it to reach the server and the command
   * handler's prefix.
   */
  private static IPLog plugin;
  
  IPLogListener ( IPLog instance ) {
          plugin = instance;
  }

  @EventHandler ( priority = EventPriority.NORMAL )
  public void onPlayerJoin ( PlayerJoinEvent event ) {
          // getHostAddress gives the textual IP of the connection without the port.
          IPLog.manager.add( event.getPlayer().getName(), event.getPlayer().getAddress().getAddress().getHostAddress() );
          IPLog.manager.save();
  }

  @EventHandler ( priority = EventPriority.NORMAL )
  public void displayLoginIP ( PlayerJoinEvent event ) {
          if ( !IPLog.config.getBoolean("settings.display-login-message") ) return;
          for ( Player p : plugin.getServer().getOnlinePlayers() ) {
                  if ( p.hasPermission( "iplog.basic" ) || p.hasPermission( "iplog.admin" ) ) {
                          // Opt-out entries are lowercase names, so the player's name is
                          // lowercased here the same way the dnd command lowercases it.
                          if ( !IPLogManager.optOut.contains( p.getName().toLowerCase() ) ) {
                                  p.sendMessage( plugin.commandHandler.prefix + event.getPlayer().getName() + ChatColor.GRAY + " has logged in using IP " + ChatColor.WHITE + event.getPlayer().getAddress().getAddress().getHostAddress() );
                          }
                  }
          }
  }
}
