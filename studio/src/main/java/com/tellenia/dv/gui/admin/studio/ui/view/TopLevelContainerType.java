/*
 * Fixed top-level categories, each holding the readable name used when a container of that
 * category is presented.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

public enum TopLevelContainerType {
    ANALYTICAL_STORAGE("Analytical storage"), //$NON-NLS-1$
    VIRTUAL_VIEWS("Virtual schemas"), //$NON-NLS-1$
    DATASOURCE("Data sources"), //$NON-NLS-1$
    SYSTEM_SCHEMAS("System schemas"); //$NON-NLS-1$
    private String name;

    private TopLevelContainerType(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
    }
}
