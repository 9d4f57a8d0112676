/*
 * Reads YAML values by dotted path from a file, falling back on the defaults shipped with the
 * plug-in. On save it writes the file's values, first merging in the defaults they lack when
 * copyDefaults(true) was set.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's YAML configuration, not the real API: the values of a file over the
 * defaults the plug-in jar ships, read by dotted paths such as settings.save-delay.
 */
public class FileConfiguration {
	private final Map<String, Object> values;
	private final Map<String, Object> defaults;
	private final Options options = new Options();

	public static class Options {
		private boolean copyDefaults;

		public Options copyDefaults(boolean value) {
			copyDefaults = value;
			return this;
		}
	}

	public FileConfiguration(File file, InputStream defaults) throws IOException {
		this.values = file.exists() ? load(new FileInputStream(file)) : new LinkedHashMap<String, Object>();
		this.defaults = defaults != null ? load(defaults) : new LinkedHashMap<String, Object>();
	}

	private static Map<String, Object> load(InputStream in) throws IOException {
		try (InputStream input = in) {
			Map<String, Object> map = new Yaml().load(input);
			return map != null ? map : new LinkedHashMap<String, Object>();
		}
	}

	public Options options() {
		return options;
	}

	public boolean getBoolean(String path) {
		Object value = get(path);
		return value instanceof Boolean && (Boolean) value;
	}

	public int getInt(String path) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object section, String path) {
		for (String key : path.split("\\.")) {
			if (!(section instanceof Map)) return null;
			section = ((Map<?, ?>) section).get(key);
		}
		return section;
	}

	/**
	 * Writes the values, with the defaults they lack once copyDefaults(true) was set.
	 */
	public void save(File file) throws IOException {
		if (options.copyDefaults) merge(values, defaults);
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(file)) {
			new Yaml(dumper).dump(values, writer);
		}
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> into, Map<String, Object> from) {
		for (Map.Entry<String, Object> entry : from.entrySet()) {
			Object value = into.get(entry.getKey());
			if (value == null) into.put(entry.getKey(), entry.getValue());
			else if (value instanceof Map && entry.getValue() instanceof Map)
				merge((Map<String, Object>) value, (Map<String, Object>) entry.getValue());
		}
	}
}
