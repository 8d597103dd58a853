/*
 * Builds a wizard tab for a job that runs a single time, either after a delay given in days, hours
 * and minutes or on a chosen date and time. createControl creates the widgets, then init fills
 * both inputs from the stored delay, and refresh enables only the group whose radio is selected.
 * getSchedule validates and passes calculateDelay's result, in minutes from now, to
 * ScheduleDescription. The delay radio is selected on every open, whatever delay was passed in.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class OnceScheduleTab extends ScheduleTab {

    /**
     * Stored delay in minutes; init uses it only to seed both the spinners and the date and time
     * pickers.
     */
    private long delay;

    private Spinner daySpinner;
    private Spinner hourSpinner;
    private Spinner minuteSpinner;
    private DateTime timePicker;
    private DateTime datePicker;

    private Group dateGroup;
    private Group delayGroup;

    private Button delayButton;
    private Button dateButton;
    private Button scheduleEnabledCheck;
    private boolean scheduleEnabled;

    /**
     * Delays are handled in whole minutes; this converts them to and from milliseconds.
     */
    private static final int MILLIS_IN_MINUTE = 60 * 1000;

    public OnceScheduleTab(List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone) {
        // A zero delay starts the spinners at zero and the pickers at the current time.
        this(0, true, "", inputQueueHandlers, inputNameToTimezone, "");
    }

    public OnceScheduleTab(long delay, boolean scheduleEnabled, String queueHandler, List<String> inputQueueHandlers,
            LinkedHashMap<String, String> inputNameToTimezone, String timezoneName) {

        super("Run once", queueHandler, inputQueueHandlers, inputNameToTimezone, timezoneName);
        this.delay = delay;
        this.scheduleEnabled = scheduleEnabled;

    }

    @Override
    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        titleLabel.setText("Add a schedule that runs once");

        delayButton = new Button(container, SWT.RADIO);
        delayButton.setText("With delay");
        delayButton.addSelectionListener(refreshListener);
        delayButton.setSelection(true);
        delayButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        delayGroup = new Group(container, SWT.NONE);
        delayGroup.setText("Setup delay");
        delayGroup.setLayout(new GridLayout(6, false));

        delayGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label dayLabel = new Label(delayGroup, SWT.NONE);
        dayLabel.setText("Days");

        daySpinner = new Spinner(delayGroup, SWT.BORDER);
        // Ranges match the split done in init: up to 365 days, 23 hours and 59 minutes.
        daySpinner.setMaximum(365);
        daySpinner.addSelectionListener(refreshListener);

        Label hourLabel = new Label(delayGroup, SWT.NONE);
        hourLabel.setText("Hours");

        hourSpinner = new Spinner(delayGroup, SWT.BORDER);
        hourSpinner.setMaximum(23);
        hourSpinner.addSelectionListener(refreshListener);

        Label minutesLabel = new Label(delayGroup, SWT.NONE);
        minutesLabel.setText("Minutes");

        minuteSpinner = new Spinner(delayGroup, SWT.BORDER);
        minuteSpinner.setMaximum(59);
        minuteSpinner.addSelectionListener(refreshListener);

        dateButton = new Button(container, SWT.RADIO);
        dateButton.setText("On date");
        dateButton.addSelectionListener(refreshListener);
        dateButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        dateGroup = new Group(container, SWT.NONE);
        dateGroup.setText("Select a date and time");
        dateGroup.setLayout(new GridLayout(4, false));
        dateGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        Label dateLabel = new Label(dateGroup, SWT.NONE);
        dateLabel.setText("On");

        datePicker = new DateTime(dateGroup, SWT.BORDER | SWT.DROP_DOWN);
        datePicker.addSelectionListener(refreshListener);

        Label timeLabel = new Label(dateGroup, SWT.NONE);
        timeLabel.setText("at");

        timePicker = new DateTime(dateGroup, SWT.BORDER | SWT.TIME | SWT.SHORT | SWT.DROP_DOWN);
        timePicker.addSelectionListener(refreshListener);

        // Placeholder noon time; init later replaces it with the computed fire time.
        timePicker.setHours(12);
        timePicker.setMinutes(0);
        timePicker.setSeconds(0);

        createTimeZoneSettingsGroup(container);

        Label queueHandlerLabel = new Label(container, SWT.NONE);
        queueHandlerLabel.setText("Queue handler:");
        queueHandlerLabel
                .setToolTipText("Queue handler to execute the schedule.\n" + "Default: 'system' for system jobs, 'default' for other jobs.\n"
                        + "'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs as those are special names.\n"
                        + "'service' and '<total>' cannot be specified for system jobs");
        addQueueHandlerCombo(container);

        scheduleEnabledCheck = new Button(container, SWT.CHECK);
        scheduleEnabledCheck.setSelection(scheduleEnabled);
        scheduleEnabledCheck.setText("Enable this schedule");
        scheduleEnabledCheck.addSelectionListener(refreshListener);
        scheduleEnabledCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        // init needs every spinner and picker to exist, and refresh needs both radios and groups,
        // so both run last.
        init();
        refresh();
    }

    @Override
    public void refresh() {

        // Disables every control inside the group whose radio is not selected, so only one way of
        // entering the time is active.
        UiTools.deepEnable(dateGroup, dateButton.getSelection());
        UiTools.deepEnable(delayGroup, delayButton.getSelection());
        super.refresh();
    }

    private void init() {
        // Example: a delay of 1590 minutes sets the pickers 26.5 hours ahead and the spinners to 1
        // day, 2 hours and 30 minutes (1590 % 60 = 30, 1590 / 60 % 24 = 2, 1590 / 1440 = 1).
        long fireMillis = System.currentTimeMillis() + delay * MILLIS_IN_MINUTE;

        if (delay != 0) {
            int minutes = (int) (delay % 60);
            int hours = (int) (delay / 60 % 24);
            int days = ((int) delay / (24 * 60));

            daySpinner.setSelection(days);
            hourSpinner.setSelection(hours);
            minuteSpinner.setSelection(minutes);
        } else {
            daySpinner.setSelection(0);
            hourSpinner.setSelection(0);
            minuteSpinner.setSelection(0);
        }

        // Calendar.getInstance uses the JVM default time zone, so the pickers show the local
        // wall-clock time of the computed instant.
        Calendar fireDate = Calendar.getInstance();
        fireDate.setTimeInMillis(fireMillis);

        datePicker.setDay(fireDate.get(Calendar.DAY_OF_MONTH));
        datePicker.setMonth(fireDate.get(Calendar.MONTH));
        datePicker.setYear(fireDate.get(Calendar.YEAR));

        timePicker.setHours(fireDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinutes(fireDate.get(Calendar.MINUTE));
        timePicker.setSeconds(fireDate.get(Calendar.SECOND));
    }

    public void validate() throws IllegalArgumentException {
        // Only the date option can give a negative delay. Because calculateDelay rounds to whole
        // minutes, a time up to 30 seconds in the past rounds to 0 and is accepted, while 31
        // seconds rounds to -1 and throws.
        if (dateButton.getSelection() && calculateDelay() < 0) {
            throw new IllegalArgumentException("Selected date is in past");
        }
        validateQueueHandler();
    }

    private Long calculateDelay() {

        if (dateButton.getSelection()) {
            // set keeps the current milliseconds and reads the picker fields in the JVM default
            // time zone.
            Calendar fireDate = Calendar.getInstance();
            fireDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDay(), timePicker.getHours(), timePicker.getMinutes(),
                    timePicker.getSeconds());
            // Rounded to the nearest minute: 89 seconds ahead gives round(1.48) = 1, and 90
            // seconds gives 2.
            long delay = Math.round((fireDate.getTimeInMillis() - System.currentTimeMillis()) * 1.0 / MILLIS_IN_MINUTE);
            return delay;
        } else {
            // Example: 1 day, 2 hours and 30 minutes give 30 + 120 + 1440 = 1590 minutes.
            long delay = minuteSpinner.getSelection() + (hourSpinner.getSelection() * 60) + (daySpinner.getSelection() * 24 * 60);
            return delay;
        }
    }

    @Override
    public ScheduleDescription getSchedule() throws IllegalArgumentException {
        validate();
        // calculateDelay runs again after validate, so in date mode the delay is measured from the
        // clock at this call.
        return ScheduleDescription.createRunOnceExpression(calculateDelay());
    }

    @Override
    public boolean isScheduleEnabled() {
        return scheduleEnabledCheck.getSelection();
    }

}
