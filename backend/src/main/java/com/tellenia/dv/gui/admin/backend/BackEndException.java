/*
 * Checked exception for back-end failures whose messages are trimmed and end in a period. An
 * instance built from a message uses that message as its title, while a bare wrapped cause gets a
 * generic title. wrap turns a lost SQL connection into the disconnected subclass.
 */
package com.tellenia.dv.gui.admin.backend;

public class BackEndException extends Exception {
    public static final String HINT_TOKEN = "Hint:";

    private static final long serialVersionUID = 1L;

    private final boolean isWrapper;

    /**
     * Normalizes both parts and joins them around the hint token with single spaces, e.g.
     * ("Failed", "retry ") gives "Failed. Hint: retry.".
     */
    public static String createMessage(String message, String hint) {
        return String.format("%s %s %s",normalizeMessage(message),HINT_TOKEN,normalizeMessage(hint));
    }

    public static BackEndException wrap(Throwable cause){
    	// The wrapper's own cause, the original SQLException, is handed on.
    	if (cause instanceof SqlDisconnectedException) {
    		return new BackEndDisconnectedException(cause.getCause());
    	}
        return new BackEndException(cause);
    }

    public BackEndException(String message) {
        super(normalizeMessage(message));
        isWrapper=false;
    }

    private BackEndException(Throwable cause) {
        super(cause);
        isWrapper=true;
    }

    public BackEndException(String message, Throwable cause){
        super(normalizeMessage(message), cause);
        isWrapper=false;
    }

    public String getTitle(){
        return isWrapper ? "Unable to complete operation" : getMessage();
    }

    private static String normalizeMessage(String message){
    	if (message != null){
    		message = message.trim();
    		return message.endsWith(".") ? message : message + ".";
    	}
    	return message;
    }
}
