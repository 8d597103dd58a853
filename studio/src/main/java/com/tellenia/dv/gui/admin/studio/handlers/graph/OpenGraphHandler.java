package com.tellenia.dv.gui.admin.studio.handlers.graph;

import com.tellenia.dv.gui.admin.backend.Queries.RunningQuery;
import com.tellenia.dv.gui.admin.studio.ui.view.GraphPart;
import com.tellenia.dv.gui.admin.studio.ui.view.QueryMonitoringView;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.EPartService.PartState;

abstract class OpenGraphHandler {

  @Inject
  MApplication application;

  @Inject
  EModelService modelService;

  @Inject
  EPartService partService;

  @Execute
  public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart activePart, MWindow window) {


    // Assumes the active part hosts a QueryMonitoringView; any other part makes this cast fail.
    QueryMonitoringView queryView = (QueryMonitoringView) activePart.getObject();
    List<RunningQuery> selectedQueries = queryView.getSelectedQueries();
    if (selectedQueries.size() == 0) {
      return;
    }

    Pair<MPart, Boolean> partInfo = null;

    // Only the last selected query's part is activated. The others are created in the background,
    // so focus ends on the last one.
    RunningQuery lastQuery = selectedQueries.get(selectedQueries.size() - 1);
    for (RunningQuery query : selectedQueries) {
      partInfo = createNewPart(window, query.getId(), query == lastQuery);
      // Parts that already existed are left as they are. Only new ones get the query shown, unless
      // they restored their own state.
      if (!partInfo.getValue()) {
        MPart part = partInfo.getKey();
        GraphPart graphPart = (GraphPart) part.getObject();
        if (!graphPart.restored()) {
          graphPart.show(query, true);
        }
      }
    }
  }

  /**
   * If the part does not exist, create it. If it exists, activate it if asked
   * 
   * @param window the M window
   * @param queryId the id of the query
   * @param activatePart if we need to activate the part
   * @return Pair: first object is part, second is boolean (true: It is an existing part,
   *         false: A new part inserted)
   */
  private Pair<MPart, Boolean> createNewPart(MWindow window, long queryId, boolean activatePart) {
    // Parts are added to the editor stack of the window's top-level window. If that id is not
    // found, the add below throws.
    MPartStack stack = (MPartStack) modelService.find("com.tellenia.dv.gui.admin.studio.editostack",
        modelService.getTopLevelWindowFor(window));
    // For example, query 42 gives "<descriptor>_42", so reopening the same query reuses its part.
    final String elementId = getPartId() + "_" + queryId;
    MPart part = findPart(elementId);
    if (part != null) {
      if (activatePart) {
        partService.activate(part);
      }
      return new ImmutablePair<MPart, Boolean>(part, true);
    }
    part = partService.createPart(getPartId());
    part.setElementId(elementId);
    stack.getChildren().add(part);

    if (activatePart) {
      partService.showPart(part, PartState.ACTIVATE);
    } else {
      partService.showPart(part, PartState.CREATE);
    }

    return new ImmutablePair<MPart, Boolean>(part, false);
  }

  /**
   * Find existing part with specified id
   * 
   * @param elementId
   *        part id
   * @return part or null if no such part exist
   */
  private MPart findPart(final String elementId) {
    Collection<MPart> parts = partService.getParts();
    Optional<MPart> foundPart =
        parts.stream().filter(part -> part.getElementId().equals(elementId)).findFirst();
    return foundPart.orElse(null);
  }

  abstract String getPartId();

}
