/*
 * Reuses the query plan action flow for data lineage, swapping in the back end's lineage XML and a
 * lineage parser; how they are used is inherited from QueryPlanAction.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.DataLineageParser;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanGraph;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanParser;

public class DataLineageAction extends QueryPlanAction {	
	public DataLineageAction(RunningQuery query, IBackEnd backend, QueryPlanGraph plan) {
		super(query, backend, plan);
	}
	
    @Override
    protected String fetchQueriesXml(RunningQuery query) throws BackEndException {
        return getBackend().getQueryService().getDataLineage(query);
    }

    @Override
    protected QueryPlanParser getParser() {
        return new DataLineageParser();
    }

}
