// Stand-in for Bukkit's CommandSender: what it is sent is kept and printed as "NAME: text", without
// colour codes.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class CommandSender {
	private final String name;
	protected final PrintStream out;
	public final List<String> received = new ArrayList<String>();

	public CommandSender(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	public String getName() { return name; }

	public void sendMessage(String message) {
		String text = message.replaceAll("\u00A7.", "");
		received.add(text);
		out.println(name + ": " + text);
	}
}
