/*
 * When a player joins, collects every ticket of each type they may list, through permission or op
 * status. Ten server ticks later it tells them how many tickets there are and prints the first
 * one.
 */
package me.evtalia.efCraftTickets;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class efCraftEventListener implements Listener {

  private efCraft _plugin = null;
 
  efCraftEventListener(efCraft plugin){
    _plugin = plugin;
  }
    
    @EventHandler(priority = EventPriority.HIGHEST)
    public void playerJoin(PlayerJoinEvent event) {
      Player player = event.getPlayer();
      // The name is captured so the delayed task can look the player up again when it runs.
      final String pname = event.getPlayer().getName();
      final List<Ticket> allTickets = new ArrayList<Ticket>();
      // Ops get every type whatever their permissions; types with no list are skipped.
      for(String type : Ticket.ticketNames) {
    	  if(Utils.checkPerms(player, "efcraft.ticket.list." + type) || player.isOp()) {
    		  List<Ticket> tickets = _plugin.getTickets().get(type);
    		  if(tickets != null) {
    			  allTickets.addAll(tickets);
    		  }
    	  }
      }
      _plugin.getServer().getScheduler().scheduleSyncDelayedTask(_plugin, new Runnable() {
		
		@Override
		public void run() {
			if(allTickets.size() == 0) {
		    	  Utils.sendMessage(_plugin.getServer().getPlayer(pname), ChatColor.RED + "NO TICKETS OPEN! :D");
		      } else {
		    	  Utils.sendMessage(_plugin.getServer().getPlayer(pname), ChatColor.RED + "You have " + allTickets.size() + " tickets that can be done.");
		    	  // Only the first ticket is printed, in the order of Ticket.ticketNames and then
		    	  // the order each type list was filled.
		    	  Ticket t = allTickets.get(0);
		    	  if(t != null) t.printMessage(_plugin.getServer().getPlayer(pname));
		      }
		}
	}, 10L);
    }    
}
