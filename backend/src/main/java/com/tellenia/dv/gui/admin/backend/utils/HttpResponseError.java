package com.tellenia.dv.gui.admin.backend.utils;

import java.io.IOException;

/**
 * An HTTP answer other than 200, with its status code and the body the server sent.
 */
public class HttpResponseError extends IOException {

    private static final long serialVersionUID = 1L;

    private final String response;

    public HttpResponseError(String response, int responseCode) {
        // The status appears only in the message, e.g. "HTTP 401: ..."; getResponse returns the
        // body alone.
        super(String.format("HTTP %d: %s", responseCode, response));
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
