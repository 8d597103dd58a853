/*
 * Enables or disables the selected schedules, as chosen by the optional disable command parameter.
 * A single selected Schedule is wrapped in a list and handled by the list overload. That overload
 * skips elements that are not Schedule objects and sends EVENTTOPIC_SCHEDULE_TOGGLED once for each
 * schedule it changes.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Schedule;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.studio.addon.BackEndManager;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;

public class EnableSchedulesHandler {

	@Inject
	BackEndManager bkMgr;

	@Inject
	IEventBroker eventBroker;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final Schedule schedule,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.schedule.disable") final String disable,
			IBackEnd backEnd) {
		execute(Arrays.asList(schedule), disable, backEnd);
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) final List<?> schedules,
			@Optional @Named("com.tellenia.dv.gui.admin.studio.commandparameter.schedule.disable") final String disable,
			IBackEnd backEnd) {
		
		// Only the value "true", in any letter case, disables. Null or any other text enables,
		// e.g. "TRUE" disables while "yes" enables.
		final boolean enable = disable == null || !disable.equalsIgnoreCase("true");

		// ensureDWHExists runs only when enabling, before any schedule is touched.
		if (enable)
			bkMgr.ensureDWHExists();

		// The error text follows the action and the list size, e.g. disabling a one-element
		// selection gives "Can't disable selected schedule.", while two elements give "schedules".
		// The size counts non-Schedule elements too.
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				for (Object schedule : schedules) {
					if (schedule instanceof Schedule) {
						backEnd.getJobService().enableSchedule((Schedule) schedule, enable);
						eventBroker.send("EVENTTOPIC_SCHEDULE_TOGGLED", new Boolean(enable));
					}
				}

			}
		}, String.format("Can't %s selected %s.", (enable ? "enable" : "disable"),
				(schedules.size() == 1 ? "schedule" : "schedules")), () -> ServerVersion.getServerVersion(backEnd));
	}

}
