/*
 * Provides an SQL text editor built on a JFace SourceViewer that owns its own Document and
 * AnnotationModel and wires document partitioners for syntax highlighting and statement-level
 * error marking. It also builds a context menu and keyboard shortcuts, and offers line helpers for
 * indenting, dedenting, deleting and commenting. A constructor attaches the document and reads the
 * undo history size preference. getFullEditor then calls setAnnotationAccess, initialize and
 * setUpKeyHandlers in that order; initialize sets the text widget that the menu and key handlers
 * require. reconfigure rebuilds the viewer configuration from the current theme and history size,
 * and runs again when that preference or a feature flag changes.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.ErrorAnnotation;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLCommandPartitionScanner;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLContentProvider;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLPartitionScanner;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLSourceViewerConfiguration;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SharedTextColors;
import com.google.common.base.CharMatcher;

import java.util.ArrayList;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationAccess;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.OverviewRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SourceViewer subclass whose document, partitioners, annotation painter and preference listener
 * all live in the fields declared near the end of the class.
 */
public class SQLEditor extends SourceViewer {

    private static Logger logger = LoggerFactory.getLogger(SQLEditor.class);

    /**
     * Shared background for dark theme, applied to the text widget in initialize instead of the
     * system white.
     */
    public static final Color SQL_EDITOR_DARK_THEME_BACKGROUND_COLOR = new Color(40, 40, 40);

    /**
     * Annotation model attached together with the document in both constructors and exposed
     * through getfAnnotationModel, so annotations added there reach the painter and overview
     * ruler.
     */
    private AnnotationModel fAnnotationModel = new AnnotationModel();
    /**
     * Replaced by setAnnotationAccess; the replacement must happen before initialize, because
     * setUpErrorHighlighting hands this instance to the AnnotationPainter.
     */
    private IAnnotationAccess fAnnotationAccess = new SQLAnnotationAccess();

    /**
     * Context menu labels used by createActions.
     */
    private static final String menu_copy_action = "Copy"; //$NON-NLS-1$
    private static final String menu_cut_action = "Cut"; //$NON-NLS-1$
    private static final String menu_paste_action = "Paste"; //$NON-NLS-1$
    private static final String menu_select_all_action = "Select all"; //$NON-NLS-1$
    private static final String singleline_comment_action = "Single-line comment"; //$NON-NLS-1$
    private static final String multiline_comment_action = "Multi-line comment"; //$NON-NLS-1$
    
    /**
     * Handles comment toggling for a selection, document and widget; built with the dark theme
     * flag read at construction.
     */
    private CommentManager commentManager;

    /**
     * Leaves or and lineNumbers null, so setUpErrorHighlighting skips the overview ruler setup and
     * refreshLayout has no rulers to update.
     */
    public SQLEditor(Composite parent, IVerticalRuler ruler, int styles) {
        super(parent, ruler, styles);
        this.document = new Document();
        this.setDocument(this.document, this.fAnnotationModel);
        commentManager = new CommentManager(UiTools.isDarkTheme());
        initHistorySizePref();
    }

    /**
     * Keeps both rulers so setUpErrorHighlighting can register the error type on the overview
     * ruler and refreshLayout can update both.
     */
    public SQLEditor(final Composite parent, final IVerticalRuler verticalRuler, final IOverviewRuler overviewRuler, final boolean showAnnotationsOverview,
                     final int styles) {
        super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
        this.or = overviewRuler;
        this.lineNumbers = verticalRuler;
        this.document = new Document();
        this.setDocument(this.document, this.fAnnotationModel);
        commentManager = new CommentManager(UiTools.isDarkTheme());
        initHistorySizePref();
    }

    /**
     * Kept in a field so handleDispose can remove the exact instance that initHistorySizePref
     * registered.
     */
    private IEclipsePreferences.IPreferenceChangeListener prefListener;

