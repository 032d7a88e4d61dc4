// Stand-in for Bukkit's ConfigurationSerialization: the registered classes, rebuilt on load through
// their Map constructor.
package org.bukkit.configuration.serialization;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationSerialization {
	public static final String CLASS_KEY = "==";
	private static final Map<String, Class<? extends ConfigurationSerializable>> classes = new HashMap<String, Class<? extends ConfigurationSerializable>>();

	public static void registerClass(Class<? extends ConfigurationSerializable> type) {
		classes.put(type.getName(), type);
	}

	public static ConfigurationSerializable deserializeObject(Map<String, Object> map) {
		Class<? extends ConfigurationSerializable> type = classes.get(String.valueOf(map.get(CLASS_KEY)));
		if (type == null) {
			throw new IllegalArgumentException("class " + map.get(CLASS_KEY) + " is not registered for loading");
		}
		try {
			// Only a Map constructor is tried here; Bukkit also tries static deserialize or
			// valueOf methods that take a Map.
			return type.getConstructor(Map.class).newInstance(map);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot rebuild " + type.getName() + ": " + e, e);
		}
	}
}
