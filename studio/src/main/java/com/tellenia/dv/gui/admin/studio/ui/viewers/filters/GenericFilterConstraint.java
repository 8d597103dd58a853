/*
 * Value object for one filter choice: a display name returned by toString, plus a string, a single
 * integer, or an integer range whose start shares the integer field. Equality and hashing use only
 * the values and ignore the display name. Two constraints with different labels but equal values
 * are therefore treated as the same element in a set.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers.filters;

public class GenericFilterConstraint {
	private String displayName;
	private String stringValue;
	private Integer intValue;
	private Integer rangeEndValue;
	
	public GenericFilterConstraint(String displayName, String value){
		this.displayName = displayName;
		this.stringValue = value;
	}
	
	public GenericFilterConstraint(String displayName, Integer intValue){
		this.displayName = displayName;
		this.intValue = intValue;
	}

	public GenericFilterConstraint(String displayName, Integer startValue, Integer endValue){
		this.displayName = displayName;
		this.intValue = startValue;
		this.rangeEndValue = endValue;
	}	
	
	public String getStringValue(){
		return stringValue;
	}
	
	public Integer getIntValue(){
		return intValue;
	}
	
	public Integer getRangeStartValue(){
		return intValue;
	}
	
	public Integer getRangeEndValue(){
		return rangeEndValue;
	}
	
	@Override
	public String toString(){
		return displayName;
	}
	
	@Override
	public int hashCode(){
		// Example: string null, int 5, end null gives h 0 (empty-string hash), then 31*0+5 = 5,
		// then 31*5+0 = 155.
		int h = stringValue == null ? "".hashCode() : stringValue.hashCode();
		h = 31*h + (intValue == null ? 0 : intValue);
		h = 31*h + (rangeEndValue == null ? 0 : rangeEndValue);		
		return h;
	}
	
	@Override
	public boolean equals(Object obj){
		boolean eq = false;
		if(obj instanceof GenericFilterConstraint){
			GenericFilterConstraint c = (GenericFilterConstraint) obj;
			eq = stringValue == null ? c.getStringValue() == null : stringValue.equals(c.getStringValue());
			eq = eq && (intValue == null ? c.getIntValue() == null : intValue.equals(c.getIntValue()));
			eq = eq && (rangeEndValue == null ? c.getRangeEndValue() == null : rangeEndValue.equals(c.getRangeEndValue()));
		}
		return eq;
	}
}
