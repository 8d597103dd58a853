/*
 * Groups GAElements under a name and reports their combined checked state as NONE, PARTIAL or ALL.
 * Every added element gets the one shared listener, which re-fires any element change as a
 * "checked" event from the category itself. setChecked mutes that listener while it changes every
 * element, so a bulk change yields a single event.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.ga.querybuilder;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class GACategory extends DomainBean {
	public enum CheckState {
		NONE, PARTIAL, ALL
	};

	private final ElementListener LISTENER = new ElementListener();
	public static String CHECKED_PROPERTY = "checked";

	private final List<GAElement> elements = new ArrayList<GAElement>();
	private final String name;

	public GACategory(String name) {
		super();
		this.name = name;
	}

	public void addElement(GAElement element) {
		elements.add(element);
		element.addPropertyChangeListener(LISTENER);
	}

	public String getName() {
		return name;
	}

	public List<GAElement> getElements() {
		return elements;
	}

	/**
	 * ALL needs every element checked, NONE means none are checked, and an empty category also
	 * gives NONE; for example, three elements with one checked give PARTIAL.
	 */
	public CheckState getChecked() {
		CheckState state = CheckState.ALL;
		boolean noneChecked = true;
		for (GAElement element : elements) {
			if (!element.isChecked()) {
				state = CheckState.PARTIAL;
			} else {
				noneChecked = false;
			}
		}
		state = noneChecked ? CheckState.NONE : state;
		return state;
	}

	public void setChecked(boolean checked) {
		// Muted so the per-element events are not each re-fired by the category.
		LISTENER.setEnabled(false);
		for (GAElement gaElement : elements) {
			gaElement.setChecked(checked);
		}
		LISTENER.setEnabled(true);
		// Fires one event by hand; disabled elements ignore setChecked(true), so getChecked may
		// still report PARTIAL afterwards.
		LISTENER.propertyChange(new PropertyChangeEvent(this, CHECKED_PROPERTY, null, null));
	}

	private final class ElementListener implements PropertyChangeListener {
		private boolean enabled = true;

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			if (enabled) {
				firePropertyChange(new PropertyChangeEvent(GACategory.this, CHECKED_PROPERTY, null, null));
			}
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
