package com.tellenia.dv.gui.admin.backend.Schemas;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class GatherStatisticsHelper {
    
    /**
     * Regex metacharacters that escapeName prefixes with a backslash. The backslash comes first,
     * so the backslashes added for later characters are not escaped again.
     */
    private static String[] illegal = new String[] {
        "\\", ".", "^", "$", "*", "+", "?", "(", ")", "[", "{", "|"       
    };

    /**
     * Builds a regex that matches any name except the given tables. For example, tables a and b
     * give ^(?!((a)|(b))$).*. An empty list takes the first branch and gives ^(?!()$).*, which
     * excludes only the empty name.
     */
    public String createIncludeTablesRegex(List<Table> tables) {
        String namesDescriptor;
        if( tables.size() != 1 ) {
            
            List<String> elements = new ArrayList<>();
            
            for( Table table : tables ) {
                elements.add( String.format( "(%s)", escapeName( table )) );
            }

            //Join the elements using the pipe (special character meaning logical OR for the regex)
            namesDescriptor = Joiner.on( "|" ).join( elements );
        }
        else {
            namesDescriptor = escapeName( tables.get( 0 ) );
        }
        //Negative lookahead: matches every name except the given ones
        String regex = String.format( "^(?!(%s)$).*", namesDescriptor);
        return regex;
    }

    //Escapes regex special characters in the table name
    private String escapeName(Table table) {
        String name = table.getName();
        for(String ch : illegal )
            name = name.replace(ch, "\\" + ch);
        return name;
    }

}
