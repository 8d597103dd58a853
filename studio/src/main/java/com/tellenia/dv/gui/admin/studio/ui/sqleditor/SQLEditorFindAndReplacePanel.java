/*
 * Builds a single-row find-and-replace bar inside a parent composite and connects its fields,
 * buttons and keystrokes to an SQL editor. The search and replace actions pass the search text,
 * replacement text and case-sensitivity flag to SQLEditorFindAndReplaceHandler. When the handler
 * reports no result, the search field turns red until it is edited or a later action succeeds.
 * showSearchPanel and showSearchAndReplacePanel switch between find-only and find-and-replace
 * modes by excluding the replace controls from the grid layout. The overridden setVisible does the
 * same for the whole panel in its parent layout, keeps an optional toggle button in step, and
 * hands focus back to the editor on hide.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.studio.handlers.KeyBindingHandler;
import com.tellenia.dv.gui.admin.studio.ui.KeyStrokeAdapter;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SQLEditorFindAndReplacePanel extends Composite {
    private final String searchFieldText = "Find...";
    private final String replaceFieldText = "Replace with...";
    private final String searchButtonText = "Find";
    private final String searchButtonTooltip = "Find the next match starting from the current position";
    private final String replaceButtonText = "Replace";
    private final String replaceButtonTooltip = "Replace the current match, or find the next match";
    private final String replaceAllButtonText = "Replace All";
    private final String replaceAllButtonTooltip = "Replace all matches in the text";
    private final String caseSensitiveButtonText = "Case sensitive";
    private final String caseSensitiveButtonTooltip = "When selected, matches must have identical upper- and lowercase letters";
    private final String closeButtonTooltip = "Close (Esc)";
    private Button caseSensitiveButton;
    private Button searchButton;
    private Button replaceButton;
    private Button replaceAllButton;
    private Button toggleButton;
    private Color errorColor;
    private Color naturalColor;
    private Composite parentPanel;
    /**
     * Set only through setLayoutData(GridData), so that setVisible can change its exclude flag; it
     * stays null until then, and setVisible then skips that step.
     */
    private GridData layoutData;
    /**
     * Kept as a field, as are the next two, because the show methods flip exclude on these to add
     * or remove the replace controls from the row.
     */
    private GridData replaceTextData;
    private GridData replaceButtonData;
    private GridData replaceAllButtonData;
    private GridLayout layout;
    private KeyStrokeAdapter escAdapter;
    private Label closeButton;
    private MouseWheelListener mouseWheelListener;
    private SQLEditor sqlEditor;
    private SQLEditorPart sqlEditorPart;
    private SQLEditorFindAndReplaceHandler actionsHandler;
    private Text searchText;
    private Text replaceText;
    /**
     * Shared by the modify listener and the three actions, so the natural background is restored
     * only once after a failed search and not on every keystroke.
     */
    private boolean isErrorState = false;

    public SQLEditorFindAndReplacePanel(Composite parent, SQLEditor editor, SQLEditorPart sqlEditorPart) {
        super(parent, SWT.NONE);
        parentPanel = parent;
        sqlEditor = editor;
        this.sqlEditorPart = sqlEditorPart;
        actionsHandler = new SQLEditorFindAndReplaceHandler(sqlEditor);

        // set layout data
        layout = new GridLayout(7, false);
        // The seven columns fit the seven children in creation order: search text, replace text,
        // three buttons, checkbox and close label; when replace controls are excluded, they give
        // up their cells.
        layout.marginWidth = 2;
        layout.horizontalSpacing = 2;
        layout.marginHeight = 2;
        layout.verticalSpacing = 0;
        setLayout(layout);

        // Grabs excess width like the search field, so in replace mode the two text fields share
        // the spare width.
        replaceTextData = new GridData(SWT.FILL, SWT.FILL, true, false);
        replaceButtonData = new GridData(SWT.FILL, SWT.FILL, false, false);
        replaceAllButtonData = new GridData(SWT.FILL, SWT.FILL, false, false);

        // on escape the search panel should be hidden and focus shifted back to the editor
        escAdapter = new KeyStrokeAdapter("Esc") {
            @Override
            protected void onAction() {
                // hide the search panel
                setVisible(false);
                // Collapses the selection to a zero-length range at the caret, which clears the
                // highlighted match while keeping the cursor where it is.
                int offset = sqlEditor.getTextWidget().getCaretOffset();
                sqlEditor.setSelection(new TextSelection(offset, 0));
            }
        };
        // if the mouse wheel is rolled over one of the controls then shift focus back to the editor to enable
        // scrolling
        mouseWheelListener = new MouseWheelListener() {
            @Override
            public void mouseScrolled(MouseEvent e) {
                // Scrolling is handled by the editor, so moving focus there lets the next wheel
                // events scroll the text.
                sqlEditor.setFocus();
            }
        };

        // Set all the controls
        searchText = new Text(this, SWT.BORDER | SWT.SINGLE);
        searchText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        searchText.setToolTipText(searchFieldText);
        searchText.setMessage(searchFieldText);
        searchText.addKeyListener(escAdapter);
        searchText.addKeyListener(new KeyStrokeAdapter("Enter") {
            @Override
            protected void onAction() {
                find();
            }
        });
        // Ctrl+f, or Command+f on Mac, typed inside the search field switches back to find-only
        // mode and reselects the field text.
        searchText.addKeyListener(new KeyStrokeAdapter(KeyBindingHandler.selectKeyShortcutWhenMac("Ctrl+f",
                "Command+f")) {
            @Override
            protected void onAction() {
                showSearchPanel();
            }
        });
        searchText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // Any edit to the search text clears the red error background, so the warning only
                // stays for the exact text that failed.
                if (isErrorState) {
                    searchText.setBackground(naturalColor);
                    isErrorState = false;
                }
            }
        });

        replaceText = new Text(this, SWT.BORDER | SWT.SINGLE);
        replaceText.setLayoutData(replaceTextData);
        replaceText.setToolTipText(replaceFieldText);
        replaceText.setMessage(replaceFieldText);
        replaceText.addKeyListener(escAdapter);
        replaceText.addKeyListener(new KeyStrokeAdapter("Enter") {
            @Override
            protected void onAction() {
                // Enter in the replace field runs a single replace, and Enter in the search field
                // only runs find.
                replace();
            }
        });

        searchButton = new Button(this, SWT.NONE);
        searchButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        searchButton.setText(searchButtonText);
        searchButton.setToolTipText(searchButtonTooltip);
        searchButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                find();
            }
        });

        replaceButton = new Button(this, SWT.NONE);
        replaceButton.setLayoutData(replaceButtonData);
        replaceButton.setText(replaceButtonText);
        replaceButton.setToolTipText(replaceButtonTooltip);
        replaceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                replace();
            }
        });

        replaceAllButton = new Button(this, SWT.NONE);
        replaceAllButton.setLayoutData(replaceAllButtonData);
        replaceAllButton.setText(replaceAllButtonText);
        replaceAllButton.setToolTipText(replaceAllButtonTooltip);
        replaceAllButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                replaceAll();
            }
        });

        caseSensitiveButton = new Button(this, SWT.CHECK);
        caseSensitiveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        caseSensitiveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        caseSensitiveButton.setText(caseSensitiveButtonText);
        caseSensitiveButton.setToolTipText(caseSensitiveButtonTooltip);

        // colors for highlighting the search input when there are no results
        errorColor = new Color(getDisplay(), 255, 127, 127);
        // Captured before any error coloring is applied, so it holds the field's default
        // background to restore later.
        naturalColor = searchText.getBackground();

        closeButton = new Label(this, SWT.NONE);
        // Clicking the close image does the same as Esc: it hides the panel and collapses the
        // editor selection to the caret.
        closeButton.setImage(UiTools.getPNGImage("close-x"));
        closeButton.setToolTipText(closeButtonTooltip);
        closeButton.setAlignment(SWT.RIGHT);
        closeButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDown(MouseEvent e) {
                setVisible(false);
                int offset = sqlEditor.getTextWidget().getCaretOffset();
                sqlEditor.setSelection(new TextSelection(offset, 0));
            }
        });
        // Registered on the panel composite itself; the controls above never receive this
        // listener.
        addMouseWheelListener(mouseWheelListener);
    }

    /**
     * This overload takes GridData rather than Object, so the data is recorded only when the
     * caller's argument has static type GridData.
     */
    public void setLayoutData(GridData layoutData) {
        super.setLayoutData(layoutData);
        this.layoutData = layoutData;
    }

    public void setToggleButton(Button toggleButton) {
        this.toggleButton = toggleButton;
    }

    @Override
    public void setVisible(boolean visible) {
        // Returning early on an unchanged state avoids a parent relayout and, when the panel is
        // already hidden, stops Esc or close from moving focus to the editor again.
        if (visible == this.isVisible()) {
            return;
        }
        super.setVisible(visible);
        if (layoutData != null) {
            // Excluding the hidden panel lets the parent layout give its space to the other
            // children; parentPanel.layout() then applies the change.
            layoutData.exclude = !visible;
        }
        if (parentPanel != null) {
            parentPanel.layout();
        }
        if (toggleButton != null) {
            toggleButton.setSelection(visible);
        }
        // Shift focus back to the editor if the panel is hidden
        if (!visible && sqlEditor != null) {
            sqlEditor.setFocus();
        }
    }

    public void showSearchPanel() {
        // set panel to only have Find functionality
        searchText.setFocus();
        searchText.selectAll();
        replaceTextData.exclude = true;
        replaceText.setVisible(false);
        replaceButtonData.exclude = true;
        replaceButton.setVisible(false);
        replaceAllButtonData.exclude = true;
        replaceAllButton.setVisible(false);
        layout();
        // If the panel is already visible, the setVisible guard returns at once and only the
        // relayout above takes effect, for example when switching from replace mode to find mode.
        this.setVisible(true);
        this.setFocus();
    }

    public void showSearchAndReplacePanel() {
        // set panel to Find and Replace functionality
        searchText.selectAll();
        searchText.setFocus();
        // Mirrors showSearchPanel, but brings the three replace controls back into the row before
        // relayout.
        replaceTextData.exclude = false;
        replaceText.setVisible(true);
        replaceButtonData.exclude = false;
        replaceButton.setVisible(true);
        replaceAllButtonData.exclude = false;
        replaceAllButton.setVisible(true);
        layout();
        this.setVisible(true);
        this.setFocus();
    }

    /**
     * An empty search text never reaches the handler and only refocuses the field. A failed search
     * turns the field red, focuses it and selects all its text so that typing replaces it.
     */
    private void find() {
        if (searchText.getText().isEmpty()) {
            searchText.setFocus();
        } else if (actionsHandler != null) {
            boolean result = actionsHandler.findNext(searchText.getText(), caseSensitiveButton.getSelection());
            if (!result) {
                searchText.setBackground(errorColor);
                searchText.setFocus();
                searchText.selectAll();
                isErrorState = true;
            } else {
                if (isErrorState) {
                    searchText.setBackground(naturalColor);
                    isErrorState = false;
                }
            }
        }
    }

    private void replace() {
        if (searchText.getText().isEmpty()) {
            searchText.setFocus();
        } else if (actionsHandler != null) {
            // Only the returned boolean is used here: false takes the same error path as find, and
            // true clears any earlier error coloring.
            boolean result = actionsHandler.findAndReplace(searchText.getText(), replaceText.getText(),
                    caseSensitiveButton.getSelection());
            if (!result) {
                searchText.setBackground(errorColor);
                searchText.setFocus();
                searchText.selectAll();
                isErrorState = true;
            } else {
                if (isErrorState) {
                    searchText.setBackground(naturalColor);
                    isErrorState = false;
                }
            }
        }
    }

    private void replaceAll() {
        if (searchText.getText().isEmpty()) {
            searchText.setFocus();
        } else if (actionsHandler != null) {
            boolean result = actionsHandler.replaceAll(searchText.getText(), replaceText.getText(),
                    caseSensitiveButton.getSelection());
            if (!result) {
                searchText.setBackground(errorColor);
                searchText.setFocus();
                searchText.selectAll();
                isErrorState = true;
            } else {
                // notify the editor part that the text has changed
                sqlEditorPart.onTextChanged();
                if (isErrorState) {
                    searchText.setBackground(naturalColor);
                    isErrorState = false;
                }
            }
        }
    }
}
