/*
 * Lets the user pick the destination virtual schema for new views from a read-only combo and
 * exposes the choice through getDestinationSchema. During super.create() the framework calls
 * createDialogArea, which builds the combo, and createButtonsForButtonBar, which relabels OK as
 * Create. create() then runs init, which wires the selection listener, fills the combo and
 * preselects a schema named views. The destSchema field is written only by that listener, and
 * validateFields keeps the OK button disabled whenever the combo selection is empty.
 */
package com.tellenia.dv.gui.admin.studio.handlers.virtualSchema;

import com.tellenia.dv.gui.admin.backend.Schemas.VirtualSchema;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CreateViewsDialog extends TitleAreaDialog {

	private IHelpService helpService;
	/**
	 * Null until the combo reports a selection; the caller reads it after open() returns OK, and
	 * OK can only be pressed while something is selected.
	 */
	private VirtualSchema destSchema;

	private ComboViewer targetSchemaCombo;
	private List<VirtualSchema> virtualSchemas;
	
	public CreateViewsDialog(Shell parentShell,IHelpService helpService,List<VirtualSchema> virtualSchemas ) {
	    super(parentShell);
	    this.helpService=helpService;
	    this.virtualSchemas = virtualSchemas;
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
			
	}

	@Override
	public void create() {
		super.create();
		
		// init must come after super.create(), because the combo and the OK button it uses are
		// created inside that call and would still be null before it.
		init();
	}

	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// Sets the minimum to the adjusted height from getInitialSize, so the user can enlarge the
		// dialog but not shrink it below that size.
		getShell().setMinimumSize(getInitialSize());
	}


	public VirtualSchema getDestinationSchema() {
		return destSchema;
	}


	private void init() {
		
		// The listener is registered before the default selection below, so that programmatic
		// setSelection also fires it and fills destSchema without any user action.
		targetSchemaCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				destSchema = (VirtualSchema)((IStructuredSelection)event.getSelection()).getFirstElement();
				validateFields();
			}
		});
		
		// init combo
		targetSchemaCombo.setContentProvider(new ArrayContentProvider());
		targetSchemaCombo.setInput(virtualSchemas);
		// The match ignores case, and only the first schema named "views" is preselected; if none
		// exists the selection stays empty and OK is disabled until the user picks one.
		for (VirtualSchema schema : virtualSchemas){
			if (schema.getName().toUpperCase().equals("VIEWS")) {  // select views schema by default 
				targetSchemaCombo.setSelection(new StructuredSelection(schema));
				break;
			}
		}
		validateFields();
	
	}
	
	private void validateFields() {
		// Example: with no schema named views and no pick by the user, the selection is empty, so
		// the title area shows the error and Create stays disabled.
		if (targetSchemaCombo.getSelection().isEmpty()) {
			setErrorMessage("Please select a destination schema");
			getButton(IDialogConstants.OK_ID).setEnabled(false);
			return;
		}
		setErrorMessage(null);
		getButton(IDialogConstants.OK_ID).setEnabled(true);
	}


	

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		getButton(IDialogConstants.OK_ID).setText("Create");
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		helpService.handleDialogHelpEvent(this);
		getShell().setText("Create virtual views");
		setTitleImage(UiTools.getPNGImage("addtables64"));
		setTitle("Create virtual views");
		setMessage("Select destination schema");
		
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		area.setLayout(new GridLayout(2, false));		
		
		Label lblNewLabel = new Label(area, SWT.NONE);
		lblNewLabel.setText("Destination schema");
		
		targetSchemaCombo = new ComboViewer(area, SWT.READ_ONLY);
		Combo combo = targetSchemaCombo.getCombo();
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		return area;
	}
	
	
	@Override
	protected Point getInitialSize() {
		Point initialSize = super.getInitialSize();
		// Any computed height above 300 is replaced by 600, so 350 becomes 600, while heights of
		// 300 or less are kept as computed.
		if (initialSize.y > 300){
			return new Point(initialSize.x, 600);
		}
		return initialSize;
	}
}
