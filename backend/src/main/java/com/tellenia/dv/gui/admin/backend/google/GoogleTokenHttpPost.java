package com.tellenia.dv.gui.admin.backend.google;

import com.tellenia.dv.gui.admin.backend.utils.HttpPost;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * POST of the authorization code exchange to Google's OAuth token endpoint.
 */
public class GoogleTokenHttpPost extends HttpPost {

	public GoogleTokenHttpPost(String link) throws IOException {
		super(link);
	}

	@Override
	protected void setupHeader(HttpsURLConnection http, String urlParameters) {
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //$NON-NLS-1$ //$NON-NLS-2$
		http.setRequestProperty("charset", "utf-8");                                  //$NON-NLS-1$ //$NON-NLS-2$
		// The length counts the chars of urlParameters, which equals the byte count of the body
		// only while every char is ASCII.
		http.setRequestProperty("Content-Length", Integer.toString(urlParameters.length())); //$NON-NLS-1$
	}
}
