/*
 * Builds the Facebook OAuth dialog URL, reads the short-lived access token from the fragment of
 * the URL the browser is sent back to, and trades that token for a long-lived one at the Graph API
 * exchange endpoint. The steps run in that order: the URL from getAccessTokenUrl is opened, the
 * returned URL goes to getAccessTokenFromUrl, and its result goes to getLongTtlToken. No state is
 * kept between calls.
 */
package com.tellenia.dv.gui.admin.backend.fb;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.utils.HttpGet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;

public class FacebookService {
	
	public FacebookService(DataSource dataSource) {
		
	}
	
	/**
	 * All values go in as format arguments. apiVersion, redirectUri and scope are
	 * inserted as given, with no URL encoding, so callers must pass them already encoded. Any
	 * '%' in them is copied into the URL as is.
	 */
	public String getAccessTokenUrl(String clientId, String scope, String apiVersion, String redirectUri) throws BackEndException {
		// response_type=token makes Facebook put the token in the URL fragment, which is why
		// getAccessTokenFromUrl reads the fragment and not the query string.
		return String.format("https://www.facebook.com/%s/dialog/oauth" +
                "?client_id=%s&redirect_uri=%s&response_type=token&scope=%s", apiVersion, clientId, redirectUri, scope); 
	}
	
	public String getAccessTokenFromUrl(String url) throws BackEndException {
		try {
			Map<String, List<String>> params = fetchRefParams(new URL(url));
			if (params.containsKey(ACCESS_TOKEN_QUERY_PARAM)) {
				// Only the first value is used if the key repeats; a bare "access_token=" gives a
				// null value, which is returned as is.
				String shortTtlToken = params.get(ACCESS_TOKEN_QUERY_PARAM).get(0);
				return shortTtlToken;
			}
		} catch (Exception e) {
			// any parse failure is reported as an incorrect URL below
		}
		throw new BackEndException("Incorrect URL");
	}
		
	/**
	 * A missing "access_token" key makes getString throw, and an empty one is turned into an
	 * IOException; both end in the same BackEndException.
	 */
	public String getLongTtlToken(String id, String secret, String shortTtlToken) throws BackEndException {
		try {
			String link = String.format("https://graph.facebook.com/oauth/access_token?" +
					"grant_type=fb_exchange_token&client_id=%s&client_secret=%s&fb_exchange_token=%s", id, secret, shortTtlToken);
			String response = new HttpGet(link).get();
			
			JSONObject json = new JSONObject(response);
			String accessToken = json.getString("access_token");
			if (accessToken == null || accessToken.isEmpty()) {
				throw new IOException("No token provided in response.");
			}
			return accessToken;
		} catch (java.io.IOException e) {
			throw new BackEndException("Unable to fetch long lived access token.", e);
		} catch (Exception e) {
			throw new BackEndException("Unable to fetch long lived access token.", e);
		}
	}

	private static final String ACCESS_TOKEN_QUERY_PARAM = "access_token";
	
	/**
	 * Splits the fragment on '&' and each pair at its first '=', URL-decoding keys and values as
	 * UTF-8. Keys keep first-seen order, and repeated keys collect their values in order. For
	 * example, "a=1&a=2&b" gives {a=[1, 2], b=[null]}. A pair with no key before '=' is kept
	 * undecoded as the key, and a pair with nothing after '=' gets a null value.
	 */
	public static Map<String, List<String>> fetchRefParams(URL url)
			throws UnsupportedEncodingException {
		Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
		String[] pairs = url.getRef().split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx),
					"UTF-8") : pair;
			if (!query_pairs.containsKey(key)) {
				query_pairs.put(key, new LinkedList<String>());
			}
			String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder
					.decode(pair.substring(idx + 1), "UTF-8") : null;
			query_pairs.get(key).add(value);
		}
		return query_pairs;
	}

}
