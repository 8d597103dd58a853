package com.tellenia.dv.gui.admin.backend.Schemas;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Parser for the specific property "url" of the schema template used with LDAP Data sources.
 * "url" property contains several related properties of ldap host and port, 
 * authentication, searchTree, searchAttribute and onjectClass. pattern for one part of the url property looks like:
 * CN="Manager",DC="qa",DC="jboss",DC="com";user-dn="secret,secret";sas-mechanism="AUTO";search-tree= OU="people",DC="example",DC="org"
 */
public class LDAPSchemaPropertiesParser extends SchemaPropertiesParser {
    
    @Override
      public Map<String, String> parse(String input) throws IllegalArgumentException {
        if(input == null || input.isBlank()) {
          return new HashMap<>();
        }
      
          // Adds a trailing ',' so the final pair matches the comma-terminated pattern of the
          // parent parser.
          input = input + ','; 
        String userDnValue = "";//$NON-NLS-1$
          Map<String, String> res = new LinkedHashMap<>();
          Matcher matcher = this.regex.matcher(input);  // get a matcher object
          
        while(matcher.find()) {
                 int groupCount = matcher.groupCount();
            if (groupCount < 3) {
              throw new IllegalArgumentException(input);
            }

          String key = matcher.group(2) == null ? "" : matcher.group(2).trim();  //$NON-NLS-1$
          String value = matcher.group(3) == null ? "" : matcher.group(3).trim(); //$NON-NLS-1$        
          
           // handle separator inside pattern value
            value = buildValueWithCommas(matcher, value);
            
           // The user-dn value and any CN or DC pairs are gathered into one user-dn entry instead
           // of separate keys. For example, user-dn=a followed by CN="m" gives "a,CN=m" once the
           // quotes are removed.
           if("user-dn".equalsIgnoreCase(key)) {
               userDnValue += value;
           } else if ("CN".equalsIgnoreCase(key) || "DC".equalsIgnoreCase(key)){
               userDnValue += ',' + key + '=' + value;
           } else {
               res.put(key, value);
           }
          } 
          if(!userDnValue.isEmpty()) {
              res.put("user-dn", userDnValue.replace("\"", ""));
          }
      
          return res;
      }

}
