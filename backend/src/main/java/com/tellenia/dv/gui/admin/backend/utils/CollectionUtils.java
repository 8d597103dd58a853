/*
 * Removes and returns the value of the first entry whose key equals the given key ignoring case,
 * else null.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import java.util.Map;

public class CollectionUtils {
	
	public static <V> V peekIgnoreCase(Map<String, V> map, String key) {
		
		for(Map.Entry<String, V> element : map.entrySet() ) {			
			if(key.toUpperCase().equals(element.getKey().toUpperCase())) {
				return map.remove(element.getKey());
			}
		}
		return null;				
	}
	
	

}
