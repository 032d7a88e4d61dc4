// Stand-in for the PermissionsEx plug-in: enabled by the stand-in server's --pex, it reads
// plugins/PermissionsEx/permissions.yml anew for each user asked for.
package ru.tehkode.permissions.bukkit;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;

public class PermissionsEx extends JavaPlugin {
	private static PermissionsEx instance;

	@Override
	public void onEnable() {
		instance = this;
	}

	public static PermissionUser getUser(Player player) {
		File file = new File(instance.getDataFolder(), "permissions.yml");
		return new PermissionUser(player.getName(), YamlConfiguration.loadConfiguration(file).getConfigurationSection("users"));
	}
}
