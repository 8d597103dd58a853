/*
 * Shows a dialog where the user picks which kinds of logs to clear and how old they must be, and
 * holds the answers in a ClearLogsModel that the caller reads back after the dialog closes. The
 * two log checkboxes are kept in sync with the model through data binding. The time checkbox,
 * radios and date picker instead write the time type and date into the model directly from their
 * selection listeners. Pressing Clear runs validation, then asks for confirmation, and only then
 * closes the dialog with the OK code; a failed check or a declined confirmation leaves it open.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs;

import com.tellenia.dv.gui.admin.help.IHelpService;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.Notification;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Calendar;
import java.util.Date;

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
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ClearLogsDialog extends TitleAreaDialog {
	
	/**
	 * Both fields are filled by injection and are used in createDialogArea and okPressed; on an
	 * instance made with plain new they stay null and createDialogArea fails at its first line.
	 */
	@Inject private NotificationService notificationService;
	@Inject private IHelpService helpService;
	
	/**
	 * The same model instance is bound to the widgets, checked by validation and handed out by
	 * getClearLogsDialogResult.
	 */
	private ClearLogsModel model = new ClearLogsModel();
	private DataBindingContext dbc = new DataBindingContext();
	private DateTime dateTime;

	@Inject
	public ClearLogsDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		
			// Adds a resize border; initializeBounds then stops the shell from shrinking below its
			// first size.
			setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
	}
	
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// getInitialSize returns the fixed tool-dialog size, so the user can enlarge the dialog
		// but not make it smaller than that.
		getShell().setMinimumSize(getInitialSize());
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		helpService.handleDialogHelpEvent(this);
		setTitleImage(UiTools.getPNGImage("clear-64"));
		setMessage("Please, specify the logs you'd like to delete.");
		setTitle("Clear Logs");
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Three equal columns: the Clear group takes one and the Time group spans the other two.
		container.setLayout(new GridLayout(3, true));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group grpType = new Group(container, SWT.NONE);
		grpType.setLayout(new GridLayout(1, false));
		grpType.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		grpType.setText("Clear:");
		
		// clear queries
		Button btn = new Button(grpType, SWT.CHECK);
		btn.setText("Query logs");
		IObservableValue observe = WidgetProperties.selection().observe(btn);
		IObservableValue modelObvervable = BeanProperties.value("clearQueryLogs").observe(model); //$NON-NLS-1$
		// The binding copies the checkbox state into the model property of the same name and back,
		// which works because the model setter fires a property change.
		dbc.bindValue(observe, modelObvervable);
		//clear finished jobs
		btn = new Button(grpType, SWT.CHECK);
		btn.setText("Finished job logs");
		observe = WidgetProperties.selection().observe(btn);
		modelObvervable = BeanProperties.value("clearFinishedJobLogs").observe(model); //$NON-NLS-1$
		dbc.bindValue(observe, modelObvervable);
		
		Group grpTime = new Group(container, SWT.NONE);
		grpTime.setLayout(new GridLayout(2, false));
		grpTime.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		grpTime.setText("Time:");
		
		Button btnUntilNow = new Button(grpTime, SWT.CHECK);
		btnUntilNow.setText("All until now");
		
		// The Time group has two columns, so each control is paired with a filler label; the
		// selected-date radio instead shares its row with the date picker.
		new Label(grpTime, SWT.NONE); // spacer
		final Button btnPastHour = makeRadioBtn(model, grpTime, "Older than an hour", TimeType.THE_PAST_HOUR);
		final Button btnPastDay = makeRadioBtn(model, grpTime, "Older than a day", TimeType.THE_PAST_DAY);
		final Button btnPastWeek = makeRadioBtn(model, grpTime, "Older than an week", TimeType.THE_PAST_WEEK);
		final Button btnLast4Weeks = makeRadioBtn(model, grpTime, "Older than last 4 weeks", TimeType.THE_PAST_4_WEEKS);
		final Button btnSelectedPastTime = new Button(grpTime, SWT.RADIO);
		btnSelectedPastTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setTheSelectedPastTime();
				// Reads the radio's actual state, so the picker is enabled only while this radio
				// is selected.
				dateTime.setEnabled(btnSelectedPastTime.getSelection());
			}
		});
		btnSelectedPastTime.setText("Older than the selected date");
		GridData gdDateTime = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gdDateTime.widthHint = 111;
		dateTime = new DateTime(grpTime, SWT.BORDER | SWT.DROP_DOWN);
		// Starts disabled because no radio is selected at first and the model's time type is still
		// null.
		dateTime.setEnabled(false);
		dateTime.setLayoutData(gdDateTime);
		dateTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picking a new date stores it again and keeps the type on the selected date;
				// these events only arrive while the picker is enabled, that is while its radio is
				// selected.
				setTheSelectedPastTime();
			}
		});
		
		btnUntilNow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking sets the beginning-of-time type; unchecking restores the type of the
				// radio that is still selected, or none if no radio is selected.
				if (btnUntilNow.getSelection()) {
					model.setTimeType(TimeType.THE_BEGINNIG_OF_TIME);
				} else if (btnSelectedPastTime.getSelection()) {
					setTheSelectedPastTime();
				} else {
					model.setTimeType(btnPastHour.getSelection() ? TimeType.THE_PAST_HOUR
							: btnPastDay.getSelection() ? TimeType.THE_PAST_DAY
							: btnPastWeek.getSelection() ? TimeType.THE_PAST_WEEK
							: btnLast4Weeks.getSelection() ? TimeType.THE_PAST_4_WEEKS : null);
				}
				// Disabled radios keep their selection, which is what lets the unchecking branch
				// above restore the earlier choice.
				btnPastHour.setEnabled(!btnUntilNow.getSelection());
				btnPastDay.setEnabled(!btnUntilNow.getSelection());
				btnPastWeek.setEnabled(!btnUntilNow.getSelection());
				btnLast4Weeks.setEnabled(!btnUntilNow.getSelection());
				btnSelectedPastTime.setEnabled(!btnUntilNow.getSelection());
				dateTime.setEnabled(!btnUntilNow.getSelection() && btnSelectedPastTime.getSelection()); 
			}
		});
		
		return area;
	}

	/**
	 * Starts from the current moment and replaces only day, month and year, so the stored date
	 * keeps the current time of day; SWT DateTime and Calendar both count months from zero, so
	 * getMonth needs no adjustment.
	 */
	private void setTheSelectedPastTime() {
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
		instance.set(Calendar.MONTH, dateTime.getMonth());
		instance.set(Calendar.YEAR, dateTime.getYear());
		model.setSelectedPastTime(instance.getTime());
		model.setTimeType(TimeType.THE_SELECTED_PAST_TIME);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Clear", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getInitialSize() {
		return IAppConstants.Sizes.getToolDialog();
	}
	
	/**
	 * Checks run in order and stop at the first failure, leaving its message in the title area;
	 * success clears any earlier message.
	 */
	protected boolean validation() {
		if (!model.isClearQueryLogs() && !model.isClearFinishedJobLogs()) {
			setErrorMessage("Please, specify the logs you'd like to delete.");
			return false;
		}
		
		// Must stay before the next check, because getPastDate reads the time type and fails on
		// null.
		if (model.getTimeType() == null) {
			setErrorMessage("Please, set the time.");
			return false;
		}
		
		if (model.getTimeType() == TimeType.THE_SELECTED_PAST_TIME) {
			// When the stored date is used, choosing tomorrow gives a moment later than now and
			// fails, while choosing today gives the moment it was picked, earlier than now, and
			// passes.
			if (model.getPastDate().getTime() > new Date().getTime()) {
				setErrorMessage("Please, choose the time range since the beginning till now.");
				return false;
			}
		}
		
		setErrorMessage(null);
		return true;
	}	
	
	@Override
	protected void okPressed() {
		// ask for confirmation before deleting
		if (validation()) {
			if (notificationService.confirm(Notification.Confirm.DELETE_LOGS)) {
				// Closes the dialog with the OK return code; the caller then reads the choices
				// through getClearLogsDialogResult.
				super.okPressed();
			}
		}
	}
	
	/**
	 * Returns the instance the widgets wrote into, not a copy.
	 */
	public ClearLogsModel getClearLogsDialogResult() { return model; }
	
	/**
	 * Each radio built here only sets its fixed type on the shared model; the filler label after
	 * it pushes the next radio onto a new row of the two-column group.
	 */
	private Button makeRadioBtn(final ClearLogsModel result, Composite grpTime, String btnText, final TimeType tt) {
		Button btn = new Button(grpTime, SWT.RADIO);
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result.setTimeType(tt);
			}
		});
		btn.setText(btnText);
		new Label(grpTime, SWT.NONE); // spacer
		return btn;
	}
	
}
