// Stand-in for Bukkit's YamlConfiguration: loads YAML through SnakeYAML; a file that is missing or
// cannot be loaded gives an empty configuration, and the failure is reported. A stream is read to
// its end and closed.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

	public static YamlConfiguration loadConfiguration(File file) {
		if (!file.exists()) return new YamlConfiguration();
		try (InputStream in = new FileInputStream(file)) {
			return load(in, file.getPath());
		} catch (IOException e) {
			System.err.println("Cannot load " + file + ": " + e);
			return new YamlConfiguration();
		}
	}

	public static YamlConfiguration loadConfiguration(InputStream in) {
		return load(in, "a stream");
	}

	private static YamlConfiguration load(InputStream in, String name) {
		YamlConfiguration config = new YamlConfiguration();
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			Object tree = new Yaml().load(reader);
			if (tree instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) config.values.put(String.valueOf(e.getKey()), fromPlain(e.getValue()));
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("Cannot load " + name + ": " + e.getMessage());
			return new YamlConfiguration();
		}
		return config;
	}
}
