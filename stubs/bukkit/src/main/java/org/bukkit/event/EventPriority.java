package org.bukkit.event;

/**
 * Stand-in for Bukkit's event priorities, not the real API.
 */
public enum EventPriority {
	/**
	 * Only NORMAL here; Bukkit has six.
	 */
	NORMAL
}
