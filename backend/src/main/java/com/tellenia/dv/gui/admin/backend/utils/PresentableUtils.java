/*
 * Builds display labels; for example, the name "orders" yields "[orders] - audit log".
 */
package com.tellenia.dv.gui.admin.backend.utils;

public final class PresentableUtils {

	private PresentableUtils() {
	}

	public static String getAuditLogPresentation(String name) {
		return new StringBuilder("[").append(name).append("]")
				.append(" - audit log").toString();
	}
}
