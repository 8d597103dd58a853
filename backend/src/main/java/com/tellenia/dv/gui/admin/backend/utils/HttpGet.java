/*
 * Performs a blocking HTTPS GET and returns the response body as one string. On failure it throws
 * HttpResponseError carrying the error body and the status code.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpGet {

    protected URL url;

    /**
     * @param link URL to request
     * @throws IOException When parse url produces exception
     */
    public HttpGet(String link) throws IOException {
        url = new URL(link);
    }

    public String get() throws IOException {
        // The cast limits this to https URLs; other schemes yield another connection class and a
        // ClassCastException.
        HttpsURLConnection http = (HttpsURLConnection) url.openConnection();
        http.setRequestMethod("GET");
        return readResponse(http);
    }

    protected String readResponse(HttpsURLConnection http) throws HttpResponseError, IOException {
    	int responseCode = http.getResponseCode(); 
    	// Only exactly 200 counts as success, so other 2xx codes are thrown too. The body is empty
    	// when there is no error stream.
    	if(responseCode != 200){
    		InputStream errorStream = http.getErrorStream();
    		String response = errorStream == null ? "" : readResponse(errorStream);
    		throw new HttpResponseError(response, responseCode);
    	}else{
    		  return readResponse(http.getInputStream());
    	}

      
    }
    
    protected String readResponse(InputStream is) throws IOException{
    	 BufferedReader in = new BufferedReader(new InputStreamReader(is));
         String inputLine;
         StringBuffer responseBuffer = new StringBuffer();

         // readLine drops line terminators, so a two-line body a and b comes back as ab. Bytes are
         // decoded with the platform default charset.
         while ((inputLine = in.readLine()) != null) {
             responseBuffer.append(inputLine);
         }
         in.close();

         return responseBuffer.toString();
    }
}
