/*
 * Parses connection properties with the inherited key=value pattern and the base class's comma
 * handling. It then adds a check-valid-connection-sql entry of "select 0" when the input lacks
 * that key. Blank or null input returns an empty map without the default, so the default is added
 * only for non-blank input.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SnowflakeSchemaPropertiesParser extends SchemaPropertiesParser {

    private final String VALIDATION_QUERY_KEY = "check-valid-connection-sql";
    private Pattern validationQueryKeyRegex = Pattern.compile(VALIDATION_QUERY_KEY, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    public Map<String, String> parse(String input) throws IllegalArgumentException {
    	if(input == null || input.isBlank()) {
    		return new HashMap<String, String>();
    	}
        input += ",";
        int groupCount;
        Map<String, String> res = new LinkedHashMap<String, String>();
        Matcher matcher = regex.matcher(input);
        while (matcher.find()) {
            groupCount = matcher.groupCount();
            if (groupCount < 3) {
                throw new IllegalArgumentException(input);
            }

            String key = matcher.group(2) == null ? "" : matcher.group(2).trim();
            String value = matcher.group(3) == null ? "" : matcher.group(3).trim();
            value = buildValueWithCommas(matcher, value);

            res.put(key, value);
        }

        // The key is searched case-insensitively across the whole raw input, so its text appearing
        // anywhere, even inside another value, stops the default from being added.
        matcher = validationQueryKeyRegex.matcher(input);
        if (!matcher.find()) {
            res.put(VALIDATION_QUERY_KEY, "select 0"); // use some default value
        }

        return res;

    }


}
