/*
 * Back-end exception for parsing failures, whose messages are trimmed and end in a period.
 */
package com.tellenia.dv.gui.admin.backend;

public class BackEndParsingException extends BackEndException{

    private static final long serialVersionUID = 1L;

    public BackEndParsingException(String message) {
        super(message);
    }

    public BackEndParsingException(String message, Throwable cause) {
        // Normalizing again in the parent changes nothing, because a trimmed message ending in a
        // period passes through unchanged.
        super(normalizeMessage(message), cause);
    }

    private static String normalizeMessage(String message){
        if (message != null){
            message = message.trim();
            return message.endsWith(".") ? message : message + ".";
        }
        return message;
    }
}
