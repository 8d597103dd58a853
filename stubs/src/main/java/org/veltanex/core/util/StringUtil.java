/*
 * Stand-in for the server engine's org.veltanex.core.util.StringUtil, which no registry serves:
 * only the member the project calls.
 */
package org.veltanex.core.util;

public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True when the text is not empty and holds only the digits 0-9; null gives false.
	 */
	public static boolean isDigits(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) < '0' || str.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
