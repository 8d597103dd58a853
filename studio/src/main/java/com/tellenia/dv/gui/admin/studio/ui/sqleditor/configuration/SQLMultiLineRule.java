package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.PatternRule;
import org.eclipse.jface.text.rules.Token;

/**
 * One SQL command of the command partitioning: it starts with a statement word, in any case and
 * ending at a word boundary (so "selection" starts no SELECT command), and runs to the statement
 * separator. A separator inside quotes or a comment does not end it, as the partition scanner's
 * isSQLCode tells.
 */
public class SQLMultiLineRule extends PatternRule {

	private final SQLCommandPartitionScanner partitionScanner;

	public SQLMultiLineRule(String startSequence, String endSequence, IToken token, SQLCommandPartitionScanner partitionScanner,
			char escapeCharacter, boolean breaksOnEOL, boolean breaksOnEOF) {
		super(startSequence, endSequence, token, escapeCharacter, breaksOnEOL, breaksOnEOF);
		this.partitionScanner = partitionScanner;
	}

	@Override
	protected IToken doEvaluate(ICharacterScanner scanner, boolean resume) {
		// Counts every character consumed, so each failing path can give back exactly that many
		// and leave the scanner where it started.
		int read = 0;
		if (!resume) {
			for (char expected : fStartSequence) {
				read++;
				if (Character.toUpperCase(scanner.read()) != Character.toUpperCase(expected)) {
					return unread(scanner, read);
				}
			}
			// The boundary is checked only after a start word; the next character is peeked and
			// given back, and end of input counts as a boundary.
			if (Character.isLetter(fStartSequence[0])) {
				int next = scanner.read();
				scanner.unread();
				if (next != ICharacterScanner.EOF && (Character.isLetterOrDigit(next) || next == '_')) {
					return unread(scanner, read);
				}
			}
		}
		while (true) {
			int c = scanner.read();
			read++;
			if (c == ICharacterScanner.EOF) {
				// The EOF read is given back at once, so read counts only real characters.
				scanner.unread();
				read--;
				return fBreaksOnEOF ? fToken : unread(scanner, read);
			}
			// The escape character also consumes the next character, so an escaped separator never
			// ends the command.
			if (fEscapeCharacter != 0 && c == fEscapeCharacter) {
				if (scanner.read() == ICharacterScanner.EOF) {
					scanner.unread();
				} else {
					read++;
				}
			} else if (fBreaksOnEOL && (c == '\n' || c == '\r')) {
				return fToken;
			} else if (c == fEndSequence[0] && endDetected(scanner)) {
				if (partitionScanner.isSQLCode()) {
					return fToken;
				}
				// endDetected consumed the rest of the end sequence; read grows to match, so a
				// later give-back covers it.
				read += fEndSequence.length - 1;
			}
		}
	}

	/**
	 * Reads on after the end sequence's first character; when the rest does not follow, what was
	 * read is given back.
	 */
	private boolean endDetected(ICharacterScanner scanner) {
		for (int i = 1; i < fEndSequence.length; i++) {
			if (scanner.read() != fEndSequence[i]) {
				// i is the i - 1 matched characters plus the mismatch; a three-character end
				// failing at index 2 gives back two.
				unread(scanner, i);
				return false;
			}
		}
		return true;
	}

	private IToken unread(ICharacterScanner scanner, int count) {
		for (int i = 0; i < count; i++) {
			scanner.unread();
		}
		return Token.UNDEFINED;
	}
}
