/*
 * Bootstraps the IP logging plugin. On enable it fills in config defaults, builds the command
 * handler, registers the join listener and creates the shared manager, which loads saved data.
 * Player commands go to the command handler, and on disable the manager writes both maps to disk.
 * The manager and config are static, so other classes reach them through the plugin.
 */
package me.galrilor.IPLog;

import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class IPLog extends JavaPlugin {
	Logger logger = Logger.getLogger("Minecraft");
	public static IPLogManager manager;
	public static FileConfiguration config = null;
	private IPLogCommand commandHandler;
	
	public void onEnable() {
		// The config must be assigned before the manager is built, because the manager constructor
		// reads settings.save-delay from it.
		config = getConfig();
		config.options().copyDefaults(true);
		saveConfig();
		
		commandHandler = new IPLogCommand(this);
		getServer().getPluginManager().registerEvents(new IPLogListener(this), this);
		manager = new IPLogManager(this);
		logger.info(getDescription().getName() + " v" + getDescription().getVersion() + " is now enabled.");
	}

	public void onDisable() {
		manager.saveToFile();
		
		// in case there was a pending save when server stopped
		if (manager.saving) {
			getServer().getScheduler().cancelTask(manager.taskID);
			manager.saving = false;
		}
		logger.info(getDescription().getName() + " v" + getDescription().getVersion() + " has been disabled.");
	}
	
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("Must be logged in to use IPLog commands.");
			return true;
		}
		// Answering zero-argument calls here means handleCommand can read args[0] without its own
		// check.
		if (args.length == 0) {
			sender.sendMessage(getDescription().getName() + " v" + getDescription().getVersion());
			return true;
		}
		
		if (cmd.getName().equalsIgnoreCase("ip")) {
			commandHandler.handleCommand((Player) sender, cmd, args);
		}
		
       
        return true;
    }
}
