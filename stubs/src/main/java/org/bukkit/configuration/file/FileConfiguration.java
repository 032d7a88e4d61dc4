// Stand-in for Bukkit's FileConfiguration: a root section with defaults, saved as YAML through
// SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Saves this section as block-style UTF-8 YAML, creating parent folders first; with copyDefaults
 * on, default keys it lacks are added at any depth, but its own values always win.
 */
public class FileConfiguration extends ConfigurationSection {
	private boolean copyDefaults;

	public class Options {
		/** When set, save also writes the defaults' keys that this configuration lacks. */
		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public Options options() {
		return new Options();
	}

	public void setDefaults(ConfigurationSection defaults) {
		this.defaults = defaults;
	}

	@SuppressWarnings("unchecked")
	public void save(File file) throws IOException {
		Map<String, Object> tree = (Map<String, Object>) plain(this);
		if (copyDefaults && defaults != null) addMissing(tree, (Map<String, Object>) plain(defaults));
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(tree, out);
		}
	}

	@SuppressWarnings("unchecked")
	private static void addMissing(Map<String, Object> into, Map<String, Object> from) {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object mine = into.putIfAbsent(e.getKey(), e.getValue());
			if (mine instanceof Map && e.getValue() instanceof Map) addMissing((Map<String, Object>) mine, (Map<String, Object>) e.getValue());
		}
	}
}
