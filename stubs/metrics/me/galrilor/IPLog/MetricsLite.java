package me.galrilor.IPLog;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the usage-statistics client, not the real one: the statistics service can't be
 * reached here, so start() sends nothing.
 */
public class MetricsLite {
	public MetricsLite(Plugin plugin) throws IOException {
	}

	public void start() {
	}
}
