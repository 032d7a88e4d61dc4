/*
 * Routes the /ticket command's subcommands to handlers that check permissions and arguments, then
 * read or change the open tickets, pending tickets and per-player stats held by the efCraft
 * plugin. Each handler lets a sender through if it has the handler's permission node, is op, or is
 * not a player; actions on a ticket or type add a second check against a permission taken from
 * that ticket or type. A player ticket takes two calls in order: "new" stores a pending ticket,
 * and "confirm" moves it into the live tickets and updates the creator's stats. "close" removes it
 * and adjusts the creator's and the closer's stats. Ticket lists and help are paged eight lines
 * per page by one shared printer.
 */
package me.evtalia.efCraftTickets;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every path returns true, so Bukkit never falls back to printing the command's usage text from
 * the plugin description.
 */
public class efCraftTicketCommandExecutor implements CommandExecutor {
	
    /**
     * Shared by every handler to reach tickets, pending tickets, stats, config loading and the
     * server.
     */
    private efCraft _plugin;
    
    public efCraftTicketCommandExecutor(efCraft plugin)
    {
        _plugin = plugin;
        
    }
    
    /**
     * Matching of subcommands ignores case, and an empty or unknown subcommand shows help.
     * Handlers receive the full args array with the subcommand still at index 0, so each reads its
     * own arguments from index 1.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        // Player stays null for the console and other non-player senders; the handlers treat a
        // null player as allowed past their permission checks, but it cannot teleport, confirm or
        // make a player's ticket.
        Player player = null;
        if( sender instanceof Player){player = (Player) sender;}
        
        // A command with any other name falls through to the final return without any output.
        if(command.getName().equalsIgnoreCase("ticket")){
            
        	// NO SUBCOMMAND GIVEN. SHOW HELP
            if (args.length == 0) {	return runHelpCommand(sender, player, args);}
            
            if(args[0].equalsIgnoreCase("help")){return runHelpCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("close")){return runCloseCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("reload")){ return runReloadCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("list")){return runListCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("view")){return runViewCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("tp")){return runTPCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("next")){return runNextCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("new")){return runNewCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("confirm")){return runConfirmCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("types")){return runTypesCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("stats")){return runStatsCommand(sender, player, args); }
            else if(args[0].equalsIgnoreCase("resetlivetickets")){return runResetLiveTicketsCommand(sender, player, args); }
            else{ return runHelpCommand(sender, player, args);}
        }
        return true;
    }

	/*
	 * Reload command
	 * reloads the config file
	 */
	private boolean runReloadCommand(CommandSender sender, Player player, String[] args) {
		// A sender that fails this check gets no reply at all. The success message is sent before
		// loadConfigFile runs, so it does not depend on how loading goes.
		if (player == null || Utils.checkPerms(player, "efcraft.ticket.reload") || player.isOp()) {
			Utils.sendMessage(sender, ChatColor.GREEN+"efCraftTickets config file reloaded.");
			_plugin.loadConfigFile();
		}
		return true;
	}
	
