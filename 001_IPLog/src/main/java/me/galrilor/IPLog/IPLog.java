/*
 * Bukkit plugin entry point: on enable it loads config defaults, builds the command handler,
 * registers the join listener and creates the shared manager; on disable it saves data, converts
 * files if configured and cancels the manager's scheduled task. Commands arrive here, where the
 * admin-only convert subcommand runs asynchronously and everything under the ip command goes to
 * the command handler.
 */
package me.galrilor.IPLog;

import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class IPLog extends JavaPlugin {
	Logger logger = Logger.getLogger( "Minecraft" );
	public static IPLogManager manager;
	/**
	 * Static so the listener can read settings through the class; it is assigned in onEnable
	 * before the listener is registered.
	 */
	public static FileConfiguration config = null;
	public IPLogCommand commandHandler;

	public void onEnable () {
		config = this.getConfig();
		// With copyDefaults on, saveConfig writes any bundled default values into the config file,
		// so missing keys get filled in.
		config.options().copyDefaults(true);
		this.saveConfig();
		
		commandHandler = new IPLogCommand( this );
		
		this.getServer().getPluginManager().registerEvents( new IPLogListener( this ), this );
		manager = new IPLogManager( this );

		logger.info( this.getDescription().getName() + " v" + this.getDescription().getVersion() + " is now enabled." );
	}

	public void onDisable () {
		manager.saveToFile();

		if ( config.getBoolean("settings.convert-automatically") ) manager.convertFiles();

		if ( manager.saving ) {
			this.getServer().getScheduler().cancelTask( manager.taskID );
			manager.saving = false;
		}
		logger.info( this.getDescription().getName() + " v" + this.getDescription().getVersion() + " has been disabled." );
	}

	/**
	 * Always returns true, so Bukkit never prints usage text. A lone convert argument is handled
	 * here, and handleCommand has no convert branch, so it adds no reply.
	 */
	public boolean onCommand( final CommandSender sender, Command cmd, String commandLabel, String[] args ) {
		if ( args.length == 1 && args[0].equalsIgnoreCase("convert") ) {
			if ( !sender.hasPermission("iplog.admin") ) {
				String prefix = ChatColor.DARK_RED + "[" + ChatColor.YELLOW + "IPLog" + ChatColor.DARK_RED + "] " + ChatColor.WHITE;
				sender.sendMessage( prefix + "You do not have the appropriate permissions to do that." );
				return true;
			}
			// Conversion runs on an async scheduler thread, which reports the start and then
			// success or failure to the sender.
			this.getServer().getScheduler().scheduleAsyncDelayedTask(this, new Runnable() {
				public void run() {
					String prefix = ChatColor.DARK_RED + "[" + ChatColor.YELLOW + "IPLog" + ChatColor.DARK_RED + "] " + ChatColor.WHITE;
					sender.sendMessage( prefix + "Conversion starting..." );
					if ( manager.convertFiles() ) sender.sendMessage( prefix + "Conversion complete." );
					else	sender.sendMessage( prefix + "Conversion error - data not converted." );
				}
			});
		}
		if ( cmd.getName().equalsIgnoreCase( "ip" ) ) commandHandler.handleCommand( sender, cmd, args );
		return true;
	}
}
