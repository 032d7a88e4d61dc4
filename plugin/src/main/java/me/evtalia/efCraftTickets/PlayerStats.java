/*
 * Holds one player's ticket counters (live, made, completed for others) and the time their ticket
 * timer was last started, and round-trips them through a Bukkit ConfigurationSerializable map. The
 * map constructor reads each key on its own and falls back to an empty name or zero when that key
 * is absent. serialize stores ticketTime as a string, which the map constructor parses back with
 * Long.parseLong, so the two must change together. canMakeTicket combines the timer (set by
 * initTimer, cleared by resetTicketTimer) with the live count to gate new tickets.
 */
package me.evtalia.efCraftTickets;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.entity.Player;

public class PlayerStats implements ConfigurationSerializable{
	/**
	 * Player name as saved; sendStats prints it twice.
	 */
	private String player;
	/**
	 * Compared against 5 in canMakeTicket, so six or more live tickets block new ones regardless
	 * of the timer.
	 */
	private int liveTickets;
	private int ticketsHelped;
	private int ticketsMade;
	/**
	 * Epoch milliseconds of the last initTimer call; 0 means no timer is running.
	 */
	private long ticketTime;
	
	public PlayerStats(String player)
	{
		this.player = player;
		this.liveTickets = 0;
		this.ticketsHelped = 0;
		this.ticketsMade = 0;
		this.ticketTime = 0L;
	}
	public PlayerStats(Map<String, Object> map)
	{
		try
		{
			// A missing key makes get return null, so toString throws the NullPointerException
			// caught below.
			this.setPlayer(map.get("player").toString());
		}
		catch(NullPointerException e)
		{
			this.player = "";
		}
		try
		{
			// The cast unboxes the map value, so a missing key throws NullPointerException and the
			// count falls back to 0.
			this.ticketsHelped = (int) map.get("ticketsHelped");
		}
		catch(NullPointerException ex)
		{
			this.ticketsHelped = 0;
		}
		try
		{
			this.liveTickets = (int) map.get("liveTickets");
		}
		catch(NullPointerException ex)
		{
			this.liveTickets = 0;
		}
		try
		{
			this.ticketsMade = (int) map.get("ticketsMade");
		}
		catch(NullPointerException ex)
		{
			this.ticketsMade = 0;
		}
		try
		{
			// A missing key leaves the timer at 0, which canMakeTicket treats as already expired.
			this.ticketTime = Long.parseLong(map.get("ticketTime").toString());
		}
		catch(NullPointerException ex)
		{
			this.ticketTime = 0L;
		}
	}
	
	public void resetLiveTickets()
	{
		this.liveTickets = 0;
	}
	
	public void decTicketsHelped()
	{
		this.ticketsHelped--;
	}
	
	public void incTicketsHelped()
	{
		this.ticketsHelped++;
	}

	public void decLiveTickets()
	{
		this.liveTickets--;
	}

	public void initTimer()
	{
		this.ticketTime = System.currentTimeMillis();
	}
	
	public void incLiveTickets()
	{
		this.liveTickets++;
	}
		
	public void decTicketsMade()
	{
		this.ticketsMade--;
	}
	
	public void incTicketsMade()
	{
		this.ticketsMade++;
	}
	
	public void sendStats(CommandSender sender)
	{
	    Utils.sendMessage(sender,"Player: " + ChatColor.RED + player);
	    Utils.sendMessage(sender,ChatColor.AQUA + "    live tickets: " + this.liveTickets);
	    Utils.sendMessage(sender,ChatColor.AQUA + "    tickets made: " + this.ticketsMade);
	    // The player's name is repeated inside the label of the completed count.
	    Utils.sendMessage(sender,ChatColor.AQUA + "    tickets " + player + " completed: " + this.ticketsHelped);
	}
	
	public void resetTicketTimer()
	{
		ticketTime = 0L;
	}
	
	/**
	 * Allowed once efCraft.ticketTimer ms have passed since ticketTime and liveTickets is at most
	 * 5. After resetTicketTimer, ticketTime 0 makes diff the whole epoch time, so the time test
	 * passes. The wait shown counts down from efCraft.ticketTimer, and is 0 once the timer has passed.
	 */
	public boolean canMakeTicket(Player p)
	{
		long curTime = System.currentTimeMillis();
		long diff = (curTime - this.ticketTime);
		if((diff >= efCraft.ticketTimer) && this.liveTickets <= 5)
		{
			return true;
		}
		else
		{
			Utils.sendMessage(p,Utils.getTime(Math.max(0L, efCraft.ticketTimer-diff))+ ChatColor.RED + " until you can make a ticket (or have someone complete your ticket).");
			return false;
		}
	}
	
	public String getPlayer() {
		return this.player;
	}
	public void setPlayer(String player)
	{
		this.player = player;
	}
	public Map<String, Object> serialize()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("player", this.player);
		map.put("ticketsMade", this.ticketsMade);
		map.put("ticketsHelped", this.ticketsHelped);
		map.put("liveTickets", this.liveTickets);
		// Kept as a string, not a long, to match the Long.parseLong read in the map constructor.
		map.put("ticketTime",Long.toString(this.ticketTime));
		return map;
	}
}
