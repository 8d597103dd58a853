/*
 * Keeps the check state of a tree of optimizations in its own set instead of in the tree widget.
 * The check-state provider reads that set whenever the tree refreshes, and the check listener and
 * the bulk setters write to it and then refresh. Container entries (AggrOptimizationList) and
 * their children are kept in step: checking a container adds its children, checking a child adds
 * its container, and unchecking the last checked child removes the container. setInput, and
 * setJobs for setAllUsedChecked, must be called before the methods that read input and jobs.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimization;
import com.tellenia.dv.gui.admin.backend.Jobs.AggrOptimizationList;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.OptimizationJob;
import com.tellenia.dv.gui.admin.studio.ui.viewers.OptimizationTreeViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * A Viewer for displaying {@link Optimization} objects in a CheckBox Table.
 *
 */
public class OptimizationCheckTableViewer extends OptimizationTreeViewer{

	private CheckboxTreeViewer checkboxTreeViewer;
	private List<Optimization> input;
	/**
	 * Holds both containers and children; membership depends on Optimization's equals and
	 * hashCode, and adding an element twice leaves one entry.
	 */
	private Set<Optimization> checkedOptimizations = new HashSet<Optimization>();
	/**
	 * Read only by setAllUsedChecked; it stays null until setJobs is called.
	 */
	private List<Job> jobs;


	public OptimizationCheckTableViewer(IBackEnd backEnd,
			Composite parent, boolean dvSyncView) {
		super(parent, backEnd, true, dvSyncView);
	}

   public OptimizationCheckTableViewer(IBackEnd backEnd, Composite parent) {
        super(parent, backEnd, true, false);
    }

	public void addCheckStateListener(ICheckStateListener listener) {
		checkboxTreeViewer.addCheckStateListener(listener);
	}

	/**
	 * Get the checked elements of the viewer.
	 * Container elements ({@link AggrOptimizationList}) are never returned.
	 */
	public List<Optimization> getChecked(){
		// Works on a copy so that dropping containers leaves the shared set intact; the order
		// follows the HashSet, not the tree.
		List<Optimization> checked = new ArrayList<Optimization>(checkedOptimizations);
		for (Iterator<Optimization> it = checked.iterator(); it.hasNext();) {
			if (it.next() instanceof AggrOptimizationList) {
				it.remove();
			}
		}
		return checked;
	}

	/**
	 * @return The total number of (checkable) elements displayed in this viewer.
	 */
	public int getElementCount() {
		int count = 0;
		// A container counts as its children, not as itself: input [plain, container with 3
		// children] gives 4, and an empty container adds 0.
		for (Optimization opt : input) {
			if (opt instanceof AggrOptimizationList) {
				count += ((AggrOptimizationList)opt).getAggrOptimizations().size();
			} else {
				count++;
			}
		}
		return count;
	}

	/**
	 * Check/Uncheck all checkable elements of the viewer.
	 * @param checked
	 */
	public void setAllChecked(boolean checked) {
		// Clearing first means a false argument leaves nothing checked.
		checkedOptimizations.clear();
		if(checked) {
			for (Iterator<Optimization> iterator = input.iterator(); iterator.hasNext();) {
				Optimization optimization = iterator.next();

				// Entries for which isEnabled is false are skipped, but an enabled container still
				// pulls in all of its children.
				if(isEnabled(optimization)) {
					selectOptimization(optimization);
				}
			}
		}
		checkboxTreeViewer.refresh();
	}
	/**
	 * Mark all materialized optimizations and all unmaterialized optimizations that have a job as checked.
	 * @param checked
	 */
	public void setAllUsedChecked(boolean checked) {
		// For a container, each child's id maps to the container itself, so a job for any one
		// child selects the whole container with all its children.
		Map<Long, Optimization> unmaterializedRecopts = new HashMap<Long, Optimization>();
		checkedOptimizations.clear();
		if(checked) {
			for (Iterator<Optimization> iterator = input.iterator(); iterator.hasNext();) {
				Optimization optimization = iterator.next();

				// A materialized container is selected along with all of its children.
				if(optimization.isMaterialized()) {
					selectOptimization(optimization);
				} else if(optimization instanceof AggrOptimizationList) {
					for(Optimization aggrOpt: ((AggrOptimizationList) optimization).getAggrOptimizations()) {
						unmaterializedRecopts.put(aggrOpt.getId(), optimization);
					}
				} else {
					unmaterializedRecopts.put(optimization.getId(), optimization);
				}
			}
			// Only OptimizationJob entries are matched; other job types are ignored, and ids with
			// no unmaterialized entry find nothing in the map.
			for (Iterator<Job> iterator = jobs.iterator(); iterator.hasNext();) {
				Job job = iterator.next();
				if(job instanceof OptimizationJob) {
					OptimizationJob ojob = (OptimizationJob) job;
					Long optimizationId = ojob.getOptimization().getId();
					Optimization unmaterializedRecoptWithAJob = unmaterializedRecopts.get(optimizationId);
					if(unmaterializedRecoptWithAJob != null) {
						selectOptimization(unmaterializedRecoptWithAJob);
					}
				}
			}
		}
		checkboxTreeViewer.refresh();
	}

