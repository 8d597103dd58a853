package com.tellenia.dv.gui.admin.backend;

/**
 * The connection to the server was lost; carries the SQL error that showed it.
 */
public class BackEndDisconnectedException extends BackEndException {

    private static final long serialVersionUID = 1L;

    public BackEndDisconnectedException(Throwable cause) {
        // The message is fixed; the SQL error's detail stays in the cause.
        super("Connection lost", cause);
    }
}
