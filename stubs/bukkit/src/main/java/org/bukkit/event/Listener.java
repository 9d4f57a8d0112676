package org.bukkit.event;

/**
 * Stand-in for Bukkit's listener type, not the real API.
 */
public interface Listener {
}
