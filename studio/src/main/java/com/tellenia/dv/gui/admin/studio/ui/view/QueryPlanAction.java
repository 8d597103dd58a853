/*
 * Loads a running query's execution plan and shows it in a plan graph, and is meant to run off the
 * UI thread. run first shows the graph's loader synchronously on the SWT display thread. It then
 * fetches the plan XML from the backend, unless setXml already supplied it, and parses it into a
 * root node. Finally it hands that node, which is null on any failure, back to the graph on the
 * display thread. Calling cancel before run finishes only suppresses that last update; the fetch
 * and parse still happen.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.PlanNode;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanGraph;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanParser;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryPlanAction implements Runnable {
    private static Logger LOGGER = LoggerFactory.getLogger(QueryPlanAction.class);

    /**
     * Atomic so that cancel can be called from a thread other than the one executing run.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final RunningQuery query;
    private final IBackEnd backend;
    private QueryPlanGraph graphPlan;
    private String xml;

    public QueryPlanAction(RunningQuery query, IBackEnd backend, QueryPlanGraph graphPlan) {
        this.query = query;
        this.backend = backend;
        this.graphPlan = graphPlan;
    }

    public void cancel() {
        this.canceled.set(true);
    }

    @Override
    public void run() {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                graphPlan.showLoader();
            }
        });
        PlanNode node = null;
        try {
            // A preset XML from setXml skips the backend call, and fetched XML is kept, so running
            // the same action again parses it without refetching.
            if (this.xml == null)
                this.xml = fetchQueriesXml(this.query);
            if (this.xml != null) {
                QueryPlanParser parser = getParser();
                node = parser.getRootNode(this.xml, this.backend);
            }
        } catch (Exception e) {
            QueryPlanAction.LOGGER.error("Failed to parse XML query plan", e); //$NON-NLS-1$
        }

        if (!this.canceled.get()) {
            // Copied into a final local because node is reassigned above, and the anonymous
            // Runnable can only capture effectively final variables.
            final PlanNode nodeToDisplay = node;
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    graphPlan.setQueryPlan(nodeToDisplay);
                }
            });
        }
    }

    public void setXml(final String xml) {
        this.xml = xml;
    }

    public void setGraph(final QueryPlanGraph graph) {
        this.graphPlan = graph;
    }

    protected IBackEnd getBackend() {
        return this.backend;
    }

    protected QueryPlanParser getParser() {
        return new QueryPlanParser();
    }

    protected String fetchQueriesXml(RunningQuery query) throws BackEndException {
        return this.backend.getQueryService().getQueryPlan(query);
    }
}
