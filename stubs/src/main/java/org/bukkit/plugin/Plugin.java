// Stand-in for Bukkit's Plugin: what the plugin manager holds; JavaPlugin does the work.
package org.bukkit.plugin;

public abstract class Plugin {
	public abstract PluginDescriptionFile getDescription();
}
