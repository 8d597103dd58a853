/*
 * Sends a synchronous event on the "EVENTTOPIC_1MINUTE_PERIOD_TICK" topic once a minute, starting
 * at once when the addon is initialized. The ticks come from a static single-thread scheduler.
 */
package com.tellenia.dv.gui.admin.studio.addon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;

/*
 *  Sends a tick event once every minute.
 */
public class TickerServiceAddon {
	
	@Inject
	IEventBroker eventBroker;	
	
	/**
	 * Static, so all instances share it, and each init call adds another repeating task.
	 */
	private static final ScheduledThreadPoolExecutor service = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
	
	@PostConstruct
	void init(IEclipseContext context){
		service.scheduleAtFixedRate(new Runnable() {

			
			public void run() {
				eventBroker.send("EVENTTOPIC_1MINUTE_PERIOD_TICK", new Boolean(true));
			}
		}, 0L, 1, TimeUnit.MINUTES);
		
	}
	
	
}
