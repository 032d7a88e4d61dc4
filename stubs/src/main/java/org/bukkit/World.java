// Stand-in for a game world: it has a name, and its weather calls only print what was asked.
package org.bukkit;

import java.io.PrintStream;

public class World {
	private final String name;
	private final PrintStream out;

	World(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	public String getName() { return name; }

	public void strikeLightningEffect(Location where) {
		out.println("[" + name + "] lightning effect at " + where);
	}

	public void setThunderDuration(int ticks) {
		out.println("[" + name + "] thunder duration " + ticks);
	}

	public void setThundering(boolean on) {
		out.println("[" + name + "] thundering " + on);
	}
}