	/*
	 * Stats Command
	 * Sends stats of a user to that user (or target user)
	 */
	private boolean runStatsCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.stats") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		// An empty name from getOnlinePlayer means no match, and this handler then returns without
		// adding a message of its own.
		String pname = "";
		// With no name given, the sender's own name is used, so the console is looked up under its
		// sender name.
		if (args.length == 1) {
			pname =  sender.getName();
		} else if (args.length == 2) {
			pname = Utils.getOnlinePlayer(sender, args[1], _plugin);
			if (pname.equals("")) {return true;}
		} else {
			Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage:");
			Utils.sendMessage(sender, ChatColor.RED+"/ef snow [player]");
			return true;
		}
		// A null result means the named player has no stats record yet.
		PlayerStats ps = _plugin.getStats(pname);
		if (ps != null) {
			ps.sendStats(sender);
		} else {
			Utils.sendMessage(sender, ChatColor.RED+pname+" has no stats!");
		}
		return true;
	}
	
	/*
	 * Types Command 
	 * Sends the ticket types to player
	 */
	private boolean runTypesCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "ticket.types") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		Utils.sendMessage(sender, ChatColor.RED + "Ticket types: " + ChatColor.AQUA + Ticket.ticketNames);
		return true;
	}

	/*
	 * Reset Live Tickets command
	 * Resets live tickets to zero for user
	 */
	private boolean runResetLiveTicketsCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.resetLiveTicket") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		// Only exactly one name argument does anything; any other count returns silently. The name
		// is used as typed, with no online lookup, so stats of players who are not online can be
		// reset too.
		if (args.length == 2) {
			String pname = args[1];
			
			PlayerStats stats = _plugin.getStats(pname);
			if (stats == null) {
				Utils.sendMessage(sender, ChatColor.RED + pname + " does not have stats");
				return true;
			}
			// The changed record is passed back through updateStats so the plugin's copy holds the
			// reset count.
			stats.resetLiveTickets();
			_plugin.updateStats(stats);
			Utils.sendMessage(sender, ChatColor.YELLOW + "Reset "+pname+" complete.");
		}
		return true;
	}

	/*
	 * Confirm command
	 * Confirms ticket created for player.
	 */
	private boolean runConfirmCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.confirm") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		
		// The lookup is skipped for the console, so it always gets the "no pending tickets" reply.
		// removePendingTicket takes the ticket out, so a second confirm finds nothing to confirm.
		Ticket t = player == null ? null : _plugin.removePendingTicket(player);
		if (t != null) {
			// A first-time creator gets a fresh record. Live and made counts each rise by one and
			// the timer starts before the record is written back. Only then is the ticket stored
			// and announced to the server.
			PlayerStats stats = _plugin.getStats(player);
			if (stats == null) {
				stats = new PlayerStats(player.getName());
			}
			stats.incLiveTickets();
			stats.incTicketsMade();
			stats.initTimer();
			stats.sendStats(sender);
			_plugin.updateStats(stats);
			
			_plugin.storeTicket(t);
			Utils.sendMessage(sender, ChatColor.YELLOW + "Added new ticket: ");
			Utils.broadcastMessage(_plugin, ChatColor.RED + "New ticket: " + t.toString());
		} else {
			Utils.sendMessage(sender, ChatColor.RED + "You have no pending tickets to confirm.");
		}
		return true;
	}

	/*
	 * New command
	 * Creates a new ticket for player. if user input, does NOT confirm input
	 * but can create ticket for non user. (ie server buycraft requests)
	 */
	private boolean runNewCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.new") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		// Needs the subcommand, a type and at least one description word; for example, "/ticket
		// new bug door" has length 3 and passes.
		if (args.length > 2) {
			String type = args[1]; // type of ticket being created
			
			// The second permission node depends on the requested type; non-player senders skip
			// it.
			if (player != null && !(Utils.checkPerms(player, Ticket.getNewPermission(type)) || player.isOp())) {
				Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for making type: "+args[1]);
				return true;
			}
			
			// This is tested before isValidType, so "buycraft" is accepted whether or not it is a
			// listed type. Only non-players may use it. The ticket has creator "BuyCraft" and no
			// location, is stored live at once without the pending/confirm step, and changes no
			// stats.
			if (type.equalsIgnoreCase("buycraft")) {
				if (player != null) {
					Utils.sendMessage(sender, ChatColor.RED + "Players cannot make this ticket.");
					return true;
				}
				String descr = "";
				// The id is the plugin's ticket count, read before this ticket is stored.
				int id = _plugin.getTicketCount();
				// Each word from index 2 on is appended with a trailing space; for example, args
				// {"new","bug","door","broken"} gives "door broken ".
				for (int i = 2; i < args.length; i++) {
					descr += args[i] + " ";
				}
				Ticket newTicket = new Ticket("BuyCraft", null, descr, type, id, null, null, null, _plugin);
				_plugin.storeTicket(newTicket);
				Utils.sendMessage(sender, ChatColor.YELLOW + "Added new ticket: ");
				Utils.broadcastMessage(_plugin, ChatColor.RED + "New ticket: " + newTicket.toString());
				return true;
			}
			
			if (Ticket.isValidType(type)) { // Checks if proper ticket type
				if (player == null) {
					Utils.sendMessage(sender, ChatColor.RED + "Only players can make this ticket.");
					return true;
				}
				String descr = "";
				int id = _plugin.getTicketCount();
				for (int i = 2; i < args.length; i++) {
					descr += args[i] + " ";
				}
				
				// The per-player limit is checked when the pending ticket is made, not again at
				// confirm.
				if(!_plugin.canCreateTicket(player)){
					Utils.sendMessage(sender, ChatColor.RED + "You cannot create more than " + _plugin.getMaxTicketPerPlayer() + " tickets. Ask an admin for help!");
					return true;
				}
				
				// The player's current location is saved with the ticket, which is why the player
				// is told below to stand where the ticket is relevant.
				Ticket newTicket = new Ticket(player.getName(), player.getLocation(), descr, type, id, null, null, null, _plugin);
				
				// Nothing becomes a live ticket or touches stats until the same player runs
				// /ticket confirm.
				_plugin.addPendingTicket(newTicket);
				
				Utils.sendMessage(sender, ChatColor.DARK_PURPLE+"Ticket preview:");
				newTicket.printMessage(sender);
				Utils.sendMessage(sender, ChatColor.GREEN + "Make sure to stand where your ticket is relevant.");
				Utils.sendMessage(sender, ChatColor.YELLOW + "Use /ticket confirm   to confirm and create ticket");
			} else {
				Utils.sendMessage(sender, ChatColor.RED+"Invalid server type: "+type+" valid types: "+Ticket.getTypes());
				return true;
			}
		} else {
			Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage: /ticket new <type> <description>");
			return true;
		}
		return true;
	}

	/*
	 * Close command
	 * closes a given ticket
	 */
	private boolean runCloseCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.close") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		if (args.length == 2) {	
			int number = 0;
			try {
				number = Integer.parseInt(args[1]);
			} catch (NumberFormatException ex) {
				Utils.sendMessage(sender, ChatColor.RED + args[1] + " is not a valid number.");
				return true;
			}
			
			// The number is looked up among the unique tickets, and a null result is reported as
			// not found.
			Ticket ticket = _plugin.getUniqueTickets().get(number);
			if (ticket == null) {
				Utils.sendMessage(sender, ChatColor.RED + "Could not find ticket " + args[1]);
				return true;
			}
			
			// The creator may always close their own ticket, compared by exact name. Anyone else
			// needs the ticket's close permission or op, and non-player senders always pass.
			if (!sender.getName().equals(ticket.getCreator()) && !(player == null || Utils.checkPerms(player, ticket.getClosePermission()) || player.isOp())) {
				Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions to close ticket of type: " + ticket.getType());
				return true;
			}
			// The creator is told only if a player by that name is currently online.
			Player owner = _plugin.getServer().getPlayer(ticket.getCreator());
			if (owner != null && owner.isOnline()) {
				Utils.sendMessage(owner, ChatColor.RED + sender.getName() + " is closing your ticket.");
			}
			_plugin.removeTicket(ticket);
			Utils.sendMessage(sender, ChatColor.RED+"Closing ticket: " + ticket.toString());
			// The closer's record is fetched up front and is used only when the closer is not the
			// creator.
			PlayerStats userStats = _plugin.getStats(sender.getName());
			
			// BuyCraft tickets never raised anyone's live count at creation, so they are skipped
			// here. For other types, the creator's live count drops by one and their ticket timer
			// resets, undoing what confirm set up.
			if (!ticket.getType().equalsIgnoreCase("buycraft")) {
				PlayerStats ownerStats = _plugin.getStats(ticket.getCreator());
				ownerStats.decLiveTickets();
				ownerStats.resetTicketTimer();
				_plugin.updateStats(ownerStats);
			}
			
			// Closing someone else's ticket counts as a ticket helped for the closer; closing your
			// own does not. A closer with no record gets a new one under their sender name.
			if (!sender.getName().equals(ticket.getCreator())) {
				if (userStats == null) {
					userStats = new PlayerStats(sender.getName());
				}
				userStats.incTicketsHelped();
				_plugin.updateStats(userStats);
			}
			
		} else {
			Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage: /ticket close #");
			return true;
		}
		return true;
	}

	/*
	 * view command
	 * allows a user to view a given ticket
	 * assuming they have proper permissions
	 */
	private boolean runViewCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.view") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		if (args.length == 2) {
			int number = 0;
			try {
				number = Integer.parseInt(args[1]);
			} catch (NumberFormatException ex) {
				Utils.sendMessage(sender, ChatColor.RED + args[1] + " is not a valid number.");
				return true;
			}
			Ticket ticket = _plugin.getUniqueTickets().get(number);
			if (ticket == null) {
				Utils.sendMessage(sender, ChatColor.RED + "Could not find tickets for " + number);
				return true;
			}
			
			// The second check uses the ticket's own view permission; non-player senders pass it.
			if (!(player == null || Utils.checkPerms(player, ticket.getViewPermission()) || player.isOp())) {
				Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions to view ticket of type: " + ticket.getType());
				return true;
			}
			ticket.printMessage(sender);
		} else {
			Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage: /ticket view #");
			return true;
		}
		return true;
		
	}

	/*
	 * TP command
	 * allows a user to teleport to a given ticket
	 * assuming the have proper permissions
	 */
	private boolean runTPCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.tp") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		if (args.length == 2) {
			int number = 0;
			try {
				number = Integer.parseInt(args[1]);
			} catch (NumberFormatException ex) {
				Utils.sendMessage(sender, ChatColor.RED + args[1] + " is not a valid number.");
				return true;
			}
			Ticket ticket = _plugin.getUniqueTickets().get(number);
			if (ticket == null) {
				Utils.sendMessage(sender, ChatColor.RED + "Could not find ticket: " + number);
				return true;
			}
			
			// Unlike the other handlers, a non-player sender fails here, since only a Player can
			// be passed to teleport.
			if (player == null || !(Utils.checkPerms(player, ticket.getTPPermission()) || player.isOp())) {
				Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions to view ticket of type: " + ticket.getType());
				return true;
			}
			
			Player owner = _plugin.getServer().getPlayer(ticket.getCreator());
			if (owner != null && owner.isOnline()) {
				Utils.sendMessage(owner, ChatColor.RED + sender.getName() + " is teleporting to your ticket.");
			}
			Utils.sendMessage(sender, ChatColor.RED + "Teleporting to ticket: ");
			ticket.printMessage(sender);
			// The owner notice and ticket details are sent before the teleport is made.
			ticket.teleport(player);
			
		} else {
			Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage: /ticket view #");
			return true;
		}
		return true;
	}

	/*
	 * Next command
	 * shows the first ticket available to a player
	 * assuming proper permissions
	 */
	private boolean runNextCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.next") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		// Tickets are gathered in ticketNames order, skipping "server" and any type without its
		// list permission. The first ticket of the first permitted type that has any is shown.
		List<Ticket> allTickets = new ArrayList<Ticket>();
		for (String t : Ticket.ticketNames) {
			if (t.equals("server")) {continue;}
			// The per-type node is "efcraft.ticket.list." plus the type name; ops and non-player
			// senders see every type.
			if(!(player == null || Utils.checkPerms(player, "efcraft.ticket.list."+t) || player.isOp())) continue;
			List<Ticket> tickets = getTickets(t);
			if (tickets != null) {
				allTickets.addAll(tickets);
			}
		}
		
		if (allTickets.size() ==  0) {
			Utils.sendMessage(sender, ChatColor.RED + "NO TICKETS OPEN! :D");
		} else {
			Ticket t = allTickets.get(0);
			if (t != null) {
				t.printMessage(sender);
			}
		}
		return true;
	}

	/*
	 * List command
	 * Displays a list of all tickets, assuming user has proper permissions
	 */
	private boolean runListCommand(CommandSender sender, Player player, String[] args) {
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.list") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
		// The page defaults to 1 with no argument; a range check happens only in printArray, after
		// the tickets are gathered.
		int page = 1;
		if (args.length == 2) {
			try {
				page = Integer.parseInt(args[1]);
			} catch (NumberFormatException ex) {
				Utils.sendMessage(sender, ChatColor.RED + args[1] + " is not a valid number.");
				return true;
			}
		}
		// list tickets
		List<Ticket> allTickets = new ArrayList<Ticket>();
		// The tickets are gathered the same way as in the next command, so the first ticket on
		// page 1 here is the one next shows.
		for (String t : Ticket.ticketNames) {
			if (t.equals("server")) {continue;}
			if(!(player == null || Utils.checkPerms(player, "efcraft.ticket.list."+t) || player.isOp())) continue;
			List<Ticket> tickets = getTickets(t);
			if (tickets != null) {
				allTickets.addAll(tickets);
			}
		}
		
		Utils.sendMessage(sender, ChatColor.YELLOW + "Tickets:");
		if (allTickets.size() ==  0) {
			Utils.sendMessage(sender, ChatColor.RED + "NO TICKETS OPEN! :D");
		} else {
			printArray(allTickets.toArray(), page, sender);
		}
		return true;
	}

	/*
	 * Help command
	 * Prints the ticket commands,
	 * assuming proper permissions.
	 */
	private boolean runHelpCommand(CommandSender sender, Player player, String[] args) {
		// The help lines are built before the permission check and are printed through the same
		// eight-per-page printer as ticket lists.
		String[] helpList = {"/ticket new <type> <description>" + " -- creates new ticket of type [user /ticket types for list of types].",
				"/ticket confirm" + " -- Confirms ticket request",
				"/ticket types" + " -- Shows all types of tickets",
                "/ticket help [#]" + " -- shows this help.",
                "/ticket close #" + "  -- Closes ticket.",
                "/ticket view #" + "   -- Closes ticket.",
                "/ticket list [#]" + " -- Lists tickets.",
                "/ticket next" + "     -- Gets next Ticket",
                "/ticket tp #" + "     -- Teleports to ticket location.",
                "/ticket stats [player]" + " -- Displays ticket stats of player",
                "/ticket reload" + " -- Reloads ticket config file"};
		if (player != null && !Utils.checkPerms(player, "efcraft.ticket.help") && !player.isOp()) {
			Utils.sendMessage(sender, ChatColor.RED+"Insufficient permissions for this command");
			return true;
		}
        
        // With no page argument, page 1 is shown.
        if (args.length  == 1 || args.length == 0) {
            {
            	Utils.sendMessage(sender, ChatColor.RED+"Ticket User Commands:");
                printArray(helpList, 1, sender);
                return true;
            }
        }
        // Only args[1] is read as the page; any further arguments are ignored, and a non-number
        // gives the usage message.
        if (args.length > 1) {
        	try {
        		int page = Integer.parseInt(args[1]);
        		Utils.sendMessage(sender, ChatColor.RED+"Ticket User Commands:");
        		printArray(helpList, page, sender);
        		return true;
        	}
	        catch (NumberFormatException ex) {
	        	Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage:");
	            Utils.sendMessage(sender, ChatColor.RED+"/ticket help [#]");
	            return true;
	        }
        }
        Utils.sendMessage(sender, ChatColor.RED+"Incorrect Usage:");
        Utils.sendMessage(sender, ChatColor.RED+"/ticket help [#]");
		return true;
	}
	
	 /**
	  * Pages hold eight entries each, and there is always at least one page. For example, 17
	  * entries give ceil(17/8) = 3 pages, and page 3 shows only index 16. A page below 1 or above
	  * the count only gets the page-count message.
	  */
	 private void printArray(Object[] array, int page, CommandSender sender) {
	        int lines = 8;
	        int pages;
	        if(array.length < lines){
	            pages = 1;
	        } else {
	            pages = (int) Math.ceil(((double)array.length)/lines);
	        }

	        if(page < 1 || page > pages){
	        	Utils.sendMessage(sender, ChatColor.YELLOW + " There are only "+pages+" pages available.");
	        	return;
	        }

	        Utils.sendMessage(sender, ChatColor.LIGHT_PURPLE+"Displaying page "+ChatColor.GOLD+page+ChatColor.LIGHT_PURPLE+" out of "+ChatColor.GOLD+pages);
	        // Page p covers indices 8*(p-1) up to 8*p-1; the loop returns early once it passes the
	        // last entry.
	        for(int i = lines*(page-1); i < page*lines; i++){
	            if(i >= array.length){return;}
	            Utils.sendMessage(sender,ChatColor.GREEN+array[i].toString());
	        }
	    }

	/*
	 * Open tickets stored for the given type
	 */
	private List<Ticket> getTickets(String type) {
		// The plugin's tickets are keyed by type name; a type with no entry yields null, which
		// both callers skip.
		return _plugin.getTickets().get(type);
	}
}
