/*
 * Wizard page that lets the user choose a schedule type from a set of tabs, each of them a
 * ScheduleTab. The constructor loads the queue handler list and the time zone map from the back
 * end and exposes them through getters for building the tabs. Tabs must be added before
 * createControl, which builds one tab item per tab in the same order. The schedule, enabled flag,
 * queue handler and time zone getters all delegate to the currently selected tab.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleWizardPage extends WizardPage {
    private static Logger LOG = LoggerFactory.getLogger(ScheduleWizardPage.class);

    private final List<String> inputQueueHandlers = new ArrayList<>();
    private LinkedHashMap<String, String> inputNameToTimeZone;

    private TabFolder tabFolder;
    private List<ScheduleTab> tabs = new ArrayList<>();

    public ScheduleWizardPage(IBackEnd backEnd, boolean containsCustomJob, boolean containsSystemJob) {
        super("Select a schedule type");
        setTitle("Select a schedule type");
        setDescription("Select desired schedule type");
        // Handlers are loaded only when the jobs are not a mix of custom and system jobs; for a
        // mix the list stays empty.
        if (!(containsCustomJob && containsSystemJob)) {
            initQueueHandlers(backEnd, containsSystemJob);
        }
        initTimeZones(backEnd);
    }

    /**
     * Builds the list as custom handlers, then "system" in front when system jobs are present,
     * then the default-name constant in front of all. For example, handlers [a, b] with system
     * jobs give [default-name, "system", a, b]. A back end failure is logged and rethrown
     * unchecked, which aborts construction of the page.
     */
    private void initQueueHandlers(IBackEnd backEnd, boolean containsSystemJob) {
        try {
            List<String> handlers = backEnd.getJobService().getQueueHandlersForCustomJobs();
            inputQueueHandlers.addAll(handlers);
            if (containsSystemJob) {
                inputQueueHandlers.add(0, "system");
            }
            inputQueueHandlers.add(0, ScheduleTab.DEFAUL_TIMEZONE_NAME);
        } catch (BackEndException e) {
            LOG.error("Failed to read Queue handlers", e);
            throw new RuntimeException(e);
        }
    }

    private void initTimeZones(IBackEnd backEnd) {
        try {

            inputNameToTimeZone = new LinkedHashMap<>();
            // The default entry is added first so it heads the combo and maps to a null zone; a
            // back end entry with the same key would replace its value but keep its position.
            inputNameToTimeZone.put(ScheduleTab.DEFAUL_TIMEZONE_NAME, null); // Adding default timezone
            inputNameToTimeZone.putAll(backEnd.getJobService().getTimeZones());
        } catch (BackEndException e) {
            LOG.error("Failed to read Time Zones", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Tabs added after createControl get no tab item, and selection indices would no longer match
     * the list.
     */
    public void addTab(ScheduleTab tab) {
        tab.setWizardPage(this);
        tabs.add(tab);
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new FillLayout());
        setControl(container);

        tabFolder = new TabFolder(container, SWT.NONE);

        // Tab items are created in list order, so a folder selection index is also an index into
        // tabs.
        for (ScheduleTab tab : tabs) {
            TabItem tabItem = new TabItem(tabFolder, SWT.NONE);

            tabItem.setText(tab.getName());

            Composite panel = new Composite(tabFolder, SWT.NONE);
            panel.setLayout(new FillLayout());
            tab.createControl(panel);

            tabItem.setControl(panel);

        }
        // Switching tabs re-runs refresh so that the page's error and completion state reflect the
        // newly shown tab.
        tabFolder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (tabs.size() > 0 && tabFolder.getSelectionIndex() >= 0) {
                    tabs.get(tabFolder.getSelectionIndex()).refresh();
                }
            }

        });
        // The first tab is selected by default, so it is validated once at creation.
        if (tabs.size() > 0) {
            tabs.get(0).refresh();
        }
    }

    /**
     * Requires createControl to have run and a tab to be selected, because a selection index of -1
     * would fail in tabs.get.
     */
    public ScheduleDescription getSchedule() throws IllegalArgumentException {
        return tabs.get(tabFolder.getSelectionIndex()).getSchedule();
    }

    public boolean isScheduleEnabled() {
        return tabs.get(tabFolder.getSelectionIndex()).isScheduleEnabled();
    }

    public String getQueueHandler() {
        return tabs.get(tabFolder.getSelectionIndex()).getQueueHandler();
    }

    /**
     * Returns the live list, so the tabs built from it share this instance.
     */
    public List<String> getInputQueueHandlers() {
        return inputQueueHandlers;
    }

    public LinkedHashMap<String, String> getInputNameToTimeZone() {
        return inputNameToTimeZone;
    }


    public String getTimeZone() {
        return tabs.get(tabFolder.getSelectionIndex()).getTimeZone();
    }
}
