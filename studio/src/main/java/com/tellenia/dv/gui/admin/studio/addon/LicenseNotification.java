/*
 * Checks the license expiration date whenever the backend reports its initialization state. While
 * the license is still valid and expires within 31 days, it shows a warning dialog and may let the
 * user mute it for a few days; the mute end time is stored in instance-scope preferences. When the
 * license info is missing or already expired, it starts a background check that repeats every 15
 * minutes. That check disconnects the backend and reports the expiry, and a report of an
 * uninitialized backend cancels it. The handle of the running check is kept in a field so that a
 * new activation cancels the previous one.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.LicenseInfo;
import com.tellenia.dv.gui.admin.studio.ui.error.ExceptionUtils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Display;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.osgi.service.prefs.BackingStoreException;

public class LicenseNotification {

    private static final String LICENSE_EXPIRES_TITLE = "License expires";
	/**
	 * Preference key that holds epoch milliseconds before which no warning is shown.
	 */
	private static final String NOTIFICATION_DELAY_KEY = "notification.delay.timestamp";
	private static final String PREFERENCES_NODE = "licence.notification";
	private final IBackEnd backEnd;
	private IEclipsePreferences preferences;
	
	
	/**
	 * Static single-thread executor shared by all instances, so their periodic checks run one at a
	 * time.
	 */
	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
	private ScheduledFuture<?> scheduleWithFixedDelay;
    
    public LicenseNotification(IBackEnd backEnd) {
    	this.backEnd = backEnd;
		preferences = InstanceScope.INSTANCE.getNode(PREFERENCES_NODE);
    }

    public void backEndInitialized(Boolean initiazed) {
    	if (initiazed) {
    		LicenseInfo licenseInfo = backEnd.getLicenseInfo();
    		if (licenseInfo != null) {
	    		DateTime expDate = new DateTime(licenseInfo.getExpiration().getTime());
	    		DateTime nowDate = new DateTime();
	    		// An unset key reads as 0, which is the epoch, so the current date is never before
	    		// it and warnings start right away.
	    		DateTime startNotificationsAfter = new DateTime(preferences.getLong(NOTIFICATION_DELAY_KEY, 0)); 
	    		String expDateString = DateTimeFormat.forPattern("dd/MM/yyyy").print(expDate);
	    		
	    		if (expDate.isAfterNow()) { 
	    			// daysBetween counts only whole days, so the +1 includes the partial day; an
	    			// expiry 10.5 days ahead gives 10 + 1 = 11.
	    			int days = Days.daysBetween(nowDate, expDate).getDays() + 1;
		    		if(days > 31 || nowDate.isBefore(startNotificationsAfter)) {
		    			return;
		    		} else {
		    			// The mute offer shrinks near expiry: more than 8 days gives 7, 3 to 8
		    			// days gives 2, and 1 or 2 days gives 0, which shows a plain warning. For
		    			// example, 5 days gives 2.
		    			int skipDays = (showMessage(expDateString, daysToString(days), days > 8 ? 7 : (days > 2 ? 2 : 0)));
						if (skipDays > 0) {
		    				// Stores now plus the muted days, so calls before that moment return
		    				// early at the isBefore check.
		    				preferences.putLong(NOTIFICATION_DELAY_KEY, nowDate.plusDays(skipDays).getMillis());
		    				try {
		    					preferences.flush();
		    				} catch(BackingStoreException e) {
		    					
		    				}
		    			}
		    		}
	    		} else {
	    			activateExpireLicenseNotification();
	    		}
    		} else {
    			activateExpireLicenseNotification();
    		}
    	} else {
			diactiveteExpireNotification(); 
    	}
	}

    /**
     * Cancels any earlier check first. The initial delay of 0 runs the first check at once, and
     * each later run starts 15 minutes after the previous one ends.
     */
    private void activateExpireLicenseNotification() {
    	diactiveteExpireNotification();
    	scheduleWithFixedDelay = executor.scheduleWithFixedDelay(new Runnable() {
			
			public void run() {
				if (backEnd.isInitialized()) {
		    		LicenseInfo licenseInfo = backEnd.getLicenseInfo();
		    		// The expiry counts from the start of its day, so the license is treated as
		    		// expired from midnight of the expiry date; null license info is also treated
		    		// as expired.
		    		if (licenseInfo == null || !new DateTime(licenseInfo.getExpiration().getTime()).withTimeAtStartOfDay().isAfterNow()) {
		    			backEnd.disconnect();
		    			displayNotice();
		    		}
				}
			}

			private void displayNotice() {
				ExceptionUtils.handleException("License has expired", "The license has expired. Please contact Sales to purchase a license.");
			}
		}, 0, 15, TimeUnit.MINUTES);
	}

	private void diactiveteExpireNotification() {
		if (scheduleWithFixedDelay != null) {
			// cancel(true) also interrupts a check that is running.
			scheduleWithFixedDelay.cancel(true);
		}
	}

	/**
	 * Returns the number of days the user chose to mute, or 0 when no toggle is offered or it is
	 * left unchecked. Display.getCurrent() is null off the UI thread, so callers must run on it.
	 */
	private int showMessage(String expDateString, String daysLeft, int daysMaySkip) {
		String message = String.format("Your trial license expires on %s (%s).", expDateString, daysLeft);
		if (daysMaySkip == 0) {
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(), LICENSE_EXPIRES_TITLE, message);
			return 0;
		}
		String dontWarnText = (daysMaySkip == 7 ? "Don`t warn me for a week" : String.format("Don`t warn me for %d days", daysMaySkip));
		MessageDialogWithToggle dialog = MessageDialogWithToggle.openWarning(Display.getCurrent().getActiveShell(), LICENSE_EXPIRES_TITLE, message, dontWarnText, false, null, null);
		boolean dontWarn = dialog.getToggleState();
		return (dontWarn ? daysMaySkip : 0);
	}
	
	/**
	 * Maps 0 and 1 to words and any other count to "N days".
	 */
	private String daysToString(int days) {
		String daysLeft;
		switch (days) {
		case 0:
			daysLeft = "today";
			break;
		case 1:
			daysLeft = "tomorrow";
			break;
		default:
			daysLeft = String.format("%d days", days);
			break;
		}
		return daysLeft;
	}
}
