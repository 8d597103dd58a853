/*
 * Turns a throwable into the title, description and optional hint of an error dialog. parse first
 * looks for a preset entry whose key appears in the upper-cased message and returns that shared
 * instance, which ignores the default title. Otherwise it builds a new instance from the message
 * split at "Hint:". For exception classes whose name starts with org.veltanex, the message first
 * loses any leading remote or class-name prefix and every VELTANEX code.
 */
package com.tellenia.dv.gui.admin.studio.ui.error;

import com.tellenia.dv.gui.admin.backend.TypeUtils;
import com.google.common.base.Splitter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple internal class to hold Exception content information
 *
 */
public class ExceptionContent {

    private static final String VELTANEX_CODE_PATTERN = "VELTANEX\\d+";
    private static final String JAVA_FQN_PATTERN = "(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)*\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
    private static final String START_WITH_REMOTE_FQN_PATTERN = "(?s)(((TEIID\\d+)|(\\w+))\\s.*)?Remote\\s(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)*\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*:.*"; //when message starts with "Remote veltanex.java.FQN:"
    private static final String START_WITH_FQN_PATTERN = "(?s)(\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*\\.)*\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*:.*"; //when message starts with "veltanex.java.FQN:"

	/**
	 * add stores keys upper-cased, so matching them against the upper-cased message ignores case.
	 */
	private static Map<String, ExceptionContent> MAP = new HashMap<String, ExceptionContent>();

	static {
		add("VELTANEX30160", "Query has been killed", "Execution has been force stopped (killed).");
	}

    public static ExceptionContent parse(Throwable e, String defaultTitle) {
        ExceptionContent content = findCustomMapping(e);
        if (content == null) {
            content = new ExceptionContent(e, defaultTitle);
        }
        return content;
    }

	private static ExceptionContent findCustomMapping(Throwable e) {
		// A null message becomes empty, so the contains checks below never run on null.
		final String message = e.getMessage() == null ? "" : e.getMessage().toUpperCase();
		// When several keys occur in the message, the first one met in HashMap iteration order
		// wins, and that order is not fixed.
		for (Map.Entry<String, ExceptionContent> entry : MAP.entrySet()) {
			if (message.contains(entry.getKey())) {
				return entry.getValue();
			}
		}
		return null;
	}

	private static void add(String key, String title, String description) {
		MAP.put(key.toUpperCase(), new ExceptionContent(title, description));
	}

	private static void add(String key, String title, String description, String hint) {
		MAP.put(key.toUpperCase(), new ExceptionContent(title, description, hint));
	}

	private final String title;
	private final String description;
	private final String hint;

    private ExceptionContent(Throwable e, String title) {
        this.title = title;
        final String readableMessage = extractReadableMessage(e);
        // The description is the text before the first "Hint:" and the hint is the text between
        // the first and second, untrimmed; any further pieces are dropped. A message without
        // "Hint:" gives one piece, so next() succeeds and hint stays null.
        Iterable<String> split = Splitter.on("Hint:").split(readableMessage);
        final Iterator<String> iterator = split.iterator();
        description = iterator.next();
        hint = iterator.hasNext() ? iterator.next() : null;
	}

	private ExceptionContent(String title, String description, String hint) {
		this.title = title;
		this.description = description;
		this.hint = hint;
	}

	private ExceptionContent(String title, String description) {
        this.title = title;
        this.description = description;
        this.hint = null;
    }

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getHint() {
        return hint;
    }

    private static String extractReadableMessage(Throwable e) {
        String message = e.getMessage();
        if (message == null) {
            // An exception without a message is shown by its simple class name, such as
            // "NullPointerException".
            message = e.getClass().getSimpleName();
            return message;
        } else if (e.getClass().getName().startsWith("org.veltanex")) {
            return parseVeltanexRemoteException(message);
        } else {
            return message;
        }
    }

    private static String parseVeltanexRemoteException(String message) {
        message = message.trim();

        // Example: "Remote org.x.Foo: bar.Baz: failed VELTANEX123 now" matches with nothing before
        // "Remote", so errorCode stays empty and only "bar.Baz: failed VELTANEX123 now" after the
        // first colon is kept.
        if (message.matches(START_WITH_REMOTE_FQN_PATTERN)) {
            String errorCode = "";
            if (!message.startsWith("Remote")) {
                // For "VELTANEX30160 Remote a.B: VELTANEX30160 text", errorCode is "VELTANEX30160".
                errorCode = message.substring(0, message.indexOf("Remote")).trim();
            }
            message = message.substring(message.indexOf(":") + 1).trim();
            if (!errorCode.isEmpty() && message.startsWith(errorCode)) {
                message = message.substring(errorCode.length()).trim();
            }
        }
        // A remaining leading identifier or dotted name plus colon is dropped as well, turning the
        // example above into "failed VELTANEX123 now" and "Error: disk full" into "disk full".
        if (message.matches(START_WITH_FQN_PATTERN)) {
            message = message.substring(message.indexOf(":") + 1).trim();
        }
        // Removes every VELTANEX code left anywhere in the text, not just at the start.
        message = message.replaceAll(VELTANEX_CODE_PATTERN, "").trim();
        // Code removal keeps inner spaces, so the example reaches TypeUtils.capitalize as "failed
        // now".
        return TypeUtils.capitalize(message);
    }

}
