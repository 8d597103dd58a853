/*
 * Fetches an application bearer token from Twitter's OAuth2 token endpoint with the
 * client-credentials grant. The client id and secret go into a TwitterTokenHttpPost, and the
 * access_token of the JSON reply is returned. Failures become BackEndException, and HTTP error
 * bodies are turned into a readable message.
 */
package com.tellenia.dv.gui.admin.backend.twitter;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.utils.HttpResponseError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterService {
    private static final String TOKEN_URL = "https://api.twitter.com/oauth2/token"; //$NON-NLS-1$
    private static final String TOKEN_PARAMS = "grant_type=client_credentials";     //$NON-NLS-1$

    public String getBarrierToken(String clientId, String clientSecret) throws BackEndException {
        try {
            TwitterTokenHttpPost httpPost = new TwitterTokenHttpPost(TOKEN_URL, clientId, clientSecret);
            JSONObject json = new JSONObject(httpPost.post(TOKEN_PARAMS));
            return json.getString("access_token");  //$NON-NLS-1$
        } catch (HttpResponseError e) {
            // An HTTP error carries the server's body, so its messages are shown instead of the
            // generic wrapping below.
            String message = parseHttpResponseError(e);
            throw new BackEndException(message);
        }catch (Exception e) {
                throw BackEndException.wrap(e);
            }
    }

    private String parseHttpResponseError(HttpResponseError e) {
        String response = e.getResponse();
        String errorDescr = "";
        try {
            JSONObject json = new JSONObject(response);
            JSONArray errors = json.getJSONArray("errors"); //$NON-NLS-1$
            // Joins every errors[i].message with ". ", so two errors "A" and "B" give "A. B. "; a
            // body that isn't JSON or lacks that array falls back to the raw response text.
            for (int i = 0; i < errors.length(); i++) {
                JSONObject errorObject = errors.getJSONObject(i);
                errorDescr = errorDescr + errorObject.getString("message") + ". "; //$NON-NLS-1$
            }
        } catch (IllegalArgumentException | JSONException ignored) {
            errorDescr = null;
        }

        return String.format("Failed to get refresh token from OAuth sever : '%s'",
                errorDescr == null ? response : errorDescr);
    }
}
