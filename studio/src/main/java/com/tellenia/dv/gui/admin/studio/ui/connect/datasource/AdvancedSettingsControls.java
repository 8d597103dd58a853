/*
 * Contract for building advanced-settings widgets into a given SWT composite.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

import org.eclipse.swt.widgets.Composite;

interface AdvancedSettingsControls {
	void create(final Composite composite, int columns);
}
