package com.tellenia.dv.gui.admin.backend.Schemas;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a "key=value,key=value" string into an ordered map; a later duplicate key overwrites the
 * earlier value while keeping its position.
 */
public class SchemaPropertiesParser {

    /**
     * Property key: word, string without comma and equal sign
     */
    private static final String KEY = "([^,=]+)";

    /**
     * Quoted sequence of any characters
     * Cannot contain inner quote
     */
    private static final String QUOTED_VALUE = "\"[^\"]*\"";

    /**
     * Not-complex property value: anything but comma
     */
    private static final String SIMPLE_VAL = "[^,]+";
    /**
     * Complex property value:
     * Any characters with one pair of curly braces containing any number of other characters
     */
    private static final String COMPLEX_VAL = "[^,]+\\{[^\\{\\}]*\\}[^,]+";
    /**
     * Property value is any of simple, complex property values, or quoted string
     */
    private static final String VAL = "(" + COMPLEX_VAL + "|" + QUOTED_VALUE + "|" + SIMPLE_VAL + ")";

    /**
     * Full expression is a sequence of "key=value," pairs
     *   - ends with comma
     *   - last pair may have comma in "value"
     */
    private static final String regExpString = "(" + KEY + "=" + VAL + "),([^=]*,)*";
    protected Pattern regex = Pattern.compile(regExpString, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    public Map<String, String> parse(String input) throws IllegalArgumentException {
    	if(input == null || input.isBlank()) return new HashMap<String, String>(); // Nothing to parse
        // A trailing comma is appended because the pattern requires every pair to end with one.
        input += ",";
        int groupCount;
        Map<String, String> res = new LinkedHashMap<String, String>();
        Matcher matcher = regex.matcher(input);
        while (matcher.find()) {
            groupCount = matcher.groupCount();
            if (groupCount < 3) {
                throw new IllegalArgumentException(input);
            }

            // Keys and values are trimmed, so " a = 1 " is stored as "a" -> "1".
            String key = matcher.group(2) == null ? "" : matcher.group(2).trim();
            String value = matcher.group(3) == null ? "" : matcher.group(3).trim();
            value = buildValueWithCommas(matcher, value);

            res.put(key, value);
        }

         return res;
    }

    /**
     * Append to existing property value the last part including comma.
     * @param value existing property value
     * @return new property value
     */
	public String buildValueWithCommas(Matcher matcher, String value) {
		// Group 4 keeps only the last repetition, so of "a=1,x,y," only "y," is appended, giving
		// "1,y"; its trailing comma is removed.
		String partOfValueWithComma = matcher.group(4) == null ? "" : matcher.group(4).trim();
		if (partOfValueWithComma != null && partOfValueWithComma.length() > 1) {
			value += ("," + partOfValueWithComma.substring(0, partOfValueWithComma.length() - 1));
		}
		return value;
	}



}
