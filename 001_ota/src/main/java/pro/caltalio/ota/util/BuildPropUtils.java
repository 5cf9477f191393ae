package pro.caltalio.ota.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Reads the key=value lines of a build.prop. Comments (#) and blank lines are skipped, and the value
 * is everything after the first "=".
 */
public class BuildPropUtils {

	private final Map<String, String> props = new HashMap<>();

	public BuildPropUtils(String path) throws IOException {
		for (String line : FileUtils.readLines(new File(path), "UTF-8")) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0)
				continue;
			props.put(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
	}

	/**
	 * Returns the value of the key, or null if the file does not set it.
	 */
	public String readProp(String key) {
		return props.get(key);
	}

}
