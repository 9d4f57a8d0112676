/*
 * Keeps a two-way index between lowercased player names and IP strings in two static maps, which
 * add and purge update together. getAliases walks back and forth between the two maps. The maps
 * are persisted with Java serialization to two files in the data folder. loadFromFile runs in the
 * constructor, save schedules a delayed asynchronous write, and saveToFile writes at once while
 * holding the same lock as add and purge.
 */
package me.galrilor.IPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.bukkit.Bukkit;

public class IPLogManager {
	private static HashMap<String, HashSet<String>> ipsByName = new HashMap<String, HashSet<String>>();
	private static HashMap<String, HashSet<String>> namesByIP = new HashMap<String, HashSet<String>>();
	private IPLog plugin;
	/**
	 * This flag is true while a delayed save is pending, and it is volatile because the scheduler
	 * thread clears it.
	 */
	public volatile boolean saving;
	private boolean saveOnActivity;
	/**
	 * Holds the id of the pending save task so that onDisable can cancel it.
	 */
	public int taskID;
	
	IPLogManager(IPLog p) {
		plugin = p;
		loadFromFile();
		saving = false;
		// The delay is read only here, so a value of 0 or less turns off activity saves for this
		// manager's lifetime.
		if (IPLog.config.getInt("settings.save-delay") > 0) {
			saveOnActivity = true;
		}
		else
			saveOnActivity = false;
	}
	
	public synchronized void add(String player, String ip) {
		// Lowercasing makes "Steve" and "steve" one entry, and each pair goes into both maps so
		// they stay mirrors of each other.
		player = player.toLowerCase();
		ip = ip.toLowerCase();
		// put in ipsByName
		if (ipsByName.containsKey(player)) {
			ipsByName.get(player).add(ip);
		}
		else {
			HashSet<String> ips = new HashSet<String>();
			ips.add(ip);
			ipsByName.put(player,ips);
		}
		// put in namesByIP
		if (namesByIP.containsKey(ip)) {
			namesByIP.get(ip).add(player);
		}
		else {
			HashSet<String> names = new HashSet<String>();
			names.add(player);
			namesByIP.put(ip,names);
		}
	}
	
	public synchronized boolean purge(String player, String ip) {
		player = player.toLowerCase();
		ip = ip.toLowerCase();
		boolean value = false;
		// purge from ipsByName
		if (ipsByName.containsKey(player)) {
			// Sets that become empty stay in the maps. The result comes from the namesByIP removal
			// when that IP key exists, and otherwise from ipsByName.
			value = ipsByName.get(player).remove(ip);
		}
		// purge from namesByIP
		if (namesByIP.containsKey(ip)) {
			value = namesByIP.get(ip).remove(player);
		}
		return value;
	}
	
	public HashSet<String> getAliases(String player, Integer degree) {
		// Return the usernames of other accounts that share an IP with the player,
		// widened by one more step of shared IPs for each degree
		player = player.toLowerCase();
		HashSet<String> playerNames = new HashSet<String>();
		HashSet<String> ipAddresses = new HashSet<String>();
		
		ipAddresses.addAll(getIPsByName(player));
		
		Iterator<String> itr = ipAddresses.iterator();
		while (itr.hasNext()) {
			playerNames.addAll(getNamesByIP(itr.next()));
		}
		
		// Each extra degree adds the IPs of every name found so far, then every name on those IPs.
		// With degree 1, if bob shares IP A with alice and alice shares IP B with carol, the
		// result is bob, alice and carol.
		for (int i = 0; i < degree; i++) {
			itr = playerNames.iterator();
			while (itr.hasNext()) {
				ipAddresses.addAll(getIPsByName(itr.next()));
			}
			itr = ipAddresses.iterator();
			while (itr.hasNext()) {
				playerNames.addAll(getNamesByIP(itr.next()));
			}
		}
		
		return playerNames;
	}
	
	public HashSet<String> getIPsByName(String player) {
		player = player.toLowerCase();
		HashSet<String> ipList = new HashSet<String>();
		if (ipsByName.containsKey(player)) {
			// The stored set itself is returned, so changing it changes the index; unknown names
			// get a fresh empty set.
			ipList = ipsByName.get(player);
		}
		return ipList;
	}
	
	public HashSet<String> getNamesByIP(String ip) {
		ip = ip.toLowerCase();
		HashSet<String> playerList = new HashSet<String>();
		if (namesByIP.containsKey(ip)) {
			playerList = namesByIP.get(ip);
		}
		return playerList;
	}
	
	// Schedule a save to file X minutes after activity, unless one is already pending
	// a delay of zero disables saving on activity
	// scheduler - AsyncDelayed - 1200 ticks * minutes
	public void save() {
		if (!saveOnActivity)
			return;
		if (this.saving)
			return;
		this.saving = true;
		// The delay is minutes × 60 seconds × 20 ticks, so a save-delay of 2 waits 2400 ticks.
		taskID = Bukkit.getScheduler().scheduleAsyncDelayedTask(plugin, new Runnable(){
			@Override
			public void run() {
				// Clearing the flag before writing lets any activity during the write schedule
				// another save.
				plugin.manager.saving = false;
				plugin.manager.saveToFile();
				
			}
		}, IPLog.config.getInt("settings.save-delay")*60*20);
	}

	
	public synchronized void saveToFile() {
		try (FileOutputStream output = new FileOutputStream(
					new File(plugin.getDataFolder() + "/" + "players.iplog"))) {
			ObjectOutputStream oos = new ObjectOutputStream(output);
			oos.writeObject(ipsByName);
			oos.flush();
			oos.close();
		}
		catch (IOException e) {
			plugin.logger.info("Player data not saved.");
		}
		try (FileOutputStream output = new FileOutputStream(
					new File(plugin.getDataFolder() + "/" + "addresses.iplog"))) {
			ObjectOutputStream oos = new ObjectOutputStream(output);
			oos.writeObject(namesByIP);
			oos.flush();
			oos.close();
		}
		catch (IOException e) {
			plugin.logger.info("Address data not saved.");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadFromFile() {
		try (FileInputStream input = new FileInputStream(plugin.getDataFolder().getPath() + "/" + "players.iplog")) {
			ObjectInputStream ois = new ObjectInputStream(input);
			Object result = ois.readObject();
			// A missing or unreadable file leaves the existing map unchanged, which is empty on a
			// first run, and only logs a message.
			ipsByName = (HashMap<String, HashSet<String>>) result;
			ois.close();
		}
		catch (Exception e) {
			plugin.logger.info("Player data not loaded.");
		}
		try (FileInputStream input = new FileInputStream(plugin.getDataFolder().getPath() + "/" + "addresses.iplog")) {
			ObjectInputStream ois = new ObjectInputStream(input);
			Object result = ois.readObject();
			namesByIP = (HashMap<String, HashSet<String>>) result;
			ois.close();
		}
		catch (Exception e) {
			plugin.logger.info("Address data not loaded.");
		}
	}
}
