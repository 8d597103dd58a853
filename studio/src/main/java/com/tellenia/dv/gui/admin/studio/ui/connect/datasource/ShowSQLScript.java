/*
 * Dialog that shows an SQL script in an SQL editor widget and copies the widget's current text to
 * the system clipboard through its OK button. The editor is built in createDialogArea, whose text
 * widget okPressed later reads, so the copied text includes any edits made when the dialog is not
 * read-only. The shell is resizable, and its minimum size is the tool-dialog size from
 * IAppConstants.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.SQLEditor;
import com.tellenia.dv.gui.admin.studio.ui.sqleditor.configuration.SQLContentProvider;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Show a dialog with SQL script used to connect the datasource
 */
public class ShowSQLScript extends TitleAreaDialog {
	private StyledText scriptText;
	private String script;
	private boolean readOnly;
	private IEclipseContext context;
    private IHelpService helpService;
	

	public ShowSQLScript(Shell parentShell, String script, boolean readOnly, IEclipseContext context, IHelpService helpService) {
		super(parentShell);
		// Adds maximize, minimize and resize to the default shell style.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.MIN | SWT.RESIZE);
		this.script = script;
		this.readOnly = readOnly;
		setTitle("SQL script");
	
		this.context = context;
		this.helpService = helpService;
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Fixes the minimum size at the initial size, so the dialog can grow but not shrink below
		// its starting dimensions.
		getShell().setMinimumSize(getInitialSize());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Copy and close", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
	}

	/**
	 * Copy to the clipboard
	 */
	@Override
	protected void okPressed() {
		setReturnCode(OK);
		
		// Reads the widget rather than the script field, so text edited in the dialog is what gets
		// copied.
		String script = scriptText.getText();
		StringSelection stringSelection = new StringSelection(script);
		// Uses the AWT system clipboard; the null owner means no callback when the contents are
		// later replaced.
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
		
		close();
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(UiTools.getPNGImage("editschedule64"));
		Composite area = (Composite) super.createDialogArea(parent);
		getShell().setText("SQL script");
        helpService.handleDialogHelpEvent(this);
        // Replaces the title given in the constructor.
        setTitle("Script");
        setMessage("SQL script to connect the datasource");
        
        Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));
		
		Label scriptLabel = new Label(container, SWT.NONE);
		scriptLabel.setText("Script");
		GridData labelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		scriptLabel.setLayoutData(labelGridData);
		
		SQLEditor sqlEditor = SQLEditor.getFullEditor(container, SWT.BORDER, false);
		sqlEditor.initialize(true,true,true);
		// The content provider is created through the Eclipse context so that its injected
		// dependencies are resolved.
		sqlEditor.setContentProvider(ContextInjectionFactory.make(SQLContentProvider.class, context));
		sqlEditor.setEditable(false);
		sqlEditor.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		scriptText = sqlEditor.getTextWidget();  
		UiTools.enableCtrlAfor(scriptText);
        // Applied to the text widget after the editor's setEditable(false), so this call decides
        // whether the user can edit.
        scriptText.setEditable(!readOnly);
		scriptText.setText(script);

		return area;
	}
	
	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getToolDialog();
	}
}
