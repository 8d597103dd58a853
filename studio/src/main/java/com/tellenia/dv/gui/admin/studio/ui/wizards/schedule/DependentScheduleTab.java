/*
 * A schedule tab that chains a schedule to other jobs or schedules. The user ticks entries in a
 * job tree, each with a chain condition, and getSchedule turns the ticks into an AND chain of
 * references. When editing, the constructor also receives the schedule being edited and reads its
 * atomic flag from the schedule's current chain. createControl builds the tree, time-zone group,
 * queue handler combo, enable checkbox and atomic checkbox, then expands the jobs of the
 * preselected entries. Every refresh copies the atomic checkbox into the atomic field, which
 * getSchedule then reads.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.core.scheduler.cond.ChainAnd;
import com.tellenia.dv.core.scheduler.cond.ChainItem;
import com.tellenia.dv.core.scheduler.cond.ChainRef;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription.ChainCondition;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class DependentScheduleTab extends ScheduleTab {

    private ModelObject schedule;
    private boolean scheduleEnabled;
    /**
     * Stays false unless an existing chain or the atomic checkbox sets it.
     */
    private boolean atomic = false;

    private Map<ModelObject, ChainCondition> dependentSchedules = new HashMap<ModelObject, ChainCondition>();

    private IBackEnd backEnd;
    private SimpleJobTreeViewer jobViewer;
    private Button scheduleEnabledCheck;
    private Button atomicCheck;
    private List<Job> destJobs;
    

    public DependentScheduleTab(IBackEnd backEnd, List<Job> destJobs, List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone) {
    	// A new schedule starts with no schedule being edited and an empty preselection.
    	this(backEnd, null, Collections.<ModelObject, ChainCondition>emptyMap(), true, destJobs, "", inputQueueHandlers, inputNameToTimezone, "");
    }

    public DependentScheduleTab(IBackEnd backEnd, ModelObject schedule, Map<ModelObject, ChainCondition> dependentSchedules, boolean scheduleEnabled, List<Job> destJobs,
            String queueHandler, List<String> inputQueueHandlers, LinkedHashMap<String, String> inputNameToTimezone, String timezoneName) {
        super("Dependent schedules/jobs", queueHandler, inputQueueHandlers, inputNameToTimezone, timezoneName);
        this.backEnd = backEnd;
        this.schedule = schedule;
        // Copies the entries into this tab's own HashMap, so the caller's map, which may be the
        // immutable empty map, is only read.
        this.dependentSchedules.putAll(dependentSchedules);
        this.scheduleEnabled = scheduleEnabled;
        this.destJobs = destJobs;
        
        // A non-null schedule is cast to Schedule, so callers must pass a Schedule here; a
        // schedule without a chain leaves atomic false.
        if(schedule != null){
            ChainItem chain = ((Schedule)schedule).getDescription().getChain();
            
            if(chain != null)
                atomic = ((Schedule)schedule).getDescription().getChain().isAtomic();        	
        }
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        
        Group group = new Group(container, SWT.NONE);
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        group.setLayout(new FillLayout());
        group.setText("Select schedule/job to chain to");

        jobViewer = new SimpleJobTreeViewer(group, backEnd, destJobs);
        jobViewer.setSelectedJobsAndSchedules(dependentSchedules);
        jobViewer.setSkippedSchedule(schedule);
        // Any change of ticks in the tree re-runs this tab's refresh.
        jobViewer.setSelectionChangedListener(new SimpleJobTreeViewer.ISelectionListener() {
            
            @Override
            public void onSelectionChanged() {
                DependentScheduleTab.this.refresh();
            }
        });

        // Holds the settings in a nested grid with zero margins, spanning both columns of the
        // outer grid.
        Composite container2 = new Composite(container, SWT.NONE);
        
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container2.setLayout(layout);
        
        container2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
        
        
        createTimeZoneSettingsGroup(container2);
        Label queueHandlerLabel = new Label(container2, SWT.NONE);
        queueHandlerLabel.setText("Queue handler:");
        queueHandlerLabel.setToolTipText("Queue handler to execute the schedule.\nDefault: 'system' for system jobs, 'default' for other jobs.\n'service', 'system' and '<total>' values cannot be specified as a queue handler name for user jobs as those are special names.\n'service' and '<total>' cannot be specified for system jobs");
        
        addQueueHandlerCombo(container2);
        

        scheduleEnabledCheck = new Button(container2, SWT.CHECK);
        scheduleEnabledCheck.setSelection(scheduleEnabled);
        scheduleEnabledCheck.setText("Enable this schedule");
        scheduleEnabledCheck.addSelectionListener(refreshListener);
        scheduleEnabledCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        
        atomicCheck = new Button(container2, SWT.CHECK);
        atomicCheck.setSelection(atomic);
        atomicCheck.setText("Atomic");
        atomicCheck.addSelectionListener(refreshListener);
        atomicCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        // expandJobs needs jobViewer, and the overridden refresh reads atomicCheck, so both calls
        // come only after those widgets exist.
        expandJobs();
        refresh();

    }

    /**
     * Gathers the owning job of each preselected schedule and each preselected job, so the tree
     * opens at them; keys of any other type are skipped, and a job appears once for each of its
     * selected schedules.
     */
    private void expandJobs() {
        List<Job> jobsList = new ArrayList<Job>();
        for (ModelObject depSchedule : dependentSchedules.keySet()) {
            if (depSchedule instanceof Schedule) {
                jobsList.add(((Schedule) depSchedule).getJob());
            } else if (depSchedule instanceof Job) {
                jobsList.add((Job)depSchedule);
            }
        }
        jobViewer.setExpandedJobs(jobsList);
    }

    @Override
    public ScheduleDescription getSchedule() throws IllegalArgumentException {
        // Throws IllegalArgumentException when nothing is ticked or the queue handler is rejected,
        // before any chain is built.
        validate();
        // Reads the viewer's current ticks rather than the dependentSchedules field, which only
        // seeds the tree.
        Map<ModelObject, ScheduleDescription.ChainCondition> selectedSchedules = jobViewer.getSelectedJobsAndSchedules();
        List<ChainItem> items = new ArrayList<ChainItem>();
        for (Entry<ModelObject, ChainCondition> entry : selectedSchedules.entrySet()) {
            ChainRef chainRef = new ChainRef();
            chainRef.setCondition(entry.getValue());
            // A schedule is referenced by its UUID, and any other key is treated as a Job and
            // referenced by job UUID with the job-chain flag set.
            if(entry.getKey() instanceof Schedule)
                chainRef.setScheduleUuid(((Schedule)entry.getKey()).getUuid());
            else{
            	chainRef.setJobUuid(((Job)entry.getKey()).getUuid());
            	chainRef.setJobChainRef(true);
            }
            items.add(chainRef);
        }
        // For example, ticking one schedule and one job gives a ChainAnd with two ChainRef
        // children, in the map's iteration order, marked atomic if the checkbox was ticked.
        ChainAnd chain = new ChainAnd();
        chain.setChildren(items);
        chain.setAtomic(atomic);
        return ScheduleDescription.createChainedDescription(chain);
    }

    private void validate() throws IllegalArgumentException {
        if (jobViewer.getSelectedJobsAndSchedules().isEmpty()) {
            throw new IllegalArgumentException("Select a schedule/job to chain to");
        }
        
        validateQueueHandler();
    }

    @Override
    public boolean isScheduleEnabled() {
        return scheduleEnabledCheck.getSelection();
    }

    @Override
    public void refresh() {
        // Copies the checkbox into the field before the superclass refresh, so getSchedule always
        // uses the current tick.
        atomic = atomicCheck.getSelection();
        super.refresh();
    }
}
