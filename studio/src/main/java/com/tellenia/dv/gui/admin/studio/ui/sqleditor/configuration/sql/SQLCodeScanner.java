package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util.JavaWhitespaceDetector;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util.JavaWordDetector;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util.SQLColorProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.veltanex.language.SQLConstants.RuleType;

/**
 * A SQL code scanner.
 */
public class SQLCodeScanner extends RuleBasedScanner {
	
	/**
	 * Matches a run of one or more characters from the set, so "((" becomes one token.
	 */
	public class CharRule implements IRule {

		/** Undefined column constraint. */
		protected static final int UNDEFINED= -1;
		
		/** The column constraint. */
		protected int fColumn= UNDEFINED;
		
		/** The token to be returned on success. */
		protected IToken fToken;

		private char[] chars;

		/**
		 * Creates a rule which matches any run of the given characters.
		 *
		 * @param token the token to be returned on success, may not be <code>null</code>
		 * @param chars the characters matched by this rule
		 */
		public CharRule(IToken token, char[] chars) {
			Assert.isNotNull(token);
			fToken= token;
			this.chars = chars;
		}
		
		/**
		 * Defines that this rule must start in the given column.
		 * 
		 * @param column column constraint
		 */
		public void setColumnConstraint(int column) {
			// Any negative column turns the constraint off.
			if (column < 0) {
				column= UNDEFINED;
			}
			fColumn= column;
		}
		
		private boolean isBreket(int c) {
			char ch = (char)c;
			for(char ct: chars) {
				if(ct == ch) return true;
			}
			return false;
		}
		
		/*
		 * @see IRule#evaluate
		 */
		public IToken evaluate(ICharacterScanner scanner) {
	
			int c= scanner.read();
			if (isBreket(c)) {
				// getColumn is already past the character that was read, hence the -1.
				if (fColumn == UNDEFINED || (fColumn == scanner.getColumn() - 1)) {
					// Are there also repeating symbols...consume all of them
		            do {
						c = scanner.read();
		            }
	                while(isBreket(c));
					// Gives back the first non-matching character the loop read.
					scanner.unread();
					return fToken;
				}
			}
	
			// Gives back the single character read when there is no match, so the next rule starts
			// at the same place.
			scanner.unread();
			return Token.UNDEFINED;
		}
	}

	/**
	 * Create a new SQL code scanner
	 * 
	 * @param provider the color provider
	 * @param isDarkTheme whether the dark theme colors are used
	 */
	public SQLCodeScanner(SQLColorProvider provider,boolean isDarkTheme) {
		
		IToken comment = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.SINGLE_LINE_COMMENT,isDarkTheme)));
		IToken keyword = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.KEYWORD,isDarkTheme)));
		IToken function = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.FUNCTIONS,isDarkTheme)));
		IToken infixFunction = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.INFIX_FUNCTIONS,isDarkTheme)));
		IToken constant = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.CONSTANTS,isDarkTheme)));
		IToken parenthesis = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.PARENTHESIS,isDarkTheme)));
		IToken squareBracket = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.SQUARE_BRACKET,isDarkTheme)));
		IToken curlyBrace = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.CURLY_BRACE,isDarkTheme)));
		IToken number = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.NUMBER,isDarkTheme)));
		IToken type = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.TYPE,isDarkTheme)));
		IToken string = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.STRING,isDarkTheme)));
		IToken other = new Token(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.DEFAULT,isDarkTheme)));

		List<IRule> rules= new ArrayList<IRule>();

		// Rules are tried in list order, so comments and strings must come before numbers,
		// brackets and words; otherwise content inside them would be coloured as code.
		final Map<RuleType, Set<String>> wordRules = org.veltanex.language.SQLConstants.getAllWordRules();
		
		// Add rule for single line comments.
		rules.add(new EndOfLineRule(wordRules.get(RuleType.COMMENT).iterator().next(), comment));

		// Add rule for strings and character constants.
		for(String s:wordRules.get(RuleType.STRING)){
			// Each quote character closes its own string, and a backslash escapes it.
			rules.add(new SingleLineRule(s, s, string, '\\'));
			rules.add(new SingleLineRule(s, s, string, '\\'));
		}

		// Add generic whitespace rule.
		rules.add(new WhitespaceRule(new JavaWhitespaceDetector()));

		// Number rule 
		NumberRule nr = new NumberRule(number);
		rules.add(nr);
		
		// Brackets
		rules.add(new CharRule(parenthesis, toCharArray(wordRules.get(RuleType.PARENTHESIS))));
		rules.add(new CharRule(squareBracket, toCharArray(wordRules.get(RuleType.SQUARE_BRACKET))));
		rules.add(new CharRule(curlyBrace, toCharArray(wordRules.get(RuleType.CURLY_BRACE))));
		rules.add(new CharRule(infixFunction, toCharArray(wordRules.get(RuleType.INFIX_FUNCTION))));
		
		// Add word rule for keywords, functions, types, and constants.
		WordRule wordRule= new WordRule(new JavaWordDetector(), other, true);
		
		for (String kw : wordRules.get(RuleType.KEYWORD)) {
            wordRule.addWord(kw, keyword);
        }
		
		for (String kw : wordRules.get(RuleType.FUNCTION)) {
            wordRule.addWord(kw, function);
        }
		
		for (String kw : wordRules.get(RuleType.TYPE)) {
            wordRule.addWord(kw, type);
        }
		
		for (String kw : wordRules.get(RuleType.CONSTANT)) {
            wordRule.addWord(kw, constant);
        }
		rules.add(wordRule);

		IRule[] result= new IRule[rules.size()];
		rules.toArray(result);
		setRules(result);
	}
	
	
	/**
	 * Only the first character of each entry is kept, so multi-character entries are matched by
	 * their first character alone.
	 */
	private char[] toCharArray(Set<String> set) {
	    char[] result = new char[set.size()];
        int i=0;
	    for (String s : set) {
	        result[i++] = s.charAt(0);
        }
        return result;
    }
}