	/**
	 * Selecting a container also adds all of its children; selecting a plain entry adds just that
	 * entry.
	 */
	private void selectOptimization(Optimization optimization) {
		checkedOptimizations.add(optimization);
		if(optimization instanceof AggrOptimizationList) {
			checkedOptimizations.addAll(((AggrOptimizationList) optimization).getAggrOptimizations());
		}
	}

	/**
	 * Keeps the input for the check state handling.
	 */
	@Override
	public void setInput(List optimizations) {
		// Kept for getElementCount, the bulk setters and findParent, which all walk this list.
		this.input = optimizations;
		super.setInput(optimizations);
	}


	@Override
	protected TreeViewer createJFaceViewer(Composite parent) {
		checkboxTreeViewer = new CheckboxTreeViewer(new Tree(parent, SWT.CHECK | SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER));
		checkboxTreeViewer.setCheckStateProvider(new ICheckStateProvider() {

			@Override
			public boolean isGrayed(Object element) {
				// A container is grayed whenever at least one child is missing from the set, e.g.
				// 2 of 3 children checked gives a checked, grayed container.
				if (element instanceof AggrOptimizationList) {
					return !checkedOptimizations.containsAll(((AggrOptimizationList) element).getAggrOptimizations());
				}
				return false;
			}

			@Override
			public boolean isChecked(Object element) {
				// An element that is in the set but not enabled is shown unchecked.
				if (isEnabled(element) && checkedOptimizations.contains(element)) {
					return true;
				}
				return false;
			}
		});
		checkboxTreeViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking a disabled element goes to the uncheck branch, and the refresh then
				// redraws the tree from the set, so the box the user clicked reverts.
				if(event.getChecked() && isEnabled(event.getElement())) {
					checkOptimization((Optimization) event.getElement());
				} else {
					uncheckOptimization((Optimization) event.getElement());
				}
				checkboxTreeViewer.refresh();
			}
		});
		return checkboxTreeViewer;
	}

	private void uncheckOptimization(Optimization opt) {
		checkedOptimizations.remove(opt);
		// Unchecking a child removes its container only once no sibling is left checked.
		if(opt instanceof AggrOptimization) {
			AggrOptimizationList parent = findParent((AggrOptimization) opt);
			if(!anyChildSelected(parent)) {
				checkedOptimizations.remove(parent);
			}
		} else if(opt instanceof AggrOptimizationList){
			checkedOptimizations.removeAll(((AggrOptimizationList) opt).getAggrOptimizations());
		}
	}

	private void checkOptimization(Optimization opt) {
		checkedOptimizations.add(opt);
		// Checking one child also checks its container, which stays grayed until every child is
		// checked.
		if(opt instanceof AggrOptimization) {
			AggrOptimizationList parent = findParent((AggrOptimization) opt);
			checkedOptimizations.add(parent);
		} else if(opt instanceof AggrOptimizationList){
			checkedOptimizations.addAll(((AggrOptimizationList) opt).getAggrOptimizations());
		}
	}

	/**
	 * Linear scan over input that returns the first container holding the child, or null if none
	 * does.
	 */
	private AggrOptimizationList findParent(AggrOptimization aggrOptimization) {
		for (Optimization opt : input) {
			if (opt instanceof AggrOptimizationList
					&& ((AggrOptimizationList) opt).getAggrOptimizations().contains(aggrOptimization)) {
				return (AggrOptimizationList) opt;
			}
		}
		return null;
	}

	private boolean anyChildSelected(AggrOptimizationList aggrOpts) {
		for (Optimization opt : aggrOpts.getAggrOptimizations()) {
			if (checkedOptimizations.contains(opt)) {
				return true;
			}
		}
		return false;
	}

	public void refresh() {
		checkboxTreeViewer.refresh();
	}

	/**
	 * The list is read by setAllUsedChecked only when its argument is true.
	 */
	public void setJobs(List<Job> jobs) {
		this.jobs = jobs;
	}

}
