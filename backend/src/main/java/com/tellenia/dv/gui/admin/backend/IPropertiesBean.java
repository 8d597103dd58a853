package com.tellenia.dv.gui.admin.backend;

import java.util.Map;

/**
 * Anything that exposes its settings as a string map.
 */
public interface IPropertiesBean {
	Map<String, String> getProperties();
}
