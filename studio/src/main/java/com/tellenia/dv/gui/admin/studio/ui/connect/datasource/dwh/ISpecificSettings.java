/*
 * Declares callbacks that build type-specific controls and authentication controls inside a parent
 * composite.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource.dwh;

import org.eclipse.swt.widgets.Composite;

public interface ISpecificSettings {
	void createSpecificControl(Composite parent);
	void createAuthSpecificControl(Composite parent);
}
