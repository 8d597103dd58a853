package com.tellenia.dv.gui.admin.studio.ui.preferences;

import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Preference page base that publishes an event on a topic given by the subclass after Apply or OK,
 * so other parts of the application can react to the changed settings.
 */
public abstract class NotifiablePreferencesPage extends PreferencePage {

	private final String EVENT_TOPIC;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	public NotifiablePreferencesPage(String eventTopic, String title) {
		super(title);
		this.EVENT_TOPIC = eventTopic;
	}

	@Override
	abstract protected Control createContents(Composite parent);

	@Override
	protected void performApply() {
		super.performApply();
		sendEvent();
	}

	@Override
	public boolean performOk() {
		boolean performOk = super.performOk();
		sendEvent();
		return performOk;
	}

	protected void sendEvent() {
		// The payload is always true; send delivers the event synchronously, so subscribers run
		// before performOk returns.
		eventBroker.send(EVENT_TOPIC, new Boolean(true));
	}

}
