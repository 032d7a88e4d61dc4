/*
 * Holds the ticket plugin's state and its persistence. onEnable reads config.yml, stats.yml and
 * tickets.yml, turns the stored PlayerStats and Ticket entries back into objects, and indexes them
 * in memory. Tickets are kept in three maps: by creator name, by type and by id. storeTicket and
 * removeTicket keep those maps and tickets.yml in step. Player stats sit in a map keyed by name
 * and are mirrored under "Players" in stats.yml. onEnable must run before anything else, since it
 * creates the maps the other methods use; onDisable writes everything back and empties the maps.
 */
package me.evtalia.efCraftTickets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class efCraft extends JavaPlugin {

	/**
	 * Counter kept as "Tickets.count" in tickets.yml. It is restored on enable and reset to 0 in
	 * storeTicket whenever it reaches a multiple of 1000.
	 */
	private int ticket_count = 0;
	private int max_ticket_per_player;
	/**
	 * Set from the "tickettimer" config value times 1000, so a setting of 30 becomes 30000.
	 */
	public static long ticketTimer;
	private FileConfiguration config = null;
	private FileConfiguration statsFile = null;
	private FileConfiguration ticketFile = null;

	private Logger _logger = Logger.getLogger("Minecraft");
	private String _pluginName;
	static {
		// Registered in a static block so PlayerStats and Ticket entries deserialize as their objects
		// whenever stats.yml or tickets.yml is loaded.
		ConfigurationSerialization.registerClass(PlayerStats.class);
		ConfigurationSerialization.registerClass(Ticket.class);
	}
	public static efCraft _thisPlugin;
	public static File directory;
	public static boolean pex;
	/**
	 * Tickets grouped by type name, in the order they were added.
	 */
	private HashMap<String, List<Ticket>> tickets;
	/**
	 * Tickets by id; a second ticket with the same id replaces the first here but not in the two
	 * list maps.
	 */
	private HashMap<Integer, Ticket> unique_tickets;
	/**
	 * Tickets grouped by creator name.
	 */
	private HashMap<String, List<Ticket>> playerTickets; 
	/**
	 * At most one pending ticket per creator name; adding another replaces the earlier one.
	 */
	private HashMap<String, Ticket> pendingTickets;
	private HashMap<String, PlayerStats> playerStats;
	public static String prefix;

	@Override
	public void onDisable() {        
		PluginDescriptionFile yml = this.getDescription();
		saveConfig();
		saveTicketsFile();
		ticket_count = 0;
		// Each stats object is written back into the stats file before saving, so in-memory
		// changes that were never stored still reach stats.yml.
		for(PlayerStats p : playerStats.values()) {
			if(p != null)
				storeStat(p);
		}
		saveStatsFile();
		tickets.clear();
		playerTickets.clear();
		unique_tickets.clear();
		pendingTickets.clear();
		playerStats.clear();
		_logger.info(yml.getName() + " is now disabled.");
	}

	@Override
	public void onEnable() {
		PluginDescriptionFile yml = this.getDescription();
		this._pluginName = yml.getName();
		this.log(yml.getVersion() + " loading.");
		tickets = new HashMap<String, List<Ticket>>(20);
		playerTickets = new HashMap<String, List<Ticket>>(15);
		unique_tickets = new HashMap<Integer, Ticket>(100);
		pendingTickets = new HashMap<String, Ticket>();
		playerStats = new HashMap<String, PlayerStats>(100);

		directory = this.getDataFolder();

		// copyDefaults followed by saveConfig writes any bundled defaults missing from config.yml
		// to disk before the keys are read.
		getConfig().options().copyDefaults(true);
		config = getConfig();
		saveConfig();
		loadConfigKeys();

		prefix = config.getString("prefix", ChatColor.BLACK +"[" + ChatColor.AQUA+ "efCraft" + ChatColor.BLACK + "] " + ChatColor.DARK_GREEN);

		File confFile = new File(this.getDataFolder(), "stats.yml");
		statsFile = YamlConfiguration.loadConfiguration(confFile);
		// A missing stats.yml loads as an empty configuration, and the bundled file only supplies
		// defaults, so no stats enter the map on first run.
		if(!confFile.exists()) {
			InputStream defConfigStream = this.getResource("stats.yml");
			if(defConfigStream!=null){
				YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
				statsFile.setDefaults(defConfig); 
			}
			saveStatsFile();
		} else {
			ConfigurationSection cs = statsFile.getConfigurationSection("Players");
			if(cs != null) {
				Set<String> players = cs.getKeys(false);
				for(String p : players) {
					// The cast depends on the registration in the static block. Entries are keyed
					// by the name the stats object reports, not by the YAML key.
					PlayerStats ps = (PlayerStats) cs.get(p);
					playerStats.put(ps.getPlayer(), ps);
					storeStat(ps);
				}
			} else {
				statsFile.createSection("Players");
			}
			saveStatsFile();
		}

		// Ticket type names must be set before tickets.yml entries are turned back into objects.
		Ticket.initTicketNames(config.getStringList("tickets"));
		confFile = new File(this.getDataFolder(), "tickets.yml");
		ticketFile = YamlConfiguration.loadConfiguration(confFile);
		if(!confFile.exists()) {
			InputStream defConfigStream = this.getResource("tickets.yml");
			if(defConfigStream!=null){
				YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
				ticketFile.setDefaults(defConfig); 
			}
			saveTicketsFile();
		} else {
			ConfigurationSection cs = ticketFile.getConfigurationSection("Tickets");
			if(cs != null) {
				Set<String> tickets = cs.getKeys(false);
				for(String ticket : tickets) {
					// The "count" key sits beside the ticket ids under "Tickets" and holds the
					// counter, not a ticket.
					if(ticket.equals("count")) {
						ticket_count = cs.getInt(ticket, 0);
					} else {
						Ticket t = (Ticket) cs.get(ticket);
						// Only indexes the ticket; unlike storeTicket it leaves the counter and
						// the file alone.
						updateTicketCache(t);
						System.out.println("Loading ticket: " + ticket + " creator: " + t.getCreator());
					}
				}
			} else {
				ticketFile.createSection("Tickets");
			}
			saveTicketsFile();
		}

		PluginManager pm = this.getServer().getPluginManager();
		efCraftEventListener listener = new efCraftEventListener(this);
		pm.registerEvents(listener, this);

		// Instantiates the command class.
		efCraftTicketCommandExecutor tCmds = new efCraftTicketCommandExecutor(this);
		this.getCommand("ticket").setExecutor(tCmds);

		// Check for PermissionsEx
		Plugin pexPlugin = this.getServer().getPluginManager().getPlugin("PermissionsEx");
		// The pex flag records only whether a plugin named PermissionsEx is loaded.
		if (pexPlugin != null)
		{
			pex = true;
			log("PEX found... Now using PEX");
		}
		else
			pex = false;
		log(yml.getVersion() + " is now enabled!");
	}

	/**
	 * Loads stats the same way onEnable does. It adds to the existing map, so players already in
	 * memory but absent from the file keep their entries.
	 */
	public void loadStatsFile() {
		File confFile = new File(this.getDataFolder(), "stats.yml");
		statsFile = YamlConfiguration.loadConfiguration(confFile);
		if(!confFile.exists()) {
			InputStream defConfigStream = this.getResource("stats.yml");
			if(defConfigStream!=null){
				YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
				statsFile.setDefaults(defConfig); 
			}
			saveStatsFile();
		} else {
			ConfigurationSection cs = statsFile.getConfigurationSection("Players");
			if(cs != null) {
				Set<String> players = cs.getKeys(false);
				for(String p : players) {
					PlayerStats ps = (PlayerStats) cs.get(p);
					playerStats.put(ps.getPlayer(), ps);
					storeStat(ps);
				}
			} else {
				statsFile.createSection("Players");
			}
			saveStatsFile();
		}
	}

	/**
	 * Writing the in-memory config first means reloadConfig reads back what was in memory, not
	 * edits made to the file since it was loaded.
	 */
	public void reloadConfigs() {
		this.saveConfig();
		loadConfigFile();
	}

	public void loadConfigFile() {
		this.reloadConfig();
		config = this.getConfig();
		loadConfigKeys();
	}

	/**
	 * Bukkit's getInt returns 0 for a missing key, so an absent "maxlivetickets" or "tickettimer"
	 * gives 0.
	 */
	public void loadConfigKeys() {
		Ticket.initTicketNames(config.getStringList("tickets"));
		max_ticket_per_player = config.getInt("maxlivetickets");
		ticketTimer = config.getInt("tickettimer") * 1000L;
		prefix = config.getString("prefix", ChatColor.BLACK +"[" + ChatColor.AQUA+ "efCraft" + ChatColor.BLACK + "] " + ChatColor.DARK_GREEN);
	}

	/**
	 * Returns false, after logging, only when writing config.yml throws an IOException.
	 */
	public boolean saveMyConfig() {
		try {
			config.save(new File(this.getDataFolder(), "config.yml"));
		} catch (IOException e) {
			this.log("Could not save Namer config.yml config.");
			return false;
		}
		return true;
	}

	public void log(String message) {
		_logger.info("[" + _pluginName + "] " + message);
	}
	public FileConfiguration getTicketsFile() {
		return ticketFile;
	}

	public boolean saveTicketsFile() {
		try {
			ticketFile.save(new File(this.getDataFolder(), "tickets.yml"));
		} catch (IOException e) {
			this.log("Could not save tickets.yml config.");
			return false;
		}
		return true;
	}

	/**
	 * Adds the ticket to its creator's list and its type's list, creating each list on first use,
	 * and maps it by id. Calling this twice with one ticket lists it twice but maps its id once.
	 */
	public void updateTicketCache(Ticket ticket) {				
		List<Ticket> ptickets = getPlayerTickets().get(ticket.getCreator());
		if(ptickets == null) {
			ptickets = new ArrayList<Ticket>();
		}
		ptickets.add(ticket);	

		List<Ticket> typeTickets = getTickets().get(ticket.getType());
		if(typeTickets == null) {
			typeTickets = new ArrayList<Ticket>();
		}
		typeTickets.add(ticket);


		getPlayerTickets().put(ticket.getCreator(), ptickets);	
		getTickets().put(ticket.getType(), typeTickets);
		getUniqueTickets().put(ticket.getId(), ticket);
	}
	
	/**
	 * Indexes the ticket as updateTicketCache does, then bumps the counter and writes both the
	 * counter and the ticket to tickets.yml at once.
	 */
	public void storeTicket(Ticket ticket) {				
		List<Ticket> ptickets = getPlayerTickets().get(ticket.getCreator());
		if(ptickets == null) {
			ptickets = new ArrayList<Ticket>();
		}
		ptickets.add(ticket);	

		List<Ticket> typeTickets = getTickets().get(ticket.getType());
		if(typeTickets == null) {
			typeTickets = new ArrayList<Ticket>();
		}
		typeTickets.add(ticket);

		getPlayerTickets().put(ticket.getCreator(), ptickets);	
		getTickets().put(ticket.getType(), typeTickets);
		getUniqueTickets().put(ticket.getId(), ticket);
		
		// For example, a count of 999 becomes 1000, which is divisible by 1000, so it is stored as
		// 0.
		ticket_count++;
		if(ticket_count % 1000 == 0) {
			ticket_count = 0;
		}
		getTicketsFile().set("Tickets.count", ticket_count);
		getTicketsFile().set("Tickets."+ ticket.getId(), ticket);
		saveTicketsFile();
	}

	/**
	 * Expects the ticket's creator and type to already have lists, since both lookups are used
	 * without a null check. Setting the YAML path to null removes the entry before the save.
	 */
	public void removeTicket(Ticket ticket) {
		List<Ticket> ptickets = getPlayerTickets().get(ticket.getCreator());
		ptickets.remove(ticket);
		ptickets = getTickets().get(ticket.getType());
		ptickets.remove(ticket);
		unique_tickets.remove(ticket.getId());
		getTicketsFile().set("Tickets."+ ticket.getId(), null);
		saveTicketsFile();
	}

	public boolean saveStatsFile() {
		try {
			statsFile.save(new File(this.getDataFolder(), "stats.yml"));
		} catch (IOException e) {
			this.log("Could not save stats.yml config.");
			return false;
		}
		return true;
	}
	
	public PlayerStats getStats(String player) {
		return playerStats.get(player);
	}
	public PlayerStats getStats(Player player) {
		return playerStats.get(player.getName());
	}

	/**
	 * Unlike storeStat, this also updates the map and saves stats.yml immediately.
	 */
	public void updateStats(PlayerStats stats) {
		playerStats.put(stats.getPlayer(), stats);
		storeStat(stats);
		saveStatsFile();
	}

	/**
	 * Changes only the in-memory stats file; nothing reaches disk until saveStatsFile runs.
	 */
	public void storeStat(PlayerStats stats) {
		getStatsFile().set("Players."+ stats.getPlayer(), stats);
	}

	public void removeStat(PlayerStats stats) {
		getStatsFile().set("Players."+ stats.getPlayer(), null);
	}

	public FileConfiguration getStatsFile() {
		return statsFile;
	}

	public HashMap<String, List<Ticket>> getPlayerTickets() {
		return playerTickets;
	}
	public HashMap<String, List<Ticket>> getTickets() {
		return tickets;
	}

	public HashMap<Integer, Ticket> getUniqueTickets() {
		return unique_tickets;
	}
	
	public int getTicketCount() {
		return ticket_count;
	}
	
	public int getMaxTicketPerPlayer() {
		return max_ticket_per_player;
	}
	
	/**
	 * A player with no stored stats is checked against a fresh PlayerStats, which is not added to
	 * the map.
	 */
	public boolean canCreateTicket(Player p) {
		PlayerStats stats = getStats(p);
		if(stats == null) {
			stats = new PlayerStats(p.getName());
		}
		
		if(stats.canMakeTicket(p)) {
			return true;
		}
		return false;
	}

	public void addPendingTicket(Ticket ticket) {
		pendingTickets.put(ticket.getCreator(), ticket);
	}
	
	/**
	 * Returns null when the player has no pending ticket.
	 */
	public Ticket removePendingTicket(Player p) {
		return pendingTickets.remove(p.getName());
	}

}
