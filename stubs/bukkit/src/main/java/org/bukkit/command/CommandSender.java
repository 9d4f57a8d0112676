package org.bukkit.command;

/**
 * Stand-in for Bukkit's command sender, not the real API.
 */
public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String permission);

	String getName();
}
