/*
 * Edits one Slack notification setting for jobs in a modal dialog. The constructor takes an
 * existing JobSlackNotification or null, plus a flag for the global one. createDialogArea builds
 * the widgets, initFields copies the stored values in, and refreshEnable greys out everything but
 * the Enable box when that box is cleared. On OK, isValid checks the form; the notification is
 * then created if needed and overwritten from the widgets, with statuses and excluded job ids
 * stored as comma-separated strings for callers to read through getJobSlackNotification. The
 * excluded-jobs table is built only in global mode, so every use of jobExclusionViewer sits behind
 * isGlobalNotification.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobSlackNotification;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.connect.datasource.DatasourceParametersUtils;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobLabelProvider;
import com.tellenia.dv.gui.admin.studio.ui.viewers.JobTreeViewer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class JobSlackNotificationsDialog extends TitleAreaDialog {

    /**
     * Status tokens written into and parsed from the comma-separated statuses string; saving and
     * restoring match these constants, never the checkbox labels.
     */
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILED";
    public static final String FAILURE_AUTORETRY = "FAILED_AUTORETRY";
    public static final String INTERRUPTED = "INTERRUPTED";

    /**
     * Notification being edited; null when a new one is wanted, and created in okPressed only once
     * the form passes isValid.
     */
    private JobSlackNotification jobSlackNotification;
    /**
     * Fixed at construction; decides whether the excluded-jobs table is built, filled, enabled and
     * saved.
     */
    private boolean isGlobalNotification;
    /**
     * Assigned only in createExcludedJobsComposite, so it stays null unless isGlobalNotification
     * is true.
     */
    private CheckboxTableViewer jobExclusionViewer;

    private Button enableButton;
    private Button formattedSlackMessageButton;
    private Button successButton;
    private Button failureButton;
    private Button failureAutoretryButton;
    private Button interruptedButton;
    private Text webHookURLsField;
    private Text messageField;

    /**
     * Field injection happens after the constructor returns, so these services are unusable in the
     * constructor but set by the time createDialogArea runs.
     */
    @Inject
    private IHelpService helpService;
    @Inject
    private IBackEnd backEnd;

    @Inject
    public JobSlackNotificationsDialog(@Named(IServiceConstants.ACTIVE_SHELL) final Shell parentShell,
			JobSlackNotification jobSlackNotification, boolean isGlobalNotification) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		this.jobSlackNotification = jobSlackNotification;
		this.isGlobalNotification = isGlobalNotification;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
    	helpService.handleDialogHelpEvent(this);
    	setMessage("Please choose the job Slack notifications settings");
		setTitle("Job Slack Notifications");

		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setText("Settings:");

		enableButton = new Button(group, SWT.CHECK);
		enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		enableButton.setText("Enable");
		// A new notification starts enabled; initFields overwrites this when stored values exist.
		enableButton.setSelection(true);
		enableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshEnable();
			}
		});				

		Label l = new Label(group, SWT.NONE);
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		l.setText("Notify on status");

		Composite statusComposite = new Composite(group, SWT.NONE);
		// Seven columns hold the four status checkboxes alternating with three blank spacer
		// labels.
		statusComposite.setLayout(new GridLayout(7, false));
		statusComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		successButton = new Button(statusComposite, SWT.CHECK);
		successButton.setText(SUCCESS);
		l = new Label(statusComposite, SWT.NONE);
		l.setText(" ");

		failureButton = new Button(statusComposite, SWT.CHECK);
		failureButton.setText(FAILURE);
		l = new Label(statusComposite, SWT.NONE);
		l.setText(" ");

		failureAutoretryButton = new Button(statusComposite, SWT.CHECK);
		failureAutoretryButton.setText("FAILED AUTORETRY");
		l = new Label(statusComposite, SWT.NONE);
		l.setText(" ");

		interruptedButton = new Button(statusComposite, SWT.CHECK);
		interruptedButton.setText(INTERRUPTED);

		String webHookURLsToolTip = "A comma-separated list of Slack webhooks URLs where to send the notifications";

		l = new Label(group, SWT.NONE);
		l.setText("Webhook URLs");
		l.setToolTipText(webHookURLsToolTip);

		webHookURLsField = new Text(group, SWT.BORDER);
		webHookURLsField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		webHookURLsField.setToolTipText(webHookURLsToolTip);

		// Spans both grid columns so it sits on its own row under the webhook field.
		formattedSlackMessageButton = new Button(group, SWT.CHECK);
		formattedSlackMessageButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		formattedSlackMessageButton.setText("Formatted Slack Message");
		formattedSlackMessageButton.setToolTipText("Indicates whether the provided message is of a plain-text kind or Slack JSON");
		
		String messageToolTip = "Message for notification. It can be a plain text or a prepared JSON that should conform to Slack message payload rules";

		l = new Label(group, SWT.NONE);
		l.setText("Message:");
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		l.setToolTipText(messageToolTip);		
		
		messageField = new Text(group, SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);

		// Size the message field to show five lines of text
		GC gc = new GC(messageField);
		try {
			gc.setFont(messageField.getFont());
			FontMetrics fm = gc.getFontMetrics();

			// Example: a font line height of 15 pixels gives a height hint of 75 pixels.
			data.heightHint = 5 * fm.getHeight();
		} finally {
			// The GC holds a native resource, so it is released even if measuring throws.
			gc.dispose();
		}

		messageField.setLayoutData(data);
		messageField.setToolTipText(messageToolTip);

		// The exclusion label and table exist only for the global notification.
		if (isGlobalNotification) {
			l = new Label(group, SWT.NONE);
			l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
			l.setText("Excluded Jobs:");
			l.setToolTipText("Jobs to be excluded from the global notification");

			createExcludedJobsComposite(group);
		}

		// initFields needs every widget created first, and refreshEnable runs after it so enabled
		// states follow the restored Enable box.
		initFields();
		refreshEnable();

		return area;
    }
    
    /**
     * Builds a checkbox table of jobs with one non-resizable Title column; the TableColumnLayout
     * replaces the GridLayout set first so the column weight of 1 fills the width. The composite's
     * height hint is 150 pixels plus the header height.
     */
    private void createExcludedJobsComposite(Composite container) {
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		jobExclusionViewer = new CheckboxTableViewer(new Table(composite, SWT.CHECK | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL | SWT.BORDER));
		Table table = jobExclusionViewer.getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));

		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		composite.setLayout(tableColumnLayout);

		TableViewerColumn col = new TableViewerColumn(jobExclusionViewer, SWT.NONE);
		tableColumnLayout.setColumnData(col.getColumn(), new ColumnWeightData(1));
		col.getColumn().setResizable(false);
		col.getColumn().setText("Title");

		jobExclusionViewer.setContentProvider(new ArrayContentProvider());
		// Each row shows the job icon and description; elements are cast to Job, so the input must
		// hold only Job objects.
		jobExclusionViewer.setLabelProvider(new LabelProvider() {
			@Override
			public Image getImage(Object element) {
				return JobLabelProvider.getImageForJob(element);
			}

			@Override
			public String getText(Object element) {
				return JobTreeViewer.getDescription((Job) element);
			}
		});
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.heightHint = 150 + table.getHeaderHeight();
		composite.setLayoutData(data);
	}    

    /**
     * The job table is filled first in global mode so the exclusion check marks below can find its
     * items.
     */
    private void initFields() {
		if (isGlobalNotification) {
			UiTools.safeExecute(() -> {
				// Loading runs through UiTools.safeExecute with an error text and a server-version
				// supplier.
				this.jobExclusionViewer.setInput(backEnd.getJobService().getJobs());
			}, "Unable to retrieve the jobs", () -> ServerVersion.getServerVersion(backEnd));
		}

		// A notification without statuses is treated like a new one, so the defaults stay and no
		// exclusions are restored.
		if (jobSlackNotification != null && jobSlackNotification.getJobStatuses() != null) {
			enableButton.setSelection(jobSlackNotification.isEnabled());
			formattedSlackMessageButton.setSelection(jobSlackNotification.isFormattedSlackMessage());
			DatasourceParametersUtils.copyValue(jobSlackNotification.getWebHookURLs(), webHookURLsField);
			DatasourceParametersUtils.copyValue(jobSlackNotification.getMessage(), messageField);

			// Example: "SUCCESS,FAILED" checks only the success and failure boxes; tokens are
			// compared exactly, so spaces around commas would not match.
			List<String> statuses = Arrays.asList(jobSlackNotification.getJobStatuses().split(","));
			
			successButton.setSelection(statuses.contains(JobSlackNotificationsDialog.SUCCESS));
			failureButton.setSelection(statuses.contains(JobSlackNotificationsDialog.FAILURE));
			failureAutoretryButton.setSelection(statuses.contains(JobSlackNotificationsDialog.FAILURE_AUTORETRY));
			interruptedButton.setSelection(statuses.contains(JobSlackNotificationsDialog.INTERRUPTED));
			
			if (isGlobalNotification) {
				if (jobSlackNotification.getExcludedJobs() != null) {
					// Ids compare as strings: a job with id 42 is checked when the list holds
					// "42", and every other job is explicitly unchecked.
					List<String> ids = Arrays.asList(jobSlackNotification.getExcludedJobs().split(","));
					
					for (TableItem item : jobExclusionViewer.getTable().getItems()) {
						Job job = (Job) item.getData();
						jobExclusionViewer.setChecked(job, ids.contains(String.valueOf(job.getId())));
					}
				}
			}
		}
	}    
    
	public JobSlackNotification getJobSlackNotification() {
		return jobSlackNotification;
	}    
    
    /**
     * Joins the checked statuses in a fixed order; success and interrupted checked give
     * "SUCCESS,INTERRUPTED", none checked gives an empty string.
     */
    private String getStatusesString() {
    	List<String> statuses = new ArrayList<String>();
    	
        if (successButton.getSelection()) {
        	statuses.add(JobSlackNotificationsDialog.SUCCESS);
        }
    	
        if (failureButton.getSelection()) {
        	statuses.add(JobSlackNotificationsDialog.FAILURE);
        }
    	
        if (failureAutoretryButton.getSelection()) {
        	statuses.add(JobSlackNotificationsDialog.FAILURE_AUTORETRY);
        }
    	
        if (interruptedButton.getSelection()) {
        	statuses.add(JobSlackNotificationsDialog.INTERRUPTED);
        }    	

        return String.join(",", statuses);
    }    
    
	/**
	 * Joins the ids of checked jobs, for example "3,7", or an empty string when none are checked;
	 * the viewer is read inside Display.syncExec and non-Job elements are skipped.
	 */
	private String getExcludedJobIdsString() {
		List<String> ids = new ArrayList<String>();		
		
		Display.getDefault().syncExec(() -> {
			for (Object obj : jobExclusionViewer.getCheckedElements()) {
				if (obj instanceof Job) {
					ids.add(String.valueOf(((Job) obj).getId()));
				}
			}
		});
		
		return String.join(",", ids);
	}    
    
	/**
	 * Runs on each Enable toggle and once after initFields; the Enable box itself is never
	 * disabled here.
	 */
	private void refreshEnable() {
		boolean enabled = this.enableButton.getSelection();

		formattedSlackMessageButton.setEnabled(enabled);
		successButton.setEnabled(enabled);
		failureButton.setEnabled(enabled);
		failureAutoretryButton.setEnabled(enabled);
		interruptedButton.setEnabled(enabled);
		webHookURLsField.setEnabled(enabled);
		messageField.setEnabled(enabled);
		if (isGlobalNotification) {
			jobExclusionViewer.getTable().setEnabled(enabled);
		}
	}    
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "OK", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * Fails only while the notification is enabled and either the webhook text is empty or no
     * status is checked; a disabled notification passes with any content.
     */
    private boolean isValid() {
    	if (enableButton.getSelection() && 
    			(webHookURLsField.getText().isEmpty() || 
    		     (!successButton.getSelection() && !failureButton.getSelection() && !failureAutoretryButton.getSelection() && !interruptedButton.getSelection()))) {
    		return false;
    	}
    	
    	return true;
    }
    
    @Override
    protected void okPressed() {
		if (isValid()) {
			// With no input notification a new one is made here, and getJobSlackNotification
			// returns it afterwards.
			if (jobSlackNotification == null) {
				jobSlackNotification = new JobSlackNotification();
			}

			jobSlackNotification.setEnabled(enableButton.getSelection());
			jobSlackNotification.setWebHookURLs(webHookURLsField.getText());
			jobSlackNotification.setMessage(messageField.getText());
			jobSlackNotification.setFormattedSlackMessage(formattedSlackMessageButton.getSelection());
			jobSlackNotification.setJobStatuses(getStatusesString());
			// Exclusions are written only in global mode; otherwise setExcludedJobs is not called
			// at all.
			if (isGlobalNotification) {
				jobSlackNotification.setExcludedJobs(getExcludedJobIdsString());
			}

			// The dialog closes with OK only after the notification has been updated.
			super.okPressed();
		} else {
			// The dialog stays open and the notification is left untouched.
			setErrorMessage("Please specify at least one status and one webhook URL");
		}
	}
}
