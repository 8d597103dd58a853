/*
 * Helpers shared by the materialization handlers for configuring and starting optimizations that a
 * subclass has already created through the back end. A subclass first calls
 * setOptimizationDistStyle, which sends the chosen distribution style for each optimization and,
 * for KEY style, registers a distkey index from the matching key model. It then calls
 * runOptimizations to enable them. All back-end work goes through the job service of the injected
 * backEnd. The injected fields are filled by the Eclipse context that creates the handler.
 */
package com.tellenia.dv.gui.admin.studio.handlers.datasources;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Optimization;
import com.tellenia.dv.gui.admin.backend.Jobs.RecommendedIndex;
import com.tellenia.dv.gui.admin.backend.Jobs.RedshitDistStyle;
import com.tellenia.dv.gui.admin.studio.NotificationService;
import com.tellenia.dv.gui.admin.studio.handlers.jobs.AbstractJobHandler;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.KeyDistributionModel;
import com.tellenia.dv.gui.admin.studio.ui.dialogs.materialize.MaterializationModel;
import com.tellenia.dv.gui.admin.studio.ui.view.indexes.TransientIndex;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class AbstractMaterializeHandler extends AbstractJobHandler {

	@Inject
	protected IBackEnd backEnd;

	@Inject
	protected NotificationService notificationService;

	@Inject
	protected IEclipseContext context;

	/**
	 * Sends the model's distribution style for every optimization and advances the monitor by one
	 * unit each, out of newOpts.size() units. Only KEY style adds a distkey step.
	 */
	protected void setOptimizationDistStyle(IProgressMonitor monitor, MaterializationModel model, List<Optimization> newOpts) throws BackEndException {
		monitor.beginTask("Configure optimizations", newOpts.size());
		for (Optimization opt : newOpts) {
			backEnd.getJobService().setOptDiststyle(opt, model.getDistStyle());
			if (model.getDistStyle() == RedshitDistStyle.KEY) {
				// Only the first matched table is used, upper-cased so that findModel matches
				// regardless of case. For example, "sales.Orders" becomes "SALES.ORDERS" and
				// matches a key model whose table full name is "Sales.orders".
				String tableNameUCase = opt.getMatchedTables().get(0).toUpperCase();
				final KeyDistributionModel keyModel = findModel(tableNameUCase, model);
				createDistkey(opt, keyModel);
			}

			monitor.worked(1);
		}
	}

	protected void runOptimizations(IProgressMonitor monitor, List<Optimization> newOpts) throws BackEndException {
		monitor.beginTask("Starting materialization", newOpts.size());

		for (Optimization opt : newOpts) {
			backEnd.getJobService().enableOptimization(opt, true, true);
			monitor.done();
		}

	}

	/**
	 * Returns the first key model whose table full name, upper-cased, equals the given name, which
	 * the caller must already upper-case. Returns null when none matches.
	 */
	protected KeyDistributionModel findModel(String tableNameUCase, MaterializationModel model) {
		for (KeyDistributionModel keyModel : model.getKeyModels()) {
			if (keyModel.getTable().getFullName().toUpperCase().equals(tableNameUCase)) {
				return keyModel;
			}

		}
		return null;
	}

	/**
	 * When the distkey is not fixed, builds a transient DISTKEY index tied to the optimization id.
	 * Its column is the key model's table string and distkey joined by a dot. It is sent to the
	 * job service as a one-element list.
	 */
	public void createDistkey(final Optimization opt, final KeyDistributionModel model) throws BackEndException {
		if (!model.isFixedDistkey()) {
			TransientIndex idx = new TransientIndex(opt.getId(), RecommendedIndex.Kind.DISTKEY);
			idx.setColumnName(model.getTable() + "." + model.getDistkey());
			backEnd.getJobService().createRecommendedIndexes(Arrays.<RecommendedIndex>asList(idx));
		}
	}

}
