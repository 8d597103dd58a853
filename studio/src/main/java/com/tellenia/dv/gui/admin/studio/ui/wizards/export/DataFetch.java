/*
 * Contract for tabs that load their table data from the backend.
 */
package com.tellenia.dv.gui.admin.studio.ui.wizards.export;

interface DataFetch {
	void fetchInput();
}
