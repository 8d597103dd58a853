/*
 * Splits SQL text into partitions: double-quoted identifiers, single-quoted strings, "--" line
 * comments and block comments, with everything else as the default content type. The constructor
 * first fills _rules in precedence order and then copies the list into the predicate rule array
 * that the base scanner tries in that order. getScannedPartitionString exposes the text of the
 * partition being scanned, and getDocumentRegions returns a document's partitions under
 * SQL_PARTITIONING.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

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

public class SQLPartitionScanner extends RuleBasedPartitionScanner
{

    /**
     * Constant used to identify the default partitioning.
     */
    public static final String SQL_PARTITIONING = "___sql_partitioning"; //$NON-NLS-1$
    
    /**
     * Constant used to identify the comment partition type.
     */
    public static final String SQL_COMMENT = "sql_comment"; //$NON-NLS-1$

    /**
     * Constant used to identify the multi-line comment partition type.
     */
    public static final String SQL_MULTILINE_COMMENT = "sql_multiline_comment"; //$NON-NLS-1$

    /**
     * Constant used to identify the identifier partition type.
     */
    public static final String SQL_DOUBLE_QUOTES_IDENTIFIER = "sql_double_quotes_identifier"; //$NON-NLS-1$

    /**
     * Constant used to identify the string partition type.
     */
    public static final String SQL_STRING = "sql_character"; //$NON-NLS-1$

    /**
     * The list of partition types.
     */
    public static final String[] SQL_PARTITION_TYPES = new String[]{ IDocument.DEFAULT_CONTENT_TYPE, SQL_COMMENT, SQL_MULTILINE_COMMENT, SQL_STRING, SQL_DOUBLE_QUOTES_IDENTIFIER };

    /**
     * The order matters, because the base scanner uses the first rule that matches at a position.
     */
    List<IRule>                   _rules                 = new ArrayList<IRule>();
    /**
     * Each token carries its partition type name as data, and that name becomes the type of the
     * region it matches.
     */
    IToken                        _comment               = new Token( SQL_COMMENT );
    IToken                        _multilineComment      = new Token( SQL_MULTILINE_COMMENT );
    IToken                        _sqlDoubleQuotesIdentifier         = new Token( SQL_DOUBLE_QUOTES_IDENTIFIER );
    IToken                        _sqlString               = new Token( SQL_STRING );

    static class EmptyCommentDetector implements IWordDetector
    {
        public boolean isWordStart( char c )
        {
            if( c == '/' )
                return true;
            return false;
        }

        public boolean isWordPart( char c )
        {
            if( c == '*' || c == '/' )
                return true;
            return false;
        }

    };

    static class EmptyCommentRule extends WordRule implements IPredicateRule
    {

        private IToken _fSuccessToken;

        public EmptyCommentRule( IToken successToken )
        {
            super( new EmptyCommentDetector() );
            _fSuccessToken = successToken;
            this.addWord( "/**/", _fSuccessToken ); //$NON-NLS-1$
        }

        /**
         * The resume flag is ignored, and matching always restarts at the current character.
         */
        public IToken evaluate( ICharacterScanner scanner, boolean resume )
        {
            return evaluate( scanner );
        }

        public IToken getSuccessToken()
        {
            return _fSuccessToken;
        }
    }

    public SQLPartitionScanner()
    {
        super();
        // initRules must run first, because setupRules copies _rules at that moment and later
        // additions would not be seen.
        initRules();
        setupRules();
    }

    private void setupRules()
    {
        IPredicateRule[] result = new IPredicateRule[_rules.size()];
        _rules.toArray( result );
        setPredicateRules( result );
    }

    private void initRules()
    {
        // Character 0 as the escape means no escape sequence, and a quoted identifier may span
        // lines.
        _rules.add( new MultiLineRule( "\"", "\"", _sqlDoubleQuotesIdentifier, (char)0x0000 ) ); //$NON-NLS-1$ //$NON-NLS-2$
        // The true flag lets an unterminated string run to the end of the input instead of failing
        // to match.
        _rules.add( new MultiLineRule( "'", "'", _sqlString, (char)0x0000, true) ); //$NON-NLS-1$ //$NON-NLS-2$
        _rules.add( new EndOfLineRule( "--", _comment ) ); //$NON-NLS-1$
        
        // The empty comment is matched as a whole before the general multi-line comment rule
        EmptyCommentRule wordRule = new EmptyCommentRule( _multilineComment );
        ((List)_rules).add( wordRule );
        _rules.add( new MultiLineRule( "/*", "*/", _multilineComment, ( char )0x0000, true ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Returns the text from the start of the current partition to the scanner's current offset, or
     * an empty string on any failure, for example before a document is set.
     */
    public String getScannedPartitionString()
    {
    	try
    	{
	    	String scanned = fDocument.get(fPartitionOffset, (fOffset - fPartitionOffset));
	    	return scanned;
    	}
    	catch (Exception e)
    	{
    		return "";
    	}
    }
    
    /**
     * Covers the whole document without zero-length partitions; a BadLocationException leaves the
     * result null.
     */
    public static ITypedRegion[] getDocumentRegions(IDocument doc) {
    	ITypedRegion[] regions = null;
        try
        {
	        regions = TextUtilities.computePartitioning(doc, SQLPartitionScanner.SQL_PARTITIONING, 0, doc.getLength(), false );
        }
        catch ( BadLocationException e )
        {
        }
        return regions;
    }

}
