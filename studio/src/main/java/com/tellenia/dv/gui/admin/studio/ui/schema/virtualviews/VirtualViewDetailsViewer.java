/*
 * Extends the table details pane with a Definition tab holding a read-only SQL editor and a
 * vertical toolbar to format, copy or edit the definition. setInput fills the editor with the
 * table's SQL definition, or with a placeholder when there is none. It also records whether the
 * toolbar may be used. That stored flag is applied again on every tab switch. Subclasses override
 * the placeholder text and the inherited column source and caption.
 */
package com.tellenia.dv.gui.admin.studio.ui.schema.virtualviews;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Schemas.Table;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.preferences.SchemaViewerSettings;
import com.tellenia.dv.gui.admin.studio.ui.schema.TableDetailsViewer;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;

import java.util.Collections;

import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class VirtualViewDetailsViewer extends TableDetailsViewer {
	@SuppressWarnings("restriction")
	public VirtualViewDetailsViewer(Composite parent, IBackEnd backEnd, ESelectionService selectionService,
                                    SelectionAwareMenuManager menuManager, SchemaViewerSettings settings) {
		super(parent, false, backEnd, selectionService, menuManager, settings);
		// The edit button's listener reads this field at click time to run the alter command.
		this.menuManager = menuManager;
	}

	private StyledText definitionWidget;
	private SQLEditor sqlSourceViewer;
	private SelectionAwareMenuManager menuManager;
	private Button copyButton;
	private Button formatButton;
	private Button editButton;
	/**
	 * Set by setInput; true only when the current input has non-null SQL definition text.
	 */
	private boolean toolbarEnabled;

	@Override
	protected void createDetailsTabs(TabFolder tabFolder) {
		super.createDetailsTabs(tabFolder);
		createDefinitionTab(tabFolder);
		// Reapplies the stored flag on each tab selection, so the buttons always match the current
		// input.
		tabFolder.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("restriction")
			@Override
			public void widgetSelected(SelectionEvent e) {
				enableToolControls(toolbarEnabled);
			}
		});
	}
	
	@Override
	public void setInput(Table table) {
		super.setInput(table);

		// A null input clears the editor and disables all three buttons.
		if (table == null) {
			definitionWidget.setText("");
			toolbarEnabled = false;
		} else {
			// A missing definition object and a missing SQL text both count as no definition. For
			// example, a predefined function shows its subclass placeholder with the buttons
			// disabled, so that placeholder can't be formatted, copied or edited.
			boolean definitionIsNull = table.getDefinition() == null || table.getDefinition().getSqlDefinition() == null;
			toolbarEnabled = !definitionIsNull;
			definitionWidget.setText(definitionIsNull ? getNullDefinitionText() : table.getDefinition().getSqlDefinition());
		}
		enableToolControls(toolbarEnabled);
	}

    protected String getNullDefinitionText() {
        return "-- <Definition not found>";
    }

    protected void formatText() {
		// Redraw is off while the editor is briefly made editable with error marking so formatText
		// can rewrite it. The finally block restores read-only mode, no marking and redraw even
		// when formatting throws. Any exception is swallowed without a message.
		sqlSourceViewer.getControl().setRedraw(false);
		try {
			sqlSourceViewer.setEditable(true);
			sqlSourceViewer.setEnableErrorMarking(true);
			sqlSourceViewer.formatText();
		} catch (Exception e) {
			return;
		} finally {
			sqlSourceViewer.setEditable(false);
			sqlSourceViewer.setEnableErrorMarking(false);
			sqlSourceViewer.getControl().setRedraw(true);
		}
	}

	protected void createDefinitionTab(TabFolder tabFolder) {
		TabItem definitionTab = new TabItem(tabFolder, SWT.NONE);
		definitionTab.setText("Definition");

		Composite definitionPanel = new Composite(tabFolder, SWT.NONE);
		// Two columns: the toolbar on the left, then the editor panel taking the remaining space.
		definitionPanel.setLayout(UiTools.createZeroMarginGridLayout(2));

		createToolbar(definitionPanel);

		Composite editorPanel = new Composite(definitionPanel, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		editorPanel.setLayoutData(layoutData);
		editorPanel.setLayout(new FillLayout());

		sqlSourceViewer = SQLEditor.getFullEditor(editorPanel,
				SWT.BORDER, true);
		// The text widget is kept as definitionWidget, which setInput writes to and the copy
		// button reads from.
		definitionWidget = sqlSourceViewer.getTextWidget();
		UiTools.enableCtrlAfor(definitionWidget);

		// Read-only with no error marking by default; formatText lifts both only while it runs.
		sqlSourceViewer.setEditable(false);
		sqlSourceViewer.setEnableErrorMarking(false);

		definitionTab.setControl(definitionPanel);
		// Selecting the new tab right away makes Definition the tab shown first.
		tabFolder.setSelection(definitionTab);
	}

	private void createToolbar(Composite definitionPanel) {
		// One-column panel stacking the three buttons, top-aligned beside the editor.
		Composite panel = new Composite(definitionPanel, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		panel.setLayoutData(layoutData);
		GridLayout layout = UiTools.createZeroMarginGridLayout(1);
		layout.marginRight = 2;
		layout.marginTop = 2;
		panel.setLayout(layout);

		formatButton = new Button(panel, SWT.NONE);
		formatButton.setImage(UiTools.getPNGImage("format"));
		formatButton.setToolTipText("Format definition");
		formatButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				formatText();
			}
		});
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		formatButton.setLayoutData(layoutData);
		
		copyButton = new Button(panel, SWT.NONE);
		copyButton.setImage(UiTools.getPNGImage("copy"));
		copyButton.setToolTipText("Copy definition to clipboard");
		copyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				UiTools.copyToClipBoard(definitionWidget.getText());
			}
		});
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		copyButton.setLayoutData(layoutData);

		editButton = new Button(panel, SWT.NONE);
		editButton.setImage(UiTools.getPNGImage("edit"));
		editButton.setToolTipText("Open definition in SQL editor");
		// Only this button starts disabled; format and copy stay enabled until the first setInput
		// call applies the flag.
		editButton.setEnabled(false);
		editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Runs the alter command with no parameters through the stored menu manager.
				menuManager.callCommand("com.tellenia.dv.gui.admin.studio.alterVirtualElementCommand", Collections.emptyMap());
			}
		});
		layoutData = new GridData();
		layoutData.verticalAlignment = SWT.TOP;
		editButton.setLayoutData(layoutData);
	}

	/**
	 * All three buttons share one enabled state, driven by toolbarEnabled.
	 */
	private void enableToolControls(boolean enabled) {
		editButton.setEnabled(enabled);
		copyButton.setEnabled(enabled);
		formatButton.setEnabled(enabled);
	}
}
