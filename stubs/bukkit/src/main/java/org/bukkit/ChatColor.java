package org.bukkit;

/**
 * Stand-in for Bukkit's chat colours, not the real API: each prints as its colour code.
 */
public enum ChatColor {
	DARK_RED('4'), YELLOW('e'), WHITE('f'), BLUE('9'), RED('c'), GRAY('7');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	public String toString() {
		return "\u00A7" + code;
	}
}
