/*
 * Contract for a replication settings panel: model, error text, display name, SWT composite and
 * change listeners.
 */
package com.tellenia.dv.gui.admin.studio.ui.dialogs.job;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.widgets.Composite;

public interface ReplicationView {

	ReplicationModel getReplicationModel();

	String getError();

	void addPropertyChangeListener(PropertyChangeListener listener);

	String getDisplayName();

	Composite getComposite();

}
