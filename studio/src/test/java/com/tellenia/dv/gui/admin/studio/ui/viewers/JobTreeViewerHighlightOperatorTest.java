package com.tellenia.dv.gui.admin.studio.ui.viewers;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenia.dv.gui.admin.backend.BackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.Jobs.JobService;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/**
 * Selecting a job in the jobs tree puts in italic the chained schedules that wait on it. The jobs
 * live on the server stand-in, reached as the studio reaches it; the tree needs a display.
 */
class JobTreeViewerHighlightOperatorTest {

	/** The font style the jobs tree gives a schedule, chained to a job and then edited to run hourly, when that job is selected. */
	private static int styleOfFormerDependent() throws Exception {
		BackEnd backEnd = new BackEnd();
		backEnd.connect("localhost", 31000, false, "admin", "admin", "test_highlight", "test server", null);
		Shell shell = new Shell(Display.getDefault());
		try {
			JobService jobs = backEnd.getJobService();
			Job dependent = jobs.createSQLJob("SELECT 1", "dependent", 1, 0, 0, 0);
			Job upstream = jobs.createSQLJob("SELECT 2", "upstream", 1, 0, 0, 0);
			jobs.createSchedule(dependent.getId(), ScheduleDescription.createChainedDescription("J" + upstream.getUuid() + "=SUCCESS"), true, null, null);
			JobTreeViewer viewer = new JobTreeViewer(shell, backEnd);
			viewer.setInput(jobs.getJobs());
			Schedule schedule = jobs.getJob(dependent.getId()).getSchedule().get(0);

			jobs.updateSchedule(schedule, ScheduleDescription.createIntervalExpression(60, 0), true, "default", null);
			viewer.refreshJobs();
			viewer.treeViewer.expandAll();
			viewer.treeViewer.setSelection(new StructuredSelection(jobs.getJob(upstream.getId())));
			while (Display.getDefault().readAndDispatch()) {
			}
			return ((TreeItem) viewer.treeViewer.testFindItem(schedule)).getFont().getFontData()[0].getStyle();
		} finally {
			shell.dispose();
			backEnd.disconnect();
		}
	}

	@Test
	void aScheduleNoLongerChainedIsNotHighlightedForItsFormerJob() {
		int[] style = new int[1];
		// the tree's model lists must be on the display realm
		Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), () -> style[0] = assertDoesNotThrow(
				JobTreeViewerHighlightOperatorTest::styleOfFormerDependent));

		assertEquals(0, style[0] & SWT.ITALIC);
	}
}
