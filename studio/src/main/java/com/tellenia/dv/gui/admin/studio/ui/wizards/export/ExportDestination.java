/*
 * Names three export targets, FILE, CLIPBOARD and EDITOR, with no behaviour.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

enum ExportDestination {
    FILE,
    CLIPBOARD,
    EDITOR
}
