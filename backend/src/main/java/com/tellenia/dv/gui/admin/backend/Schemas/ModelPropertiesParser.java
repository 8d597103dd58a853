/*
 * Parses a comma-separated key=value string into a map that keeps input order. parse appends a ","
 * so the last pair is terminated as well, then stores the trimmed key and value of each regex
 * match. A repeated key overwrites the earlier value but keeps its first position.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model Parser
 */
public class ModelPropertiesParser  {

  private static final String KEY = "([^,=]+)"; //exclude "," and "="

  private static final String SIMPLE_VAL = "[^,]+"; //$NON-NLS-1$
  /**
   * Tried before SIMPLE_VAL so commas inside one quoted part stay in the value: x="a,b",y=1 maps x
   * to "a,b" with the quotes kept, and y to 1.
   */
  private static final String QUOTE_VAL = "[^,\"]*\"[^\"]*\"[^,\"]*"; //$NON-NLS-1$

  private static final String VAL =
      '(' + QUOTE_VAL  + '|' + SIMPLE_VAL + ')'; //$NON-NLS-1$

  private static final String regExpString = '(' + KEY + '=' + VAL + ')' + ','; //$NON-NLS-1$
  private Pattern regex = Pattern.compile(regExpString,
                                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public Map<String, String> parse(String input) throws IllegalArgumentException {

      input = input + ',';
      Map<String, String> res = new LinkedHashMap<String, String>();
      Matcher matcher = this.regex.matcher(input);  // get a matcher object
      
      while(matcher.find()) {
          int groupCount = matcher.groupCount();
          if (groupCount < 3) {
            throw new IllegalArgumentException(input);
          }

      String key = matcher.group(2) == null ? "" : matcher.group(2).trim();  //$NON-NLS-1$
      String value = matcher.group(3) == null ? "" : matcher.group(3).trim(); //$NON-NLS-1$
          
      res.put(key, value);
    } 

      return res;
  }

}
