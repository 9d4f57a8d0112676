/*
 * Records each joining player's name against the text form of their connection address, then asks
 * the manager for a delayed save.
 */
package me.galrilor.IPLog;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class IPLogListener implements Listener {
	private static IPLog plugin;
	
	IPLogListener(IPLog p) {
		plugin = p;
	}
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent event) {
		plugin.manager.add(event.getPlayer().getName(), event.getPlayer().getAddress().getAddress().getHostAddress());
		plugin.manager.save();
	}
}
