// Stand-in for Opal's org.mihalis.opal.utils.StringUtil (not served by any registry): the text of a
// stack trace.
package org.mihalis.opal.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

	/** The throwable's stack trace as printed; an empty text for null. */
	public static String stackStraceAsString(Throwable throwable) {
		if (throwable == null) {
			return "";
		}
		StringWriter text = new StringWriter();
		throwable.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
