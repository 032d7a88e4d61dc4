// Stand-in for Bukkit's configuration sections: keys to values, where a dotted path such as
// "Tickets.count" walks through nested sections, and a missing value falls back to the defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

public class ConfigurationSection {
	protected final Map<String, Object> values = new LinkedHashMap<String, Object>();
	protected ConfigurationSection defaults;

	/**
	 * deep is ignored here, so only this section's own keys come back, while Bukkit with true also
	 * lists every nested path such as Tickets.count.
	 */
	public Set<String> getKeys(boolean deep) {
		return new LinkedHashSet<String>(values.keySet());
	}

	public Object get(String path) {
		int dot = path.indexOf('.');
		Object value = values.get(dot < 0 ? path : path.substring(0, dot));
		if (dot >= 0) {
			value = value instanceof ConfigurationSection ? ((ConfigurationSection) value).get(path.substring(dot + 1)) : null;
		}
		return value == null && defaults != null ? defaults.get(path) : value;
	}

	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			if (value == null) values.remove(path); else values.put(path, value);
			return;
		}
		Object child = values.get(path.substring(0, dot));
		if (!(child instanceof ConfigurationSection)) {
			if (value == null) return;
			child = createSection(path.substring(0, dot));
		}
		((ConfigurationSection) child).set(path.substring(dot + 1), value);
	}

	public ConfigurationSection createSection(String path) {
		ConfigurationSection section = new ConfigurationSection();
		set(path, section);
		return section;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}

	public String getString(String path, String def) {
		Object value = get(path);
		return value != null ? value.toString() : def;
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		if (get(path) instanceof List) {
			for (Object o : (List<?>) get(path)) list.add(String.valueOf(o));
		}
		return list;
	}

	/**
	 * A value as YAML holds it: sections as maps, and an object as its serialize() map beside its
	 * class name under "==".
	 */
	protected static Object plain(Object value) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (value instanceof ConfigurationSerializable) {
			map.put(ConfigurationSerialization.CLASS_KEY, value.getClass().getName());
			map.putAll(((ConfigurationSerializable) value).serialize());
		} else if (value instanceof ConfigurationSection) {
			for (Map.Entry<String, Object> e : ((ConfigurationSection) value).values.entrySet()) {
				map.put(e.getKey(), plain(e.getValue()));
			}
		} else {
			return value;
		}
		return map;
	}

	/**
	 * The reverse of plain: a map naming a class under "==" is rebuilt as that object, any other
	 * map becomes a section.
	 */
	protected static Object fromPlain(Object value) {
		if (!(value instanceof Map)) return value;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), e.getValue());
		if (map.containsKey(ConfigurationSerialization.CLASS_KEY)) return ConfigurationSerialization.deserializeObject(map);
		ConfigurationSection section = new ConfigurationSection();
		for (Map.Entry<String, Object> e : map.entrySet()) section.values.put(e.getKey(), fromPlain(e.getValue()));
		return section;
	}
}
