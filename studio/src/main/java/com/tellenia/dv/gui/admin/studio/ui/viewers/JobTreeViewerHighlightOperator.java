/*
 * Highlights, in a job tree, the jobs and schedules tied to the selected element through chained
 * schedules. registerDependencies builds a reverse registry from each watched job or schedule to
 * the chained schedules that wait on it. operate then runs on the display thread: it resets the
 * styles it set last time, shows in bold what a selected chained schedule waits on, and shows in
 * italic the schedules registered as waiting on the selection. Text colour follows the chain
 * condition, and the Cache remembers every restyled object so the next call can undo it.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.ScheduleChainAndProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

class JobTreeViewerHighlightOperator {
	/**
	 * Display.getCurrent() only yields a display on the UI thread, so the operator must be built
	 * there; this field comes before colors because field initializers run in order and Colors()
	 * reads it.
	 */
	private Display display = Display.getCurrent();

	private TreeViewer treeViewer;
	private JobService jobService;
	private RegistryManager registryManager = new RegistryManager();
	private Cache cache = new Cache();
	private Fonts fonts = new Fonts();
	private Colors colors = new Colors();

	public JobTreeViewerHighlightOperator(TreeViewer treeViewer, JobService jobService) {
		this.treeViewer = treeViewer;
		this.jobService = jobService;
	}

	void operate(Object selectedElement) {

		// The styling is queued on the display thread and runs later, after operate has returned.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				// Redraw stays off while styles change so the tree repaints once at the end.
				treeViewer.getTree().setRedraw(false);
				// Older styling is undone first; otherwise items highlighted for a previous
				// selection would keep their colour and font.
				revertCachedStyles();

				Map<ModelObject, ScheduleDescription.ChainCondition> jobsAndSchedules = null;
				if (selectedElement instanceof Schedule) {
					ScheduleDescription description = ((Schedule) selectedElement).getDescription();
					// Only chained schedules have a chain; their upstream jobs and schedules are
					// shown in bold.
					if (description.getType().equals(ScheduleDescription.CHAINED)) {
						jobsAndSchedules = ScheduleChainAndProcessor.getAllDependentJobsAndSchedules(jobService, description.getChain());
						processHighlighting(jobsAndSchedules, false);
					}
				}

				List<Map.Entry<ModelObject, ScheduleDescription.ChainCondition>> listOfDeps = registryManager.dependenciesRegistry.get(selectedElement);
				// Also acts as a null check: an element nobody waits on has no registry entry and
				// gets no italic highlighting.
				if (listOfDeps instanceof List) {
					// The registry list is turned into a map so processHighlighting can look up
					// each dependent schedule's condition; if one schedule appears twice, the
					// later entry wins.
					HashMap<ModelObject, ScheduleDescription.ChainCondition> dependentMap = new HashMap();
					for (Map.Entry<ModelObject, ScheduleDescription.ChainCondition> entry : listOfDeps) {
						dependentMap.put(entry.getKey(), entry.getValue());
					}
					processHighlighting(dependentMap, true);
				}

				treeViewer.getTree().setRedraw(true);
			}
		});

	}

	void registerDependencies(Job job) {
		// The job is reloaded by id so registration uses the service's current schedules, not
		// those of the object passed in.
		job = jobService.getJob(job.getId());
		registryManager.register(job);
	}

	/**
	 * Registering a job again replaces its earlier entries, so each dependent schedule is listed
	 * once.
	 */
	void registerDependencies(List<Job> jobs) {
		// Acts as a null check, so a null list registers nothing.
		if (jobs instanceof List) {
			for (Job job : jobs) {
				registryManager.register(job);
			}
		}
	}

	private class RegistryManager {
		// maps a job or schedule to the chained schedules that depend on it, with their chain condition
		Map<ModelObject, List<Map.Entry<ModelObject, ScheduleDescription.ChainCondition>>> dependenciesRegistry = new HashMap();

		/**
		 * Inverts each chained schedule's chain: every job or schedule it waits on gets an entry
		 * pointing back to this schedule. The job's earlier entries are dropped first, so edited
		 * or removed schedules no longer count.
		 */
		void register(Job job) {
			// Every entry key is a dependent schedule, so the cast holds; lists that become empty
			// stay in the map.
			dependenciesRegistry.values().forEach(list -> list.removeIf(entry -> ((Schedule) entry.getKey()).getJob().getId() == job.getId()));
			List<Schedule> schedules = job.getSchedule();
			for (Schedule schedule : schedules) {
				ScheduleDescription description = schedule.getDescription();
				if (description.getType().equals(ScheduleDescription.CHAINED)) {
					Map<ModelObject, ScheduleDescription.ChainCondition> jobsAndSchedules = ScheduleChainAndProcessor.getAllDependentJobsAndSchedules(jobService, description.getChain());
					Iterator<Map.Entry<ModelObject, ScheduleDescription.ChainCondition>> i = jobsAndSchedules.entrySet().iterator();
					while (i.hasNext()) {
						Map.Entry<ModelObject, ScheduleDescription.ChainCondition> next = i.next();
						register(next.getKey(), schedule, next.getValue());
					}
				}
			}
		}

		/**
		 * The registry key is what is waited on, while each entry's key is the waiting schedule
		 * and its value is the condition.
		 */
		void register(final ModelObject key, final ModelObject schedule, final ScheduleDescription.ChainCondition value) {
			List<Map.Entry<ModelObject, ScheduleDescription.ChainCondition>> list = dependenciesRegistry.get(key);
			if (!(list instanceof List)) {
				dependenciesRegistry.put(key, new ArrayList());
				list = dependenciesRegistry.get(key);
			}
			// setValue ignores its argument and returns null, so entries cannot be changed after
			// they are added.
			list.add(new Map.Entry<ModelObject, ScheduleDescription.ChainCondition>() {
				@Override
				public ScheduleDescription.ChainCondition setValue(ScheduleDescription.ChainCondition value) {
					return null;
				}

				@Override
				public ScheduleDescription.ChainCondition getValue() {
					return value;
				}

				@Override
				public ModelObject getKey() {
					return schedule;
				}
			});
		}
	}

	/**
	 * Holds the targets of the current highlighting pass and, in dirtyObjects, every object
	 * restyled since the last revert.
	 */
	private class Cache {
		List<ModelObject> jobsToExpand = new ArrayList<>();
		List<ModelObject> jobsToHighlight = new ArrayList<>();
		List<ModelObject> schedulesToHighlight = new ArrayList<>();
		List<ModelObject> dirtyObjects = new ArrayList<>();

		/**
		 * dirtyObjects is left alone, so items styled by the bold pass stay listed when the italic
		 * pass in the same operate call rebuilds the other lists.
		 */
		void clear() {
			jobsToExpand.clear();
			jobsToHighlight.clear();
			schedulesToHighlight.clear();
		}

		public void removeDirty(ModelObject object) {
			dirtyObjects.remove(object);
		}

		public void remove(ModelObject object) {
			if (object instanceof Job) {
				jobsToHighlight.remove(object);
			} else if (object instanceof Schedule) {
				schedulesToHighlight.remove(object);
			}
		}

		void makeDirty(ModelObject object) {
			if (!dirtyObjects.contains(object)) {
				dirtyObjects.add(object);
			}
		}

		List<ModelObject> toHighlight() {
			List<ModelObject> result = new ArrayList<>(jobsToHighlight);
			result.addAll(schedulesToHighlight);
			return result;
		}
	}

	private class Fonts {
		Font regular;
		Font italic;
		Font bold;

		Fonts() {
			// The italic and bold variants are derived from the name of the default font's first
			// FontData entry.
			FontRegistry registry = new FontRegistry();
			regular = registry.defaultFont();
			italic = registry.getItalic(registry.defaultFont().getFontData()[0].getName());
			bold = registry.getBold(registry.defaultFont().getFontData()[0].getName());
		}
	}

	private class Colors {
		Color red;
		Color blue;
		Color black;

		private Colors() {
			red = display.getSystemColor(SWT.COLOR_RED);
			blue = display.getSystemColor(SWT.COLOR_BLUE);
			black = display.getSystemColor(SWT.COLOR_BLACK);
		}
	}

	/**
	 * Order matters: the cache is filled first, then jobs are expanded so their schedule rows are
	 * shown, then items are styled.
	 */
	private void processHighlighting(Map<ModelObject, ScheduleDescription.ChainCondition> jobsAndSchedules, boolean italic) {
		computeNewCache(jobsAndSchedules);
		expandElements();
		highlightItems(jobsAndSchedules, italic);
	}

	private void expandElements() {
		// Currently expanded elements are appended so that highlighting never collapses anything
		// the user had open.
		List<Object> objectsToExpand = new ArrayList<>(cache.jobsToExpand);
		objectsToExpand.addAll(Arrays.asList(treeViewer.getExpandedElements()));
		treeViewer.setExpandedElements(objectsToExpand.toArray());
	}

	/**
	 * For example, a schedule key adds its job to the expand list and itself to the schedule
	 * highlights, and a job key adds the job to the job highlights. Keys of any other type are
	 * ignored.
	 */
	private void computeNewCache(Map<ModelObject, ScheduleDescription.ChainCondition> jobsAndSchedules) {
		cache.clear();
		for (ModelObject model : jobsAndSchedules.keySet()) {
			if (model instanceof Schedule) {
				cache.jobsToExpand.add(((Schedule) model).getJob());
				cache.schedulesToHighlight.add((Schedule) model);
			} else if (model instanceof Job) {
				cache.jobsToHighlight.add((Job) model);
			}
		}
	}

	private void revertCachedStyles() {
		// Each remaining dirty item goes back to the regular font and black.
		for (ModelObject object : new ArrayList<>(cache.dirtyObjects)) {
			TreeItem item = getTreeItem(object);
			// An item missing from the tree is skipped; the loop runs over a copy, so removing
			// from dirtyObjects does not change the list being iterated.
			if (item == null) {
				cache.removeDirty(object);
				continue;
			}
			item.setFont(fonts.regular);
			item.setForeground(colors.black);
		}
		cache.dirtyObjects.clear();
	}

	private void highlightItems(Map<ModelObject, ScheduleDescription.ChainCondition> jobsAndSchedules, boolean italic) {
		List<ModelObject> objectsToHighlight = cache.toHighlight();
		for (ModelObject object : objectsToHighlight) {
			TreeItem item = getTreeItem(object);
			// A missing item is skipped; the remaining objects are still highlighted.
			if (item == null) {
				cache.remove(object);
				continue;
			}
			// Marked dirty before styling so the next revertCachedStyles undoes it.
			cache.makeDirty(object);
			ScheduleDescription.ChainCondition condition = jobsAndSchedules.get(object);
			// With no condition, or a condition other than the three below, the colour is left
			// unchanged, but the font is still set.
			if (condition != null) {
				if (condition.equals(ScheduleDescription.ChainCondition.FAILURE)) {
					item.setForeground(colors.red);
				} else if (condition.equals(ScheduleDescription.ChainCondition.SUCCESS)) {
					item.setForeground(colors.blue);
				} else if (condition.equals(ScheduleDescription.ChainCondition.UNCONDITIONAL)) {
					item.setForeground(colors.black);
				}
			}
			if (italic) {
				item.setFont(fonts.italic);
			} else {
				item.setFont(fonts.bold);
			}
		}
	}

	private TreeItem getTreeItem(ModelObject object) {
		// testFindItem returns a Widget, which is cast to a TreeItem here; the result is null when
		// the object has no item in the tree.
		return (TreeItem) treeViewer.testFindItem(object);
	}

}
