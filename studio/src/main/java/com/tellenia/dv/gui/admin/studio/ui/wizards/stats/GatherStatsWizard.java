/*
 * Runs a wizard that gathers statistics for one schema's tables, either at once or on a schedule.
 * The first page always collects the statistics options. Unless gatherNow is set, a second page
 * offers six kinds of schedule. On finish, the options become a backend statistics job, which is
 * either run at once or registered with the chosen schedule, depending on which page is showing.
 * setSchema must be called before finishing, and gatherNow and gatherForOnlyTablesWithoutStats
 * only affect the pages if they are set before addPages runs.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.stats;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.DailyScheduleTab;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.ExtendedScheduleTab;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.MonthlyScheduleTab;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.OnceScheduleTab;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.PeriodicallyScheduleTab;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.ScheduleWizardPage;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.WeeklyScheduleTab;

import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Image;

public class GatherStatsWizard extends Wizard {

  private IBackEnd backEnd;
  private Schema schema;

  private boolean gatherNow;

  /**
   * Starting state of the options page's only-tables-without-statistics checkbox.
   */
  private boolean gatherForOnlyTablesWithoutStats;
  
  @Inject
  public GatherStatsWizard(IBackEnd backEnd) {
    // Used for injection: the schedule page is shown and only-tables-without-statistics starts
    // unchecked.
    this(backEnd, false, false);
  }
  
  public Image getDefaultPageImage() {
    return UiTools.getPNGImage("statistics64");
  }
  
  public GatherStatsWizard(IBackEnd backEnd, boolean gatherNow, boolean gatherForOnlyTablesWithoutStats) {
    this.backEnd = backEnd;
    this.gatherNow = gatherNow;
    this.gatherForOnlyTablesWithoutStats = gatherForOnlyTablesWithoutStats;
    setWindowTitle("Gather statistics wizard");
    setNeedsProgressMonitor(false);
    // Back and Next stay visible even when the schedule page is left out and only one page exists.
    setForcePreviousAndNextButtons(true);
  }
  
  public void setSchema(Schema schema) {
    this.schema = schema;
  }

  @Override
  public void addPages() {
    // Passing false hides the page's master "Gather statistics" checkbox, so its options can be
    // edited from the start.
    addPage(new GatherStatsWizardPage(false, gatherForOnlyTablesWithoutStats));

    if ( !gatherNow ) {
      ScheduleWizardPage scheduleWizardPage = new ScheduleWizardPage(this.backEnd, true, false);
      // The queue handler list and time zone map are read once from the schedule page and handed
      // to every tab.
      List<String> inputHandlers = scheduleWizardPage.getInputQueueHandlers();
      LinkedHashMap<String, String> inputNameToTimeZone = scheduleWizardPage.getInputNameToTimeZone();
      scheduleWizardPage.addTab(new OnceScheduleTab(inputHandlers, inputNameToTimeZone));
      scheduleWizardPage.addTab(new PeriodicallyScheduleTab(inputHandlers, inputNameToTimeZone));
      scheduleWizardPage.addTab(new DailyScheduleTab(inputHandlers, inputNameToTimeZone));
      scheduleWizardPage.addTab(new WeeklyScheduleTab(inputHandlers, inputNameToTimeZone));
      scheduleWizardPage.addTab(new MonthlyScheduleTab(inputHandlers, inputNameToTimeZone));
      scheduleWizardPage.addTab(new ExtendedScheduleTab(inputHandlers, inputNameToTimeZone));
      scheduleWizardPage.setWizard(this);
      addPage(scheduleWizardPage);
    }
  }

  @Override
  public boolean performFinish() {
    try {
      // The page on display decides the action: finishing on the options page runs the job at
      // once, and finishing on the schedule page schedules it.
      IWizardPage currentPage = getContainer().getCurrentPage();
      if (currentPage instanceof GatherStatsWizardPage) {
        Job statsJob = createStatisticsJob((GatherStatsWizardPage) currentPage);
        backEnd.getJobService().runJob(statsJob);
      } else if (currentPage instanceof ScheduleWizardPage) {
        ScheduleWizardPage schedulePage = (ScheduleWizardPage) currentPage;
        // The schedule page is added right after the options page, so its previous page holds the
        // options. The job is created here, before the schedule is read from the page.
        Job statsJob = createStatisticsJob((GatherStatsWizardPage) currentPage.getPreviousPage());
        backEnd.getJobService().createSchedule(
            statsJob,
            schedulePage.getSchedule(),
            schedulePage.isScheduleEnabled(),
            schedulePage.getQueueHandler(),
            schedulePage.getTimeZone());
      } else {
        // Returning false keeps the wizard open; returning true closes it.
        return false;
      }
      return true;
    } catch (BackEndException e) {
      // The server version is passed as a lambda, so it is fetched only if the handler calls it.
      ExceptionUtils.handleException(
          e, "Error creating a job", () ->
              ServerVersion.getServerVersion(backEnd));
      return false;
    }
  }

  /**
   * Creates the job in the backend from the page's options for the schema set by setSchema. It
   * then refreshes the job service before looking up the new id, so that a full Job is returned.
   * If no schema was set, schema.getName() throws NullPointerException.
   */
  protected Job createStatisticsJob(GatherStatsWizardPage page) throws BackEndException {
    boolean gatherTableStats = page.gatherTableStats();
    boolean gathetColumnStats = page.gathetColumnStats();
    boolean gatherForOnlyTablesWithoutStats = page.getGatherForOnlyTablesWithoutStats();
    String tableExcludes = page.getTableExcludes();
    Long jobId =
        backEnd.getDatasourceService().createGatherStatisticsJob(
            schema.getName(), gatherTableStats, gathetColumnStats, false, tableExcludes, gatherForOnlyTablesWithoutStats);
    backEnd.getJobService().refresh();
    return backEnd.getJobService().getJob(jobId);
  }

  /**
   * Must be called before addPages to change whether the schedule page exists.
   */
  public void setGatherNow(boolean gatherNow) {
    this.gatherNow = gatherNow;
  }

  public void setGatherForOnlyTablesWithoutStats(boolean gatherForOnlyTablesWithoutStats) {
    this.gatherForOnlyTablesWithoutStats = gatherForOnlyTablesWithoutStats;
  }

}
