/*
 * Collects a new job schedule through one wizard page that offers seven tabs, one for each style
 * of schedule, and keeps the user's choices for the caller to read after the wizard closes. The
 * constructor scans the target jobs to tell the page whether custom jobs, system jobs or both are
 * involved. It then builds every tab from the page's queue handler list and its
 * input-name-to-time-zone map. performFinish copies the schedule, enabled flag, queue handler and
 * time zone from the page. Until it succeeds, the getters return null or false.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class AddScheduleWizard extends Wizard implements IScheduleWizard {

    private ScheduleDescription description;
    private boolean enabled;
    private String queueHandler;
    private String timeZone;

    private ScheduleWizardPage schedulePage;

    public AddScheduleWizard(IBackEnd backEnd, List<Job> destJobs) {
        setWindowTitle("Add job schedule");
        setNeedsProgressMonitor(false);
        
        //determine whether there are custom jobs/system jobs in destJobs
        boolean containsCustomJob = false;
        boolean containsSystemJob = false;
        // A job counts as custom when isDeletable is true and as system otherwise; the loop stops
        // early once both kinds have been seen, since neither flag can change after that.
        for(Job job: destJobs){
	        if(job.isDeletable())
	        	containsCustomJob = true;
	        else
	        	containsSystemJob = true;
	        if(containsCustomJob && containsSystemJob)
	        	break;
        }
        

        // add pages
        schedulePage = new ScheduleWizardPage(backEnd, containsCustomJob, containsSystemJob);
        // The tabs share the page's handler list and time-zone map, so the page must be built
        // before any tab.
        List<String> inputHandlers = schedulePage.getInputQueueHandlers();
        LinkedHashMap<String, String> inputNameToTimeZone = schedulePage.getInputNameToTimeZone();
        
        schedulePage.addTab(new OnceScheduleTab(inputHandlers, inputNameToTimeZone));
        schedulePage.addTab(new PeriodicallyScheduleTab(inputHandlers, inputNameToTimeZone));
        schedulePage.addTab(new DailyScheduleTab(inputHandlers, inputNameToTimeZone));
        schedulePage.addTab(new WeeklyScheduleTab(inputHandlers, inputNameToTimeZone));
        schedulePage.addTab(new MonthlyScheduleTab(inputHandlers, inputNameToTimeZone));
        schedulePage.addTab(new ExtendedScheduleTab(inputHandlers, inputNameToTimeZone));
        // Only the dependent tab receives the back end and the target jobs, which it needs to list
        // the jobs and schedules that can be chained to.
        schedulePage.addTab(new DependentScheduleTab(backEnd, destJobs, inputHandlers, inputNameToTimeZone));

        schedulePage.setWizard(this);
    }

    @Override
    public void addPages() {
        addPage(schedulePage);
    }

    @Override
	public Image getDefaultPageImage() {
        return UiTools.getPNGImage("newschedule64");
    }

    @Override
	public ScheduleDescription getSchedule() {
        return description;
    }

    @Override
	public boolean isScheduleEnabled() {
        return enabled;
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
            // An IllegalArgumentException from any of these reads sets description to null, so
            // performFinish returns false and the wizard stays open.
            description = schedulePage.getSchedule();
            enabled = schedulePage.isScheduleEnabled();
            queueHandler = schedulePage.getQueueHandler();
            timeZone = schedulePage.getTimeZone();
        } catch (IllegalArgumentException e) {
            description = null;
        }

        if (description != null) {
            return true;
        } else {
            return false;
        }
    }

}
