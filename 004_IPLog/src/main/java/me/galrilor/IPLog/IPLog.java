/*
 * Bukkit plugin entry point that loads the config (writing defaults back to disk), builds the
 * command handler, registers the listener and creates the shared manager held in static fields. On
 * disable it saves the manager's data and stops its scheduled task if one is running. Commands
 * from non-players are refused, a bare command replies with name and version, and only "ip" is
 * forwarded to the handler.
 */
package me.galrilor.IPLog;

import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class IPLog extends JavaPlugin{
	Logger logger = Logger.getLogger("Minecraft");
	/**
	 * Static so the command handler can read it as IPLog.manager; it stays null until onEnable
	 * assigns it.
	 */
	public static IPLogManager manager;
	public static FileConfiguration config=null;
	
	private IPLogCommand commandHandler;
	
	public void onEnable() {
		config = getConfig();
		config.options().copyDefaults(true);
		saveConfig();
		commandHandler = new IPLogCommand(this);
		getServer().getPluginManager().registerEvents(new IPLogListener(this), this);
		manager = new IPLogManager(this);
		
		logger.info(getDescription().getName()+" v"+getDescription().getVersion()+" is now enabled.");
	}
	
	public void onDisable() {
		manager.saveToFile();

		// saveToFile runs first, so data is written before the task is cancelled; the flag is then
		// cleared to match.
		if (manager.saving)
		    {
		    	getServer().getScheduler().cancelTask(manager.taskID );
		    	manager.saving=false;
		    }
		logger.info(getDescription().getName()+" v"+getDescription().getVersion()+" has been disabled.");
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if(!(sender instanceof Player)){
			sender.sendMessage("[IPLog] Must be logged in to use IPLog commands.");
		 	return true;
		}

		// Answering empty argument lists here means handleCommand always gets at least one
		// argument, so its args[0] reads never go out of bounds.
		if(args.length==0){
			String prefix = ChatColor.DARK_RED+"["+ChatColor.YELLOW+"IPLog"+ChatColor.DARK_RED+"] "+ChatColor.WHITE;
			sender.sendMessage(prefix+this.getDescription().getName()+" v"+this.getDescription().getVersion());
			return true;
		}
		
		if(cmd.getName().equalsIgnoreCase("ip")){
			commandHandler.handleCommand((Player)sender,cmd,args);
		}
		return true;
	}
}
