/*
 * Loads the studio's build information once, at class initialisation, from the classpath resource
 * /app.properties into VERSIONS; an absent or unreadable resource leaves it empty. Both get and
 * getProperties treat a value starting with "${" as unavailable.
 */
package com.tellenia.dv.gui.admin.studio;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StudioVersion {
	public static final String RELEASE_VERSION = "release.version";
	public static final String STUDIO_REVISION = "studio.revision";
	public static final String BUILD_TIMESTAMP = "build.timestamp";

	public static final String NOT_AVAILABLE = "N/A";

	public static Properties VERSIONS = new StudioVersion().getStudioVersions();
	/**
	 * Maps display labels to property keys; the LinkedHashMap keeps the insertion order for
	 * listing.
	 */
	public static final Map<String,String> VERSION_PROPRTY_NAMES = new LinkedHashMap<>();

	static {
		VERSION_PROPRTY_NAMES.put("Studio version", RELEASE_VERSION);
		VERSION_PROPRTY_NAMES.put("Studio build", STUDIO_REVISION);
		VERSION_PROPRTY_NAMES.put("Studio build date", BUILD_TIMESTAMP);
	}

	public static String get(String key) {
		// Example: a missing key and a value such as "${build.timestamp}" both return "N/A".
		String property = VERSIONS.getProperty(key, NOT_AVAILABLE);
		if (property.startsWith("${")) {
			property = NOT_AVAILABLE;
		}
		return property;
	}

	public static Properties getProperties() {
		Properties properties = new Properties();

		// Keeps only String keys, and leaves out entries whose value starts with "${", so such a
		// key is absent here rather than "N/A".
		for (Map.Entry<Object, Object> p : VERSIONS.entrySet()) {
			String key = p.getKey() instanceof String ? (String) p.getKey() : null;
			if (key != null) {
				String val = p.getValue() instanceof String ? (String) p.getValue() : null;

				if (val.startsWith("${")) {
					val = null;
				}

				if (val != null) {
					properties.setProperty(key, val);
				}
			}
		}

		return properties;
	}

	private Properties getStudioVersions() {
		InputStream inputStream = this.getClass().getResourceAsStream("/app.properties");
		Properties p = new Properties();
		try {
			if (inputStream != null) {
				p.load(inputStream);
			}
		} catch (IOException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return p;
	}
}
