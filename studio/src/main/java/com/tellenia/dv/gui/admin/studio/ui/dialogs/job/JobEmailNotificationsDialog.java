/*
 * Builds a dialog for editing one job's email notification settings. Each widget edits a shared
 * JobEmailNotificationsModel. The enable flag, recipients and both templates are kept in sync
 * through data binding. The status checkboxes are read from the model's comma-separated status
 * string once, then written back to it by a selection listener. The OK button runs the model's
 * validation, and getDialogResult hands the same model instance back to the caller.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.BeanProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JobEmailNotificationsDialog extends TitleAreaDialog {

    /**
     * Field-injected, so createDialogArea needs the dialog to be built through injection;
     * otherwise this is null when the area is created.
     */
    @Inject
	private IHelpService helpService;
	
	/**
	 * The one model that all bindings and status listeners write into; getDialogResult returns
	 * this same instance.
	 */
	private JobEmailNotificationsModel model = new JobEmailNotificationsModel();

	private Button enableButton;
	
	private Button subjectButton;
	private Button messageButton;
	
	private Button successButton;
	private Button failureButton;
	private Button failureAutoretryButton;
	private Button interruptedButton;
    
	private Text recipientsText;
	private Text subjectText;
	private Text customMessageText;
	
    @Inject
    public JobEmailNotificationsDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
        // Resizable with a title and close box only; the minimum size is pinned in
        // initializeBounds.
        setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE);

    }
    
    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // The minimum equals the initial size, so the user can only enlarge the dialog, never
        // shrink it below its starting bounds.
        getShell().setMinimumSize(getInitialSize());

    }

    @Override
    protected Control createDialogArea(Composite parent) {
         
		helpService.handleDialogHelpEvent(this);
		
		setMessage("Please choose the job email notifications settings");
		setTitle("Job Email Notifications");

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout());
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
 
		Group grp = new Group(container, SWT.NONE);
		grp.setLayout(new GridLayout(1, false));
		grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grp.setText("Settings:");
		
		enableButton = new Button(grp, SWT.CHECK);
		enableButton.setText("Enable");
		
		Label lbl = new Label(grp, SWT.NONE);
		lbl.setText("Notify on status:");
		
		Composite cmpStatus = new Composite(grp, SWT.NONE);
		cmpStatus.setLayout(new GridLayout(4, false));
		cmpStatus.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		successButton = new Button(cmpStatus, SWT.CHECK);
		successButton.setText(StatusSelectionAdapter.SUCCESS);
		// Each status box gets its own listener instance, but every instance rebuilds the whole
		// status string from all four boxes, so the click order never matters.
		successButton.addSelectionListener(new StatusSelectionAdapter());

		failureButton = new Button(cmpStatus, SWT.CHECK);
		failureButton.setText(StatusSelectionAdapter.FAILURE);
		failureButton.addSelectionListener(new StatusSelectionAdapter());
		
		failureAutoretryButton = new Button(cmpStatus, SWT.CHECK);
		failureAutoretryButton.setText("FAILED AUTORETRY");
		failureAutoretryButton.addSelectionListener(new StatusSelectionAdapter());
		
		interruptedButton = new Button(cmpStatus, SWT.CHECK);
		interruptedButton.setText(StatusSelectionAdapter.INTERRUPTED);
		interruptedButton.addSelectionListener(new StatusSelectionAdapter());
		
		// Runs after the listeners are attached; SWT does not fire selection events for
		// programmatic setSelection, so restoring the boxes leaves the model's status string
		// untouched.
		initStatuses();
		
		lbl = new Label(grp, SWT.NONE);
		lbl.setText("Recipients:");
		
		recipientsText = new Text(grp, SWT.BORDER);
		recipientsText.setLayoutData(new GridData(300, SWT.DEFAULT));
			
		Group grpCustom = new Group(grp, SWT.NONE);
		grpCustom.setLayout(new GridLayout(1, false));
		grpCustom.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpCustom.setText("Customize notification:");
		
		Composite cmpCustomize = new Composite(grpCustom, SWT.NONE);
		cmpCustomize.setLayout(new GridLayout(2, false));
		
		subjectButton = new Button(cmpCustomize, SWT.CHECK);
		subjectButton.setText("Customize subject");

		messageButton = new Button(cmpCustomize, SWT.CHECK);
		messageButton.setText("Customize message");
		
		// Must run before the two text fields are created, because their initial enabled state is
		// read from these checkboxes.
		initCustom();
		
		lbl = new Label(grpCustom, SWT.NONE);
		lbl.setText("Custom subject:");
		
		subjectText = new Text(grpCustom, SWT.BORDER);
		subjectText.setLayoutData(new GridData(300, SWT.DEFAULT));
		subjectText.setEnabled(subjectButton.getSelection());
		
		lbl = new Label(grpCustom, SWT.NONE);
		lbl.setText("Custom message:");
		
		customMessageText = new Text(grpCustom, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.WRAP);
		customMessageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		customMessageText.setEnabled(messageButton.getSelection());

		// Unticking a customize box clears its text; through the binding this pushes an empty
		// string into the model, which isValid later turns into null.
		subjectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				subjectText.setEnabled(subjectButton.getSelection());
				if (!subjectButton.getSelection())
					subjectText.setText("");
			};
		});

		messageButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				customMessageText.setEnabled(messageButton.getSelection());
				if (!messageButton.getSelection())
					customMessageText.setText("");
			};
		});		

		enableButton.addSelectionListener(new SelectionAdapter() {
            
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshEnable();
			};
		});
		// Binding comes before refreshEnable so the enable checkbox already shows the model's
		// enabled value when the other widgets' enabled states are derived from it.
		initBinding();

		refreshEnable();

		return area;
	}

	/**
	 * Two-way binds four model properties to widgets; with the default update strategies the
	 * model's current values are copied into the widgets first, then each edit flows back. The
	 * status string is not bound here and is kept in sync by StatusSelectionAdapter instead.
	 */
	private void initBinding(){
		DataBindingContext  dbc = new DataBindingContext();
		IObservableValue observe = null;
		IObservableValue obsModel = null;
		
		//enable button
		observe = WidgetProperties.selection().observe(enableButton);
		obsModel = BeanProperties.value("enabled").observe(model);
		dbc.bindValue(observe, obsModel);
		
		//subjectText
		observe = WidgetProperties.text(SWT.Modify).observe(subjectText);
		obsModel = BeanProperties.value("subjectTemplate").observe(model);
		dbc.bindValue(observe, obsModel);
		
		//customMessageText
		observe = WidgetProperties.text(SWT.Modify).observe(customMessageText);
		obsModel = BeanProperties.value("messageTemplate").observe(model);
		dbc.bindValue(observe, obsModel);
		
		//recipientsText
		observe = WidgetProperties.text(SWT.Modify).observe(recipientsText);
		obsModel = BeanProperties.value("recipients").observe(model);
		dbc.bindValue(observe, obsModel);
	}
	
	/**
	 * Ticks a customize box only when the matching template is non-null; an empty but non-null
	 * template still counts as customized.
	 */
	private void initCustom(){
		if (model.getSubjectTemplate() instanceof String){
			subjectButton.setSelection(true);
		}
		if (model.getMessageTemplate() instanceof String){
			messageButton.setSelection(true);
		}
	}

	/**
	 * Splits the status string on commas and matches each trimmed, upper-cased token against the
	 * constants; for example " success,Failed" ticks the success and failure boxes. Tokens that
	 * match no constant are ignored, and a null string leaves every box unticked.
	 */
	private void initStatuses(){
		if (model.getJobStatuses() instanceof String){
			StringTokenizer statuses = new StringTokenizer(model.getJobStatuses(), ",");
			while (statuses.hasMoreTokens()){
				String status = statuses.nextToken();
				if (status.trim().toUpperCase().equals(StatusSelectionAdapter.SUCCESS)){
					successButton.setSelection(true);
				}
				else if (status.trim().toUpperCase().equals(StatusSelectionAdapter.FAILURE)){
					failureButton.setSelection(true);
				}
				else if (status.trim().toUpperCase().equals(StatusSelectionAdapter.FAILURE_AUTORETRY)){
					failureAutoretryButton.setSelection(true);
				}
				else if (status.trim().toUpperCase().equals(StatusSelectionAdapter.INTERRUPTED)){
					interruptedButton.setSelection(true);
				}
			}
		}
	}
	
	/**
	 * With enable off, every input is disabled. With it on, the two template fields follow their
	 * customize boxes rather than turning on unconditionally.
	 */
	private void refreshEnable(){
		recipientsText.setEnabled(enableButton.getSelection());
		subjectButton.setEnabled(enableButton.getSelection());
		messageButton.setEnabled(enableButton.getSelection());
		successButton.setEnabled(enableButton.getSelection());
		failureButton.setEnabled(enableButton.getSelection());
		failureAutoretryButton.setEnabled(enableButton.getSelection());
		interruptedButton.setEnabled(enableButton.getSelection());
		if (!enableButton.getSelection()){
			customMessageText.setEnabled(enableButton.getSelection());
			subjectText.setEnabled(enableButton.getSelection());			
		}
		else{
			customMessageText.setEnabled(messageButton.getSelection());
			subjectText.setEnabled(subjectButton.getSelection());						
		}
	}
	
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getClearHistoryDialog();
    }
    
    /**
     * Shows the error in the title area and returns false when the model rejects its state; a
     * passing check clears any earlier error.
     */
    protected boolean validation() {
    	if (!model.isValid()){
    	   	setErrorMessage("Please, specify at least one status and one recipient.");
    		return false;
        }
    	setErrorMessage(null);
        return true;
    }

    @Override
    protected void okPressed() {
    	// When validation fails the dialog stays open and nothing is returned to the caller.
    	if (validation()) {
        	super.okPressed();
        }
    }

    public JobEmailNotificationsModel getDialogResult() {
        return model;
    }
    
    /**
     * Its constants double as checkbox labels and as the tokens written to and parsed from the
     * status string.
     */
    private class StatusSelectionAdapter extends SelectionAdapter {
    	static final String SUCCESS = "SUCCESS";
    	static final String FAILURE = "FAILED";
    	static final String FAILURE_AUTORETRY = "FAILED_AUTORETRY";
    	static final String INTERRUPTED = "INTERRUPTED";
    	
    	@Override
    	public void widgetSelected(SelectionEvent e) {
    		// The list starts empty on every event, then gets one entry per ticked box in a fixed
    		// order.
    		ArrayList<String> statusLst = new ArrayList<String>();
    		if (successButton.getSelection()){
    			statusLst.add(SUCCESS);
    		}
    		else{
    			statusLst.remove(SUCCESS);
    		}
    		if (failureButton.getSelection()){
    			statusLst.add(FAILURE);
    		}
    		else{
    			statusLst.remove(FAILURE);
    		}
    		if (failureAutoretryButton.getSelection()){
    			statusLst.add(FAILURE_AUTORETRY);
    		}
    		else{
    			statusLst.remove(FAILURE_AUTORETRY);
    		}
    		if (interruptedButton.getSelection()){
    			statusLst.add(INTERRUPTED);
    		}
    		else{
    			statusLst.remove(INTERRUPTED);
    		}
    		
    		// Joins with commas and no spaces; for example, ticking success and interrupted gives
    		// "SUCCESS,INTERRUPTED", and ticking none gives "", which isValid later treats as no
    		// status.
    		String result = "";
    		for (String status : statusLst) {
    			if (!result.equals("")){
    				result += ",";
    			}
    			result += status;				
			}
    		model.setJobStatuses(result);
    	}
    	
    }
}
