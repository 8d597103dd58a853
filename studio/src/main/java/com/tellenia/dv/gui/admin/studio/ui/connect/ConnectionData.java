/*
 * Holds one server connection's settings as public fields, with OAuth values kept in the
 * additionalParameters map under the keys authType, user, password and refreshToken. toString
 * builds the display text, and both equals and hashCode are derived from that text. Two instances
 * are therefore equal whenever they render the same text, even if fields missing from the text,
 * such as password, differ.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect;

import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DVServerAuthorizationType;

import java.io.Serializable;
import java.util.Map;

public class ConnectionData implements Serializable {

    private static final long serialVersionUID = 213709619365368955L;
    public String title;
    public String host;
    public String port;
    public String db;
    public String username;
    public String password;
    public boolean ssl;
    public Map<String,String> additionalParameters;
    
    public ConnectionData() {
    	
    }
    
    public ConnectionData(String title, String host, String port, boolean ssl, String db, String username, String password, Map<String,String> additionalParameters) {
    	this.title = title;
    	this.host = host;
    	this.port = port;
    	this.ssl = ssl;
    	this.db = db;
    	this.username = username;
    	this.password = password;
    	this.additionalParameters = additionalParameters;
    }
    	
    @Override
    public String toString() {
        // A non-empty title is the whole text, so two connections with the same title are equal
        // whatever their host or credentials.
        if (title != null && !title.isEmpty()) {
            return title;
        }
        
        StringBuilder sb = new StringBuilder();
        // For example, host db1, port 5432, ssl on, db sales and username alice with no map gives
        // "db1:5432(SSL) to sales as alice"; a null field prints as "null".
        sb.append(host).append(":").append(port);
        if (ssl) {
            sb.append("(SSL)");
        }
        sb.append(" to ").append(db);
        // With a map holding authType, the text gets " via " and the type's name when the lookup
        // finds one, then " as " and the map's user, or " via token" when no user is stored.
        if (this.additionalParameters != null && this.getAuthType() != null) {
	        	DVServerAuthorizationType authType = DVServerAuthorizationType.getAuthorizationTypeByValue(this.getAuthType());
	        	if (authType != null) {
	        		sb.append(" via ").append(authType.getName());
	        	}
	            if (this.additionalParameters.get("user") != null) {
	            	sb.append(" as ").append(this.additionalParameters.get("user"));
	            } else {
	            	sb.append(" via token");
	            }
        } else {
        	sb.append(" as ").append(this.username);
        }
        
        return sb.toString();
    }
    
    /**
     * Matches equals because both use toString, which keeps hashed collections consistent.
     */
    @Override
    public int hashCode(){
    	return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if (this == obj){
            return true;
        }
        if(obj instanceof ConnectionData){
        	return toString().equals(((ConnectionData)obj).toString());
        }
        return false;
    }
    
	/**
	 * Each getter returns null when there is no map, or when the key is absent.
	 */
	public String getAuthType() {
		if (additionalParameters==null) {
			return null;
		}
		return additionalParameters.get("authType");
	}
	
	public String getOAuthUser() {
		if (additionalParameters==null) {
			return null;
		}
		return additionalParameters.get("user");
	}
	
	public String getOAuthPassword() {
		if (additionalParameters==null) {
			return null;
		}
		return additionalParameters.get("password");
	}	
	
	/**
	 * Both setters do nothing when there is no map; otherwise they write into the map held by this
	 * instance.
	 */
	public void setOAuthPassword(String password) {
		if (additionalParameters!=null) {
			this.additionalParameters.put("password", password);
		}
	}
	
	public String getOAuthRefreshToken() {
		if (additionalParameters==null) {
			return null;
		}
		return additionalParameters.get("refreshToken");
	}	
	
	public void setOAuthRefreshToken(String refreshToken) {
		if (additionalParameters!=null) {
			this.additionalParameters.put("refreshToken", refreshToken);
		}
	}
	
}
