/*
 * Static string helpers: capitalizing the first letter and formatting a millisecond count as a
 * clock-style duration.
 */
package com.tellenia.dv.gui.admin.backend;

import java.util.concurrent.TimeUnit;

public class TypeUtils {

    public static String capitalize(String input){
        if (input == null || input.isEmpty())
            return input;
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }
    	
    /**
     * Hours do not wrap at 24, e.g. 3723004 ms gives 01:02:03.004. A null input gives an empty
     * string.
     */
    public static String milisecToHhMmSsFff(Long millisecs){
 	   String hms="";
 	   if (millisecs!=null){
	 	    hms = String.format("%02d:%02d:%02d.%03d", //$NON-NLS-1$
	 	        TimeUnit.MILLISECONDS.toHours(millisecs),
	 	        TimeUnit.MILLISECONDS.toMinutes(millisecs) % TimeUnit.HOURS.toMinutes(1),
	 	        TimeUnit.MILLISECONDS.toSeconds(millisecs) % TimeUnit.MINUTES.toSeconds(1),
	 	        (millisecs % TimeUnit.SECONDS.toMillis(1))
	 	    );
 	   }
 	   return hms;
    }
    
}
