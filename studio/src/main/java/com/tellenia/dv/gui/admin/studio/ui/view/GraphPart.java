/*
 * Base for an e4 workbench part that shows a query's SQL text above either a query plan or data
 * lineage graph, or a message saying why no graph can be shown. On creation it builds a vertical
 * sash holding the read-only SQL text. It then restores the last shown query from the part's
 * instance preferences by its id. show() checks the query's state, its existence (optional) and
 * the fetched XML before building the graph, then hands rendering to a subclass-made action on a
 * new thread. The shown query id is written back to preferences on dispose and on the save-state
 * event.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.QueryFilter;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.backend.Queries.RunningQueryPageableResult;
import com.tellenia.dv.gui.admin.studio.ui.view.plan.QueryPlanGraph;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GraphPart {
    private static Logger LOG = LoggerFactory.getLogger(GraphPart.class);

    private static final String QUERY_ID_PREF = "QUERY_ID_PREF";
    private static final String QUERY_NOT_AVAILABLE = "This query is no longer available in the Query Log";
    private static final String QUERY_PLAN_FAILED_MESSAGE = "The query plan cannot be generated for this query";
    private static final String DATA_LINEAGE_FAILED_MESSAGE = "Data lineage cannot be generated for this query. Possible reasons:\n"
            + "- ENABLE_DATA_LINEAGE global option was disabled prior to running the query;\n"
            + "- the query is of the type not supported by data lineage: DDL queries, SELECT INTO, INSERT, "
            + "UPDATE or DELETE;\n"
            + "- query failed.";

    @Inject
    ESelectionService selectionService;
    @Inject
    IEclipseContext context;
    @Inject
    IBackEnd backEnd;

    /**
     * Preference node keyed by the part's element id, so parts with different ids keep separate
     * saved query ids.
     */
    IEclipsePreferences prefs;
    SashForm sashForm;
    QueryPlanGraph graph;
    Text txt;
    Text info;
    GraphMenuManager menuManager;
    QueryPlanAction showAction;
    /**
     * Last non-null query passed to show; savePreferences persists its id even when no graph could
     * be built for it.
     */
    RunningQuery query;
    /**
     * Becomes true once a saved id was looked up without an exception, even if no row matched and
     * only the info message was shown.
     */
    boolean restored = false;

    @PostConstruct
    public void createPartControls(Composite parent, final MPart part) {
        // prefs must be set before restoreState reads from it.
        prefs = InstanceScope.INSTANCE.getNode(part.getElementId());
        sashForm = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
        // The text area is created first, so it is the sash's top child and the graph or info area
        // goes below it.
        createQueryTxt();

        restoreState();
    }

    private void restoreState() {
        // -1 is the default when nothing was saved, and it skips the restore.
        long savedQueryId = prefs.getLong(QUERY_ID_PREF, -1);

        if (savedQueryId != -1) {
            try {
                RunningQueryPageableResult backEndQuries = backEnd.getQueryService().getBackEndQuries(
                        new QueryFilter().setIdEqual(savedQueryId));
                // Only the first page is read, and with the id filter its first row is the match;
                // an empty page becomes null so show displays the not-available message.
                List<RunningQuery> queries = backEndQuries.getNextPage();
                RunningQuery query = !queries.isEmpty() ? queries.get(0) : null;
                // false skips the existence check because the query was just looked up.
                show(query, false);
                restored = true;
            } catch (BackEndException | SQLException e) {
                LOG.error("Can't restore query id from the preferences", e);//$NON-NLS-1$
            }
        }

    }

    private void configureMenuManagers() {
        createMenuManager();
        // createMenuManager must have assigned menuManager, since it is used right here.
        menuManager.setGraphViewer(graph.getGraphViewer());
        graph.setMenuManager(menuManager);
    }

    private void createQueryTxt() {
        Composite txtParent = new Composite(sashForm, SWT.BORDER);
        txtParent.setLayout(new GridLayout());
        txt = new Text(txtParent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        txt.setLayoutData(gridData);
        // Shows the vertical scroll bar only when the text does not fit the visible area
        Listener scrollBarListener = new Listener() {
            @Override
            public void handleEvent(Event event) {
                Text textWidget = (Text)event.widget;
                Rectangle textArea = textWidget.getClientArea();
                // computeTrim adds the widget's borders and bars to the client area, giving the
                // full outer height.
                Rectangle fullArea = textWidget.computeTrim(textArea.x, textArea.y, textArea.width, textArea.height);
                Point point = textWidget.computeSize(textArea.x, SWT.DEFAULT, true);
                // The bar is made visible when the computed content height is at least the outer
                // height, i.e. the text no longer fits.
                textWidget.getVerticalBar().setVisible(fullArea.height <= point.y);
                // Re-layout so the bar's visibility change takes effect.
                textWidget.getParent().layout(true);
            }
        };
        txt.addListener(SWT.Resize, scrollBarListener);

        // Dropping the selection on focus loss avoids a stale highlight in the read-only text.
        txt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                Text widget = (Text)e.widget;
                widget.clearSelection();
            }
        });
    }

    private void createInfoTxt(String message) {
        Composite infoParent = new Composite(sashForm, SWT.BORDER);
        infoParent.setLayout(new GridLayout());
        info = new Text(infoParent, SWT.READ_ONLY | SWT.MULTI);
        info.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                Text widget = (Text)e.widget;
                widget.clearSelection();
            }
        });
        info.setText(message);
        // Centered in both directions so the message sits in the middle of the lower area.
        GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
        info.setLayoutData(gridData);
    }

    private void createGraph() {
        graph = new QueryPlanGraph(sashForm, selectionService, isDataLineage());
        configureMenuManagers();
        configureForm();
    }

    private void configureForm() {
        // Weights apply to the sash's children in order: text 1 part, graph or info 6 parts, e.g.
        // 700 px split into 100 and 600.
        sashForm.setWeights(new int[] {1, 6});
    }

    private void configureInfo(String message) {
        createInfoTxt(message);
        configureForm();
    }

    @PreDestroy
    private void savePreferences() {
        // With no query shown, nothing is written, so a previously saved id stays in place.
        if (query != null) {
            prefs.putLong(QUERY_ID_PREF, query.getId());
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                LOG.error("Can't save preferences", e);//$NON-NLS-1$
            }
        }
    }

    @Inject
    @Optional
    private void saveState(@UIEventTopic("EVENTTOPIC_SAVE_STATE") Boolean saveState) {
        savePreferences();
    }

    @PreDestroy
    private void dispose() {
        if (graph != null) {
            graph.dispose();
        }
    }

    public void show(RunningQuery toShow, boolean checkExistence) {
        // restoreState passes null when the saved id no longer matches a row.
        if (toShow == null) {
            configureInfo(QUERY_NOT_AVAILABLE);
            return;
        }

        query = toShow;
        // The SQL is shown before the checks below, so it stays visible even when only a message
        // replaces the graph.
        txt.setText(query.getSql());

        boolean failed = toShow.getState().equals("FAILED");
        if (failed) {
            configureInfo(getQueryFailedMessage());
            return;
        }

        if (checkExistence) {
            try {
                boolean exists = backEnd.getQueryService().exists(toShow.getId());
                if (!exists) {
                    configureInfo(QUERY_NOT_AVAILABLE);
                    return;
                }
            } catch (BackEndException e) {
                LOG.error("Can't check query existence for the graph", e);
                configureInfo(QUERY_NOT_AVAILABLE);
                return;
            }
        }

        showAction = createShowAction();
        try {
            String xml = showAction.fetchQueriesXml(query);
            // Blank covers null, empty and whitespace-only XML.
            if (StringUtils.isBlank(xml)) {
                configureInfo(getQueryFailedMessage());
                return;
            }

            showAction.setXml(xml);
            // The graph is built and attached before the thread starts, so the action has a target
            // when it runs.
            createGraph();
            showAction.setGraph(graph);
            // Rendering runs on a separate thread, so QueryPlanAction must be a Runnable.
            new Thread(showAction).start();
            return;
        } catch (BackEndException e) {
            LOG.error("Can't fetch query xml for the graph", e);
            configureInfo(getQueryFailedMessage());
            return;
        }
    }

    public boolean restored() {
        return restored;
    }

    private String getQueryFailedMessage() {
        // Lineage parts get the longer list of possible reasons; plan parts get the short message.
        return String.format(isDataLineage() ? DATA_LINEAGE_FAILED_MESSAGE : QUERY_PLAN_FAILED_MESSAGE);
    }

    /**
     * Chooses graph mode and failure text: true for data lineage, false for query plan.
     */
    abstract boolean isDataLineage();

    /**
     * Supplies a fresh action on each successful show, used to fetch the XML and render it.
     */
    abstract QueryPlanAction createShowAction();

    /**
     * Must assign menuManager, which configureMenuManagers uses immediately after this call.
     */
    abstract void createMenuManager();
}
