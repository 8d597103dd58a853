package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql.SQLConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Partition scanner that splits a SQL document into comments and SQL
 * commands, each command ending at the statement separator.
 */

public class SQLCommandPartitionScanner extends RuleBasedPartitionScanner {

	/**
	 * Partitioning name that getDocumentRegions uses to ask the document for these partitions.
	 */
	public static final String SQL_COMMAND_PARTITIONING = "___sql_command_partitioning"; //$NON-NLS-1$

	public final static String SQL_COMMENT = "sql_command_comment"; //$NON-NLS-1$
	public final static String SQL_MULTILINE_COMMENT = "sql_command_multiline_comment"; //$NON-NLS-1$
	public final static String SQL_CODE = "sql_command_code";	 //$NON-NLS-1$

	public final static String[] SQL_PARTITION_TYPES = { IDocument.DEFAULT_CONTENT_TYPE,
			SQL_COMMENT, SQL_MULTILINE_COMMENT, SQL_CODE };

	List<IRule> _rules = new ArrayList<IRule>();
	private String separator;
	IToken _comment = new Token(SQL_COMMENT);
	IToken _multilineComment = new Token(SQL_MULTILINE_COMMENT);
	IToken _sqlCode = new Token(SQL_CODE);

	static class EmptyCommentDetector implements IWordDetector {
		@Override
		public boolean isWordStart(char c) {
			if (c == '/')
				return true;
			return false;
		}

		@Override
		public boolean isWordPart(char c) {
			if (c == '*' || c == '/')
				return true;
			return false;
		}
	}

	static class EmptyCommentRule extends WordRule implements IPredicateRule {

		private IToken _fSuccessToken;

		public EmptyCommentRule(IToken successToken) {
			super(new EmptyCommentDetector());

			_fSuccessToken = successToken;

			addWord("/**/", _fSuccessToken); //$NON-NLS-1$
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner, boolean resume) {
			// we will not support 'resume' at all
			return evaluate(scanner);
		}

		@Override
		public IToken getSuccessToken() {
			return _fSuccessToken;
		}
	}

	public SQLCommandPartitionScanner() {
		this.separator = ";;"; //$NON-NLS-1$
		initRules();
		setupRules();
	}

	public SQLCommandPartitionScanner(String statementSeparator) {
		this.separator = statementSeparator;
		initRules();
		setupRules();
	}

	private void setupRules() {
		IPredicateRule[] result = new IPredicateRule[_rules.size()];
		_rules.toArray(result);
		// The scanner matches partitions only through its predicate rules, so the array must be
		// reinstalled after every rebuild.
		setPredicateRules(result);
	}

	/** initialize the token, the order of pattern matching is important! */
	private void initRules() {
		_rules.clear();
		_rules.add(new EndOfLineRule("--", _comment)); //$NON-NLS-1$

		EmptyCommentRule wordRule = new EmptyCommentRule(_multilineComment);
		_rules.add(wordRule);

		_rules.add(new MultiLineRule("/*", //$NON-NLS-1$
				"*/", _multilineComment, (char) 0, true)); //$NON-NLS-1$

		for (String s : SQLConstants.statementKeywords) {
			// Each statement keyword opens a code partition ending at the current separator.
			_rules.add(new SQLMultiLineRule(s, this.separator, _sqlCode, this, (char) 0, false, true));
		}

		// Ignore keywords use the same rule shape but yield the multi-line comment type.
		for (String s : SQLConstants.ignoreKeywords) {
			//we need this multi-line rule to get the keywords inside a sql code 
			_rules.add(new SQLMultiLineRule(s, this.separator, _multilineComment, this, (char) 0, false, true));
		}

	}

	/**
	 * Checks whether the text scanned so far in the current partition ends
	 * outside of quotes and comments.
	 */
	public boolean isSQLCode() {

		try {
			int partoffset = 0;

			// fPartitionOffset is -1 when scanning did not resume inside a partition, so the start
			// is clamped at 0.
			if (fPartitionOffset >= partoffset) {
				partoffset = fPartitionOffset;
			}

			String scanned;
			scanned = fDocument.get(partoffset, fOffset - partoffset);

			String newline = System.lineSeparator();

			char lastChar = '\0';
			boolean valid = true;
			
			int length = scanned.length();
			int index = 0;
			char neutralsymb = '\'';

			while (index < length) {
				lastChar = scanned.charAt(index);

				// An opening quote makes the text invalid until the same quote appears again:
				// "SELECT 'a;;" gives false and "SELECT 'a';;" gives true.
				if (lastChar == '\'') {
					neutralsymb = lastChar;
					valid = false;
					while (++index < length) {
						lastChar = scanned.charAt(index);
						if (lastChar == neutralsymb) {
							valid = true;
							break;
						}
					}
				} else if (lastChar == '"') {
					neutralsymb = lastChar;
					valid = false;
					while (++index < length) {
						lastChar = scanned.charAt(index);
						if (lastChar == neutralsymb) {
							valid = true;
							break;
						}
					}
				} else if (lastChar == '/') {
					if (index < length - 1) {
						lastChar = scanned.charAt(index + 1);
						if (lastChar == '*') {
							neutralsymb = lastChar;
							index++;
							valid = false;
							while (++index < length) {
								lastChar = scanned.charAt(index);
								if (lastChar == '*' && (index < length - 1)) {
									lastChar = scanned.charAt(index + 1);
									if (lastChar == '/') {
										index++;
										valid = true;
										break;
									}
								}
							}
						}
					}
				} else if (lastChar == '-') {
					if (index < length - 1) {
						lastChar = scanned.charAt(index + 1);
						if (lastChar == '-') {
							neutralsymb = lastChar;
							index++;
							valid = false;
							while (++index < length) {
								// A -- comment closes only on a full match of the platform line
								// separator, so with \r\n as separator a lone \n leaves it open.
								if (scanned.charAt(index) == newline.charAt(0)) {
									valid = true;
									int i = 0;
									while (++index < length) {
										i++;
										if (i >= newline.length())
											break;
										if (scanned.charAt(index) != newline
												.charAt(i)) {
											valid = false;
											break;
										}
									}
									if (i == newline.length())
										break;
								}
							}
							// Step back one so the outer increment lands just past the line break
							// instead of skipping a character.
							index--;
						}
					}
				}
				index++;
			}

			// True when the last quote or comment opened was closed, or when none was opened.
			return valid;
		} catch (BadLocationException e) {
			// On a bad range the offsets are printed and the text is treated as code.
			System.out.println("partitionoffset " + fPartitionOffset //$NON-NLS-1$
					+ " offset: " + fOffset); //$NON-NLS-1$
		}

		return true;
	}

	public static ITypedRegion[] getDocumentRegions(IDocument doc) {
		ITypedRegion[] regions = null;

		try {
			regions = TextUtilities.computePartitioning(doc,
					SQL_COMMAND_PARTITIONING, 0, doc.getLength(), false);
		} catch (BadLocationException e) {
		}
		// Null when the document rejects the range.
		return regions;
	}

	/**
	 * @param statementSeparator
	 *            the statementSeparator to set
	 */
	public void setStatementSeparator(String statementSeparator) {
		// An unchanged separator keeps the current rules; any other value rebuilds every rule that
		// ends at the separator.
		if (separator.contentEquals(statementSeparator))
			return;

		this.separator = statementSeparator;
		initRules();
		setupRules();
	}
}
