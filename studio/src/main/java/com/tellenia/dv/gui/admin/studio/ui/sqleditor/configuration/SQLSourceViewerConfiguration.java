/*
 * Supplies the JFace source-viewer services for the SQL editor: syntax colouring, error marking,
 * content assist, formatting, hovers, undo, auto-editing, double-click selection and indentation.
 * Most SQL-specific getters return null unless the viewer is an SQLEditor, and colouring, error
 * marking and content assist also need the editor's matching enable flag. Colouring reads the
 * "___sql_partitioning" partitions, while error marking, content assist and formatting read
 * "___sql_command_partitioning", so both partitionings are expected on the document.
 * setUndoRedoHistorySize has to run before the viewer asks for its undo manager, or the history
 * size stays zero.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql.SQLAutoEditStrategy;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql.SQLCodeScanner;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.sql.SQLDoubleClickSelector;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.util.SQLColorProvider;

import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.Reconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
* A configuration for the SQL source viewer.
*/
public class SQLSourceViewerConfiguration extends SourceViewerConfiguration {

    public static final int OPERATION_HISTORY_LIMIT = 200;
    /**
     * Passed to the TextViewerUndoManager built in getUndoManager; it stays 0 until
     * setUndoRedoHistorySize is called.
     */
    private int undoRedoHistorySize;
    /**
     * Chooses the light or dark variant of every token colour fetched from SQLColorProvider.
     */
    private boolean isDarkTheme;

    /* A single token scanner. */
    static class SingleTokenScanner extends BufferedRuleBasedScanner {
            /**
             * The scanner has no rules, so every character yields the default token and a whole
             * partition is painted in the one given attribute.
             */
            public SingleTokenScanner(TextAttribute attribute) {
                    setDefaultReturnToken(new Token(attribute));
            }
    }

    public SQLSourceViewerConfiguration(boolean isDarkTheme) {
        this.isDarkTheme = isDarkTheme;
    }

    /**
     * Milliseconds before content assist opens automatically after a trigger.
     */
    private static final int CONTENT_ASSIST_DELAY = 150;

    /**
     * Milliseconds of pause in typing before the reconciler checks the document for errors again.
     */
    private static final int ERROR_HIGHLIGHTING_DELAY = 100;

