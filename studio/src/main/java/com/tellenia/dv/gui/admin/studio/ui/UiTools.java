package com.tellenia.dv.gui.admin.studio.ui;

import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditorPart;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.RawPreviewPanel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.IPresentationEngine;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Static helpers shared by the studio's parts, dialogs and handlers: icons, error-reporting
 * execution, layouts and small widget behaviours.
 */
public class UiTools {

    /** Narrowest width a column can be resized to. */
    public static final int MINIMUM_COLUMN_WIDTH = 30;

    /**
     * Prefixes registry keys, so icons loaded here never collide with other entries in the shared
     * JFace image registry.
     */
    private static final String ICON_KEY_PREFIX = IAppConstants.APP_ID + "/icons/";

    private UiTools() {
    }

    /**
     * Image of icons/NAME.png of the studio bundle, created once and kept in the JFace image
     * registry. A missing file gives the registry's "missing image".
     */
    public static Image getPNGImage(String name) {
        String key = ICON_KEY_PREFIX + name;
        // The registry owns the image, so callers must not dispose it.
        Image image = JFaceResources.getImageRegistry().get(key);
        if (image == null) {
            // The registry creates the image from the descriptor on the next get.
            JFaceResources.getImageRegistry().put(key, getPNGImageDescriptor(name));
            image = JFaceResources.getImageRegistry().get(key);
        }
        return image;
    }

    /**
     * Descriptor of icons/NAME.png: read from the studio bundle when running in OSGi, else from
     * the class path.
     */
    public static ImageDescriptor getPNGImageDescriptor(String name) {
        String path = "icons/" + name + ".png";
        URL url = null;
        // Null when the class is not loaded by an OSGi bundle.
        Bundle bundle = FrameworkUtil.getBundle(UiTools.class);
        if (bundle != null) {
            url = bundle.getEntry(path);
        }
        // Also taken when the bundle has no such entry.
        if (url == null) {
            url = UiTools.class.getResource("/" + path);
        }
        // A null URL gives JFace's missing-image descriptor, not an exception.
        return ImageDescriptor.createFromURL(url);
    }

    public static Image getEmptyImage() {
        return getPNGImage("empty");
    }

    /**
     * Runs the executable on the calling thread; an exception is shown in the error dialog.
     *
     * @return true if the executable finished without an exception
     */
    public static boolean safeExecute(ExceptionExecutable executable, String errorTitle,
            Supplier<String> serverVersionSupplier) {
        try {
            // Only Exception is caught; an Error still reaches the caller.
            executable.run();
            return true;
        } catch (Exception e) {
            ExceptionUtils.handleException(e, errorTitle, serverVersionSupplier);
            return false;
        }
    }

    /**
     * As {@link #safeExecute(ExceptionExecutable, String, Supplier)}, with a description put in
     * front of the one parsed from the exception.
     */
    public static boolean safeExecute(ExceptionExecutable executable, String errorTitle, String errorDescription,
            Supplier<String> serverVersionSupplier) {
        try {
            executable.run();
            return true;
        } catch (Exception e) {
            ExceptionUtils.handleException(e, errorTitle, errorDescription, serverVersionSupplier);
            return false;
        }
    }

    /**
     * As {@link #safeExecute(ExceptionExecutable, String, Supplier)}; the hint is shown when the
     * exception brings none of its own.
     */
    public static boolean safeExecuteWithOptionalHint(ExceptionExecutable executable, String errorTitle, String hint,
            Supplier<String> serverVersionSupplier) {
        try {
            executable.run();
            return true;
        } catch (Exception e) {
            ExceptionUtils.handleExceptionWithOptionalHint(e, errorTitle, hint, serverVersionSupplier);
            return false;
        }
    }

    /**
     * Runs the executable on a new background thread; an exception is shown in the error dialog.
     */
    public static void safeRunAsync(ExceptionExecutable executable, String errorTitle,
            Supplier<String> serverVersionSupplier) {
        safeRunAsync(executable, errorTitle, null, serverVersionSupplier);
    }

