/*
 * Collects a name for a new virtual schema and exposes it through getSchemaName. Inside
 * super.create(), createDialogArea builds the widgets and createButtonsForButtonBar relabels OK as
 * Add and starts it disabled. create() then calls init, which attaches a modify listener. Each
 * edit copies the text into the name field and reruns validate, which enables OK only when the
 * text matches the name pattern and is at most 100 characters long.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewVirtualSchemaDialog extends TitleAreaDialog {

	private IHelpService helpService;
	/**
	 * Updated only by the modify listener, so it stays null until the text is first edited.
	 */
	private String name;

	private Text nameField;
	
	public NewVirtualSchemaDialog(Shell parentShell,IHelpService helpService) {
	    super(parentShell);
	    this.helpService=helpService;
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
			
	}

	@Override
	public void create() {
		super.create();
		
		init();
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		getShell().setMinimumSize(getInitialSize());
	}


	public String getSchemaName() {
		return name;
	}


	private void init() {

		nameField.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				name = nameField.getText();
				validate();
			}
		});
		

		// Runs once at creation, so the error state reflects the still-empty field before any
		// typing.
		validate();
	}
	

	private void validate() {
	
		String name = nameField.getText();
		// The whole text must match the pattern, and this check comes first, so text that fails
		// both rules shows the pattern message.
		if(!IAppConstants.Constraints.VIRTUAL_SCHEMA_NAME_PATTERN.matcher(name).matches()) {			
			setErrorMessage("Illegal schema name. It may contain only Latin letters, digits and underscore.");
			getButton(IDialogConstants.OK_ID).setEnabled(false);			
			return;
		}
		// Example: 101 characters that pass the pattern give the length error, while exactly 100
		// are accepted.
		if (name.length() > 100){
			setErrorMessage("Schema name is too long. The maximum name length is 100 characters");
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return;
		}
		
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);

	}
	
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setText("Add");
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		helpService.handleDialogHelpEvent(this);
		getShell().setText("Create virtual schema");
		setTitleImage(UiTools.getPNGImage("new-vschema-64"));
		setTitle("Create new virtual schema");
		
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		area.setLayout(new GridLayout(2, false));
		
		
		Label nameLabel = new Label(area, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText("Schema name");
		nameField = new Text(area, SWT.BORDER);
		nameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		nameField.setFocus();
		
		return area;
	}
	
	
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// The height is raised to at least 600, so 400 becomes 600 while 700 stays 700.
		if (initialSize.y < 600){
			return new Point(initialSize.x, 600);
		}
		return initialSize;
	}
}
