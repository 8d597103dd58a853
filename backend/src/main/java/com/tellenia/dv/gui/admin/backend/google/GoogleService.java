/*
 * Covers two jobs. The first is the Google OAuth authorization-code flow: it builds the consent
 * URL and exchanges the returned code for a refresh token by a form POST. The second loads
 * analytics metadata from the database for every schema whose template is "analytics". For each
 * such schema, getMetadata reads the profiles, then the cubes, then the metrics and dimensions,
 * all over one connection. Cubes must come before metrics and dimensions so that descriptors can
 * find their cubes.
 */
package com.tellenia.dv.gui.admin.backend.google;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaService;
import com.tellenia.dv.gui.admin.backend.utils.HttpResponseError;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;

public class GoogleService {
	
	/**
	 * This is used when the caller passes a null or blank redirect URI, in both the consent URL
	 * and the code exchange. OAuth requires the two values to match.
	 */
	public final static String DEFAULT_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";

	private final static String ANALYTICS_DATA_SOURCE_TYPE = "analytics";

	private final static String METRIC_TYPE = "metric";
	
	private final static String DIMENSION_TYPE = "dimension";

	private SchemaService schemaService;

	private DataSource dataSource;
	
	public GoogleService(DataSource dataSource, SchemaService schemaService) {
		this.dataSource = dataSource;
		this.schemaService = schemaService;
	}

	public String getAccessTokenUrl(String clientId, String redirectUri) throws UnsupportedEncodingException {
		if (redirectUri == null || redirectUri.trim().isEmpty())
			redirectUri = DEFAULT_REDIRECT_URI;
		// access_type=offline asks Google to issue a refresh token, and prompt=consent makes it
		// ask again so that a refresh token is returned even on repeat consent.
		return String.format("https://accounts.google.com/o/oauth2/auth" +
                "?response_type=code&scope=https://adwords.google.com/api/adwords/" +
                "&prompt=consent&access_type=offline&redirect_uri=%s&client_id=%s", 
                URLEncoder.encode(redirectUri, "UTF-8"), URLEncoder.encode(clientId, "UTF-8")); 
	}
	
	public String getRefreshToken(String clientId, String clientSecret, String authCode, String redirectUri) throws BackEndException {
		
		if (redirectUri == null || redirectUri.trim().isEmpty())
			redirectUri = DEFAULT_REDIRECT_URI;
		
		try {
			// Each value is URL-encoded because all of them are joined into one form-encoded body.
			// For example, a "/" in the redirect URI becomes "%2F".
			clientId = URLEncoder.encode(clientId, "UTF-8");
			clientSecret = URLEncoder.encode(clientSecret, "UTF-8");
			authCode = URLEncoder.encode(authCode, "UTF-8");
			redirectUri = URLEncoder.encode(redirectUri, "UTF-8");
			
			final String link = "https://accounts.google.com/o/oauth2/token";
			final String urlParameters = String.format("code=%s&client_id=%s&client_secret=%s&redirect_uri=%s&grant_type=authorization_code", 
												authCode, clientId, clientSecret, redirectUri);
			GoogleTokenHttpPost httpPost = new GoogleTokenHttpPost(link); 
			String response = httpPost.post(urlParameters);
			JSONObject json = new JSONObject(response);
			// If "refresh_token" is absent, getString throws, and the generic catch below wraps
			// that exception.
			return json.getString("refresh_token");

		} catch (HttpResponseError e) {
			// An error status from the token endpoint is turned into a readable message taken from
			// the response body.
			String message = parseHttpResponseError(e);
			throw new BackEndException(message);			
		} catch (Exception e) {
			throw BackEndException.wrap(e);
		}
	}

	/**
	 * Constructs a descriptive error to be displayed from backend exception.
	 * 
	 * @param e HttpResponseError exception.
	 * @return the error description from the response, or the raw response if none could be read
	 */
	private String parseHttpResponseError(HttpResponseError e) {

		String response = e.getResponse();
		
		// may crash if response is not a JSON
		String errorDescr = null;
		// A body that is not JSON, or has no error_description, throws a RuntimeException here;
		// errorDescr then stays null, and the raw body is used instead.
		try {
			JSONObject json = new JSONObject(response);
			errorDescr = json.getString("error_description");			
		} catch (RuntimeException ie) {
			errorDescr = null;
		} 
		
		// For example, the body {"error":"invalid_grant","error_description":"Bad Request"} gives
		// "...OAuth sever : 'Bad Request'".
		return String.format("Failed to get refresh token from OAuth sever : '%s'", errorDescr == null ? response : errorDescr);				
	}
	
