/*
 * Unchecked exception that lets back-end failures be thrown from code that declares no checked
 * exceptions, such as the analytical storage wizard's addPages. Its four constructors pass the
 * message and cause straight to RuntimeException.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

public class BackEndRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BackEndRuntimeException() {
        super();
    }

    public BackEndRuntimeException(String message) {
        super(message);
    }

    public BackEndRuntimeException(String message, Throwable inner) {
        super(message, inner);
    }

    public BackEndRuntimeException(Throwable inner) {
        super(inner);
    }
}
