/*
 * Query-plan flavour of GraphPart: it reports itself as not a data-lineage view, builds a
 * QueryPlanAction from the part's query, backend and graph, and creates its menu manager as a
 * PlanMenuManager through the part's injection context.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;

public class QueryPlanPart extends GraphPart {

    public static final String ID = "com.tellenia.dv.gui.admin.studio.partdescriptor.queryplan"; //$NON-NLS-1$

    @Override
    boolean isDataLineage() {
        return false;
    }

    @Override
    QueryPlanAction createShowAction() {
        return new QueryPlanAction(this.query, this.backEnd, this.graph);
    }

    @Override
    void createMenuManager() {
        this.menuManager = ContextInjectionFactory.make(PlanMenuManager.class, this.context);
    }

}
