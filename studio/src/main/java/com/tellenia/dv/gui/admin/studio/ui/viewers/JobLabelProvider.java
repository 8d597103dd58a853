/*
 * Supplies text, icons and foreground colour for job and schedule rows. The constructor registers
 * a model listener on the container and dispose removes it. Each model change is re-fired as a
 * LabelProviderChangedEvent naming the changed objects, so the viewer can relabel those rows.
 * Icons appear only in the Type column and are chosen by job type and sync state. Disabled items
 * are drawn in a fixed system colour.
 */
package com.tellenia.dv.gui.admin.studio.ui.viewers;

import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;
import com.tellenia.dv.gui.admin.help.DesktopApiUtils;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Collection;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class JobLabelProvider extends LabelProvider implements ILabelProvider, ITableLabelProvider, IColorProvider {
     /**
      * Bridges container change notifications to JFace: the changed model objects become the
      * event's elements.
      */
     IModelContainer.IModelListener listener = new IModelContainer.IModelListener() {

         @Override
         public void objectsChanged(Collection<ModelObject> objects) {
             //fire event
             LabelProviderChangedEvent event = new LabelProviderChangedEvent(JobLabelProvider.this,objects.toArray());
             JobLabelProvider.this.fireLabelProviderChanged(event);
         }
     };
     private IModelContainer container;
     /**
      * Registers immediately, so dispose must be called for the container to stop holding this
      * listener.
      */
     public JobLabelProvider(IModelContainer container) {
         this.container = container;
         container.addModelListener(listener);
     }
     @Override
     public void dispose() {
         container.removeModelListener(listener);
         super.dispose();
     }


	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		// only the Type column has an icon
		JobViewerColumn column = JobViewerColumn.getJobColumnByIndex(columnIndex);
		// Every column other than Type, and any row that is neither a Job nor a Schedule, gets no
		// image.
		if (column==JobViewerColumn.TYPE) {
			if (element instanceof Job) {
				return getImageForJob(element);
			}
			else if (element instanceof Schedule) {
				return getImageForSchedule(element);
			}
		}
		return null;
	}

	/**
	 * The element is cast without a check, so callers must pass a Job. Types are compared ignoring
	 * case ("STAT" matches "Stat"), and any unrecognised type falls back to the replication icon.
	 */
	public static Image getImageForJob(Object element) {
		Job job = (Job)element;
		String type = job.getType();
		if (type.equalsIgnoreCase("Repl")) {
			return getImageForReplicationJob(job);
		}
		else if (type.equalsIgnoreCase("Stat")) {
			return getImageForStatisticsJob(job);
		}
		else if (type.equalsIgnoreCase("cleanup")) {
			return UiTools.getPNGImage("jobcleanup");
		}
		else if (type.equalsIgnoreCase("sql")) {
			return getImageForSqlJob(job);
		}
		return getImageForReplicationJob(job);
	}

	/**
	 * Only sync schedules get an icon, chosen by change kind; others, and any sync type not
	 * listed, get null.
	 */
	public static Image getImageForSchedule(Object element) {
		Schedule schedule = (Schedule)element;
		if (schedule.isDvSyncSchedule()) {
            switch (schedule.getDvSyncType()) {
            case CREATED:
                return UiTools.getPNGImage("addschedule");
            case DROPPED:
                return UiTools.getPNGImage("removeschedule");
            case CHANGED:
                return UiTools.getPNGImage("editschedule");
            default:
                break;
            }
		}
		return null;
	}

	/**
	 * A job outside sync, or one whose sync type is NONE, gets the plain SQL icon, and any other
	 * sync type not listed gets null.
	 */
	private static Image getImageForSqlJob(Job job) {
		if (!job.isDvSyncJob()) return UiTools.getPNGImage("jobsql");
        switch (job.getDvSyncType()) {
        case CREATED:
            return UiTools.getPNGImage("jobsql_add");
        case DROPPED:
            return UiTools.getPNGImage("jobsql_remove");
        case CHANGED:
            return UiTools.getPNGImage("jobsql_edit");
        case NONE:
            return UiTools.getPNGImage("jobsql");
        default:
            return null;
        }
	}
	/**
	 * Same selection rule as the SQL job icons, using the statistics icon family.
	 */
	private static Image getImageForStatisticsJob(Job job) {
        if (!job.isDvSyncJob()) return UiTools.getPNGImage("jobstat");
        switch (job.getDvSyncType()) {
        case CREATED:
            return UiTools.getPNGImage("jobstat_add");
        case DROPPED:
            return UiTools.getPNGImage("jobstat_remove");
        case CHANGED:
            return UiTools.getPNGImage("jobstat_edit");
        case NONE:
            return UiTools.getPNGImage("jobstat");
        default:
            return null;
        }
    }

    /**
     * Same selection rule again, with the replication icons, which also serve as the fallback for
     * unknown job types.
     */
    private static Image getImageForReplicationJob(Job job) {
        if (!job.isDvSyncJob()) return UiTools.getPNGImage("jobrepl");
        switch (job.getDvSyncType()) {
        case CREATED:
            return UiTools.getPNGImage("jobrepl_add");
        case DROPPED:
            return UiTools.getPNGImage("jobrepl_remove");
        case CHANGED:
            return UiTools.getPNGImage("jobrepl_edit");
        case NONE:
            return UiTools.getPNGImage("jobrepl");
        default:
            return null;
        }
    }


	@Override
	public String getColumnText(Object element, int columnIndex) {
		// Text comes from JobTreeViewer for the resolved column.
		String text = JobTreeViewer.getStringValue(element,  JobViewerColumn.getJobColumnByIndex(columnIndex));
		// on Windows, replace tabs in the title column with 4 spaces
		if (JobViewerColumn.getJobColumnByIndex(columnIndex) == JobViewerColumn.TITLE
		        && DesktopApiUtils.getOs()==DesktopApiUtils.OS.WINDOWS) return text.replace("\t", "    ");
		else return text;
	}


	@Override
	public Color getForeground(Object element) {
		// Display.getCurrent is used, so this must run on the UI thread, where it returns the
		// current display.
		if (element instanceof Job) {
			Job job = (Job)element;
			if (job.disabled()) return Display.getCurrent().getSystemColor(17);
		}
		if (element instanceof Schedule) {
			Schedule schedule = (Schedule)element;
			// A schedule is dimmed when it is disabled itself or when its owning job is disabled.
			if (schedule.getJob().disabled() || schedule.isDisabled()) return Display.getCurrent().getSystemColor(17);
		}
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		// Null keeps the viewer's default background for all rows.
		return null;
	}

}
