/*
 * Back-end exception for an exceeded size limit; the parent normalizes its message.
 */
package com.tellenia.dv.gui.admin.backend;

public class MaximumSizeExceedsException extends BackEndException {


    private static final long serialVersionUID = 1L;

    public MaximumSizeExceedsException(String message) {
        super(message);
    }

}
