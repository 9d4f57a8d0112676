/*
 * Plugin entry point that fills the static config and manager fields, which the other classes
 * reach as IPLog.config and IPLog.manager. onEnable writes config defaults to disk, then creates
 * the command handler, registers the listener, creates the manager and starts metrics. onDisable
 * saves the manager's data, converts files if settings.convert-automatically is true, and cancels
 * the manager's scheduled task when it is marked as saving. onCommand runs the convert subcommand
 * itself and passes the ip, iplog and ipl commands to the command handler.
 */
package me.galrilor.IPLog;

import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class IPLog extends JavaPlugin {
	Logger logger = Logger.getLogger("Minecraft");
	public static IPLogManager manager;
	public static FileConfiguration config = null;
	
	public IPLogCommand commandHandler;
		
	public void onEnable() {
		config = getConfig();
		// Copying defaults and saving writes any missing keys into the config file on disk.
		config.options().copyDefaults(true);
		saveConfig();
		
		commandHandler = new IPLogCommand(this);
		getServer().getPluginManager().registerEvents(new IPLogListener(this), this);
		manager = new IPLogManager(this);
		// A failed metrics start only loses metrics; the empty catch lets enabling finish.
		try {
		    MetricsLite metrics = new MetricsLite(this);
		    metrics.start();
		} catch (IOException e) {
		}
	}
		
	public void onDisable() {
		manager.saveToFile();	
		if (config.getBoolean("settings.convert-automatically") == true) {
			manager.convertFiles();
		}
		// The task is cancelled only while the manager says it is saving; resetting the flag keeps
		// it from being cancelled twice.
		if (manager.saving == true) {
			getServer().getScheduler().cancelTask(manager.taskID);
			manager.saving = false;
		}
	}
	
	/**
	 * Runs the onDisable steps and then the onEnable steps, replacing the config, command handler
	 * and manager. The listener registered by onEnable reads these, so none is registered again.
	 */
	public void reloadIPLog() {
		manager.saveToFile();	
		if (config.getBoolean("settings.convert-automatically") == true) {
			manager.convertFiles();
		}
		if (manager.saving == true) {
			getServer().getScheduler().cancelTask(manager.taskID);
			manager.saving = false;
		}
		
		reloadConfig();
		config = getConfig();
		config.options().copyDefaults(true);
		saveConfig();
		
		commandHandler = new IPLogCommand(this);
		
		manager = new IPLogManager(this);
		
		try {
		    MetricsLite metrics = new MetricsLite(this);
		    metrics.start();
		} catch (IOException e) {
		}
	}
	
	public boolean onCommand(final CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if ((args.length == 1) && (args[0].equalsIgnoreCase("convert"))) {
			if (!(sender.hasPermission("iplog.admin"))) {
				sender.sendMessage(ChatColor.DARK_RED + "[" + ChatColor.YELLOW + "IPLog" + ChatColor.DARK_RED + "] " + ChatColor.WHITE + "You do not have the appropriate permissions to do that.");
				return true;
			}
			// Conversion runs on an async task, so the command returns at once and the result
			// message arrives later.
			getServer().getScheduler().scheduleAsyncDelayedTask(this, new Runnable() {
				public void run() {
					String prefix = ChatColor.DARK_RED + "[" + ChatColor.YELLOW + "IPLog" + ChatColor.DARK_RED + "] " + ChatColor.WHITE;
					sender.sendMessage(prefix + "Conversion starting...");
					if (IPLog.manager.convertFiles()) {
						sender.sendMessage(prefix + "Conversion complete.");
					} else {
						sender.sendMessage(prefix + "Conversion error - data not converted.");
					}
				}
			});
			return true;
		}
		
		if ((cmd.getName().equalsIgnoreCase("ip")) || (cmd.getName().equalsIgnoreCase("iplog")) || (cmd.getName().equalsIgnoreCase("ipl"))) {
			commandHandler.handleCommand(sender,cmd,args);
		}
		// Always reports the command as handled, so the server never prints its usage text.
		return true;
	}
}
