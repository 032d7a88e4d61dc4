/*
 * Static helpers used across the plugin: chat output that puts the configured prefix, with &
 * colour codes translated, before every message; duration formatting; random integers; online
 * player lookup; lightning effects; and permission checks that use either Bukkit's permission API
 * or PermissionsEx, chosen by efCraft.pex. Every message method goes through getPrefix, so
 * efCraft.prefix must be set before any message is sent.
 */
package me.evtalia.efCraftTickets;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Utils {

    public static boolean checkWorld(String world, List<String> worlds) {
        return worlds.contains(world);
    }
	/**
	 * Peels off hours, then minutes, then seconds, subtracting each from the remainder; hours are
	 * not capped at 24. For 3723004 ms the result reads 1 Hours 2 Mins 3 Secs 4 MS. A negative
	 * input gives negative parts, which canMakeTicket avoids by clamping to 0.
	 */
	public static String getTime(long millis)
    {
    	long hours = TimeUnit.MILLISECONDS.toHours(millis);
    	millis -= TimeUnit.HOURS.toMillis(hours);
    	       
    	long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
    	millis -= TimeUnit.MINUTES.toMillis(minutes);
    	
    	long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
    	millis -= TimeUnit.SECONDS.toMillis(seconds);
    	          
    	StringBuilder sb = new StringBuilder(64);
    	sb.append(ChatColor.GREEN);
    	sb.append(hours);
    	sb.append(" Hours ");
    	sb.append(ChatColor.RED);
    	sb.append(minutes);
    	sb.append(" Mins ");
    	sb.append(ChatColor.LIGHT_PURPLE);
    	sb.append(seconds);
    	sb.append(" Secs ");
    	sb.append(ChatColor.GOLD);
    	sb.append(millis);
    	sb.append(" MS");
    	          
    	return(sb.toString());
    }
    
    /**
     * Same as getTime with days taken first, so 90061001 ms reads 1 Days 1 Hours 1 Mins 1 Secs 1
     * MS.
     */
    public static String getAllTime(long millis)
    {
    	long days = TimeUnit.MILLISECONDS.toDays(millis);
    	millis -= TimeUnit.DAYS.toMillis(days);
    	       
    	long hours = TimeUnit.MILLISECONDS.toHours(millis);
    	millis -= TimeUnit.HOURS.toMillis(hours);
    	       
    	long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
    	millis -= TimeUnit.MINUTES.toMillis(minutes);
    	
    	long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
    	millis -= TimeUnit.SECONDS.toMillis(seconds);
    	          
    	StringBuilder sb = new StringBuilder(64);
    	sb.append(ChatColor.AQUA);
        sb.append(days);
        sb.append(" Days ");
    	sb.append(ChatColor.GREEN);
    	sb.append(hours);
    	sb.append(" Hours ");
    	sb.append(ChatColor.RED);
    	sb.append(minutes);
    	sb.append(" Mins ");
    	sb.append(ChatColor.LIGHT_PURPLE);
    	sb.append(seconds);
    	sb.append(" Secs ");
    	sb.append(ChatColor.GOLD);
    	sb.append(millis);
    	sb.append(" MS");
    	          
    	return(sb.toString());
    }
    
    /**
     * Returns a value from 0 to max - 1; a max of zero or below returns 0 instead of letting
     * nextInt throw.
     */
    public static int getRandomInt(int max)
	{
		if(max <= 0)
			return 0;
		Random random = new Random();
		return random.nextInt(max);
	}
    
    /**
     * Returns a value in [min, max), so (5, 8) gives 5, 6 or 7; equal bounds return min, and max
     * below min makes nextInt throw IllegalArgumentException.
     */
    public static int getRandomInt(int min, int max)
	{
		if(min == max)
			return min;
		Random random = new Random();
		return random.nextInt(max-min)+min;
	}
    
    /**
     * Only elements that are Worlds get the effect; any other object in the array is skipped.
     */
    public static void furyAllOver(Location where, Object[] worlds)
	{
		for(int i=0;i<worlds.length;i++)
		{
			if(worlds[i] instanceof World)
				doSoundAndFury(where, (World)worlds[i]);
		}
	}
    
    /**
     * Uses Bukkit's partial name matching and returns the full name only when exactly one player
     * matches; no match or several matches message the sender and return an empty string, which
     * callers must check for.
     */
    public static String getOnlinePlayer(CommandSender sender, String player, efCraft _plugin)
	{
		List<Player> players;
		players = _plugin.getServer().matchPlayer(player);
		if(players.size() == 1)
		{
			return players.get(0).getName();
		}
		else if(players.size() == 0)
		{
		    Utils.sendMessage(sender,player + " does not match anyone online");
		    return "";
		}
		else
		{
		    Utils.sendMessage(sender,player + " matches too many people online: ");
		    for(int i=0;i<players.size();i++)
		    	Utils.sendMessage(sender,"     " +players.get(i).getName());
		    return "";
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void doSoundAndFury(Location where, World whatWorld)
	{
		// Lightning here is a visual effect only; thunder is then given a 100-tick duration but
		// switched off.
		whatWorld.strikeLightningEffect(where);
		whatWorld.setThunderDuration(100);
		whatWorld.setThundering(false);
	}
	
    public static boolean checkPerms(Player player, String permission)
    {
    	// With PermissionsEx the check is scoped to the world the player is currently in.
    	if(!efCraft.pex)
    		return player.hasPermission(permission);
    	else
    	{
    		PermissionUser user = PermissionsEx.getUser(player);
    		return user.has(permission, player.getWorld().getName());
    	}
    }

    public static void sendMessage(CommandSender sender, String message)
    {
    	sender.sendMessage(Utils.getPrefix() + message);
    }
    
    public static void sendMessage(Player sender, String message)
    {
    	sender.sendMessage(Utils.getPrefix() + message);
    }

    public static void broadcastMessage(efCraft _plugin, String message)
    {
        _plugin.getServer().broadcastMessage(Utils.getPrefix() + message);
    }

    public static String getPrefix()
    {
        return Utils.processColours(efCraft.prefix);
    }

    public static String processColours(String str) 
    {
	    // Each & followed by a colour or format code becomes § plus that code, so "&aHi" becomes
	    // "§aHi"; uppercase codes are not matched.
	    return str.replaceAll("(&([a-fklmnor0-9]))", "\u00A7$2");
    }

}
