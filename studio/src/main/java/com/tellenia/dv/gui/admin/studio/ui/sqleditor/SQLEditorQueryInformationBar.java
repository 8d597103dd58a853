/*
 * Shows the state of the last SQL editor query in a strip of four labels: a message with an icon,
 * a status word, the elapsed time and the row count. startTimer records the start time, shows the
 * running state and lets a daemon timer refresh the elapsed time on the UI thread until the
 * watched thread ends. The completed, fetching, failed and interrupted methods then stop the timer
 * and show the final time as endTime minus startTime. Warnings and the row count must be set
 * through their setters after startTimer, because startTimer clears them.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor;

import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class SQLEditorQueryInformationBar extends Composite {

	/**
	 * Default duration timer step in millis
	 */
	public static final int DEFAULT_DURATION_TIMER_STEP = 1 * 1000;
	public static final String QUERY_COMPLETED = "Query completed"; //$NON-NLS-1$
	public static final String QUERY_COMPLETED_WITH_WARNINGS = "Query completed with warnings"; //$NON-NLS-1$
	public static final String QUERY_RUNNING = "Query running"; //$NON-NLS-1$
	public static final String QUERY_FETCHING = "Query completed, kept open to fetch additional rows"; //$NON-NLS-1$
	public static final String QUERY_FETCHING_WITH_WARNINGS = "Query completed with warnings, kept open to fetch additional rows"; //$NON-NLS-1$
	public static final String QUERY_INTERRUPTED = "Query interrupted"; //$NON-NLS-1$
	public static final String QUERY_FAILED = "Query failed"; //$NON-NLS-1$
	public static final String SUCCESS = "SUCCESS"; //$NON-NLS-1$
	public static final String RUNNING = "RUNNING"; //$NON-NLS-1$
	public static final String FETCHING = "FETCHING"; //$NON-NLS-1$
	public static final String INTERRUPTED = "INTERRUPTED"; //$NON-NLS-1$
	public static final String FAILED = "FAILED"; //$NON-NLS-1$

	/**
	 * Null while no refresh is scheduled; stopTimer relies on this to decide whether endTime must
	 * be taken afresh.
	 */
	private Timer timer;

	/**
	 * Null until the first startTimer call; until then the final-state methods show no text.
	 */
	private Long startTime;
	/**
	 * Null while the timer runs; otherwise holds the moment stopTimer first ran after the last
	 * start.
	 */
	private Long endTime;
	private boolean hasWarnings;
	/**
	 * Null means no count is known, which shows as a blank placeholder.
	 */
	private Integer rowCount;

	private CLabel messageLabel;
	private CLabel statusLabel;
	private CLabel durationLabel;
	private CLabel rowsLabel;

	public SQLEditorQueryInformationBar(Composite parent, int style) {
		super(parent, style);
		setLayout(UiTools.createZeroMarginGridLayout(4));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Cancels the refresh timer together with the widget, so its task is not left scheduled
		// against disposed labels.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				stopTimer();
			}
		});

		createLabels();
	}

	private void createLabels() {

		// Only the message cell grabs extra width, so the status, duration and rows cells stay
		// packed at the right edge.
		GridData gd = new GridData(SWT.LEFT, SWT.FILL, true, false);
		gd.minimumWidth = 80;
		messageLabel = new CLabel(this, SWT.NONE);
		messageLabel.setLayoutData(gd);
		messageLabel.setMargins(10, 0, 0, 2);

		gd = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		gd.minimumWidth = 30;
		statusLabel = new CLabel(this, SWT.NONE);
		statusLabel.setMargins(0, 0, 0, 2);
		statusLabel.setLayoutData(gd);

		gd = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		gd.minimumWidth = 40;
		durationLabel = new CLabel(this, SWT.NONE);
		durationLabel.setMargins(0, 0, 0, 2);
		durationLabel.setLayoutData(gd);
		durationLabel.setToolTipText("Time elapsed while waiting for the first reply from the server"); //$NON-NLS-1$

		gd = new GridData(SWT.RIGHT, SWT.FILL, false, false);
		gd.minimumWidth = 20;
		rowsLabel = new CLabel(this, SWT.NONE);
		rowsLabel.setMargins(0, 0, 10, 2);
		rowsLabel.setLayoutData(gd);

	}

	/**
	 * The exclude flag makes the grid layout skip the hidden bar instead of leaving an empty gap,
	 * and layout() applies it; the cast relies on the GridData set in the constructor.
	 */
	public void showQueryInfoBar(boolean show) {
		((GridData) getLayoutData()).exclude = !show;
		setVisible(show);
		layout();
	}

	/**
	 * Does nothing once the bar is disposed and skips any label already disposed. Showing any
	 * state also un-hides the bar, even after showQueryInfoBar(false).
	 */
	private void showQueryInfo(String message, String state, long duration, Integer rowCount) {
		if (!isDisposed()) {
			setVisible(true);
			((GridData) getLayoutData()).exclude = false;
			if ((messageLabel != null) && !messageLabel.isDisposed()) {
				messageLabel.setText(message);
			}
			if ((statusLabel != null) && !statusLabel.isDisposed()) {
				statusLabel.setText(state + " | "); //$NON-NLS-1$
			}
			if ((durationLabel != null) && !durationLabel.isDisposed()) {
				durationLabel.setText(buildDurationText(duration) + " | "); //$NON-NLS-1$
			}
			if ((rowsLabel != null) && !rowsLabel.isDisposed()) {
				rowsLabel.setText(buildRowsText(rowCount));
			}
			layout();
		}
	}

	/**
	 * Splits milliseconds into clock fields, e.g. 3723456 gives 456 ms, 3 s, 2 min and 1 h, shown
	 * as "01:02:03.456". Hours wrap at 24, so 25 hours shows as 01.
	 */
	private String buildDurationText(long duration) {
		long millis = duration % 1000;
		long second = (duration / 1000) % 60;
		long minute = (duration / (1000 * 60)) % 60;
		long hour = (duration / (1000 * 60 * 60)) % 24;
		return String.format("%02d:%02d:%02d.%03d", hour, minute, second, millis); //$NON-NLS-1$
	}

	private String buildRowsText(Integer rowCount) {
		// Eight spaces keep the rows cell from collapsing while no count is known.
		String rows = "        "; //$NON-NLS-1$
		if (rowCount != null) {
			// A count of 1 gives "1 row"; 0 or 5 give "0 rows" or "5 rows".
			rows = String.valueOf(rowCount) + (rowCount == 1 ? " row" : " rows"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return rows;
	}

	/**
	 * stopTimer runs first so endTime is set; if the timer already stopped itself when the watched
	 * thread ended, that earlier end time is kept.
	 */
	public void showQueryCompleted() {
		stopTimer();

		if (startTime != null) {
			if (hasWarnings) {
				messageLabel.setImage(UiTools.getPNGImage("warning")); //$NON-NLS-1$
				showQueryInfo(QUERY_COMPLETED_WITH_WARNINGS, SUCCESS, (endTime - startTime), rowCount);
			} else {
				messageLabel.setImage(UiTools.getPNGImage("success")); //$NON-NLS-1$
				showQueryInfo(QUERY_COMPLETED, SUCCESS, (endTime - startTime), rowCount);
			}
		}
	}

	/**
	 * Chosen when more pages remain, so the status reads FETCHING instead of SUCCESS.
	 */
	private void showQueryFetching() {
		stopTimer();

		if (startTime != null) {
			if (hasWarnings) {
				messageLabel.setImage(UiTools.getPNGImage("warning")); //$NON-NLS-1$
				showQueryInfo(QUERY_FETCHING_WITH_WARNINGS, FETCHING, (endTime - startTime), rowCount);
			} else {
				messageLabel.setImage(UiTools.getPNGImage("success")); //$NON-NLS-1$
				showQueryInfo(QUERY_FETCHING, FETCHING, (endTime - startTime), rowCount);
			}
		}
	}

	public void showQueryFailed() {
		stopTimer();

		if (startTime != null) {
			messageLabel.setImage(UiTools.getPNGImage("failed")); //$NON-NLS-1$
			showQueryInfo(QUERY_FAILED, FAILED, (endTime - startTime), null);
		}
	}

	private void showQueryRunning(long duration) {
		messageLabel.setImage(UiTools.getPNGImage("running")); //$NON-NLS-1$
		showQueryInfo(QUERY_RUNNING, RUNNING, duration, null);
	}

	public void showQueryInterrupted() {
		stopTimer();

		// The icon changes even without a recorded start, but the text only changes when a start
		// exists.
		messageLabel.setImage(UiTools.getPNGImage("interrupted")); //$NON-NLS-1$
		if (startTime != null) {
			showQueryInfo(QUERY_INTERRUPTED, INTERRUPTED, (endTime - startTime), null);
		}
	}

	/**
	 * True means the result has further pages and is still open; false means it was read
	 * completely.
	 */
	public void showCompletedQueryState(boolean hasNextPage) {
		if (hasNextPage) {
			showQueryFetching();
		} else {
			showQueryCompleted();
		}
	}

	public void startTimer(final Thread thread, final long startTime) {
		if (timer != null) {
			timer.cancel();
		}

		// Read from the instance preferences on each start, defaulting to one second; the value
		// sets both the refresh period and the granularity of the shown time.
		final int timerStep = InstanceScope.INSTANCE.getNode("com.tellenia.dv.gui.admin.studio").getInt( //$NON-NLS-1$
				"ui.sqleditor.durationTimerStep", DEFAULT_DURATION_TIMER_STEP); //$NON-NLS-1$

		// Resetting end time, warnings and count keeps the previous run's values out of this run's
		// display.
		this.startTime = Long.valueOf(startTime);
		endTime = null;
		hasWarnings = false;
		rowCount = null;
		showQueryRunning(getDuration(timerStep));

		// A daemon timer does not keep the JVM alive; the first run is immediate, then one run per
		// step.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// syncExec is needed because SWT labels may only be changed on the UI thread.
				Display.getDefault().syncExec(() -> {
					if (thread.isAlive() && !thread.isInterrupted()) {
						durationLabel.setText(buildDurationText(getDuration(timerStep)) + " | "); //$NON-NLS-1$
					} else {
						// Once the watched thread has finished or been interrupted, the timer
						// cancels itself and records endTime, which later final-state calls keep.
						stopTimer();
					}
				});
			}
		}, 0, timerStep);
	}

	/**
	 * Rounds the elapsed time down to a whole number of steps, e.g. 2750 ms with a 1000 ms step
	 * gives 2000, so the label ticks in whole steps.
	 */
	private long getDuration(int timerStep) {
		return (System.currentTimeMillis() - startTime.longValue()) / timerStep * timerStep;
	}

	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			// Clearing endTime here forces a fresh end time below; when no timer was running, an
			// existing endTime stays, so repeated calls do not move it.
			endTime = null;
		}
		if (endTime == null) {
			endTime = Long.valueOf(System.currentTimeMillis());
		}

	}

	public void setHasWarnings(boolean hasWarnings) {
		this.hasWarnings = hasWarnings;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}

}
