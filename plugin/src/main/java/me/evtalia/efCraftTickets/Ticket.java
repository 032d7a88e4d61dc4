/*
 * Models one support ticket: its creator, type, description, numeric id, creation time, and two
 * optional locations (where it was made and a second paste location). A static list of ticket
 * names, set by initTicketNames, defines the valid types, and getTypes and isValidType read it, so
 * it must be initialised before either is called. Permission strings are built as
 * "efcraft.ticket.<action>.<type>". serialize flattens each Location into x, y, z and world-name
 * keys and the time into a string of epoch milliseconds; the map constructor rebuilds them,
 * falling back to a default for each missing key.
 */
package me.evtalia.efCraftTickets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;

public class Ticket implements ConfigurationSerializable {
	/**
	 * Shared by every ticket; null until initTicketNames runs.
	 */
	public static List<String> ticketNames;
	
	public static void initTicketNames(List<String> names)
	{
		ticketNames = names;
	}
	
	/**
	 * Shared, mutable default of 3.
	 */
	public static int maxTickets = 3;
	private String creator;
	private Location location;
	private String description;
	private String type;
	private int id;
	private Date timeStamp;
	private Location pasteLocation;
	
	public Ticket(String creator, Location location, String description, String type, int id, String command, String commandPlayer, Location pasteLocation,efCraft _plugin)
	{
		this.creator = creator;
		this.location =location;
		this.description = description;
		this.type = type;
		this.id = id;
		// Creation time is always the moment of construction; setTimeStamp or the map constructor
		// can replace it.
		this.timeStamp = new Date();
		this.pasteLocation = pasteLocation;
	}
	/**
	 * Joins the names with a space after each, so ["build", "mod"] gives "build mod " with a
	 * trailing space.
	 */
	public static String getTypes()
	{
		String ret = "";
		for(String t: ticketNames)
		{
			ret+= t + " ";
		}
		return ret;
	}
	/**
	 * Match is exact and case-sensitive; a null type never equals a listed name, so it yields
	 * false.
	 */
	public static boolean isValidType(String type)
	{
		boolean isValid = false;
		for(String t: ticketNames)
		{
			if(t.equals(type))
			{
				isValid = true;
				break;
			}
		}
		return isValid;
	}
	public void printMessage(CommandSender player)
	{
	    Utils.sendMessage(player,ChatColor.RED + "--" + this.type +" Ticket--");
	    Utils.sendMessage(player,ChatColor.AQUA + "Creator: " + this.creator);
	    Utils.sendMessage(player,ChatColor.AQUA + "Description: " + this.description);
	    // 24-hour clock, seconds included.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Utils.sendMessage(player,ChatColor.AQUA + "Created on: " + dateFormat.format(this.timeStamp));
	    Utils.sendMessage(player,ChatColor.YELLOW + "To teleport use the command: /ticket tp " + this.id);
	}
	public void teleport(Player player)
	{
		// Buycraft tickets are refused by a case-insensitive match before the location is checked.
		if(type.equalsIgnoreCase("buycraft"))
		{
		    Utils.sendMessage(player,ChatColor.RED + "You cannot teleport to a buycraft ticket.");
		    return;
		}
		if(this.location != null)
			player.teleport(location);
		else
		    Utils.sendMessage(player,ChatColor.RED + "ERROR: location is null!");
	}
	public void teleportPaste(Player player)
	{
		if(pasteLocation != null)
			player.teleport(pasteLocation);
		else
		    Utils.sendMessage(player,ChatColor.RED + "pasteLocation is null!");			
	}
	public String getClosePermission()
	{
		// For type "build" this yields "efcraft.ticket.close.build"; the other getters differ only
		// in the action word.
		return "efcraft.ticket.close." + this.type;
	}
	public String getViewPermission()
	{
		return "efcraft.ticket.view." + this.type;
	}
	public String getTPPermission()
	{
		return "efcraft.ticket.tp." + this.type;
	}
	public String getListPermission()
	{
		return "efcraft.ticket.list." + this.type;
	}
	/**
	 * Static so the permission can be checked for a type before any ticket of that type exists.
	 */
	public static String getNewPermission(String type)
	{
		return "efcraft.ticket.new." + type;
	}
	public String toString()
	{
		// For id 7 of type "build" this yields "[7] <creator>: build " in yellow, ending with a
		// space.
		return ChatColor.YELLOW + "[" + this.id + "] " + this.creator + ": " + type + " ";
	}
	public String getNewPermission()
	{
		return "efcraft.ticket.new." + this.type;
	}
	public String getCreator() {
		return creator;
	}
	public Location getLocation() {
		return location;
	}
	public String getDescription() {
		return description;
	}
	public String getType() {
		return type;
	}
	public int getId() {
		return id;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Date getTime()
	{
		return this.timeStamp;
	}
	public void setTimeStamp(Date time)
	{
		this.timeStamp = time;
	}
	
	public Ticket(Map<String, Object> map)
	{
		try
		{
			this.creator = map.get("creator").toString();
		}
		catch(NullPointerException ex)
		{
			this.creator = "";
		}
		try
		{
			this.description = map.get("description").toString();
		}
		catch(NullPointerException ex)
		{
			this.description = "";
		}
		try
		{
			// A missing id unboxes null, throws, and leaves -1.
			this.id = (int) map.get("id");
		}
		catch(NullPointerException ex)
		{
			this.id = -1;
		}
		try
		{
			// If any coordinate or the world key is missing, unboxing or toString throws and the
			// location stays null; Bukkit.getWorld returns null for a world name that is not
			// loaded, which gives a Location with no world.
			double x = (double) map.get("location.x");
			double y = (double) map.get("location.y");
			double z = (double) map.get("location.z");
			String w = map.get("location.world").toString();
			this.location = new Location(Bukkit.getWorld(w),x,y,z);
		}
		catch(NullPointerException ex)
		{
			this.location = null;
		}
		try
		{
			double x = (double) map.get("pasteLocation.x");
			double y = (double) map.get("pasteLocation.y");
			double z = (double) map.get("pasteLocation.z");
			String w = map.get("pasteLocation.world").toString();
			this.pasteLocation = new Location(Bukkit.getWorld(w),x,y,z);
		}
		catch(NullPointerException ex)
		{
			this.pasteLocation = null;
		}
		try
		{
			// Reads back the epoch-millisecond string written by serialize; a missing key stamps
			// the ticket with the current time.
			timeStamp = new Date(Long.parseLong(map.get("timeStamp").toString()));
		}
		catch(NullPointerException ex)
		{
			timeStamp = new Date();
		}
		try
		{
			this.type = map.get("type").toString();
		}
		catch(NullPointerException ex)
		{
			this.type = "";
		}
	}
	
	public static Ticket deserialize(Map<String,Object> map)
	{
		return new Ticket(map);
	}
	public Map<String, Object> serialize() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("creator", this.creator);
		map.put("description", this.description);
		map.put("id", this.id);
		// A null location writes no keys, which the map constructor reads back as null.
		if(this.location != null)
		{
			map.put("location.x", this.location.getX());
			map.put("location.y", this.location.getY());
			map.put("location.z", this.location.getZ());
			map.put("location.world", this.location.getWorld().getName());
		}
		
		if(this.pasteLocation != null)
		{
			map.put("pasteLocation.x", this.pasteLocation.getX());
			map.put("pasteLocation.y", this.pasteLocation.getY());
			map.put("pasteLocation.z", this.pasteLocation.getZ());
			map.put("pasteLocation.world", this.pasteLocation.getWorld().getName());
		}
		// Stored as a string and parsed with Long.parseLong on load.
		map.put("timeStamp", Long.toString(this.timeStamp.getTime()));
		map.put("type", this.type);
	    return map;
	}
	
}
