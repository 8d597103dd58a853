/*
 * Splits a match descriptor on the word "join", matched in any case with whitespace on each side,
 * into a left and a right expression, each reduced by clean to its first token with surrounding
 * double quotes removed. One part fills only the left side, two parts fill both, and three or more
 * leave both null.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import java.util.regex.Pattern;

public class MatchDescriptorParser {
	
	private String leftExpression = null;
	private String rightExpression = null;
	
	private static final String JOIN = "\\sjoin\\s";
	private static final Pattern splitPattern = Pattern.compile(JOIN,Pattern.CASE_INSENSITIVE);
	
	public MatchDescriptorParser(String matchDescriptor) {
		convert(matchDescriptor);
	}

	private void convert(String matchDescriptor) {
		// Limit 0 drops trailing empty strings; "a x JOIN b y" gives ["a x", "b y"], so left
		// becomes "a" and right "b". A null descriptor fails here.
		String result[] = splitPattern.split(matchDescriptor, 0);
		if(result.length > 2)
			return;			
		if(result.length == 1){
			//we only have 1 string, everything stored on left, cleaning first so we don't hit the spaces in quotes
			leftExpression = clean(result[0].trim());
			return;			
		}
		if(result.length == 2){
			//cleaning before assignment
			leftExpression = clean(result[0].trim());
			rightExpression = clean(result[1].trim());			
			return;
		}		
	}
	
	private String clean(String expression){
		int spaceIndex;
		// A leading quote makes the search for the first space start at the closing quote, so
		// spaces inside the quotes are kept: for "my col" alias the closing quote is at 7, the
		// space at 8, and the quoted name is returned as my col.
		if(expression.startsWith("\"")){
			int endQuoteIndex = expression.indexOf("\"", 1);
			spaceIndex = expression.indexOf(" ", endQuoteIndex);
		}else{
			spaceIndex = expression.indexOf(" ");			
		}
		String result;
		if(spaceIndex != -1){
            result = expression.substring(0,spaceIndex);			
		}else{
			result=expression;
		}
		//removing quotes if any
		if(result.startsWith("\"")&&(result.endsWith("\""))){
			result = result.substring(1, result.length()-1);
		}
		// Doubled quotes inside the name are collapsed to one.
		result = result.replace("\"\"", "\"");
		return result;
	}

	public String getLeftExpression() {
		return leftExpression;
	} 
	
	public String getRightExpression(){
		return rightExpression;
	}



}
