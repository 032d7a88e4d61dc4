// Stand-in for Bukkit's PluginDescriptionFile: the name, version, main class and commands of a
// plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {
	private final String name, version, main;
	private final Set<String> commands = new HashSet<String>();

	public PluginDescriptionFile(InputStream pluginYml) {
		YamlConfiguration yml = YamlConfiguration.loadConfiguration(pluginYml);
		// A missing name or main gives null and a missing version gives empty here; Bukkit throws
		// InvalidDescriptionException instead.
		name = yml.getString("name", null);
		version = yml.getString("version", "");
		main = yml.getString("main", null);
		ConfigurationSection cs = yml.getConfigurationSection("commands");
		if (cs != null) commands.addAll(cs.getKeys(false));
	}

	public String getName() { return name; }
	public String getVersion() { return version; }
	public String getMain() { return main; }
	public Set<String> getCommands() { return commands; }
}
