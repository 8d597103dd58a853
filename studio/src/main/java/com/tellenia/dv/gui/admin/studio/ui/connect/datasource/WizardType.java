/*
 * Two modes, ADD and EDIT, in which a data source wizard can run.
 */
package com.tellenia.dv.gui.admin.studio.ui.connect.datasource;

public enum WizardType {
    ADD,
    EDIT;
}
