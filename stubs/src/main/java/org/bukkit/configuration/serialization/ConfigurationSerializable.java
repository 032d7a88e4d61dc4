// Stand-in for Bukkit's ConfigurationSerializable: an object saved as the map serialize() gives.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
	Map<String, Object> serialize();
}