    /**
     * Reads the undo history limit, defaulting to 200, and listens for changes to it.
     */
    private void initHistorySizePref() {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
        undoRedoHistorySize = prefs.getInt("ui.sqleditor.undoredohistorysize", 200); //$NON-NLS-1$
        prefListener = event -> {
            String prefName = event.getKey();
            if ("ui.sqleditor.undoredohistorysize".equals(prefName)) { //$NON-NLS-1$
                // The new value arrives as a String and is parsed here before it is stored.
                final int newValue = Integer.parseInt((String)event.getNewValue());
                undoRedoHistorySize = newValue;
                // reconfigure touches the viewer and widget, so it is posted to the UI thread to
                // run later rather than run from the listener.
                Display.getDefault().asyncExec(this::reconfigure);
            }
        };
        prefs.addPreferenceChangeListener(prefListener);
    }

    /**
     * Unregisters the preference listener so a disposed editor is not reconfigured by later
     * preference changes.
     */
    @Override
    protected void handleDispose() {
        super.handleDispose();
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
        prefs.removePreferenceChangeListener(prefListener);
    }

    /**
     * Full mode with no extra style bits: line numbers, overview ruler, editing, error marking and
     * content assist.
     */
    public static SQLEditor getFullEditor(Composite parent) {
        return getFullEditor(parent, 0, false);
    }

    /**
     * Builds an editor in a fixed order: annotation access is set before initialize so the painter
     * uses it, and key handlers are added last, after any setEditable(false), so a simple editor
     * gets only the select-all handler.
     */
    public static SQLEditor getFullEditor(Composite parent, int style, boolean simple) {
        final CompositeRuler ruler = new CompositeRuler();
        Display display = parent.getDisplay();

        IAnnotationAccess fAnnotationAccess = new SQLAnnotationAccess();
        LineNumberRulerColumn lineCol = new LineNumberRulerColumn();

        lineCol.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
        lineCol.setForeground(display.getSystemColor(SWT.COLOR_GRAY));

        // The line number column goes into the composite ruler at index 0.
        ruler.addDecorator(0, lineCol);
        // The overview ruler is 10 pixels wide and shares the same annotation access instance as
        // the editor, so both classify annotations the same way.
        final OverviewRuler or = new OverviewRuler(fAnnotationAccess, 10, new SharedTextColors());

        SQLEditor sourceViewer;
        // Simple mode passes no rulers and disables overview annotations.
        if(simple) {
            sourceViewer = new SQLEditor(parent, null, null, false, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | style);
        } else {
            sourceViewer = new SQLEditor(parent, ruler, or, true, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | style);
        }

        sourceViewer.setAnnotationAccess(fAnnotationAccess);
        sourceViewer.initialize();

        // These setters run after initialize, so each only updates its flag and calls reconfigure;
        // the partitioners and painter that initialize installed stay in place.
        if(simple) {
            sourceViewer.setEditable(false);
            sourceViewer.setEnableErrorMarking(false);
            sourceViewer.setEnableContentAssist(false);
        }

        sourceViewer.setUpKeyHandlers();

        return sourceViewer;
    }

