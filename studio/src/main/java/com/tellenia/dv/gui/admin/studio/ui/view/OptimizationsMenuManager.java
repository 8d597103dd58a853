/*
 * Builds the context menu for a selection in the optimizations tree. A selection holding an
 * aggregation list together with any of its own children is rejected with a dialog. Otherwise the
 * enable, run and disable items are chosen from the enabled and running states of the selection,
 * and then either the single-optimization items or the bulk items are added. Items are tied to
 * command ids through createHandledMenuItem, and a null id is passed for items that apply only to
 * materialization-table optimizations.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimizationList;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.studio.ui.SelectionAwareMenuManager;
import com.tellenia.dv.gui.admin.studio.ui.utils.SelectionUtils;
import com.tellenia.dv.gui.admin.studio.ui.view.jobs.JobHistoryView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class OptimizationsMenuManager extends SelectionAwareMenuManager {

    @Override
    public void onShowMenu(Object selection) {
        if (selection instanceof StructuredSelection) {
            // The raw list is unchecked; its elements are treated as Optimization.
            List<Optimization> optimizations = ((StructuredSelection) selection).toList();

            if (isValidSelection(optimizations)) {
                // The enable and disable items use the list built by
                // SelectionUtils.asOptimizationList, not the raw list used by the other checks.
                createEnableDisableMenu(SelectionUtils.asOptimizationList((IStructuredSelection) selection));

                // Counts as a single optimization only when exactly one element is selected and it
                // is not an aggregation list; an aggregation root gets the bulk items.
                if (isSingleOptimizationSelected(optimizations)) {
                    createSingleOptimizationGenericMenu(optimizations.get(0));
                } else {
                    createMultipleSelectedOptimizations(optimizations);
                }
            } else {
                // Shown as a dialog in place of menu items.
                MessageDialog.openInformation(menu.getShell(), "No context menu exists for the selection", "No context menu exists for the selection. Please select either aggregation root element or one/some of it's children.");
            }

        }
    }

    private boolean isSingleOptimizationSelected(List<Optimization> optimizations) {
        if (optimizations.size() == 1 && !((optimizations.get(0)) instanceof AggrOptimizationList)) {
            return true;
        }
        return false;
    }

    /**
     * Selecting an aggregation list together with one of its children fails, while the list alone
     * or the children alone pass. An empty selection also passes.
     */
    private boolean isValidSelection(List<Optimization> optimizations) {
        for (Optimization opt : optimizations) {
            if (opt instanceof AggrOptimizationList
                    && containsAny(optimizations, (AggrOptimizationList) opt)) {
                return false;
            }
        }
        return true;
    }

    private boolean containsAny(List<Optimization> optimizations, AggrOptimizationList aggrOpts) {
        for (Optimization opt : aggrOpts.getAggrOptimizations()) {
            // This membership test relies on the equals method of Optimization.
            if (optimizations.contains(opt)) {
                return true;
            }
        }
        return false;
    }

    private void createMultipleSelectedOptimizations(List<Optimization> optimizations) {
        createHandledMenuItem("Delete optimizations", "com.tellenia.dv.gui.admin.studio.deleteOptimization");
        createSeparator();
        createHandledMenuItem("Hide optimizations", "com.tellenia.dv.gui.admin.studio.hideOptimizaiton");
        createHandledMenuItem("Show optimizations", "com.tellenia.dv.gui.admin.studio.unhideOptimizaiton");
    }

    /**
     * The three flags start true and are only cleared, so an empty list takes the allDisabled
     * branch. allNotRunning looks only at enabled optimizations. For example, two disabled items
     * give the three enable or run items with a plural "s". Two enabled items, one of them
     * running, give only "Disable optimizations". A mix of enabled and disabled items adds
     * nothing, not even a separator.
     */
    private void createEnableDisableMenu(List<Optimization> optimizations) {
        String pluralEnding = optimizations.size() > 1 ? "s" : "";


        boolean allNotRunning = true;
        boolean allDisabled = true;
        boolean allAccepted = true;

        for (Optimization opt : optimizations) {
            if (opt.isEnabled()) {
                allDisabled = false;
                if (opt.isRunning()) {
                    allNotRunning = false;
                }
            } else {
                allAccepted = false;
            }
        }

        if (allDisabled) {
            createHandledMenuItem("Enable and run optimization" + pluralEnding, "com.tellenia.dv.gui.admin.studio.acceptAndRunOptimization");
            createHandledMenuItem("Run optimization" + pluralEnding, "com.tellenia.dv.gui.admin.studio.runOptimization");
            createHandledMenuItem("Enable optimization" + pluralEnding, "com.tellenia.dv.gui.admin.studio.acceptOptimization");
            createSeparator();
        } else if (allAccepted) {
            if (allNotRunning) {
                createHandledMenuItem("Run optimization" + pluralEnding, "com.tellenia.dv.gui.admin.studio.runOptimization");
            }
            createHandledMenuItem("Disable optimization" + pluralEnding, "com.tellenia.dv.gui.admin.studio.revertOptimization");
            createSeparator();
        }
    }

    private void createSingleOptimizationGenericMenu(Optimization opt) {

        createHandledMenuItem("Add schedule", "com.tellenia.dv.gui.admin.studio.addJobSchedule");

        // Replication, materialization and index items get a command id only for MAT_TABLE
        // optimizations.
        boolean matTableOptimization = opt.getType() == Optimization.MaterializationType.MAT_TABLE;

        createHandledMenuItem("Create replication job", matTableOptimization ? "com.tellenia.dv.gui.admin.studio.createReplicationJob" : null);
        createHandledMenuItem("Create materialization job", matTableOptimization ? "com.tellenia.dv.gui.admin.studio.createMaterializationJob" : null);

        createSeparator();
        createHandledMenuItem("Recommended indexes and options", matTableOptimization ? "com.tellenia.dv.gui.admin.studio.manageOptIndexes" : null);

        createSeparator();
        createHandledMenuItem("Delete optimization", "com.tellenia.dv.gui.admin.studio.deleteOptimization");

        createSeparator();

        // Only one of the hide or show items is offered, depending on the current visibility.
        if (opt.isVisible()) {
            createHandledMenuItem("Hide optimization", "com.tellenia.dv.gui.admin.studio.hideOptimizaiton");
        } else {
            createHandledMenuItem("Show optimization", "com.tellenia.dv.gui.admin.studio.unhideOptimizaiton");
        }

        createSeparator();
        // Each map passes a filter parameter to a command that opens another view. Job filters are
        // built from the optimization id, and tables are filtered by the materialization table
        // prefix plus an underscore; for example, prefix opt12 gives "opt12_".
        Map<String, Object> findJobs = new HashMap<String, Object>();
        Map<String, Object> findJobRuns = new HashMap<String, Object>();
        Map<String, Object> findTables = new HashMap<String, Object>();
        findJobs.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs", JobsMonitoringView.createOptIdQuery(opt.getId()));
        findJobRuns.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterJobs", JobHistoryView.createOptIdQuery(opt.getId()));
        findTables.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterTables", opt.getMatTablePrefix() + "_");
        createHandledMenuItem("Find materialization job", "com.tellenia.dv.gui.admin.studio.showJobs", findJobs);
        createHandledMenuItem("Find job history", "com.tellenia.dv.gui.admin.studio.showJobsHistory", findJobRuns);
        createHandledMenuItem("Find Analytical Storage tables", "com.tellenia.dv.gui.admin.studio.showDWHTables", findTables);

    }
}