    /**
     * As {@link #safeRunAsync(ExceptionExecutable, String, Supplier)}; onException (if any) runs on
     * the background thread before the error is shown.
     */
    public static void safeRunAsync(final ExceptionExecutable executable, final String errorTitle,
            final Runnable onException, final Supplier<String> serverVersionSupplier) {
        // The thread is named after the error title.
        Thread thread = new Thread(() -> {
            try {
                executable.run();
            } catch (Exception e) {
                if (onException != null) {
                    // Runs before the error is reported, on this background thread.
                    onException.run();
                }
                ExceptionUtils.handleException(e, errorTitle, serverVersionSupplier);
            }
        }, errorTitle);
        // A daemon thread, so a running task does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the executable off the UI thread inside a modal progress dialog showing taskName; an
     * exception is shown in the error dialog.
     *
     * @return true if the executable finished without an exception
     */
    public static boolean runLongRunningTask(Shell shell, final ExceptionExecutable executable, String errorTitle,
            final String taskName, Supplier<String> serverVersionSupplier) {
        try {
            // fork=true runs the task off the UI thread; cancelable=false means the dialog has no
            // cancel button.
            new ProgressMonitorDialog(shell).run(true, false, monitor -> {
                monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
                try {
                    executable.run();
                } catch (Exception e) {
                    // The runnable may only throw InvocationTargetException, so other exceptions
                    // are wrapped here and unwrapped below.
                    throw new InvocationTargetException(e);
                } finally {
                    // Ends the task even when the executable fails.
                    monitor.done();
                }
            });
            return true;
        } catch (InvocationTargetException e) {
            // Reports the wrapped exception rather than the wrapper.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            ExceptionUtils.handleException(cause, errorTitle, serverVersionSupplier);
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch.
            Thread.currentThread().interrupt();
            ExceptionUtils.handleException(e, errorTitle, serverVersionSupplier);
        }
        return false;
    }

    /**
     * Keeps the column from being resized narrower than {@link #MINIMUM_COLUMN_WIDTH}.
     */
    public static void setMinimumColumnWidth(final TableColumn column) {
        column.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                // Setting the width fires another resize event, which then passes this check, so
                // there is no loop.
                if (column.getWidth() < MINIMUM_COLUMN_WIDTH) {
                    column.setWidth(MINIMUM_COLUMN_WIDTH);
                }
            }
        });
    }

    public static void setMinimumColumnWidth(final TreeColumn column) {
        column.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                if (column.getWidth() < MINIMUM_COLUMN_WIDTH) {
                    column.setWidth(MINIMUM_COLUMN_WIDTH);
                }
            }
        });
    }

    public static GridLayout createZeroMarginGridLayout(int numColumns) {
        return createZeroMarginGridLayout(numColumns, false);
    }

    public static GridLayout createZeroMarginGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
        GridLayout layout = new GridLayout(numColumns, makeColumnsEqualWidth);
        // Zero margins let nested composites line up with their parent's edges.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        return layout;
    }

    /**
     * Grid data of the given style spanning horizontalSpan columns; an excluded control takes no
     * room in the layout.
     */
    public static GridData createGridData(int style, int horizontalSpan, boolean exclude) {
        GridData data = new GridData(style);
        data.horizontalSpan = horizontalSpan;
        data.exclude = exclude;
        return data;
    }

    private static String selectAllShortcut() {
        // The shortcut string depends on the platform.
        return KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+a", "Command+a");
    }

    /** Ctrl+A (Command+A on Mac) selects the whole text. */
    public static void enableCtrlAfor(final Text text) {
        text.addKeyListener(new KeyStrokeAdapter(selectAllShortcut()) {
            @Override
            protected void onAction() {
                text.selectAll();
            }
        });
    }

    /** Ctrl+A (Command+A on Mac) selects the whole text. */
    public static void enableCtrlAfor(final StyledText text) {
        text.addKeyListener(new KeyStrokeAdapter(selectAllShortcut()) {
            @Override
            protected void onAction() {
                text.selectAll();
            }
        });
    }

    /**
     * Ctrl+A (Command+A on Mac) selects every row of the viewer's table or tree and tells the
     * viewer's selection listeners.
     */
    public static void enableCtrlAfor(final StructuredViewer viewer) {
        final Control control = viewer.getControl();
        control.addKeyListener(new KeyStrokeAdapter(selectAllShortcut()) {
            @Override
            protected void onAction() {
                if (control instanceof Table) {
                    ((Table) control).selectAll();
                } else if (control instanceof Tree) {
                    ((Tree) control).selectAll();
                }
                // A programmatic selectAll sends no Selection event, so listeners are notified
                // here.
                notifySelection(control);
            }
        });
    }

    /**
     * Ctrl+A (Command+A on Mac) selects the rows of a virtual table that have been shown (whose
     * data is loaded), so that no further rows get fetched.
     */
    public static void enableVisibleCtrlAfor(TableViewer viewer) {
        final Table table = viewer.getTable();
        table.addKeyListener(new KeyStrokeAdapter(selectAllShortcut()) {
            @Override
            protected void onAction() {
                // Clears the old selection first, so rows that are not loaded never stay selected.
                table.deselectAll();
                for (int i = 0; i < table.getItemCount(); i++) {
                    if (table.getItem(i).getData() != null) {
                        table.select(i);
                    }
                }
                notifySelection(table);
            }
        });
    }

    private static void notifySelection(Control control) {
        Event event = new Event();
        // Listeners that read event.widget see the control.
        event.widget = control;
        control.notifyListeners(SWT.Selection, event);
    }

    /** Enables or disables the control and every control inside it. */
    public static void deepEnable(Control control, boolean enabled) {
        control.setEnabled(enabled);
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                deepEnable(child, enabled);
            }
        }
    }

    /**
     * Enables or disables the control and its parents up to and including topParent, leaving the
     * siblings as they are.
     */
    public static void recursiveEnableParent(Control control, Composite topParent, boolean enabled) {
        Control current = control;
        // If topParent is not an ancestor, every ancestor up to the top shell is changed.
        while (current != null) {
            current.setEnabled(enabled);
            if (current == topParent) {
                break;
            }
            current = current.getParent();
        }
    }

    /**
     * Breaks the text into lines of at most {@link IAppConstants#MAX_CHARS_PER_LINE} characters at
     * spaces; existing line breaks stay, a longer single word keeps its own line.
     */
    public static String wrapLine(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length() + 16);
        // A limit of -1 keeps trailing empty lines. Example: "a\n" splits into "a" and "" and
        // comes back as "a\n".
        String[] lines = text.split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                result.append('\n');
            }
            int lineLength = 0;
            boolean first = true;
            // A limit of -1 keeps empty words, so runs of spaces are preserved unless a break
            // replaces one.
            for (String word : lines[l].split(" ", -1)) {
                if (!first) {
                    // Example with a limit of 10: after "hello" (5), adding " world" gives 5 + 1 +
                    // 5 = 11 > 10, so "world" starts a new line.
                    if (lineLength + 1 + word.length() > IAppConstants.MAX_CHARS_PER_LINE) {
                        result.append('\n');
                        lineLength = 0;
                    } else {
                        result.append(' ');
                        lineLength++;
                    }
                }
                result.append(word);
                lineLength += word.length();
                first = false;
            }
        }
        return result.toString();
    }

    /** Puts a multi-line text on one line for a table cell: each line break becomes a space. */
    public static String fixNewLine(String text) {
        if (text == null) {
            return null;
        }
        // "\r\n" is replaced first, so a Windows line break becomes one space, not two.
        return text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ');
    }

    /** Puts the text on the system clipboard; null or empty text leaves it unchanged. */
    public static void copyToClipBoard(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // The clipboard is always disposed; the copied text stays on the system clipboard after
        // dispose.
        Clipboard clipboard = new Clipboard(Display.getDefault());
        try {
            clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            clipboard.dispose();
        }
    }

    /** Shows an information sign beside the control whose tooltip is the hint. */
    public static ControlDecoration addDecoratorTooltip(Control control, String hint) {
        ControlDecoration decoration = new ControlDecoration(control, SWT.TOP | SWT.RIGHT);
        decoration.setImage(FieldDecorationRegistry.getDefault()
                .getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
        decoration.setDescriptionText(hint);
        // The sign is shown at all times, not only while the control has focus.
        decoration.setShowOnlyOnFocus(false);
        return decoration;
    }

    public static boolean isDarkTheme() {
        return Display.isSystemDarkTheme();
    }

    /**
     * Gives the child the part's background, so it does not stand out inside the part; with no part
     * (not yet built) the background of the child's parent.
     */
    public static void adjustPartBackground(Composite part, Control child) {
        child.setBackground((part != null ? part : child.getParent()).getBackground());
    }

    /**
     * The stack tagged "navStack" that holds the data explorer, shown again if it was hidden or
     * minimized; created at the start of the main sash container when the model has none.
     */
    public static MPartStack openDataExplorerPartStack(MApplication application, EModelService modelService) {
        // The stack is found by its tag, not its ID; the first match is used.
        List<MPartStack> stacks = modelService.findElements(application, null, MPartStack.class,
                List.of(IAppConstants.UI_NAVIGATION_STACK_DESCRIPTOR_CATEGORY));
        MPartStack stack;
        if (!stacks.isEmpty()) {
            stack = stacks.get(0);
        } else {
            MPartSashContainer sashContainer = (MPartSashContainer) modelService
                    .find("com.tellenia.dv.gui.admin.studio.partsashcontainer.0", application);
            stack = MBasicFactory.INSTANCE.createPartStack();
            stack.setElementId("com.tellenia.dv.gui.admin.studio.partstack.0");
            stack.getTags().add(IAppConstants.UI_NAVIGATION_STACK_DESCRIPTOR_CATEGORY);
            stack.getTags().add("NoMove");
            // Weight of the stack relative to its siblings in the sash.
            stack.setContainerData("20");
            // Index 0 places the stack first in the sash.
            sashContainer.getChildren().add(0, stack);
        }
        // Removing the minimized tag restores a stack the user had minimized.
        stack.getTags().remove(IPresentationEngine.MINIMIZED);
        stack.setToBeRendered(true);
        stack.setVisible(true);
        return stack;
    }

    public static boolean isSQLEditorPart(MPart part) {
        // Parts without an element ID never count as SQL editors.
        return part.getElementId() != null && part.getElementId().startsWith(SQLEditorPart.PART_ID_PREFIX);
    }

    /**
     * Shows or hides the bottom toolbar's timezone control and puts the text on it once it is
     * created.
     */
    public static void showTimezoneToolControl(boolean show, String text, MApplication application,
            EModelService modelService) {
        for (MToolControl control : modelService.findElements(application, null, MToolControl.class, null)) {
            String uri = control.getContributionURI();
            // Matches by the class name at the end of the contribution URI.
            if (uri != null && uri.endsWith(BottomToolbarTimezoneControl.class.getName())) {
                // A control that is not rendered yet (it needs a connection) is created when first shown.
                if (show) {
                    control.setToBeRendered(true);
                }
                control.setVisible(show);
                // Before the control is rendered, getObject is not a BottomToolbarTimezoneControl,
                // and the text is not set.
                if (control.getObject() instanceof BottomToolbarTimezoneControl) {
                    ((BottomToolbarTimezoneControl) control.getObject()).setText(text);
                }
            }
        }
    }

    /** Null-safe comparison of two colours. */
    public static boolean isEqual(RGB first, RGB second) {
        return Objects.equals(first, second);
    }

    /**
     * A toolbar with one copy button (item 0) that puts the preview's source data on the
     * clipboard; the preview enables it through tweakCopyItemEnable.
     */
    public static ToolBar createCopyToolbar(Composite parent, final RawPreviewPanel preview) {
        ToolBar toolBar = new ToolBar(parent, SWT.FLAT | SWT.VERTICAL);
        toolBar.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
        ToolItem copyItem = new ToolItem(toolBar, SWT.PUSH);
        copyItem.setImage(getPNGImage("copy"));
        copyItem.setToolTipText("Copy to clipboard");
        // The source data is read when the button is clicked, not when the toolbar is built.
        copyItem.addListener(SWT.Selection, event -> copyToClipBoard(preview.getSourceData()));
        return toolBar;
    }

    /**
     * Ctrl+Space in the text field opens the provider's proposals; choosing one replaces the
     * field's content.
     */
    public static ContentProposalAdapter createContentAssistant(Text text, IContentProposalProvider provider) {
        try {
            ContentProposalAdapter adapter = new ContentProposalAdapter(text, new TextContentAdapter(), provider,
                    KeyStroke.getInstance("Ctrl+Space"), null);
            adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
            return adapter;
        } catch (ParseException e) {
            // The key stroke is a fixed string; a parse failure is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /** For example "File size: 1.5 KB."; empty if the file does not exist. */
    public static String getGeneratedFileStats(String fileName) {
        File file = new File(fileName);
        if (!file.isFile()) {
            // A directory or a missing path gives the empty string.
            return "";
        }
        return "File size: " + formatSize(file.length()) + ".";
    }

    /**
     * Examples: 1023 gives "1023 bytes", 1536 gives "1.5 KB", and 1024^5 gives "1024.0 TB".
     * Locale.ROOT always uses a dot.
     */
    static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        String[] units = { "KB", "MB", "GB", "TB" };
        double size = bytes;
        int unit = -1;
        // Stops at TB, so larger sizes show more than 1024 TB rather than running past the units.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
    }

    /** Makes the button at least as wide as a standard dialog button. */
    public static void setDefaultDialogButtonWidth(Button button) {
        int widthHint = new PixelConverter(button).convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        // Reuses existing GridData so its other settings are kept.
        GridData data = button.getLayoutData() instanceof GridData ? (GridData) button.getLayoutData()
                : new GridData();
        // Takes the larger of the standard width and the button's natural width, so a long label
        // is not clipped.
        data.widthHint = Math.max(widthHint, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        button.setLayoutData(data);
    }

    /**
     * A double click on a tree row no longer expands or collapses it (the platform tree does so on
     * some systems); the arrow still does.
     */
    public static void disableDoubleClickExpandCollapse(TreeViewer viewer) {
        final Tree tree = viewer.getTree();
        final boolean[] doubleClick = { false };
        // A count above 1 marks the second click of a double click.
        tree.addListener(SWT.MouseDown, event -> doubleClick[0] = event.count > 1);
        // Reset on mouse up, so later expansions by the arrow or keyboard are left alone.
        tree.addListener(SWT.MouseUp, event -> doubleClick[0] = false);
        tree.addListener(SWT.Expand, event -> restoreExpansion(tree, event.item, doubleClick[0], false));
        tree.addListener(SWT.Collapse, event -> restoreExpansion(tree, event.item, doubleClick[0], true));
    }

    private static void restoreExpansion(Tree tree, final Widget item, boolean doubleClick, final boolean expanded) {
        if (doubleClick && item instanceof TreeItem) {
            // Expand and Collapse are sent before the tree changes, so the old state is set again
            // afterwards.
            tree.getDisplay().asyncExec(() -> {
                // The item may have been disposed, for example by a refresh, before this runs.
                if (!item.isDisposed()) {
                    ((TreeItem) item).setExpanded(expanded);
                }
            });
        }
    }
}
