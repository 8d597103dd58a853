/*
 * Shows a dialog where the user ticks which history categories to clear and picks an age cutoff,
 * and collects both into a ClearHistoryModel. Each category checkbox is bound through JFace data
 * binding to the model property named by its ClearHistoryType. The Everything box, the time radio
 * buttons and the date picker write to the model from selection listeners instead. Pressing Clear
 * runs validation and then a delete confirmation, and the dialog closes only when both pass; the
 * caller reads the result with getClearHistoryDialogResult.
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

public class ClearHistoryDialog extends TitleAreaDialog {

    @Inject
    private NotificationService notificationService;

    @Inject
    private IHelpService helpService;

    /**
     * One model for the dialog's whole lifetime; the bindings, the listeners and the caller all
     * share this instance.
     */
    private ClearHistoryModel model = new ClearHistoryModel();

    /**
     * Holds the checkbox-to-model bindings; calling updateModels on it pushes every checkbox state
     * into the model.
     */
    private DataBindingContext dbc = new DataBindingContext();

    /**
     * Created in createDialogArea; setSelectedPastTime and the listeners read it, so the dialog
     * area must be built first.
     */
    private DateTime dateTime;

    @Inject
    public ClearHistoryDialog(@Named("activeShell") Shell parentShell) {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
    }

    @Override
    protected void initializeBounds() {
        super.initializeBounds();
        // Uses the preset initial size as a floor, so resizing cannot shrink the dialog below it.
        getShell().setMinimumSize(getInitialSize());
    }
    @Override
    protected Control createDialogArea(Composite parent) {

        // Field injection has finished by the time the dialog area is built, so the injected help
        // service can be used here.
        helpService.handleDialogHelpEvent(this);

        setTitleImage(UiTools.getPNGImage("clear-64")); //$NON-NLS-1$

        setMessage("Please, specify the history tables you'd like to clear."); //$NON-NLS-1$

        setTitle("Clear History"); //$NON-NLS-1$

        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        // Two equal-width columns, with the category group on the left and the time group on the
        // right.
        container.setLayout(new GridLayout(2, true));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        final Group grpType = new Group(container, SWT.NONE);
        grpType.setLayout(new GridLayout(1, false));
        grpType.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        grpType.setText("Clear:"); //$NON-NLS-1$

        //clear ALL button
        final Button btnEverything = new Button(grpType, SWT.CHECK);
        btnEverything.setText("Everything"); //$NON-NLS-1$

        //other buttons
        for (ClearHistoryType type : ClearHistoryType.values()) {
            // Creates one checkbox per enum constant, in declaration order. Each is bound to its
            // model flag and stored on the shared constant for the Everything listener, so the
            // dialog built last owns those buttons.
            makeCheckBtn(type, grpType);
        }

        btnEverything.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {

                // Checking "Everything" ticks and locks every type box; unchecking clears and
                // unlocks them. setSelection on the buttons does not itself fire listeners, so the
                // data binding is told to copy them into the per-type model flags.
                model.setEverything(btnEverything.getSelection());

                for (ClearHistoryType type : ClearHistoryType.values()) {
                    Button btn = type.getBtn();
                    btn.setSelection(btnEverything.getSelection());
                    btn.setEnabled(!btnEverything.getSelection());
                }
                dbc.updateModels();
            }
        });

        Group grpTime = new Group(container, SWT.NONE);
        // Two columns in which each option is followed by an empty label, so every option starts
        // on its own row.
        grpTime.setLayout(new GridLayout(2, false));
        grpTime.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        grpTime.setText("Time:"); //$NON-NLS-1$

        //ALL UNTIL NOW button
        final Button btnUntilNow = new Button(grpTime, SWT.CHECK);
        btnUntilNow.setText("All until now"); //$NON-NLS-1$
        //spacer
        new Label(grpTime, SWT.NONE);

        //LAST HOUR button
        final Button btnPastHour = makeRadioBtn(model, grpTime, "Older than an hour", TimeType.THE_PAST_HOUR);

        //LAST DAY button
        final Button btnPastDay = makeRadioBtn(model, grpTime, "Older than a day", TimeType.THE_PAST_DAY);

        //LAST WEEK button
        final Button btnPastWeek = makeRadioBtn(model, grpTime, "Older than an week", TimeType.THE_PAST_WEEK);

        //LAST FEW WEEKS button
        final Button btnLast4Weeks = makeRadioBtn(model, grpTime, "Older than last 4 weeks", TimeType.THE_PAST_4_WEEKS);

        //SELECTED DATE button
        final Button btnSelectedPastTime = new Button(grpTime, SWT.RADIO);
        // Choosing this option stores the picker's current date as the cutoff at once and unlocks
        // the picker.
        btnSelectedPastTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSelectedPastTime();
                dateTime.setEnabled(btnSelectedPastTime.getSelection());
            }
        });
        btnSelectedPastTime.setText("Older than the selected date"); //$NON-NLS-1$
        //spacer
        new Label(grpTime, SWT.NONE);
        //date time (enabled for selections when "Older than the selected date" is selected)
        GridData gdDateTime = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        gdDateTime.widthHint = 111;
        dateTime = new DateTime(grpTime, SWT.BORDER | SWT.DROP_DOWN);
        // Stays locked until the selected-date option is chosen.
        dateTime.setEnabled(false);
        dateTime.setLayoutData(gdDateTime);
        //selecting a date stores it on the model as the selected past time
        dateTime.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setSelectedPastTime();
            }
        });

        //update the radio buttons when "All until now" is being clicked
        btnUntilNow.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checked means clear everything up to now; unchecking sets the time type back to
                // null.
                model.setTimeType(btnUntilNow.getSelection() ? TimeType.THE_BEGINNIG_OF_TIME : null);

                btnPastHour.setEnabled(!btnUntilNow.getSelection());
                btnPastDay.setEnabled(!btnUntilNow.getSelection());
                btnPastWeek.setEnabled(!btnUntilNow.getSelection());
                btnLast4Weeks.setEnabled(!btnUntilNow.getSelection());
                btnSelectedPastTime.setEnabled(!btnUntilNow.getSelection());
                // The picker is unlocked again only if the selected-date option is still chosen.
                dateTime.setEnabled(!btnUntilNow.getSelection() && btnSelectedPastTime.getSelection());
            }
        });

        return area;
    }

    /**
     * Takes the selected date from the dateTime and sets it on the model. Uses Java Calendar 
     */
    private void setSelectedPastTime() {
        // Starts from the current date and time and replaces only the day, month and year, so the
        // cutoff keeps the current clock time. SWT DateTime counts months from 0, like
        // Calendar.MONTH, so picking 5 March stores 5 March at the current time.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
        instance.set(Calendar.MONTH, dateTime.getMonth());
        instance.set(Calendar.YEAR, dateTime.getYear());
        model.setSelectedPastTime(instance.getTime());
        // Also records the time type, which validation uses to decide whether to compare the date
        // with now.
        model.setTimeType(TimeType.THE_SELECTED_PAST_TIME);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons
        createButton(parent, IDialogConstants.OK_ID, "Clear", true); //$NON-NLS-1$
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getInitialSize() {
        return IAppConstants.Sizes.getClearHistoryDialog();
    }

    /**
     * Checks three things in order: at least one category or Everything, a time type, and for a
     * picked date a cutoff no later than now. The first check that fails shows its message as the
     * title-area error and returns false.
     */
    protected boolean validation() {
        if (!model.isValid()) {
            setErrorMessage("Please, specify the history tables you'd like to clear."); //$NON-NLS-1$
            return false;
        }

        if (model.getTimeType() == null) {
            setErrorMessage("Please, set the time."); //$NON-NLS-1$
            return false;
        }
        
        // getPastDate returns selectedPastTime only for a time type with a negative delta; the
        // comparison is in epoch milliseconds.
        if (model.getTimeType() == TimeType.THE_SELECTED_PAST_TIME && model.getPastDate().getTime() > new Date().getTime()) {
            setErrorMessage("Please, choose the time range since the beginning till now."); //$NON-NLS-1$
            return false;
        }
        setErrorMessage(null);
        return true;
    }

    @Override
    protected void okPressed() {
        // Asks for confirmation only after validation passes; returning early keeps the dialog
        // open with its choices.
        if (!validation() || !notificationService.confirm(Notification.Confirm.DELETE_LOGS)) {
            return;
        }
        super.okPressed();
    }

    /**
     * Returns the live model, which holds the final choices once the dialog closes with OK.
     */
    public ClearHistoryModel getClearHistoryDialogResult() {
        return model;
    }

    /**
     * The enum's property name must match a getter and setter pair on ClearHistoryModel; for
     * example, "cliTemplate" binds to getCliTemplate and setCliTemplate, so checking the box sets
     * that flag through the binding.
     */
    private void makeCheckBtn(final ClearHistoryType type, final Composite grpType) {
        Button btn = new Button(grpType, SWT.CHECK);
        btn.setText(type.getDisplayName());
        type.setBtn(btn);

        IObservableValue observe = WidgetProperties.selection().observe(btn);
        IObservableValue modelObvervable = BeanProperties.value(type.getPropertyName()).observe(model);
        dbc.bindValue(observe, modelObvervable);
    }

    /**
     * The model parameter is the dialog's own model field. The listener records the button's
     * TimeType on each selection event, and the trailing empty label fills the second grid column.
     */
    private Button makeRadioBtn(final ClearHistoryModel model,
            final Composite grpTime,
            final String btnText,
            final TimeType timeType) {
        Button btn = new Button(grpTime, SWT.RADIO);
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                model.setTimeType(timeType);
            }
        });
        btn.setText(btnText);
        //spacer
        new Label(grpTime, SWT.NONE);
        return btn;
    }

}