    public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {

            // Other viewers, and editors with highlighting turned off, get no presentation
            // reconciler and show uncoloured text.
            if (!(sourceViewer instanceof SQLEditor))
                    return null;

            if (!((SQLEditor)sourceViewer).isEnableSyntaxHighlighting())
                    return null;

            PresentationReconciler reconciler = new PresentationReconciler();
            reconciler.setDocumentPartitioning("___sql_partitioning");

            /*
             * The settings for DefaultDamagerRepairer and SingleTokenScanner are being
             * reused, but it is not necessary to do so.  Define new TextAttributes
             * and SingleTokenScanners if need to make the coloring different. 
             */
            DefaultDamagerRepairer dr = new DefaultDamagerRepairer(new SQLCodeScanner(new SQLColorProvider(),isDarkTheme));

            // Text in the default partition is split by SQLCodeScanner into keywords, functions,
            // numbers, brackets and other tokens, each with its own colour.
            reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
            reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

            // Single-line and multi-line comment partitions share this one repairer, so both take
            // the multi-line comment colour.
            dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.MULTI_LINE_COMMENT,isDarkTheme))) {});
           
    
            reconciler.setDamager(dr, "sql_comment");
            reconciler.setRepairer(dr, "sql_comment");
    
            reconciler.setDamager(dr, "sql_multiline_comment");
            reconciler.setRepairer(dr, "sql_multiline_comment");

            // Character strings and double-quoted identifiers both take the string colour.
            dr = new DefaultDamagerRepairer(new SingleTokenScanner(new TextAttribute(SQLColorProvider.getColor(SQLColorProvider.TokenColor.STRING,isDarkTheme))));
    
            reconciler.setDamager(dr, "sql_character");
            reconciler.setRepairer(dr, "sql_character");

            reconciler.setDamager(dr, "sql_double_quotes_identifier");
            reconciler.setRepairer(dr, "sql_double_quotes_identifier");
            return reconciler;
    }

    public IReconciler getReconciler(ISourceViewer sourceViewer) {

            if (!(sourceViewer instanceof SQLEditor)) { 
                    return null;
            }

            if (!((SQLEditor)sourceViewer).isEnableErrorMarking()) {
                    return null;
            }

            Reconciler reconciler = new Reconciler();

            // Each command partition type gets its own check: code goes to
            // SQLCodeReconcilingStrategy, and both comment kinds share one
            // SQLCommentReconcilingStrategy instance.
            SQLCodeReconcilingStrategy codeStrategy =
                    new SQLCodeReconcilingStrategy((SQLEditor)sourceViewer);
            reconciler.setDocumentPartitioning("___sql_command_partitioning");
            reconciler.setReconcilingStrategy(codeStrategy,"sql_command_code");

            SQLCommentReconcilingStrategy commentStrategy = new SQLCommentReconcilingStrategy((SQLEditor)sourceViewer);
            reconciler.setReconcilingStrategy(commentStrategy,"sql_command_comment");
            reconciler.setReconcilingStrategy(commentStrategy,"sql_command_multiline_comment");

            // Non-blank text left in the default content type is marked by
            // SQLUnrecognizedReconcilingStrategy as an unrecognized expression.
            reconciler.setReconcilingStrategy(new SQLUnrecognizedReconcilingStrategy((SQLEditor)sourceViewer),IDocument.DEFAULT_CONTENT_TYPE);

            // Non-incremental: after each pause the reconciler hands every partition of the whole
            // document to its strategy's reconcile(IRegion), the only variant
            // SQLUnrecognizedReconcilingStrategy implements.
            reconciler.setIsIncrementalReconciler(false);
            reconciler.setDelay(ERROR_HIGHLIGHTING_DELAY);
    
            reconciler.install(sourceViewer);

            return reconciler;
    }

    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {

            if (!(sourceViewer instanceof SQLEditor)) { 
                    return null;
            }

            SQLEditor sqlEditor = (SQLEditor)sourceViewer;

            if (!sqlEditor.isEnableContentAssist()) { 
                    return null;
            }

            ContentAssistant assistant= new ContentAssistant();

            assistant.setDocumentPartitioning("___sql_command_partitioning");

            SQLContentAssistProcessor processor = new SQLContentAssistProcessor(sqlEditor);

            // One processor serves both the default type and command code, so comment partitions
            // get no proposals.
            assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);

            assistant.setContentAssistProcessor(processor, "sql_command_code");

            assistant.setAutoActivationDelay(CONTENT_ASSIST_DELAY);
            // With auto activation on, the processor's trigger characters open proposals after
            // CONTENT_ASSIST_DELAY without an explicit key stroke.
            assistant.enableAutoActivation(true);
    
            assistant.setContextInformationPopupOrientation(10);

            return assistant;
    }


    public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {

            if (!(sourceViewer instanceof SQLEditor)) { 
                    return null;
            }

            // Only a master strategy is set and no slave strategies are registered, so
            // SQLFormattingStrategy alone does the formatting.
            MultiPassContentFormatter formatter = new MultiPassContentFormatter(
                    "___sql_command_partitioning", IDocument.DEFAULT_CONTENT_TYPE);

            formatter.setMasterStrategy(new SQLFormattingStrategy((SQLEditor)sourceViewer));

            return formatter;
    }


    public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {

            if (!(sourceViewer instanceof SQLEditor)) { 
                    return null;
            }

            // A new SQLHoverManager is built for every content type the viewer asks about; the
            // same class also answers overview ruler hovers below.
            return new SQLHoverManager((SQLEditor)sourceViewer);
    }

    public IAnnotationHover getOverviewRulerAnnotationHover(ISourceViewer sourceViewer) {

            if (!(sourceViewer instanceof SQLEditor)) { 
                    return null;
            }

            return new SQLHoverManager((SQLEditor)sourceViewer);
    }

    /**
    * @see org.eclipse.jface.text.source.SourceViewerConfiguration#getUndoManager(ISourceViewer)
    */
    public IUndoManager getUndoManager(ISourceViewer sourceViewer) {

            // The viewer asks for its undo manager when it is configured, so the size must already
            // be set by then.
            return new TextViewerUndoManager(undoRedoHistorySize);
    }

    /**
    * @see SourceViewerConfiguration#getAutoEditStrategies
    */
    public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {

            if (!(sourceViewer instanceof SQLEditor)) { 
                    return null;
            }

            SQLEditor sqlEditor = (SQLEditor)sourceViewer;

            SQLAutoEditStrategy strategy = new SQLAutoEditStrategy(sqlEditor);
            // Every content type, comments included, gets the same single SQLAutoEditStrategy.
            return new IAutoEditStrategy[] { strategy };    
    }

    /**
    * @see SourceViewerConfiguration#getDoubleClickStrategy
    */
    public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
            // Not tied to SQLEditor: any viewer and content type gets a new
            // SQLDoubleClickSelector.
            return new SQLDoubleClickSelector();
    }

    /**
    * @see SourceViewerConfiguration#getIndentPrefixes
    */
    public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {

            // Shifting left accepts either a tab or four spaces as one indent level, matching the
            // tab width of 4 below.
            return new String[] {"\t", "    " };
    }

    /**
    * @see SourceViewerConfiguration#getTabWidth
    */
    public int getTabWidth(ISourceViewer sourceViewer) {
            return 4;
    }


    /**
     * Only getUndoManager reads this value.
     */
    public void setUndoRedoHistorySize(int undoRedoHistorySize) {
        this.undoRedoHistorySize = undoRedoHistorySize;
    }
}
