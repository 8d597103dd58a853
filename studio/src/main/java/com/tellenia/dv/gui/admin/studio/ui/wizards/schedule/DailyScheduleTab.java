/*
 * A schedule tab that runs a job once a day at a chosen time. The constructor stores the initial
 * time and enabled flag, and createControl builds the time picker, time-zone group, queue handler
 * combo and enable checkbox from them. getSchedule turns the picker's current time into a
 * six-field cron expression whose first field is seconds. createControl must run before
 * getSchedule or isScheduleEnabled, because those read widgets that exist only after it.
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
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

public class DailyScheduleTab extends ScheduleTab {

    private boolean scheduleEnabled;

    private DateTime timePicker;
    private Button scheduleEnabledCheck;
    private int hours;
    private int minutes;
    private int sec;
    
    
    /**
     * Defaults to 12:00:00, enabled, with an empty queue handler and an empty time-zone name.
     */
    public DailyScheduleTab(List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone) {
    	this(0, 0, 12, true, "", inputQueueHandlers, inputNameToTimezone, "");
    }
    
    /**
     * Takes the time as seconds, minutes, hours, which is the reverse of the order the picker is
     * set in below.
     */
    public DailyScheduleTab(int sec, int minutes, int hours, boolean scheduleEnabled, String queueHandler, List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone, String timezoneName) {
    	super("Run daily", queueHandler, inputQueueHandlers, inputNameToTimezone, timezoneName);
        this.hours = hours;
        this.minutes = minutes;
        this.sec = sec;
        this.scheduleEnabled = scheduleEnabled;
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        Label titleLabel = new Label(container, SWT.NONE);
        titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        titleLabel.setText("Add a schedule that starts every day");

        Label infoLabel = new Label(container, SWT.NONE);
        infoLabel.setText("Start job at:");

        timePicker = new DateTime(container, SWT.TIME | SWT.SHORT | SWT.BORDER);
        timePicker.setTime(hours, minutes, sec);
        // Each change to the picker fires the inherited refreshListener.
        timePicker.addSelectionListener(refreshListener);

        
        createTimeZoneSettingsGroup(container);
        
        Label queueHandlerLabel = new Label(container, SWT.NONE);
        queueHandlerLabel.setText("Queue handler:");
        queueHandlerLabel.setToolTipText("Queue handler to execute the schedule.\nDefault: 'system' for system jobs, 'default' for other jobs.\n'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs as those are special names.\n'service' and '<total>' cannot be specified for system jobs");
        addQueueHandlerCombo(container);
        

        scheduleEnabledCheck = new Button(container, SWT.CHECK);
        scheduleEnabledCheck.setSelection(scheduleEnabled);
        scheduleEnabledCheck.setText("Enable this schedule");
        scheduleEnabledCheck.addSelectionListener(refreshListener);
        
        refresh();
    }

    @Override
    public ScheduleDescription getSchedule() throws IllegalArgumentException {
        // Checks the queue handler before any cron text is built; getSchedule declares
        // IllegalArgumentException for rejected input.
        validateQueueHandler();
        // For example, a picker time of 7:30:00 gives "0 30 7 * * ?": any day of the month, any
        // month, no specific weekday. EditScheduleWizard reads "*" in the fourth and fifth fields
        // back as a daily schedule.
        return ScheduleDescription.createCronExpression(String.format("%d %d %d * * ?", timePicker.getSeconds(),
                timePicker.getMinutes(), timePicker.getHours()));
    }

    @Override
    public boolean isScheduleEnabled() {
        // Reads the checkbox live, so the scheduleEnabled field only seeds the initial tick.
        return scheduleEnabledCheck.getSelection();
    }

}
