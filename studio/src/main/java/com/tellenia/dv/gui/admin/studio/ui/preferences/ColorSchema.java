/*
 * Resolves the table viewer colors from "r,g,b" strings stored in preferences, falling back to
 * built-in defaults. Each of the six getters reads one key from the plugin's instance-scope
 * preference node. It passes the string and the key to getColorByColorString, which parses the
 * string and caches one Color per distinct string. The colors preference page uses the same static
 * method to show and reset colors.
 */
package com.tellenia.dv.gui.admin.studio.ui.preferences;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class ColorSchema {
	/**
	 * Keyed by the raw preference string, so keys that store the same "r,g,b" text share one Color
	 * instance.
	 */
	protected static final Map<String, Color> COLORS_CACHE = new HashMap<String, Color>();
	/**
	 * Holds the built-in color for each preference key; for a key not listed here,
	 * getColorByColorString's fallback returns null.
	 */
	public static final Map<String, Color> DEFAULT_COLORS = new HashMap<String, Color>();
	/**
	 * Created on the default display when the class loads.
	 */
	public static final Color LIGHT_BLUE = new Color(Display.getDefault(), 224, 238, 248);
	public static final Color LIGHT_BLUE_HL = new Color(Display.getDefault(), 240, 250, 255);
	public static final Color DARK_BLUE = new Color(Display.getDefault(), 20, 60, 100);
	public static final Color DARK_BLUE_HL = new Color(Display.getDefault(), 50, 110, 142);
	public static final Color LIGHT_GRAY = new Color(Display.getDefault(), 192, 192, 192);

	static {
		DEFAULT_COLORS.put("ui.tableview.color.bg", LIGHT_BLUE);
		DEFAULT_COLORS.put("ui.tableview.color.bghl", LIGHT_BLUE_HL);
		DEFAULT_COLORS.put("ui.tableview.color.fg", DARK_BLUE);
		DEFAULT_COLORS.put("ui.tableview.color.fghl", DARK_BLUE_HL);
		DEFAULT_COLORS.put("ui.tableview.color.border", LIGHT_GRAY);
		DEFAULT_COLORS.put("ui.tableview.color.borderhl", DARK_BLUE);
	}

	/**
	 * Declared after the static block, so the defaults are already filled when this constructor
	 * runs.
	 */
	public static ColorSchema INSTANCE = new ColorSchema();

	private IEclipsePreferences prefs;

	private ColorSchema() {
		prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
	}

	/**
	 * Reads the stored value on every call, so a saved change shows on the next call.
	 */
	public Color getForegorund() {
		String rgbString = prefs.get("ui.tableview.color.fg", null);
		return getColorByColorString(rgbString, "ui.tableview.color.fg");
	}

	public Color getForegorundHL() {
		String rgbString = prefs.get("ui.tableview.color.fghl", null);
		return getColorByColorString(rgbString, "ui.tableview.color.fghl");
	}

	public Color getBackground() {
		String rgbString = prefs.get("ui.tableview.color.bg", null);
		return getColorByColorString(rgbString, "ui.tableview.color.bg");
	}

	public Color getBackgroundHL() {
		String rgbString = prefs.get("ui.tableview.color.bghl", null);
		return getColorByColorString(rgbString, "ui.tableview.color.bghl");
	}

	public Color getBorder() {
		String rgbString = prefs.get("ui.tableview.color.border", null);
		return getColorByColorString(rgbString, "ui.tableview.color.border");
	}

	public Color getBorderHL() {
		String rgbString = prefs.get("ui.tableview.color.borderhl", null);
		return getColorByColorString(rgbString, "ui.tableview.color.borderhl");
	}

	/**
	 * Parses an "r,g,b" string into a cached color; falls back to the default
	 * color of the given key if the string is missing or invalid.
	 */
	public static Color getColorByColorString(String rgbString, String key) {
		// A null string, as passed by a reset, skips parsing and returns the default.
		if (rgbString != null) {
			if (COLORS_CACHE.containsKey(rgbString)) {
				return COLORS_CACHE.get(rgbString);
			}
			// Only the first three parts are read: "20,60,100,7" gives (20,60,100), while "20,60"
			// fails on split[2] and falls back to the default.
			String[] split = rgbString.split(",");
			// Any failure lands in the catch and yields the default for the key. This covers
			// non-numeric text, spaces such as "20, 60, 100", and a component outside 0 to 255,
			// which Color rejects.
			try {
				int r = Integer.valueOf(split[0]);
				int g = Integer.valueOf(split[1]);
				int b = Integer.valueOf(split[2]);
				Color color = new Color(Display.getCurrent(), r, g, b);
				COLORS_CACHE.put(rgbString, color);
				return color;
			} catch (Exception e) {
			}
		}
		return DEFAULT_COLORS.get(key);
	}

}
