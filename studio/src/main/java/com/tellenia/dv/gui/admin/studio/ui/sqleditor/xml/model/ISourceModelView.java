package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard.SourceModel;

/**
 * An adapter interface for showing {@link SourceModel}s within a view
 */
public interface ISourceModelView {
	/**
	 * The source model this entry stands for.
	 */
	SourceModel getSourceModel();

	/**
	 * The text shown for the source model.
	 */
	String getDisplayName();
}
