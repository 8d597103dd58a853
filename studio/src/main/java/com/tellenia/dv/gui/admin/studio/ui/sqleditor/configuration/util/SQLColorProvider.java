/*
 * Maps each token kind to an SWT Color for the light or the dark theme. The enum carries both RGB
 * values, and getColor picks one by the theme flag. It builds the Color on its first request and
 * keeps it in that theme's map, so later calls return the same instance. The method is
 * synchronized because both maps are plain EnumMaps that every caller shares.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the SQL editor's token kinds, one set for the light theme and one for the dark theme.
 * The colours are made once and shared by every editor.
 */
public class SQLColorProvider {

	public enum TokenColor {
		SINGLE_LINE_COMMENT(new RGB(63, 127, 95), new RGB(106, 153, 85)),
		MULTI_LINE_COMMENT(new RGB(63, 127, 95), new RGB(106, 153, 85)),
		KEYWORD(new RGB(127, 0, 85), new RGB(204, 120, 190)),
		FUNCTIONS(new RGB(0, 0, 192), new RGB(220, 220, 170)),
		INFIX_FUNCTIONS(new RGB(128, 64, 0), new RGB(215, 186, 125)),
		CONSTANTS(new RGB(0, 128, 128), new RGB(86, 182, 194)),
		PARENTHESIS(new RGB(96, 96, 96), new RGB(200, 200, 200)),
		SQUARE_BRACKET(new RGB(96, 96, 96), new RGB(200, 200, 200)),
		CURLY_BRACE(new RGB(96, 96, 96), new RGB(200, 200, 200)),
		NUMBER(new RGB(164, 0, 0), new RGB(181, 206, 168)),
		TYPE(new RGB(0, 96, 160), new RGB(78, 201, 176)),
		STRING(new RGB(42, 0, 255), new RGB(206, 145, 120)),
		DEFAULT(new RGB(0, 0, 0), new RGB(220, 220, 220));

		private final RGB light;
		private final RGB dark;

		TokenColor(RGB light, RGB dark) {
			this.light = light;
			this.dark = dark;
		}
	}

	private static final Map<TokenColor, Color> LIGHT_COLORS = new EnumMap<TokenColor, Color>(TokenColor.class);
	private static final Map<TokenColor, Color> DARK_COLORS = new EnumMap<TokenColor, Color>(TokenColor.class);

	/**
	 * Example: getColor(KEYWORD, true) builds a Color of (204, 120, 190) once, and every later
	 * dark-theme request for KEYWORD returns that same object; the light map is never touched by
	 * that call.
	 */
	public static synchronized Color getColor(TokenColor tokenColor, boolean isDarkTheme) {
		Map<TokenColor, Color> colors = isDarkTheme ? DARK_COLORS : LIGHT_COLORS;
		return colors.computeIfAbsent(tokenColor, t -> new Color(isDarkTheme ? t.dark : t.light));
	}
}
