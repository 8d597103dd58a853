package com.tellenia.dv.gui.admin.studio.ui;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Give you possibility to be notified when a timelag(@see
 * getUserActivityDelay()) has passed since user has modified text. For example,
 * notifying you for the pause between user keystrokes.
 * 
 */
public abstract class DelayedModifyListener implements ModifyListener {

	private static Logger logger = LoggerFactory
			.getLogger(DelayedModifyListener.class);
    /**
     * Default User activity delay.
     * See {@link #getUserActivityDelay()}
     */
	private static final int USER_ACTIVITY_DELAY = 600;

	/**
	 * One shared daemon timer for all instances, so pending tasks never keep the JVM alive.
	 */
	private static Timer timer = new Timer("DelayedModifyListenerThread", true);
	private TimerTask activeTask;

	public DelayedModifyListener() {
	}

	/***
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public final void modifyText(final ModifyEvent e) {
		// Each keystroke cancels the pending task and restarts the delay, so onModifyText fires
		// only once typing pauses for the full delay.
		if (activeTask != null) {
			activeTask.cancel();
		}
		// Drops cancelled tasks from the shared queue so rapid typing does not pile them up.
		timer.purge();
		activeTask = new TimerTask() {
			@Override
			public void run() {
				// The timer thread may not touch widgets, so the callback is moved to the UI
				// thread.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							// Skips the callback if the widget was disposed during the delay;
							// events without a widget still go through.
							if(!(e.widget != null && e.widget.isDisposed()))
								onModifyText(e);
						} catch (Exception e) {
							logger.error("Unable to process onModify()", e);
						}
					}
				});
			}
		};
		timer.schedule(activeTask, getUserActivityDelay());
	}

    /**
     * Returns timelag in milliseconds between user activities. If this timelag does not passes before next activity
     * {@link #onModifyText(ModifyEvent)} will not be fired.
     * @return User activity timelag between user keystrokes.
     */
	protected int getUserActivityDelay() {
		return USER_ACTIVITY_DELAY;
	}

	/**
	 * Always called on the UI thread.
	 */
	protected abstract void onModifyText(ModifyEvent event);

	public void cancelCurrentTask() {
		if (activeTask != null) {
			activeTask.cancel();
		}
	}

}
