// Stand-in for PermissionsEx's PermissionUser: answers from the "users" of permissions.yml, where
// users.NAME.permissions holds a player's nodes in every world and
// users.NAME.worlds.WORLD.permissions those of one world; names are compared ignoring case.
package ru.tehkode.permissions;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

public class PermissionUser {
	private final String name;
	private final ConfigurationSection users;

	public PermissionUser(String name, ConfigurationSection users) {
		this.name = name;
		this.users = users;
	}

	public boolean has(String node, String world) {
		if (users == null) return false;
		for (String user : users.getKeys(false)) {
			if (user.equalsIgnoreCase(name)) {
				return contains(users.getStringList(user + ".permissions"), node)
						|| contains(users.getStringList(user + ".worlds." + world + ".permissions"), node);
			}
		}
		return false;
	}

	private static boolean contains(List<String> nodes, String node) {
		for (String n : nodes) {
			if (n.equalsIgnoreCase(node)) return true;
		}
		return false;
	}
}
