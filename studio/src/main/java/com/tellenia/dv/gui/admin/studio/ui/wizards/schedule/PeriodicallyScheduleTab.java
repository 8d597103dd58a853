/*
 * Builds a wizard tab for a job that repeats at a fixed interval, set in hours and minutes, and
 * starts either immediately or after a delay in minutes. The constructor stores the interval and
 * delay in minutes. createControl splits them across the spinners and radios, and getSchedule
 * validates and recombines the widget values into minutes for
 * ScheduleDescription.createIntervalExpression. The time-zone and queue-handler controls come from
 * ScheduleTab and sit in a nested composite.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;

import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class PeriodicallyScheduleTab extends ScheduleTab {

    /**
     * Starting delay in minutes: zero selects the immediate start and a positive value selects the
     * delayed start.
     */
    private long delay;

    private Button immediatelyRB;

    /**
     * Starting interval in minutes, split into the hours and minutes spinners in createControl.
     */
    private long interval;

    private Spinner delaySpinner;

    private Spinner minutesSpinner;

    private Spinner hoursSpinner;

    private Button withDelayRb;

    private boolean scheduleEnabled;

    private Button scheduleEnabledCheck;

    public PeriodicallyScheduleTab(List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone) {
        // A zero interval leaves both spinners at zero, so validate rejects the tab until a period
        // is entered.
        this(0, 0, true, "", inputQueueHandlers, inputNameToTimezone, "");
    }

    public PeriodicallyScheduleTab(long interval, long delay, boolean scheduleEnabled, String queueHandler,
            List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone, String timezoneName) {
        super("Run with interval", queueHandler, inputQueueHandlers, inputNameToTimezone, timezoneName);
        this.interval = interval;
        this.delay = delay;
        this.scheduleEnabled = scheduleEnabled;

    }

    @Override
    public void createControl(Composite parent) {

        Composite container = new Composite(parent, SWT.NONE);
        // Example: an interval of 90 gives 1 hour and 30 minutes.
        final long hours = interval / 60;
        final long minutes = interval % 60;

        container.setLayout(new GridLayout(4, false));

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 7, 1));
        titleLabel.setText("Add a schedule that starts periodically");

        Label infoLabel = new Label(container, SWT.NONE);
        infoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 7, 1));
        infoLabel.setText("Start job every:");

        Label hoursLabel = new Label(container, SWT.NONE);
        hoursLabel.setText("Hours:");

        hoursSpinner = new Spinner(container, SWT.BORDER);
        hoursSpinner.setMaximum(24);
        hoursSpinner.setSelection((int) hours);
        hoursSpinner.addSelectionListener(refreshListener);

        Label minutesLabel = new Label(container, SWT.NONE);
        minutesLabel.setText("minutes:");

        minutesSpinner = new Spinner(container, SWT.BORDER);
        minutesSpinner.setMaximum(59);
        minutesSpinner.setSelection((int) minutes);
        minutesSpinner.addSelectionListener(refreshListener);

        Group startGroup = new Group(container, SWT.NONE);
        startGroup.setLayout(new GridLayout(3, false));
        startGroup.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
        startGroup.setText("Start job:");

        immediatelyRB = new Button(startGroup, SWT.RADIO);
        immediatelyRB.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        immediatelyRB.setText("Immediately");
        // A negative delay selects neither radio, which validate reports as a missing start
        // choice.
        immediatelyRB.setSelection(delay == 0);
        immediatelyRB.addSelectionListener(refreshListener);

        withDelayRb = new Button(startGroup, SWT.RADIO);
        withDelayRb.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        withDelayRb.setText("With delay (minutes)");
        withDelayRb.setSelection(delay > 0);
        withDelayRb.addSelectionListener(refreshListener);

        delaySpinner = new Spinner(startGroup, SWT.BORDER);
        // The spinner starts at 1 when no delay is set, because a zero delay is expressed by the
        // Immediately radio instead.
        delaySpinner.setMinimum(1);
        delaySpinner.setSelection(delay > 0 ? (int) delay : 1);
        delaySpinner.addSelectionListener(refreshListener);

        // Nested two-column grid without margins, so the inherited time-zone and queue-handler
        // rows line up as label and control pairs across the outer grid's full width.
        Composite container2 = new Composite(container, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container2.setLayout(layout);
        container2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 4, 1));

        createTimeZoneSettingsGroup(container2);

        Label queueHandlerLabel = new Label(container2, SWT.NONE);
        queueHandlerLabel.setText("Queue handler:");
        queueHandlerLabel
                .setToolTipText("Queue handler to execute the schedule.\n" + "Default: 'system' for system jobs, 'default' for other jobs.\n"
                        + "'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs as those are special names.\n"
                        + "'service' and '<total>' cannot be specified for system jobs");
        addQueueHandlerCombo(container2);

        scheduleEnabledCheck = new Button(container, SWT.CHECK);
        scheduleEnabledCheck.setSelection(scheduleEnabled);
        scheduleEnabledCheck.setText("Enable this schedule");
        scheduleEnabledCheck.addSelectionListener(refreshListener);

        // Runs the inherited refresh logic once, after all widgets exist.
        refresh();

    }

    @Override
    public ScheduleDescription getSchedule() throws IllegalArgumentException {
        validate();
        // Example: 2 hours 15 minutes with a 5-minute delay gives (135, 5); with Immediately
        // selected, the delay spinner's value is ignored and 0 is sent.
        return ScheduleDescription.createIntervalExpression(
                hoursSpinner.getSelection() * 60 + minutesSpinner.getSelection(),
                withDelayRb.getSelection() ? delaySpinner.getSelection() : 0);
    }

    @Override
    public boolean isScheduleEnabled() {
        return scheduleEnabledCheck.getSelection();
    }

    public void validate() throws IllegalArgumentException {

        withDelayRb.getSelection();
        // Neither spinner goes below 0, so a 0-hour, 0-minute period is the only case rejected
        // here.
        if (hoursSpinner.getSelection() == 0 && minutesSpinner.getSelection() < 1) {
            throw new IllegalArgumentException("Period must be at least one minute.");
        }

        // Both radios can be off only when a negative delay was passed to the constructor.
        if (!withDelayRb.getSelection() && !immediatelyRB.getSelection()) {
            throw new IllegalArgumentException("Select when to start the job.");
        }
        validateQueueHandler();

    }

}
