/*
 * Wizard whose results the caller reads after it finishes: schedule description, enabled flag,
 * queue handler and time zone.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.schedule;

import com.tellenia.dv.gui.admin.backend.Jobs.ScheduleDescription;

import org.eclipse.jface.wizard.IWizard;

public interface IScheduleWizard extends IWizard {

    ScheduleDescription getSchedule();

    boolean isScheduleEnabled();
    
    String getQueueHandler();
    
    String getTimeZone();
}
