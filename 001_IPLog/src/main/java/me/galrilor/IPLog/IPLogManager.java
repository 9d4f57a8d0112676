/*
 * Keeps two mirrored in-memory indexes of logins, name to IP to a set of login dates and IP to
 * name to a set of login dates, and persists them with Java serialization. The constructor loads
 * the .dat files first and then replays any legacy players.iplog data through add, which updates
 * both indexes in one synchronized step and caps each date set at 20. Set lookups lowercase their
 * argument and return new sets, and getAliases alternates between the two indexes to reach linked
 * names. save can queue a CSV export and, when a positive save delay is configured, a single
 * pending delayed write guarded by the saving flag.
 */
package me.galrilor.IPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.bukkit.Bukkit;

public class IPLogManager {
	/**
	 * Both maps are static and typed with Object values; every value is a HashMap of String to
	 * HashSet of Date, cast back at each read, and loadFromFile replaces the whole map on a
	 * successful read.
	 */
	private static HashMap<String, Object> ipsByName = new HashMap<String, Object>();
	private static HashMap<String, Object> namesByIP = new HashMap<String, Object>();
	private IPLog plugin;
	/**
	 * Volatile because save sets it on the calling thread while the async save task clears it.
	 */
	public volatile boolean saving;
	/**
	 * True only when settings.save-delay is above zero; otherwise save never schedules a write.
	 */
	private boolean saveOnActivity;
	/**
	 * Holds the id the scheduler returned for the most recently queued delayed save.
	 */
	public int taskID;
	public static HashSet<String> optOut = new HashSet <String>(); 
	
	IPLogManager(IPLog plugin) {
		this.plugin = plugin;
		// Loading must come before updateFiles, because loadFromFile assigns whole maps and would
		// otherwise discard the converted entries after their legacy file has been deleted.
		loadFromFile();
		saving = false;
		updateFiles();
		if (IPLog.config.getInt("settings.save-delay") > 0) {
			saveOnActivity = true;
		} else {
			saveOnActivity = false;
		}
	}
	
	/**
	 * Converts the legacy players.iplog map of name to IP set, which has no dates, by replaying
	 * each pair through add, so each converted pair gets the current time as its only date. On a
	 * read failure it returns before deleting anything; on success it deletes players.iplog and
	 * addresses.iplog, and the result reaches disk only when saveToFile next runs.
	 */
	private void updateFiles() {
		String path = plugin.getDataFolder().getPath()+"/"+"players.iplog";
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		HashMap<String, HashSet<String>> oldValues = null;
		try (FileInputStream input = new FileInputStream(path)) {
    		ObjectInputStream ois = new ObjectInputStream(input);
    		Object result = ois.readObject();
    		oldValues = (HashMap<String, HashSet<String>>)result;
    		ois.close();
    	} catch (Exception e) {
    		plugin.logger.info("[IPLog] Conversion process not completed successfully.");
    		return;
    	}
		for (String name : oldValues.keySet()) {
			HashSet<String> ips = oldValues.get(name);
			for (String ip : ips) {
				add(name, ip);
			}
		}
		file.delete();
		path = plugin.getDataFolder().getPath()+"/"+"addresses.iplog";
		file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		plugin.logger.info("[IPLog] Conversion process completed.");
	}
	
	public synchronized void add(String player, String ip) {
		player = player.toLowerCase();
		ip = ip.toLowerCase();
		HashMap<String, HashSet<Date>> log;
		HashSet<Date> dates;
		Date newDate = new Date();
		if (ipsByName.containsKey(player)) {
			//Get the log for the player
			log = (HashMap<String, HashSet<Date>>)ipsByName.get(player);
			//Get the set of dates for an IP if it exists - if not create a new set
			HashSet<Date> ipDates;
			if (log.containsKey(ip)) {
				ipDates = log.get(ip);
			} else {
				ipDates = new HashSet<Date>();
			}
			//Add in the new date
			ipDates.add(newDate);
			//Check to see that the size isnt too big
			ipDates = limitDates(ipDates);
			//Save that information to the log
			log.put(ip, ipDates);
			//Save the log
			ipsByName.put(player, log);
		} else {
			log = new HashMap<String, HashSet<Date>>();
			dates = new HashSet<Date>();
			dates.add(newDate);
			log.put(ip, dates);
			ipsByName.put(player, log);
		}
		
		// Mirrors the first block with the roles of name and IP swapped, so each pair is present
		// in both maps.
		if (namesByIP.containsKey(ip)) {
			//Get the log
			log = (HashMap<String, HashSet<Date>>)namesByIP.get(ip);
			//Get the date set if it exists or create a new one
			if (log.containsKey(player)) {
				dates = log.get(player);
			} else {
				dates = new HashSet<Date>();
			}
			//Add the date
			dates.add(newDate);
			//Limit the date size
			dates = limitDates(dates);
			//Put back into the log
			log.put(player, dates);
			//Put back into the log list
			namesByIP.put(ip, log);
		} else {
			log = new HashMap<String, HashSet<Date>>();
			dates = new HashSet<Date>();
			dates.add(newDate);
			log.put(player, dates);
			namesByIP.put(ip, log);
		}
	}
	
