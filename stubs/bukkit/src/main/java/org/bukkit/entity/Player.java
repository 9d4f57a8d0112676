package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's online player, not the real API.
 */
public interface Player extends CommandSender {
	InetSocketAddress getAddress();
}
