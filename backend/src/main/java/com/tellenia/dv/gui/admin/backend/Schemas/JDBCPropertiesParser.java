/*
 * Parses a semicolon-separated key=value string of JDBC properties into a map that keeps input
 * order. parse returns an empty map for null or blank input. Otherwise it unescapes the text with
 * JDBCUtils and appends a ";" so the last pair is terminated too. It then stores the trimmed key
 * and value of each regex match, and buildValueWithSemicolon folds following segments that contain
 * no "=" back into that value.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDBCPropertiesParser {

  private static final String SEPARATOR = ";"; //$NON-NLS-1$

  private static final String KEY = "([^;=]+)"; //exclude ";"  and  "="

  private static final String QUOTED_VALUE = "\"[^\"]*\""; //$NON-NLS-1$
  private static final String SIMPLE_VAL = "[^;]+"; //$NON-NLS-1$ // any non-empty sequence of symbols without ";"
  private static final String COMPLEX_VAL = "[^;]+\\{[^\\{\\}]*\\}[^;]+"; //$NON-NLS-1$

  /**
   * COMPLEX_VAL is tried first so a ";" inside one brace block stays in the value: url=a{x;y}b
   * gives "a{x;y}b". A quoted value can also hold ";".
   */
  private static final String VAL =
      '(' + COMPLEX_VAL + '|' + QUOTED_VALUE + '|' + SIMPLE_VAL + ')'; 

  private static final String REG_EXP_STRINNG = '(' + KEY + '=' + VAL + ')' + SEPARATOR + "([^=]*" + SEPARATOR + ')' + '*';                       //$NON-NLS-1$
  private Pattern regex = Pattern.compile (REG_EXP_STRINNG, 
                                 Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public Map<String, String> parse(String input) throws IllegalArgumentException {
      if(input == null || input.isBlank()) {
          return new HashMap<>();
      }
      input = JDBCUtils.unescape(input);

      input = input + SEPARATOR;
      Map<String, String> res = new LinkedHashMap<>();
      Matcher matcher = this.regex.matcher(input);  // get a matcher object
      
	    while(matcher.find()) {
	      int groupCount = matcher.groupCount();
  	    if (groupCount < 3) {
  	      throw new IllegalArgumentException(input);
  	    }

          String key = matcher.group(2) == null ? "" : matcher.group(2).trim();  //$NON-NLS-1$
          String value = matcher.group(3) == null ? "" : matcher.group(3).trim(); //$NON-NLS-1$
        
        value = buildValueWithSemicolon(matcher, value);
  	  
        res.put(key, value);
	    }
	
      return res;
  }

    /**
     * Group 4 is the last repetition of the trailing segments without "="; its final ";" is cut
     * off and the rest is appended after a ";". So "a=1;b;c=2" maps a to "1;b". In "a=1;;b=2" the
     * group is just ";", length 1, and adds nothing.
     */
    public String buildValueWithSemicolon(Matcher matcher, String value) {
        // handle separator inside pattern value
        String partOfValueWithComma = matcher.group(4) == null ? "" : matcher.group(4).trim(); //$NON-NLS-1$
        if(partOfValueWithComma != null && partOfValueWithComma.length() > 1) {
            value = value + ';' + partOfValueWithComma.substring(0, partOfValueWithComma.length() - 1);
        }
        return value;
    }


}