    /**
     * Must run once after construction and before setUpKeyHandlers. It styles the widget, connects
     * the partitioners to the document, configures the viewer, then builds the context menu. Which
     * edit actions the menu gets depends on isEditable at this moment.
     */
    public void initialize() {
        this.tw = this.getTextWidget();
        this.tw.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
        this.tw.setLeftMargin(5);
        this.tw.setWordWrap(true);
        if (UiTools.isDarkTheme()) {
            this.tw.setBackground(SQL_EDITOR_DARK_THEME_BACKGROUND_COLOR);
        } else {
            this.tw.setBackground(this.tw.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        }
        this.setUpSyntaxHighlighting();
        this.setUpErrorHighlighting();
        reconfigure();

        this.menuMgr = new MenuManager();
        for (Action a : this.createActions()) {
            this.menuMgr.add(a);
        }
        this.tw.setMenu(menuMgr.createContextMenu(tw));
    }

    /**
     * Sets the three flags before initialize so setUpSyntaxHighlighting and setUpErrorHighlighting
     * honour them.
     */
    public void initialize(boolean enableSyntaxHighlighting, boolean enableErrorMarking, boolean enableContentAssist) {
        this.enableSyntaxHighlighting = enableSyntaxHighlighting;
        this.enableErrorMarking = enableErrorMarking;
        this.enableContentAssist = enableContentAssist;
        initialize();
    }

    /**
     * Creates a new configuration each time so it reflects the current theme and history size.
     * unconfigure must precede configure on an already configured viewer. The undo limit is set
     * after configure, so it applies to the undo manager that configure installed.
     */
    private void reconfigure() {
        sourceViewerConfig = new SQLSourceViewerConfiguration(UiTools.isDarkTheme());
        sourceViewerConfig.setUndoRedoHistorySize(undoRedoHistorySize);
        unconfigure();
        configure(sourceViewerConfig);
        getUndoManager().setMaximalUndoLevel(undoRedoHistorySize);
    }

    //~ Private Instance methods ---------------------------------------------------------------------------------------

    private void setUpSyntaxHighlighting() {
        // Only the highlight partitioner is set up here; the viewer configuration is applied
        // separately in reconfigure.
        if(!enableSyntaxHighlighting) return;

        this.highlightScanner = new SQLPartitionScanner();
        this.highlightPartitioner = new FastPartitioner(this.highlightScanner, SQLPartitionScanner.SQL_PARTITION_TYPES);
        this.highlightPartitioner.connect(this.document);
        // Registered under its own partitioning name so it coexists with the statement partitioner
        // added in setUpErrorHighlighting.
        this.document.setDocumentPartitioner("___sql_partitioning", this.highlightPartitioner); //$NON-NLS-1$
    }

    private void setUpErrorHighlighting() {
        if(!enableErrorMarking) return;

        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio"); //$NON-NLS-1$
        // The preference falls back to the field's current value, which is ";;" unless
        // setStatementSeparator changed it earlier.
        statementSeparator = prefs.get("ui.sqleditor.separator", statementSeparator); //$NON-NLS-1$
        // Keeps the scanner in a field so setStatementSeparator can update its separator later.
        this.errorScanner = new SQLCommandPartitionScanner(statementSeparator);
        this.errorPartitioner = new FastPartitioner(this.errorScanner, SQLCommandPartitionScanner.SQL_PARTITION_TYPES);
        this.errorPartitioner.connect(this.document);
        this.document.setDocumentPartitioner("___sql_command_partitioning", this.errorPartitioner); //$NON-NLS-1$

        Color errorColor = new Color(this.getControl().getDisplay(), ErrorAnnotation.ERROR_RGB);

        // The painter is registered both as a text presentation listener and as a painter. It
        // draws ERROR_TYPE annotations with ERROR_STRATEGY, which is mapped to a squiggly error
        // underline in the error colour.
        AnnotationPainter ap = new AnnotationPainter(this, this.fAnnotationAccess);

        this.addTextPresentationListener(ap);
        this.addPainter(ap);
        ap.addAnnotationType(ErrorAnnotation.ERROR_TYPE, ErrorAnnotation.ERROR_STRATEGY);
        ap.setAnnotationTypeColor(ErrorAnnotation.ERROR_TYPE, errorColor);
        ap.addTextStyleStrategy(ErrorAnnotation.ERROR_STRATEGY, new AnnotationPainter.UnderlineStrategy(SWT.UNDERLINE_ERROR));

        // Only the full-mode constructor sets an overview ruler; without one, annotations are
        // shown only inline.
        if (this.or == null) {
            return;
        }

        this.or.addAnnotationType(ErrorAnnotation.ERROR_TYPE);
        // Places error marks on layer 1 of the overview ruler, in the same colour as the inline
        // underline.
        this.or.setAnnotationTypeLayer(ErrorAnnotation.ERROR_TYPE, 1);
        this.or.setAnnotationTypeColor(ErrorAnnotation.ERROR_TYPE, errorColor);
        this.or.update();
    }

    /**
     * Returns an empty list when called before initialize has set the widget. Select-all and copy
     * are always added; paste, cut and the two comment actions only if the viewer is editable when
     * the menu is built. Accelerators use Command on Mac and Ctrl elsewhere, combined with the key
     * character.
     */
    private ArrayList<Action> createActions() {
        final ArrayList<Action> actions = new ArrayList<>();
        if (this.tw == null) return actions;

        final Action selectAllAction = new Action() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                SQLEditor.this.tw.selectAll();
            }
        };
        selectAllAction.setText(menu_select_all_action);
        selectAllAction.setAccelerator(KeyBindingHandler.selectKeyWhenMac(SWT.CTRL, SWT.COMMAND) | 'a'); //$NON-NLS-1$
        actions.add(selectAllAction);

