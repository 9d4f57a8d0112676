package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's plug-in type, not the real API.
 */
public interface Plugin {
}