	/** 
	 * Retrieves metadata for all Google Analytics data sources found. 
	 * 
	 * @return created and filled in GAMetadata instances. Empty map if there are no GA datasources. 
	 * @throws BackEndException
	 */
	public Map<String, GAMetadata> getMetadata() throws BackEndException {
		
		// filter out GA schemes
		List<String> analyticsSources = new ArrayList<String>();
		for (Schema schema : schemaService.getSchemas()) {
			// The template name is compared case-insensitively, and the schema name then serves as
			// both the SQL schema and the map key.
			if (ANALYTICS_DATA_SOURCE_TYPE.equalsIgnoreCase(schema.getTemplateName()))
				analyticsSources.add(schema.getName());
		}
		
		// if no GA schemes, return empty map
		if (analyticsSources.isEmpty())
			return Collections.emptyMap(); 
		
		// These are declared outside the try so the finally block can close whatever was opened.
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		Map<String, GAMetadata> metadataMap = new LinkedHashMap<String, GAMetadata>();
		
		try {
			conn = dataSource.getConnection();
			st = conn.createStatement();
			
			for (String gaScheme : analyticsSources) {
				// One Statement is reused for every schema. Running a new query closes the
				// previous ResultSet under the JDBC rules, so the finally block only has to close
				// the last one.
				rs = st.executeQuery("SELECT id, name FROM " + JDBCUtils.escape(gaScheme) + ".profiles");
				List<GAProfile> profiles = new ArrayList<GAProfile>();
				while (rs.next()) {
					profiles.add(new GAProfile(rs.getString("id"), rs.getString("name")));
				}

				GAMetadata metadata = new GAMetadata(gaScheme, profiles);
				// Cubes must be loaded first, because addMetric and addDimension look up cubes at
				// the moment each descriptor is created.
				fetchCubes(metadata, conn);
				fetchMetricsDimensions(metadata, conn);
				metadataMap.put(gaScheme, metadata);
			}
			
			return metadataMap;			
			
		} catch (SQLException e) {
			// SQL failures from fetchCubes and fetchMetricsDimensions also end up here, under this
			// same profile-list message.
			throw new BackEndException("Error retrieving the list of Google Analytics profile ids.", e);
		} finally {
			JDBCUtils.safeClose(rs, st, conn);
		}
	}
	
	/**
	 * Opens its own Statement on the caller's connection and closes only that Statement and its
	 * ResultSet; the connection stays with getMetadata.
	 */
	private void fetchCubes(GAMetadata meta, Connection conn) throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM " + JDBCUtils.escape(meta.getDatasourceName()) + ".cubes");
			while (rs.next()) {
				String cube = rs.getString("cube");
				// "XX" in an element name becomes "(n)"; for example, "customVarNameXX" becomes
				// "customVarName(n)".
				String name = rs.getString("name").replace("XX","(n)");
				meta.addCube(cube, name);
			}			
		} finally {
			JDBCUtils.safeClose(rs, st);
		}
	}

	/**
	 * Each row is filed as a metric or a dimension by its type column, compared
	 * case-insensitively; rows of any other type are skipped.
	 */
	private void fetchMetricsDimensions(GAMetadata meta, Connection conn)
			throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.createStatement();
			rs = st.executeQuery("SELECT * FROM "	+ JDBCUtils.escape(meta.getDatasourceName()) + ".metrics_dimensions");
			while (rs.next()) {

				String type = rs.getString("type");
				String category = rs.getString("category");
				// Names get the "ga:" prefix here, so "sessions" is stored as "ga:sessions".
				String name = "ga:" + rs.getString("name");
				// getInt returns 0 for SQL NULL, so wasNull is checked to keep a missing bound as
				// null, which leaves the descriptor not parametric.
				Integer minIndex = rs.getInt("minIndex");
				minIndex = rs.wasNull() ? null : minIndex;
				Integer maxIndex = rs.getInt("maxIndex");
				maxIndex = rs.wasNull() ? null : maxIndex;
				String uiName = rs.getString("uiName");

				if (METRIC_TYPE.equalsIgnoreCase(type)) {
					meta.addMetric(category, name, uiName, minIndex, maxIndex);
				} else if (DIMENSION_TYPE.equalsIgnoreCase(type)) {
					meta.addDimension(category, name, uiName, minIndex, maxIndex);
				}
			}			
		} finally {
			JDBCUtils.safeClose(rs, st);
		}
	}
	
}
