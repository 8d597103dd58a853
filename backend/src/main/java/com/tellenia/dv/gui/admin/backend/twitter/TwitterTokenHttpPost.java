/*
 * Posts to the token endpoint with HTTP Basic authentication built from the key and secret,
 * overriding the header setup of the shared HttpPost base.
 */
package com.tellenia.dv.gui.admin.backend.twitter;

import com.tellenia.dv.gui.admin.backend.utils.HttpPost;

import java.io.IOException;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.core.internal.preferences.Base64;

public class TwitterTokenHttpPost extends HttpPost {
    private String secret;
    private String key;

    public TwitterTokenHttpPost(String link, String key, String secret) throws IOException {
        super(link);
        this.key = key;
        this.secret = secret;
    }

    @Override
    protected void setupHeader(HttpsURLConnection http, String urlParameters) {
        http.setRequestProperty("Authorization", getAuthHeader());      //$NON-NLS-1$
        http.setRequestProperty("charset", "utf-8");                    //$NON-NLS-1$ //$NON-NLS-2$
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        // Content-Length is the character count of the parameter string, which equals its byte
        // count for an ASCII body such as grant_type=client_credentials (29 bytes).
        http.setRequestProperty("Content-Length", Integer.toString(urlParameters.length())); //$NON-NLS-1$
    }

    private String getAuthHeader() {
        String credentials = key + ":" + secret;                                                                          //$NON-NLS-1$
        Charset utf8 = Charset.forName("UTF-8"); //$NON-NLS-1$
        // Joins key and secret with a colon and Base64-encodes the UTF-8 bytes, so key "k" and
        // secret "s" give "Basic azpz".
        String encodedCredentials = new String(Base64.encode(credentials.getBytes(utf8)), utf8);
        return "Basic " + encodedCredentials;                                                                             //$NON-NLS-1$
    }

}
