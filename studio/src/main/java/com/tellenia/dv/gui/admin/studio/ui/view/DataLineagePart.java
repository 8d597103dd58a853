/*
 * Graph part variant that reports itself as data lineage, shows its graph through
 * DataLineageAction and builds its context menu from LineageMenuManager through the injection
 * context.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;

public class DataLineagePart extends GraphPart {
	public final static String ID = "com.tellenia.dv.gui.admin.studio.partdescriptor.datalineage";
	@Override
    boolean isDataLineage() {
		return true;
	}
	
	@Override
	QueryPlanAction createShowAction() {
		return new DataLineageAction(query, backEnd, graph);
	}
	
	@Override
	void createMenuManager() {
		menuManager = ContextInjectionFactory.make(LineageMenuManager.class, context);
	}
}
