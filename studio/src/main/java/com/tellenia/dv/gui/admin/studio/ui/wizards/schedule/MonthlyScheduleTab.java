/*
 * Builds a wizard tab that schedules a job monthly, either on chosen days of the month or on the
 * last day, at a chosen time. createControl must run before any other call: it lays out the time
 * picker, the day radios and 31 day checkboxes, the inherited time-zone and queue-handler
 * controls, and an enable checkbox, and every later call reads those widgets. getSchedule
 * validates the widget state and turns it into a six-field cron expression. The constructor values
 * only seed the widgets' starting state.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class MonthlyScheduleTab extends ScheduleTab {

    /**
     * Starting time of day, used only to seed the time picker; getSchedule reads the picker, not
     * these fields.
     */
    private int sec, minutes, hours;

    /**
     * Starting day selection, either "L" in any case for the last day or a comma-separated list of
     * day numbers; it is parsed once, in createDaysSelection.
     */
    private String days;

    /**
     * The 31 day checkboxes in order, so index i holds day i+1; getSelectedDays reads their labels
     * back as numbers.
     */
    private List<Button> checks;

    private Button lastRB;

    private Button everyRB;

    private DateTime timePicker;

    /**
     * Starting state of the enable checkbox; isScheduleEnabled reads the checkbox, not this field.
     */
    private boolean scheduleEnabled;

    private Group grpEvery;

    private Composite container;

    private Button scheduleEnabledCheck;

    public MonthlyScheduleTab(List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone) {
        // Defaults to 12:00:00 with an empty day list, so the every-nth-day option starts selected
        // with nothing checked, the schedule enabled and empty queue-handler and time-zone names.
        this(0, 0, 12, "", true, "", inputQueueHandlers, inputNameToTimezone, "");
    }

    public MonthlyScheduleTab(int sec, int minutes, int hours, String days, boolean scheduleEnabled, String queueHandler,
            List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone, String timezoneName) {
        super("Run monthly", queueHandler, inputQueueHandlers, inputNameToTimezone, timezoneName);
        this.sec = sec;
        this.minutes = minutes;
        this.hours = hours;
        this.days = days;
        this.scheduleEnabled = scheduleEnabled;

    }

    @Override
    public void createControl(Composite parent) {
        // Kept in a field because createTimeSelection and createDaysSelection add their widgets to
        // it, so it must be assigned before they run.
        container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        createTimeSelection();
        createDaysSelection();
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
        scheduleEnabledCheck.setText("Enable this Schedule");
        scheduleEnabledCheck.addSelectionListener(refreshListener);
        scheduleEnabledCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    }

    @Override
    public ScheduleDescription getSchedule() throws IllegalArgumentException {
        // Validation runs first, so a day-of-month schedule with no checked day throws before any
        // expression is built.
        validate();

        int hours = timePicker.getHours();
        int minutes = timePicker.getMinutes();
        int seconds = timePicker.getSeconds();

        // Fields are seconds, minutes, hours, day of month, month and day of week, with '?'
        // leaving the day of week open. Example: days 1 and 15 at 08:30:00 give "0 30 8 1,15 * ?",
        // and the last-day branch gives "0 30 8 L * ?".
        if (everyRB.getSelection()) {
            StringBuilder daysOfMonth = new StringBuilder();
            boolean firstElement = true;
            // Days come out in ascending order because getSelectedDays walks the checkboxes from 1
            // to 31.
            for (int day : getSelectedDays()) {
                if (!firstElement) {
                    daysOfMonth.append(',');
                }
                daysOfMonth.append(day);
                firstElement = false;
            }
            return ScheduleDescription.createCronExpression(String.format("%d %d %d %s * ?", seconds, minutes, hours, daysOfMonth.toString()));
        } else {
            return ScheduleDescription.createCronExpression(String.format("%d %d %d L * ?", seconds, minutes, hours));
        }

    }

    @Override
    public boolean isScheduleEnabled() {
        return scheduleEnabledCheck.getSelection();
    }

    public void validate() throws IllegalArgumentException {
        // The last-day option needs no day list, so only the every-nth-day option can fail here;
        // the queue-handler check runs only if the day check passes.
        if (everyRB.getSelection() && getSelectedDays().size() == 0) {
            throw new IllegalArgumentException("Check at least one day.");
        }
        validateQueueHandler();
    }

    private void createDaysSelection() {
        /** create days Section **/
        List<Integer> daysList = new ArrayList<Integer>();
        boolean lastDay = false;
        // A null or empty string leaves no day checked and the last-day option off. Otherwise each
        // entry must be a plain integer: a value with spaces, such as "1, 15", makes
        // Integer.valueOf throw NumberFormatException.
        if ("L".equalsIgnoreCase(days)) {
            lastDay = true;
        } else if (days != null && !days.isEmpty()) {
            for (String day : days.toUpperCase().split(",")) {
                daysList.add(Integer.valueOf(day));
            }
        }

        checks = new ArrayList<Button>();

        everyRB = new Button(container, SWT.RADIO | SWT.FLAT);
        everyRB.setText("Every th-day of month");
        everyRB.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        // SWT also sends this event when the radio loses its selection, so picking the last-day
        // radio runs it too and disables the group and every checkbox.
        everyRB.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean enabled = everyRB.getSelection();
                grpEvery.setEnabled(enabled);
                for (Button chBtn : checks) {
                    chBtn.setEnabled(enabled);
                }
                // Forwards to the inherited refresh listener so the tab updates the same way it
                // does for the other controls.
                refreshListener.widgetSelected(e);
            }

        });

        grpEvery = new Group(container, SWT.NONE);
        grpEvery.setText("Select day(s):");
        grpEvery.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        grpEvery.setLayout(new GridLayout(8, false));
        grpEvery.setEnabled(!lastDay);

        // One checkbox per day from 1 to 31; stored day numbers outside that range match no
        // checkbox and are dropped.
        for (int i = 1; i < 32; i++) {
            Button btnCheckButton = new Button(grpEvery, SWT.CHECK);
            btnCheckButton.setText(String.valueOf(i));
            btnCheckButton.setSelection(daysList.contains(i));
            btnCheckButton.setEnabled(!lastDay);
            btnCheckButton.addSelectionListener(refreshListener);
            checks.add(btnCheckButton);
        }

        // Sits in the group's eight-column grid after the 31 checkboxes and spans a full row.
        CLabel notice = new CLabel(grpEvery, SWT.NONE);
        notice.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        notice.setImage(UiTools.getPNGImage("warning"));
        notice.setText(String.format("Schedule won't fire, if selected day is missing in the month"));
        notice.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 8, 1));

        lastRB = new Button(container, SWT.RADIO);
        lastRB.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        lastRB.setText("Every last day of month");
        lastRB.addSelectionListener(refreshListener);

        // Exactly one radio is selected at the start, matching the group and checkbox enabling set
        // above.
        everyRB.setSelection(!lastDay);
        lastRB.setSelection(lastDay);

        refresh();
    }

    private void createTimeSelection() {

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        titleLabel.setText("Add a schedule that starts monthly");

        Label infoLabel = new Label(container, SWT.NONE);
        infoLabel.setText("Start job at:");

        timePicker = new DateTime(container, SWT.BORDER | SWT.TIME);
        timePicker.setTime(hours, minutes, sec);
        timePicker.addSelectionListener(refreshListener);
    }

    private List<Integer> getSelectedDays() {

        List<Integer> daysOfMonth = new ArrayList<Integer>();
        for (Button check : checks) {
            if (check.getSelection()) {
                // The checkbox label is the day number, so parsing it back gives the day.
                daysOfMonth.add(Integer.valueOf(check.getText()));
            }
        }

        return daysOfMonth;

    }

}