	//Drops the oldest date from the set if its size is over 20.
	private HashSet<Date> limitDates(HashSet<Date> dates) {
		// Each add inserts at most one date, so removing at most one keeps the set at 20 or fewer:
		// a 21st date evicts the earliest by Date ordering. A login in the same millisecond as an
		// existing date does not grow the set.
		if (dates.size() > 20) {
			dates.remove(Collections.min(dates)); //remove the oldest date
		}
		return dates;
	}

	/**
	 * Removes the pair from both indexes but leaves the outer keys in place even when empty, so
	 * recognizes stays true after a name's last IP is purged. The result reflects the namesByIP
	 * removal whenever that IP is indexed, and the ipsByName removal otherwise.
	 */
	public synchronized boolean purge(String player, String ip) {
		player = player.toLowerCase();
		ip = ip.toLowerCase();
		HashMap<String, HashSet<Date>> log;
		HashSet<Date> value = null;
		if (ipsByName.containsKey(player)) {
			log = (HashMap<String, HashSet<Date>>)ipsByName.get(player);
			value = log.remove(ip);
			ipsByName.put(player, log);
		}
		if (namesByIP.containsKey(ip)) {
			log = (HashMap<String, HashSet<Date>>)namesByIP.get(ip);
			value = log.remove(player);
			namesByIP.put(ip, log);
		}
		if (value != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Degree 0 returns every name that shares an IP with the player, the player included. Each
	 * further degree adds one more hop. For example, if bob used A, alice used A and B, and carol
	 * used B, then degree 0 gives {bob, alice} and degree 1 adds carol. An unlogged name yields an
	 * empty set.
	 */
	public HashSet<String> getAliases(String player, Integer degree) {
		player = player.toLowerCase();
		HashSet<String> playerNames = new HashSet<String>();
		HashSet<String> ipAddresses = getIPsByName(player);
		Iterator<String> itr = ipAddresses.iterator();
		while (itr.hasNext()) {
			playerNames.addAll(getNamesByIP(itr.next()));
		}
		for (int i=0; i < degree; i++) {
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

	/**
	 * True when the name, case ignored, has been logged.
	 */
	public boolean recognizes(String nick) {
		return ipsByName.containsKey(nick.toLowerCase());
	}

	/**
	 * The logged name that starts with nick, case ignored, the shortest where several do; nick
	 * lowercased where none does.
	 */
	public String getClosest(String nick) {
		nick = nick.toLowerCase();
		String closest = null;
		for (String name : ipsByName.keySet()) {
			// When several names tie on length, the first one met in HashMap iteration order is
			// kept.
			if (name.startsWith(nick) && (closest == null || name.length() < closest.length())) {
				closest = name;
			}
		}
		if (closest == null) {
			return nick;
		} else {
			return closest;
		}
	}

	/**
	* @param player - Player name you are wanting to get the IP's for.
	* @return list of IP's
	*/
	public HashSet<String> getIPsByName(String player) {
		player = player.toLowerCase();
		HashSet<String> ipList = null;
		HashMap<String, HashSet<Date>> log;
		if (ipsByName.containsKey(player)) {
			log = (HashMap<String, HashSet<Date>>)ipsByName.get(player);
			ipList = new HashSet<String>(log.keySet());
		}
		if (ipList == null) {
			ipList = new HashSet<String>();
		}
		return ipList;
	}

	/**
	* @param ip - IP you are wanting to get the name for.
	* @return list of names
	*/
	public HashSet<String> getNamesByIP(String ip) {
		ip = ip.toLowerCase();
		HashSet<String> playerList = null;
		if (namesByIP.containsKey(ip)) {
			playerList = new HashSet<String>(((HashMap<String, HashSet<Date>>)namesByIP.get(ip)).keySet());
		}
		if (playerList == null) {
			playerList = new HashSet<String>();
		}
		return playerList;
	}

	/**
	 * With convert-automatically set, every call queues an immediate async CSV export, whether or
	 * not a save is already pending.
	 */
	public void save() {
		if (IPLog.config.getBoolean("settings.convert-automatically")) {
			Runnable runnable = new Runnable() {
				public void run() {
					IPLog.manager.convertFiles();
				}
			};
			plugin.getServer().getScheduler().scheduleAsyncDelayedTask(plugin, runnable);
		}
		if (!saveOnActivity) {
			return;
		}
		// Only one delayed save is queued at a time; later activity is covered by that pending
		// write.
		if (saving == true) {
			return;
		}
		saving = true;
		Runnable runnable = new Runnable() {
			public void run() {
				// The flag is cleared before writing, so activity during the write queues a fresh
				// save.
				IPLog.manager.saving = false;
				IPLog.manager.saveToFile();
			}
		};
		// Minutes are converted to server ticks at 20 per second; a save-delay of 5 gives 5*60*20
		// = 6000 ticks.
		taskID = Bukkit.getScheduler().scheduleAsyncDelayedTask(plugin, runnable, IPLog.config.getInt("settings.save-delay")*60*20);
	}

	/**
	 * Synchronized on this manager, as add and purge are, so the maps are not changed during
	 * serialization. Each of the three files is written and reported separately, so one failure
	 * does not stop the others.
	 */
	public synchronized void saveToFile() {
		try (FileOutputStream output = new FileOutputStream(new File(plugin.getDataFolder()+"/"+"players.dat"))) {
			ObjectOutputStream oos = new ObjectOutputStream(output);
			oos.writeObject(ipsByName);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			plugin.logger.info("Player data not saved.");
		}
		try (FileOutputStream output = new FileOutputStream(new File(plugin.getDataFolder()+"/"+"addresses.dat"))) {
			ObjectOutputStream oos = new ObjectOutputStream(output);
			oos.writeObject(namesByIP);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			plugin.logger.info("Address data not saved.");
		}
		try (FileOutputStream output = new FileOutputStream(new File(plugin.getDataFolder()+"/"+"optout.dat"))) {
			ObjectOutputStream oos = new ObjectOutputStream(output);
			oos.writeObject(optOut);
			oos.flush();
			oos.close();
		} catch (IOException e) {
			plugin.logger.info("Optout data not saved.");
		}
	}

	@SuppressWarnings("unchecked")
	public void loadFromFile() {
		try (FileInputStream input = new FileInputStream(plugin.getDataFolder().getPath()+"/"+"players.dat")) {
			ObjectInputStream ois = new ObjectInputStream(input);
			Object result = ois.readObject();
			ipsByName = (HashMap<String, Object>)result;
			ois.close();
		} catch (Exception e) {
			plugin.logger.info("Player data not loaded.");
		}
		try (FileInputStream input = new FileInputStream(plugin.getDataFolder().getPath()+"/"+"addresses.dat")) {
			ObjectInputStream ois = new ObjectInputStream(input);
			Object result = ois.readObject();
			namesByIP = (HashMap<String, Object>)result;
			ois.close();
		} catch (Exception e) {
			plugin.logger.info("Address data not loaded.");
		}
		try (FileInputStream input = new FileInputStream(plugin.getDataFolder().getPath()+"/"+"optout.dat")) {
			ObjectInputStream ois = new ObjectInputStream(input);
			Object result = ois.readObject();
			optOut = (HashSet<String>)result;
			ois.close();
		} catch (Exception e) {
			plugin.logger.info("Optout data not loaded.");
		}
	}
	
	public synchronized boolean convertFiles() {
		try {
			if (IPLog.config.getBoolean("settings.convert-type.list-by-name")) {
				FileWriter writer = new FileWriter(new File(plugin.getDataFolder()+"/"+"ipsbyname.csv"));
				writer.append("Names");
				writer.append(',');
				writer.append("IPs");
				writer.append('\n');
		    
				for (Map.Entry<String, Object> item : ipsByName.entrySet()) {
					writer.append(item.getKey());
					writer.append(',');
					for (String ip : ((HashMap<String, HashSet<Date>>)item.getValue()).keySet()) {
						writer.append(ip);
						writer.append(',');
					}
					writer.append('\n');
				}
				writer.flush();
				writer.close();
			}
			if (IPLog.config.getBoolean("settings.convert-type.list-by-ip")) {
				FileWriter writer = new FileWriter(new File(plugin.getDataFolder()+"/"+"namesbyip.csv"));
				writer.append("IPs");
				writer.append(',');
				writer.append("Names");
				writer.append('\n');
		    
				for (Map.Entry<String, Object> item : namesByIP.entrySet()) {
					writer.append(item.getKey());
					writer.append(',');
					// In this map the inner keys iterated here are player names.
					for (String ip : ((HashMap<String, HashSet<Date>>)item.getValue()).keySet()) {
						writer.append(ip);
						writer.append(',');
					}
					writer.append('\n');
				}
				writer.flush();
				writer.close();
				return true;
			} else {
				return true;
			}
		} catch(Exception e) {
			plugin.logger.info("[IPLog] Problems converting files.");
			plugin.logger.info("[IPLog] " + e.toString());
			return false;
		}
	}
	
	/**
	 * The name and IP must form a logged pair: an unknown name or IP leaves log or dates null. A
	 * logged pair always has at least one date, because add never stores an empty set.
	 */
	public Date getRecentLogin(String name, String ip) {
		name = name.toLowerCase();
		ip = ip.toLowerCase();
		HashMap<String, HashSet<Date>> log = (HashMap<String, HashSet<Date>>)ipsByName.get(name);
		HashSet<Date> dates = log.get(ip);
		//Initialize to first entry
		Date returnVal = dates.iterator().next();
		//Loop through and find most recent
		for (Date d : dates) {
			if (d.after(returnVal)) {
				returnVal = d;
			}
		}
		return returnVal;
	}
}