        final Action copyAction = new Action() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void run() {
                SQLEditor.this.tw.copy();
            }
        };
        copyAction.setText(menu_copy_action);
        copyAction.setAccelerator(KeyBindingHandler.selectKeyWhenMac(SWT.CTRL, SWT.COMMAND) | 'c'); //$NON-NLS-1$
        actions.add(copyAction);

        if (this.isEditable()) {
            final Action pasteAction = new Action() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    SQLEditor.this.tw.paste();
                }
            };
            pasteAction.setText(menu_paste_action);
            pasteAction.setAccelerator(KeyBindingHandler.selectKeyWhenMac(SWT.CTRL, SWT.COMMAND) | 'v'); //$NON-NLS-1$
            actions.add(pasteAction);

            final Action cutAction = new Action() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    SQLEditor.this.tw.cut();
                }
            };
            cutAction.setText(menu_cut_action);
            cutAction.setAccelerator(KeyBindingHandler.selectKeyWhenMac(SWT.CTRL, SWT.COMMAND) | 'x'); //$NON-NLS-1$
            actions.add(cutAction);

            final Action singleLineCommentAction = new Action() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    // Checks again when run, because the widget may be disposed or editability may
                    // have changed since the menu was built.
                    if (SQLEditor.this.tw == null || SQLEditor.this.tw.isDisposed() || !SQLEditor.this.isEditable()) return;
                    SQLEditor.this.commentManager.singleLineCommentAction(SQLEditor.this.getSelectedRange(), SQLEditor.this.document, SQLEditor.this.tw);
                }
            };
            singleLineCommentAction.setText(singleline_comment_action);
            singleLineCommentAction.setAccelerator(KeyBindingHandler.selectKeyWhenMac(SWT.CTRL, SWT.COMMAND) | '/');
            actions.add(singleLineCommentAction);

            final Action miltiLineCommentAction = new Action() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void run() {
                    if (SQLEditor.this.tw == null || SQLEditor.this.tw.isDisposed() || !SQLEditor.this.isEditable()) return;
                    SQLEditor.this.commentManager.multiLineCommentAction(SQLEditor.this.getSelectedRange(), SQLEditor.this.document, SQLEditor.this.tw);
                }
            };
            miltiLineCommentAction.setText(multiline_comment_action);
            miltiLineCommentAction.setAccelerator(KeyBindingHandler.selectKeyWhenMac(SWT.CTRL, SWT.COMMAND) | SWT.SHIFT| '/');
            actions.add(miltiLineCommentAction);
        }

        return actions;
    }

    /**
     * Every handler is a KeyStrokeAdapter that runs onAction for its shortcut, with Command on Mac
     * and Ctrl elsewhere. Nothing is added before initialize, and only select-all is added for a
     * read-only viewer. The editing shortcuts follow, plus a verify listener for Tab and quote
     * keys.
     */
    public void setUpKeyHandlers() {
        if (this.tw == null) return;

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+a", "Command+a")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                SQLEditor.this.tw.selectAll();
            }
        });

        if (!this.isEditable()) return;

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+z", "Command+z")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                // Undo goes through the viewer's undo manager, and the owning part, if set, is
                // told that the text changed.
                SQLEditor.this.getUndoManager().undo();
                if (sqlEditorPart != null) {
                    sqlEditorPart.onTextChanged();
                }
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+y", "Command+y")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                SQLEditor.this.getUndoManager().redo();
                if (sqlEditorPart != null) {
                    sqlEditorPart.onTextChanged();
                }
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+Space", "Command+Space")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                SQLEditor.this.showCompletionPropossals();
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter("F5") { //$NON-NLS-1$
            @Override
            protected void onAction() {
                // F5 copies the document back into the widget and refreshes the rulers through
                // refreshLayout.
                refreshLayout(true);
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+Shift+f", "Command+Shift+f")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                SQLEditor.this.formatText();
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+Shift+k", "Command+Shift+k")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                SQLEditor.this.deleteSelectedLines();
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+Shift+/", "Command+Shift+/")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                // Same guard as the menu action, since editability and the widget can change after
                // the listener was added.
                if (SQLEditor.this.tw == null || SQLEditor.this.tw.isDisposed() || !SQLEditor.this.isEditable()) return;
                SQLEditor.this.commentManager.multiLineCommentAction(SQLEditor.this.getSelectedRange(), SQLEditor.this.document, SQLEditor.this.tw);
            }
        });

        this.tw.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+/", "Command+/")) { //$NON-NLS-1$ //$NON-NLS-2$
            @Override
            protected void onAction() {
                if (SQLEditor.this.tw == null || SQLEditor.this.tw.isDisposed() || !SQLEditor.this.isEditable()) return;
                SQLEditor.this.commentManager.singleLineCommentAction(SQLEditor.this.getSelectedRange(), SQLEditor.this.document, SQLEditor.this.tw);
            }
        });

        this.tw.addVerifyKeyListener(new VerifyKeyListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void verifyKey(VerifyEvent e) {
                // Tab handling stands aside while any position category starting with
                // "TemplateProposal" exists, so template navigation keeps the key.
                if (e.keyCode == SWT.TAB) {
                    final String[] posCats = SQLEditor.this.document.getPositionCategories();

                    for (int i = posCats.length - 1; i >= 0; i--) {
                        if (!posCats[i].startsWith("TemplateProposal")) continue; //$NON-NLS-1$
                        return;
                    }

                    final Point selection = SQLEditor.this.getSelectedRange();

                    // Shift+Tab always dedents the selected lines. A plain Tab indents only when
                    // the selection is non-empty; with an empty selection the event proceeds and
                    // inserts a tab as usual.
                    if ((e.stateMask & SWT.SHIFT) != 0) {
                        e.doit = false;
                        SQLEditor.this.decreaseIndent(selection);
                        return;
                    } else if (selection.y > 0) {
                        e.doit = false;
                        SQLEditor.this.increaseIndent(selection);
                        return;
                    }
                }

                // Quote skipping: typing ' or " when the same character already sits right after
                // the caret moves the caret past it instead of inserting a duplicate. For example,
                // with the caret between the two quotes in '' and ' typed, the caret ends after
                // the closing quote.
                if(SQLEditor.this.contentProvider != null && SQLEditor.this.contentProvider.getAutoCompleteQuotes()) {
                    if((e.character == '"' || e.character == '\'')) {
                        if (SQLEditor.this.tw == null || SQLEditor.this.tw.isDisposed()) {
                            return;
                        }
                        try {
                            int offset = SQLEditor.this.tw.getCaretOffset();
                            // The bounds check keeps getChar from being asked for the offset one
                            // past the last character when the caret is at the end of the
                            // document.
                            if(offset < SQLEditor.this.document.getLength()
                                    && e.character == SQLEditor.this.document.getChar(offset)) {
                                e.doit = false;
                                SQLEditor.this.tw.setCaretOffset(offset+1);
                            }
                        } catch (Exception e1) {
                            logger.error("Failed to parse the document", e);
                        }
                        return;
                    }
                }
            }
        });
    }

    public FindReplaceDocumentAdapter getFindReplaceSQLDocumentAdapter() {
        return this.getFindReplaceDocumentAdapter();
    }

    public String getStatementSeparator() {
        return statementSeparator;
    }

    public AnnotationModel getfAnnotationModel() {
        return fAnnotationModel;
    }

    /**
     * Only affects the painter if called before initialize; the overview ruler keeps the instance
     * it was built with.
     */
    public void setAnnotationAccess(IAnnotationAccess aa) {
        this.fAnnotationAccess = aa;
    }

    /**
     * True only while showCompletionPropossals is running its content assist operation.
     */
    public boolean isOpenAssistant() {
        return openAssistant;
    }

    public Document getSQLDocument() {
        return this.document;
    }

    /**
     * Calls install on the provider at once, so a null argument raises an exception.
     */
    public void setContentProvider(SQLContentProvider contentProvider) {
        this.contentProvider = contentProvider;
        this.contentProvider.install(this);
    }

    public SQLContentProvider getContentProvider() {
        return this.contentProvider;
    }

    public boolean isEnableSyntaxHighlighting() {
        return enableSyntaxHighlighting;
    }

    /**
     * Only the viewer configuration is rebuilt here; partitioners are connected only in
     * initialize, so turning a flag on later does not add them.
     */
    public void setEnableSyntaxHighlighting(boolean enableSyntaxHighlighting) {
        this.enableSyntaxHighlighting = enableSyntaxHighlighting;
        reconfigure();
    }

    public boolean isEnableErrorMarking() {
        return enableErrorMarking;
    }

    public void setEnableErrorMarking(boolean enableErrorMarking) {
        this.enableErrorMarking = enableErrorMarking;
        reconfigure();
    }

    public boolean isEnableContentAssist() {
        return enableContentAssist;
    }

    public void setEnableContentAssist(boolean enableContentAssist) {
        this.enableContentAssist = enableContentAssist;
        reconfigure();
    }

    /**
     * Lays out the parent again so the changed wrapping takes effect; does nothing before
     * initialize or after disposal.
     */
    public void setWordWrap(boolean wrap) {
        if(tw != null && !tw.isDisposed()) {
            tw.setWordWrap(wrap);
            tw.getParent().layout();
        }
    }

    /**
     * Returns null rather than a boolean before initialize has set the widget.
     */
    public Boolean getWordWrap() {
        if(tw != null) {
            return tw.getWordWrap();
        }
        return null;
    }

    public void setFocus() {
        if (this.tw == null || this.tw.isDisposed()) return;
        this.tw.setFocus();
    }

    /**
     * Counts a line's leading indentation in columns: each tab adds the widget's tab width and any
     * other whitespace adds one, stopping at the first other character. With tab width 4, "\t  x"
     * gives 6. Returns -1 when the widget is missing or disposed, or when reading the line fails.
     */
    public int getIndentationOfLine(int lineNumber) {
        if (this.tw == null || this.tw.isDisposed()) return -1;

        try {
            final String line = this.tw.getLine(lineNumber);
            final int length = this.tw.getTabs();

            int indent = 0;
            for (int index = 0; index < line.length(); index++) {
                if (line.charAt(index) == '\t') {
                    indent += length;
                } else if (Character.isWhitespace(line.charAt(index))) {
                    indent++;
                } else {
                    return indent;
                }
            }

            return indent;
        } catch (Exception e) {
            logger.error("Failed to parse the document", e);
            return -1;
        }
    }

    /**
     * A null or empty separator falls back to ";;". The new value goes to the error scanner if one
     * exists, and the widget text is reset from the document so it is redrawn.
     */
    public void setStatementSeparator(String ss) {
        if(statementSeparator == ss) return;
        statementSeparator = ss != null && !ss.isEmpty() ? ss : ";;"; //$NON-NLS-1$
        if(errorScanner != null) errorScanner.setStatementSeparator(statementSeparator);
        refreshLayout(true);
    }

    /**
     * Setting the widget text moves the caret and scroll position, so both are saved before and
     * restored after. The rulers are updated even when no widget is present.
     */
    private void refreshLayout(boolean replaceText) {
        if(tw != null && !tw.isDisposed()) {
            if(replaceText) {
                int offset = tw.getCaretOffset();
                int index = tw.getTopIndex();
                tw.setText(document.get());
                tw.setCaretOffset(offset);
                tw.setTopIndex(index);
            }
        }
        if (or != null)
            or.update();
        if (lineNumbers != null)
            lineNumbers.update();
    }

    /**
     * Runs only when the installed configuration enables formatting.
     */
    public void formatText() {
        if (canDoOperation(FORMAT)) {
            doOperation(FORMAT);
        }
    }

    public void showCompletionPropossals() {
        // Set around the operation so code run during it can tell, via isOpenAssistant, that the
        // user asked for proposals.
        openAssistant = true;
        if (canDoOperation(CONTENTASSIST_PROPOSALS)) {
            doOperation(CONTENTASSIST_PROPOSALS);
        }
        openAssistant = false;
    }

    public void deleteSelectedLines() {
        if (this.tw == null || this.tw.isDisposed()) return;

        // StyledText.getSelection gives start and end offsets, not offset and length as
        // getSelectedRange does.
        final Point s = this.tw.getSelection();

        try {
            int start = this.document.getLineOfOffset(s.x);
            int end = this.document.getLineOfOffset(s.y);
            if(end > start && this.document.getLineOffset(end) == s.y) {
                end--;
            }
            this.deleteLines(start, end);
        } catch (Exception e) {
            logger.error("Failed to parse the document", e);
        }
    }

    public void deleteLines(int lineStart, int lineEnd) {
        try {
            int startOffset = this.document.getLineOffset(lineStart);
            int endOffset = this.document.getLineOffset(lineEnd) + this.document.getLineLength(lineEnd);
            this.document.replace(startOffset, endOffset - startOffset, "");
        } catch (Exception e) {
            logger.error("Failed to edit the document", e);
        }
    }

    /**
     * Expects an offset and length selection as from getSelectedRange, and inserts a tab at the
     * start of every line it touches. The sequential rewrite session groups the inserts, and a
     * failure on one line is logged while the rest are still processed.
     */
    public void increaseIndent(final Point selection) {
        final Point lineRange = this.getLineRangeOfSelection(selection);
        final DocumentRewriteSession session = this.document.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);

        for (int line = lineRange.x; line <= lineRange.y; line++) {
            try {
                int offset = this.document.getLineOffset(line);
                this.document.replace(offset, 0, "\t"); //$NON-NLS-1$
            } catch (Exception e) {
                logger.error("Failed to edit the document", e);
            }
        }

        this.document.stopRewriteSession(session);
    }

    /**
     * For each touched line: an empty line is skipped, a leading tab is removed, and otherwise up
     * to one tab width of leading whitespace is removed. With tab width 4, "      x" loses four
     * spaces and becomes "  x".
     */
    public void decreaseIndent(final Point selection) {
        if (this.tw == null || this.tw.isDisposed()) return;

        final Point lineRange = this.getLineRangeOfSelection(selection);
        final DocumentRewriteSession session = this.document.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);

        for (int line = lineRange.x; line <= lineRange.y; line++) {
            try {
                int offset = this.document.getLineOffset(line);
                int linelength = this.document.getLineLength(line);

                // Only a line of length 0, which can occur only as the last line, is skipped here.
                if (linelength == 0) {
                    continue;
                }

                char c = this.document.getChar(offset);
                int detected;

                if (c == '\t') {
                    this.document.replace(offset, 1, "");
                    continue;
                }

                int tabwidth = this.tw.getTabs();

                // strip up to one tab width of leading whitespace
                for (detected = 0; detected < linelength; detected++) {
                    if (detected >= tabwidth)
                        break;

                    c = this.document.getChar(offset + detected);

                    if (!CharMatcher.whitespace().matches(c))
                        break;
                }

                // When the scan reaches the line's end, the line delimiter was removed with the
                // whitespace, so "\n" is put back. With tab width 4, "  \n" has length 3, all
                // three characters match, and the line becomes "\n".
                this.document.replace(offset, detected, (detected == linelength) ? "\n" : ""); //$NON-NLS-1$
            } catch (Exception e) {
                logger.error("Failed to edit the document", e);
            }
        }

        this.document.stopRewriteSession(session);
    }

    public Point getLineRangeOfSelection(Point selection) {
        try {
            final int start = this.document.getLineOfOffset(selection.x);
            // The end line is taken at selection.x + selection.y, i.e. the offset right after the
            // selection. A selection ending at the start of a later line does not include that
            // line.
            int end = this.document.getLineOfOffset(selection.x + selection.y);
            if (end > start && this.document.getLineOffset(end) == selection.x + selection.y) {
                end--;
            }
            return new Point(start, end);
        } catch (BadLocationException e) {
            logger.error("Failed to parse the document", e);
            return null;
        }
    }

    //~ Instance methods -----------------------------------------------------------------------------------------------

    public void setSqlEditorPart(SQLEditorPart sqlEditorPart) {
        // The part may stay null; the undo and redo handlers check for that before notifying it.
        this.sqlEditorPart = sqlEditorPart;
    }

    /**
     * Read by setUpSyntaxHighlighting and setUpErrorHighlighting during initialize and changed by
     * the setters; all three default to true.
     */
    private boolean enableSyntaxHighlighting = true;
    private boolean enableErrorMarking = true;
    private boolean enableContentAssist = true;
    private boolean openAssistant = false;

    /**
     * Both rulers stay null when the three-argument constructor is used.
     */
    private IOverviewRuler or;
    private IVerticalRuler lineNumbers;
    /**
     * Set in initialize, so methods that use it check for null, and most also check for disposal.
     */
    private StyledText tw;
    private Document document;

    private IDocumentPartitioner highlightPartitioner;
    private IDocumentPartitioner errorPartitioner;
    /**
     * Non-null only after error marking was set up in initialize.
     */
    private SQLCommandPartitionScanner errorScanner;

    private SQLContentProvider contentProvider;
    private SQLPartitionScanner highlightScanner;
    private SQLSourceViewerConfiguration sourceViewerConfig;

    /**
     * Default statement separator, replaced by the preference in setUpErrorHighlighting or by
     * setStatementSeparator.
     */
    private String statementSeparator = ";;"; //$NON-NLS-1$
    private SQLEditorPart sqlEditorPart;
    /**
     * Loaded from the preference at construction and updated by the preference listener before
     * reconfigure applies it.
     */
    private int undoRedoHistorySize;
    private MenuManager menuMgr;

    //~ Inner Classes --------------------------------------------------------------------------------------------------

    public static class SQLAnnotationAccess implements IAnnotationAccess {
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isTemporary(final Annotation annotation) {
            // An annotation counts as temporary exactly when it is not persistent.
            return !annotation.isPersistent();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isMultiLine(final Annotation annotation) {
            // Reports every annotation as multi-line, whatever its actual extent.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getType(final Annotation annotation) {
            // Passes through the annotation's own type string, such as ErrorAnnotation.ERROR_TYPE,
            // which the painter and overview ruler match on.
            return annotation.getType();
        }
    }

}
