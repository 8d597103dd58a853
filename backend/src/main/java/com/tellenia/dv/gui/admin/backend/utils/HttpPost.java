package com.tellenia.dv.gui.admin.backend.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * POST of form parameters to an https address; subclasses set the request headers.
 */
public abstract class HttpPost extends HttpGet {

    public HttpPost(String link) throws IOException {
        super(link);
    }

    /**
     * Sends the parameters as the request body and returns the answer; a status other than 200
     * throws HttpResponseError.
     */
    public String post(String urlParameters) throws IOException {
        HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // Headers must be set here, before getOutputStream opens the connection; afterwards they
        // can no longer change.
        setupHeader(http, urlParameters);
        try (OutputStream out = http.getOutputStream()) {
            // The body is sent as UTF-8, while the answer is decoded with the platform default
            // charset.
            out.write(urlParameters.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(http);
    }

    protected abstract void setupHeader(HttpsURLConnection http, String urlParameters);
}
