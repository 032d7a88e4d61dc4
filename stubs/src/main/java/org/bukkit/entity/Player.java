// Stand-in for Bukkit's Player: a name, op, the nodes granted to it, and where it stands.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final Set<String> nodes = new HashSet<String>();
	private final boolean op;
	private Location location;
	private boolean online = true;

	public Player(String name, boolean op, Location location, PrintStream out) {
		super(name, out);
		this.op = op;
		this.location = location;
	}

	/**
	 * Only nodes added through grant count here; in Bukkit an op also has every node that is
	 * unregistered or defaults to op.
	 */
	public boolean hasPermission(String node) { return nodes.contains(node.toLowerCase()); }
	public void grant(String node) { nodes.add(node.toLowerCase()); }
	public boolean isOp() { return op; }
	public Location getLocation() { return location; }
	public World getWorld() { return location.getWorld(); }
	public boolean isOnline() { return online; }
	public void setOnline(boolean online) { this.online = online; }

	public boolean teleport(Location to) {
		location = to;
		out.println("[server] " + getName() + " is now at " + to);
		return true;
	}
}
