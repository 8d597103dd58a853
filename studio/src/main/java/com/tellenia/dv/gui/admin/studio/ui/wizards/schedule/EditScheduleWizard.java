/*
 * Edits one existing schedule on a single page that shows only the tab matching the stored
 * description, filled with the current values. Interval, once and chained descriptions go to their
 * own tabs. Cron expressions are matched by field pattern to the daily, weekly or monthly tab, and
 * anything unmatched or non-numeric falls back to the extended tab with the raw fields. The
 * getters return the values the constructor read until performFinish replaces them with the page's
 * values.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.core.scheduler.cond.ChainItem;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription.ChainCondition;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class EditScheduleWizard extends Wizard implements IScheduleWizard {

    private boolean scheduleEnabled;
    private ScheduleWizardPage schedulePage;
    private IBackEnd backEnd;
    private Schedule schedule;
    private ScheduleDescription description;
    private String queueHandler;
    private String timeZone;

    public EditScheduleWizard(Schedule schedule, boolean scheduleEnabled, IBackEnd backEnd) {
        this.schedule = schedule;
        this.description = schedule.getDescription();
        this.scheduleEnabled = scheduleEnabled;
        this.queueHandler = schedule.getQueueHandler();
        this.timeZone = schedule.getCronTimeZone();
        this.backEnd = backEnd;
        setWindowTitle("Edit schedule");
        setNeedsProgressMonitor(false);
    }

    @Override
    public void addPages() {
        // A job counts as a system job when it is not deletable; exactly one of the two flags
        // passed to the page is true.
        boolean isSystemJob = !schedule.getJob().isDeletable();
        schedulePage = new ScheduleWizardPage(backEnd, !isSystemJob, isSystemJob);
        List<String> inputHandlers = schedulePage.getInputQueueHandlers();
        LinkedHashMap<String, String> inputNameToTimezone = schedulePage.getInputNameToTimeZone();

        ScheduleTab tab = null;
        if (description.getType().equals(ScheduleDescription.INTERVAL)) {
            tab = new PeriodicallyScheduleTab(description.getInterval(), description.getStartDelay(), scheduleEnabled, queueHandler, inputHandlers, inputNameToTimezone, timeZone);
        } else if (description.getType().equals(ScheduleDescription.ONCE)) {
            tab = new OnceScheduleTab(description.getStartDelay(), scheduleEnabled, queueHandler, inputHandlers, inputNameToTimezone, timeZone);
        } else if (description.getType().equals(ScheduleDescription.CHAINED)) {
            ChainItem chain = description.getChain();
            // Rebuilds the tree preselection, each job or schedule with its chain condition, from
            // the stored chain.
            Map<ModelObject, ChainCondition> jobsAndSchedules = ScheduleChainAndProcessor.getAllDependentJobsAndSchedules(backEnd.getJobService(),chain);

            // The edited schedule's own job is the only target job passed in.
            tab = new DependentScheduleTab(backEnd, schedule, jobsAndSchedules, scheduleEnabled, Arrays.asList(schedule.getJob()), queueHandler, inputHandlers, inputNameToTimezone, timeZone);
        } else {
            // Splits on single spaces; fields 0 to 5 are seconds, minutes, hours, day of month,
            // month and day of week, with an optional seventh field for the year.
            String[] cronValues = description.getCronExpression().split(" ");
            try {
                // For example, "0 30 7 * * ?" opens the daily tab at 7:30:00; this check comes
                // first, so "*" in both day of month and month means daily whatever the weekday
                // field holds.
                if (cronValues[3].equals("*") && cronValues[4].equals("*")) {
                    tab = new DailyScheduleTab(Integer.valueOf(cronValues[0]), Integer.valueOf(cronValues[1]), Integer.valueOf(cronValues[2]), scheduleEnabled, queueHandler, inputHandlers, inputNameToTimezone, timeZone);
                } else if (cronValues[3].equals("?") && cronValues[4].equals("*")) {
                	tab = new WeeklyScheduleTab(Integer.valueOf(cronValues[0]), Integer.valueOf(cronValues[1]), Integer.valueOf(cronValues[2]), cronValues[5], scheduleEnabled, queueHandler, inputHandlers, inputNameToTimezone, timeZone);
                } else if (cronValues[4].equals("*") && cronValues[5].equals("?")) {
                	tab = new MonthlyScheduleTab(Integer.valueOf(cronValues[0]), Integer.valueOf(cronValues[1]), Integer.valueOf(cronValues[2]), cronValues[3], scheduleEnabled, queueHandler, inputHandlers, inputNameToTimezone, timeZone);
                }
            } catch (NumberFormatException exception) { }
        }

        // Also reached when a cron expression matches none of the three patterns.
        if (tab == null) {
        	ExtendedScheduleTab extendedWizardPage = new ExtendedScheduleTab(scheduleEnabled, queueHandler, inputHandlers, inputNameToTimezone, timeZone);
            String[] split = description.getCronExpression().split(" ");
            extendedWizardPage.setSecondString(split[0]);
            extendedWizardPage.setMinuteString(split[1]);
            extendedWizardPage.setHourString(split[2]);
            extendedWizardPage.setDayOfMonthString(split[3]);
            extendedWizardPage.setMonthString(split[4]);
            extendedWizardPage.setDayOfWeekString(split[5]);
            // The year is set only when a seventh field is present.
            if (split.length == 7) {
            	extendedWizardPage.setYearString(split[6]);
            }
            tab = extendedWizardPage;
        }

        schedulePage.addTab(tab);
        addPage(schedulePage);
    }

    @Override
	public Image getDefaultPageImage() {
        return UiTools.getPNGImage("editschedule64");
    }

    @Override
	public ScheduleDescription getSchedule() {
        return description;
    }

    @Override
	public boolean isScheduleEnabled() {
        return scheduleEnabled;
    }
    
    @Override
	public String getQueueHandler(){
      	return queueHandler;
    }
    
    @Override
	public String getTimeZone(){
      	return timeZone;
    }

    @Override
	public boolean performFinish() {
        try {
            description = schedulePage.getSchedule();
            scheduleEnabled = schedulePage.isScheduleEnabled();
            queueHandler = schedulePage.getQueueHandler();
            timeZone = schedulePage.getTimeZone();
        } catch (IllegalArgumentException e) {
            // After a failed finish getSchedule returns null, not the original description, until
            // a later finish succeeds.
            description = null;
        }

        if (description != null) {
            return true;
        } else {
            return false;
        }
    }
}
